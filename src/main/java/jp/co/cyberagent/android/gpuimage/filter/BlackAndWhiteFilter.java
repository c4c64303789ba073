/*
 * Filter whose shader turns each pixel into its weighted-luminance grey, stretches it 1.2 times
 * around mid-grey and clamps the result to 0..1.
 */
package jp.co.cyberagent.android.gpuimage.filter;

import android.content.Context;

class BlackAndWhiteFilter extends BaseExtFilter {
    /**
     * Luminance with contrast 1.2 around 0.5.
     */
    private static final String SHADER = FilterTools.blendShader("" +
            "     float lum = dot(col, vec3(0.299, 0.587, 0.114));\n" +
            "     vec3 res = vec3(clamp((lum - 0.5) * 1.2 + 0.5, 0.0, 1.0));\n");

    BlackAndWhiteFilter(Context context) {
        super(context, SHADER);
    }
}

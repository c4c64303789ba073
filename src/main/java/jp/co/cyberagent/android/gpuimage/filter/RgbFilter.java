/*
 * Filter whose shader pushes each colour 1.5 times its distance from its luminance grey and clamps
 * the result; a grey pixel stays unchanged.
 */
package jp.co.cyberagent.android.gpuimage.filter;

import android.content.Context;

class RgbFilter extends BaseExtFilter {
    /**
     * Saturation pushed 1.5 away from grey.
     */
    private static final String SHADER = FilterTools.blendShader("" +
            "     float lum = dot(col, vec3(0.299, 0.587, 0.114));\n" +
            "     vec3 res = clamp(mix(vec3(lum), col, 1.5), 0.0, 1.0);\n");

    RgbFilter(Context context) {
        super(context, SHADER);
    }
}

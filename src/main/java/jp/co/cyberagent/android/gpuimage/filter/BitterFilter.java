package jp.co.cyberagent.android.gpuimage.filter;

import android.content.Context;

class BitterFilter extends BaseExtFilter {
    /**
     * Cool, slightly washed-out greens: saturation drops by a third and blue and green are lifted.
     */
    private static final String SHADER = FilterTools.blendShader("" +
            "     float lum = dot(col, vec3(0.299, 0.587, 0.114));\n" +
            "     vec3 res = mix(vec3(lum), col, 0.66) * vec3(0.92, 1.04, 1.08);\n");

    BitterFilter(Context context) {
        super(context, SHADER);
    }
}

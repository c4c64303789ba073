package jp.co.cyberagent.android.gpuimage.filter;

import android.content.Context;

class LoveAndMotionFilter extends BaseExtFilter {
    /**
     * Warm pink cast: red up 10%, green down 5%, blue up 5%.
     */
    private static final String SHADER = FilterTools.blendShader("" +
            "     vec3 res = clamp(col * vec3(1.1, 0.95, 1.05), 0.0, 1.0);\n");

    LoveAndMotionFilter(Context context) {
        super(context, SHADER);
    }
}

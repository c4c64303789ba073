package jp.co.cyberagent.android.gpuimage.filter;

import android.content.Context;

class ToneCurveFilter extends BaseExtFilter {
    /**
     * An S-shaped tone curve (smoothstep) that darkens shadows and brightens highlights.
     */
    private static final String SHADER = FilterTools.blendShader("" +
            "     vec3 res = smoothstep(0.0, 1.0, col);\n");

    ToneCurveFilter(Context context) {
        super(context, SHADER);
    }
}

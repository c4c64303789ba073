package jp.co.cyberagent.android.gpuimage.filter;

import android.content.Context;

class ToneCurveFilter extends BaseExtFilter {
    /**
     * An S-shaped tone curve (smoothstep) that darkens shadows and brightens highlights. value blends the result over the input.
     */
    private static final String SHADER = "" +
            "precision lowp float;\n" +
            " varying highp vec2 uv;\n" +
            " uniform sampler2D MainTex;\n" +
            " uniform highp float value;\n" +
            " void main()\n" +
            " {\n" +
            "     vec3 col = texture2D(MainTex, uv).rgb;\n" +
            "     vec3 res = smoothstep(0.0, 1.0, col);\n" +
            "     gl_FragColor = vec4(mix(col, res, value), 1.0);\n" +
            " }";

    ToneCurveFilter(Context context) {
        super(context, SHADER);
    }
}

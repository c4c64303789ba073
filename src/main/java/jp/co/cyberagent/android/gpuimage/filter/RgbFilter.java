package jp.co.cyberagent.android.gpuimage.filter;

import android.content.Context;

class RgbFilter extends BaseExtFilter {
    /**
     * Saturation pushed 1.5 away from grey. value blends the result over the input.
     */
    private static final String SHADER = "" +
            "precision lowp float;\n" +
            " varying highp vec2 uv;\n" +
            " uniform sampler2D MainTex;\n" +
            " uniform highp float value;\n" +
            " void main()\n" +
            " {\n" +
            "     vec3 col = texture2D(MainTex, uv).rgb;\n" +
            "     float lum = dot(col, vec3(0.299, 0.587, 0.114));\n" +
            "     vec3 res = clamp(mix(vec3(lum), col, 1.5), 0.0, 1.0);\n" +
            "     gl_FragColor = vec4(mix(col, res, value), 1.0);\n" +
            " }";

    RgbFilter(Context context) {
        super(context, SHADER);
    }
}

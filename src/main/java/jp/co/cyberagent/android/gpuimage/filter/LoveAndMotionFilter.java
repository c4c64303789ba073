package jp.co.cyberagent.android.gpuimage.filter;

import android.content.Context;

class LoveAndMotionFilter extends BaseExtFilter {
    /**
     * Warm pink cast: red up 10%, green down 5%, blue up 5%. value blends the result over the input.
     */
    private static final String SHADER = "" +
            "precision lowp float;\n" +
            " varying highp vec2 uv;\n" +
            " uniform sampler2D MainTex;\n" +
            " uniform highp float value;\n" +
            " void main()\n" +
            " {\n" +
            "     vec3 col = texture2D(MainTex, uv).rgb;\n" +
            "     vec3 res = clamp(col * vec3(1.1, 0.95, 1.05), 0.0, 1.0);\n" +
            "     gl_FragColor = vec4(mix(col, res, value), 1.0);\n" +
            " }";

    LoveAndMotionFilter(Context context) {
        super(context, SHADER);
    }
}

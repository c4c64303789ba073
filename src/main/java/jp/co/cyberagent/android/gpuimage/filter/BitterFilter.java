package jp.co.cyberagent.android.gpuimage.filter;

import android.content.Context;

class BitterFilter extends BaseExtFilter {
    /**
     * Cool, slightly washed-out greens: saturation drops by a third and blue and green are lifted. value blends the result over the input.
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
            "     vec3 res = mix(vec3(lum), col, 0.66) * vec3(0.92, 1.04, 1.08);\n" +
            "     gl_FragColor = vec4(mix(col, res, value), 1.0);\n" +
            " }";

    BitterFilter(Context context) {
        super(context, SHADER);
    }
}

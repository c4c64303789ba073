package jp.co.cyberagent.android.gpuimage.filter;

import android.content.Context;

class ModernVintageFilter extends BaseExtFilter {
    /**
     * Sepia toned towards warm highlights with lifted shadows (0.08). value blends the result over the input.
     */
    private static final String SHADER = "" +
            "precision lowp float;\n" +
            " varying highp vec2 uv;\n" +
            " uniform sampler2D MainTex;\n" +
            " uniform highp float value;\n" +
            " void main()\n" +
            " {\n" +
            "     vec3 col = texture2D(MainTex, uv).rgb;\n" +
            "     vec3 sepia = vec3(dot(col, vec3(0.393, 0.769, 0.189)), dot(col, vec3(0.349, 0.686, 0.168)), dot(col, vec3(0.272, 0.534, 0.131)));\n" +
            "     vec3 res = 0.08 + 0.92 * clamp(sepia, 0.0, 1.0);\n" +
            "     gl_FragColor = vec4(mix(col, res, value), 1.0);\n" +
            " }";

    ModernVintageFilter(Context context) {
        super(context, SHADER);
    }
}

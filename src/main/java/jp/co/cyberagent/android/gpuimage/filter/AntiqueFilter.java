/*
 * Produces an aged look with two lookup passes. Each MainTex channel is first remapped through its
 * row of antique_map (mask1), and a fixed 3x3 matrix then mixes the channels. The result is
 * remapped again through antique_gradient_map (mask2), using luminance as x and the channel itself
 * as y. The value uniform only dims red in that last step.
 */
package jp.co.cyberagent.android.gpuimage.filter;

import android.content.Context;

import net.quamefen.selfiego.plugin.R;

@SuppressWarnings("SpellCheckingInspection")
class AntiqueFilter extends BaseExtFilter {
    /**
     * Red is scaled by 0.8 + 0.2*value: 0.8 at value 0, 0.9 at the default 0.5 and 1.0 at value 1.
     * The LumFactor weights sum to 1, so a grey input gets a Lum equal to its own level.
     */
    private static final String SHADER = "" +
            "precision lowp float;\n" +
            " \n" +
            " varying highp vec2 uv;\n" +
            " \n" +
            " uniform sampler2D MainTex;\n" +
            " uniform sampler2D mask1;\n" +
            " uniform sampler2D mask2;\n" +
            " uniform highp float value;\n" +
            " \n" +
            " mat3 satMat = mat3(\n" +
            "                            1.1402,\n" +
            "                            -0.0598,\n" +
            "                            -0.061,\n" +
            "                            -0.1174,\n" +
            "                            1.0826,\n" +
            "                            -0.1186,\n" +
            "                            -0.0228,\n" +
            "                            -0.0228,\n" +
            "                            1.1772);\n" +
            " \n" +
            " vec3 LumFactor = vec3(.3, .59, .11);\n" +
            " \n" +
            " void main()\n" +
            " {\n" +
            "     vec3 col = texture2D(MainTex, uv).rgb;\n" +
            "     \n" +
            "     col = vec3(\n" +
            "                  texture2D(mask1, vec2(col.r, .1666666)).r,\n" +
            "                  texture2D(mask1, vec2(col.g, .5)).g,\n" +
            "                  texture2D(mask1, vec2(col.b, .8333333)).b\n" +
            "                  );\n" +
            "     \n" +
            "     col = satMat * col;\n" +
            "     float Lum = dot(LumFactor, col);\n" +
            "     col = vec3(\n" +
            "                  texture2D(mask2, vec2(Lum, col.r)).r * (0.8 + 0.2 * value),\n" +
            "                  texture2D(mask2, vec2(Lum, col.g)).g,\n" +
            "                  texture2D(mask2, vec2(Lum, col.b)).b);\n" +
            "     \n" +
            "     gl_FragColor = vec4(col, 1.0);\n" +
            " }\n" +
            "";

    AntiqueFilter(Context context) {
        super(context, SHADER);
        setRes();
    }

    /**
     * The order sets the sampler: the first id becomes mask1 and the second becomes mask2,
     * matching the shader.
     */
    private void setRes() {
        addInputTexture(R.drawable.antique_map);
        addInputTexture(R.drawable.antique_gradient_map);
    }
}

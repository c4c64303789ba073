/*
 * Builds a color-grading filter that hands a fixed fragment shader and three drawable lookup
 * textures to BaseExtFilter, its constructor registering the textures right after the shader. The
 * shader remaps each source channel through two lookup textures in sequence and forces the output
 * opaque. The uniform value only affects how strongly blue is mapped.
 */
package jp.co.cyberagent.android.gpuimage.filter;

import android.content.Context;

import net.quamefen.selfiego.plugin.R;

class WinterBreezeFilter extends BaseExtFilter {

    /**
     * Each channel is first looked up in mask2, using the mask1 color as x and the source channel
     * as y. It is then read from mask3 at rows 1/6, 1/2 and 5/6 for red, green and blue. Blue's x
     * is scaled by 0.5 + 0.5 * value, so blue 0.8 reads at 0.4 when value is 0 and at 0.8 when
     * value is 1.
     */
    private static final String SHADER =
            "precision lowp float;\n" +
                    " \n" +
                    " varying highp vec2 uv;\n" +
                    " \n" +
                    " uniform sampler2D MainTex;\n" +
                    " uniform sampler2D mask1;\n" +
                    " uniform sampler2D mask2;\n" +
                    " uniform sampler2D mask3;\n" +
                    " uniform highp float value;\n" +
                    " \n" +
                    " void main()\n" +
                    " {\n" +
                    "     \n" +
                    "     vec4 col = texture2D(MainTex, uv);\n" +
                    "     \n" +
                    "     vec3 mskCol = texture2D(mask1, uv).rgb;\n" +
                    "     \n" +
                    "     col.r = texture2D(mask2, vec2(mskCol.r, col.r)).r;\n" +
                    "     col.g = texture2D(mask2, vec2(mskCol.g, col.g)).g;\n" +
                    "     col.b = texture2D(mask2, vec2(mskCol.b, col.b)).b;\n" +
                    "     \n" +
                    "     vec4 result;\n" +
                    "     result.r = texture2D(mask3, vec2(col.r, .16666)).r;\n" +
                    "     result.g = texture2D(mask3, vec2(col.g, .5)).g;\n" +
                    "     result.b = texture2D(mask3, vec2(col.b * (0.5 + 0.5 * value), .83333)).b;\n" +
                    "     gl_FragColor = vec4 (result.rgb, 1.0);\n" +
                    " }\n";

    WinterBreezeFilter(Context context) {
        super(context, SHADER);

        setRes();
    }

    /**
     * Registers the drawables in the same order the shader declares mask1, mask2 and mask3.
     */
    private void setRes() {
        addInputTexture(R.drawable.winter_breeze_background);
        addInputTexture(R.drawable.overlay_map);
        addInputTexture(R.drawable.winter_breeze_map);
    }
}

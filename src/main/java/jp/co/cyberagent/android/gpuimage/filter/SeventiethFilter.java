/*
 * Builds a color-grading filter whose fragment shader remaps each channel of the source pixel
 * through fixed rows of a lookup texture and then adds a second texture scaled by the uniform
 * value. The constructor hands the shader to the base class and then registers three drawable
 * textures as extra inputs.
 */
package jp.co.cyberagent.android.gpuimage.filter;

import android.content.Context;

import net.quamefen.selfiego.plugin.R;

class SeventiethFilter extends BaseExtFilter {

    /**
     * Red is looked up at x = r*0.8 + 0.2*value, so r = 0.5 reads x = 0.6 at value 1 and x = 0.4
     * at value 0; green and blue read their raw values, so only red and the added layer respond to
     * value.
     */
    private static final String SHADER = "precision lowp float;\n" +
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
            "     vec3 col = texture2D(MainTex, uv).rgb;\n" +
            "     vec3 leack = texture2D(mask3, uv).rgb * value;\n" +
            "     \n" +
            "     col = vec3(\n" +
            "                  texture2D(mask1, vec2(col.r * 0.8 + 0.2 * value, 1)).r,\n" +
            "                  texture2D(mask1, vec2(col.g, .5)).g,\n" +
            "                  texture2D(mask1, vec2(col.b, .83333)).b);\n" +
            "     \n" +
            "     vec3 result = (col + leack) ;\n" +
            "     gl_FragColor = vec4(result, 1.0);\n" +
            " }\n";

    SeventiethFilter(Context context) {
        super(context, SHADER);
        setRes();
    }

    private void setRes() {
        addInputTexture(R.drawable.seventieth_map);
        addInputTexture(R.drawable.seventieth_blowout);
        addInputTexture(R.drawable.seventieth_leack);
    }
}

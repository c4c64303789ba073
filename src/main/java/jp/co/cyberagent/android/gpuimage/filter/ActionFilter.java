/*
 * Recolours an image with a GLSL fragment shader. Each MainTex channel is looked up in its own row
 * of the actionn_map texture, saturation is pushed up, and a contrast stretch around 0.99 is
 * scaled by the value uniform. BaseExtFilter supplies the vertex shader, binds actionn_map to
 * mask1 and feeds value.
 */
package jp.co.cyberagent.android.gpuimage.filter;

import android.content.Context;

import net.quamefen.selfiego.plugin.R;

@SuppressWarnings("SpellCheckingInspection")
class ActionFilter extends BaseExtFilter {
    /**
     * The mask rows sampled at y .16666, .5 and .83333 are the centres of three equal bands. With
     * the default value 0.5 the contrast factor is 2.45*0.5 = 1.225, so a saturated channel of 0.5
     * becomes (0.5-0.99)*1.225+0.99+0.05 ≈ 0.44.
     */
    private static final String SHADER = "\n" +
            " precision lowp float;\n" +
            "\n" +
            " varying highp vec2 uv;\n" +
            "\n" +
            " uniform sampler2D MainTex;\n" +
            " uniform sampler2D mask1;\n" +
            " uniform highp float value;\n" +
            "void main()\n" +
            "  {\n" +
            "\n" +
            "  float contPs = 0.5 ;\n" +
            "   float contVl = 1.05 ;\n" +
            "   float satVl = 1.2 ;\n" +
            "   vec4 col = texture2D(MainTex, uv);\n" +
            "   vec3 contrasted;vec4 colored \n" +
            ";colored.r = texture2D(mask1, vec2(col.r, .16666)).r;" +
            "\n" +
            "colored.g = texture2D(mask1, vec2(col.g * 1.01, .5)).g;" +
            "\n" +
            "colored.b = texture2D(mask1, vec2(col.b * 1.08, .83333)).b;" +
            "\n" +
            "colored.a = 1.0;" +
            "\n" +
            "\n" +
            "const vec3 v = vec3(0.2125, 0.7154, 0.0721);" +
            "\n" +
            "vec3 intensity = vec3(dot(colored.rgb, v));" +
            "\n" +
            "vec3 saturated = vec3(mix(intensity, colored.rgb, satVl));" +
            "\n" +
            "contrasted = (saturated.rgb - vec3(0.99)) * value * 2.45 + vec3(0.99) ;" +
            "\n" +
            "vec3 result = contrasted + vec3(0.05);" +
            "\n" +
            "gl_FragColor = vec4(result.rgb, 1);\n" +
            " }";

    ActionFilter(Context context) {
        super(context, SHADER);
        setRes();
    }

    /**
     * Added first, so it feeds mask1 on texture unit 3.
     */
    private void setRes() {
        addInputTexture(R.drawable.actionn_map);
    }
}

/*
 * Smooths the image by blending a cross-shaped blur of the source pixel with a slightly
 * contrast-boosted original, picking between them per pixel with an edge test. The uniform value
 * is the final mix weight: 0 returns the source unchanged and 1 returns the fully processed pixel.
 * The shader samples only MainTex, so no extra input textures are registered.
 */
package jp.co.cyberagent.android.gpuimage.filter;

import android.content.Context;

/**
 * The edge test is a Sobel kernel on the red channel at a 0.005 step; flat areas, where sx*sx +
 * sy*sy stays at or below 0.35^2 = 0.1225, take the blur, while edges take the original stretched
 * around 0.5 by 1.025. For example, sx = 0.3 and sy = 0.2 give 0.13, which counts as an edge and
 * stays sharp; an edge value of 0.9 becomes 0.4*1.025 + 0.5 = 0.91.
 */
public class SmoothyFilter extends BaseExtFilter {

    /**
     * The blur weights sum to 1, so flat regions keep their brightness: each side of an axis adds
     * 0.0093 + 0.028002 + 0.065984 + 0.121703 + 0.175713 = 0.400702, both sides halved give
     * 0.400702 per axis, two axes give 0.801404, and the centre adds 0.198596. With blurScale 4
     * the outermost taps sit 0.02 texture units from the pixel.
     */
    private static final String SHADER = "\n" +
            " precision lowp float;\n" +
            "\n" +
            " varying highp vec2 uv;\n" +
            "\n" +
            " uniform sampler2D MainTex;\n" +
            " uniform highp float value;\n" +
            "void main()\n" +
            "  {\n" +
            "\n" +
            "  vec3 orig = texture2D(MainTex, uv).rgb; \n" +
            "\n" +
            "// Blur\n" +
            "\n" +
            "float blurScale = 4.0;\n" +
            "const float width = 1.0;\n" +
            "const float height = 1.0;\n" +
            "vec3 blured = vec3(0.0);\n" +
            "blured += texture2D(MainTex, uv).rgb * 0.198596; \n" +
            "//horyzontal blur\n" +
            "blured += texture2D(MainTex, vec2(uv.x + 0.005 * blurScale, uv.y)).rgb * 0.0093 /2.0; \n" +
            "blured += texture2D(MainTex, vec2(uv.x + 0.004 * blurScale, uv.y)).rgb * 0.028002 /2.0; \n" +
            "blured += texture2D(MainTex, vec2(uv.x + 0.003 * blurScale, uv.y)).rgb * 0.065984 /2.0; \n" +
            "blured += texture2D(MainTex, vec2(uv.x + 0.002 * blurScale, uv.y)).rgb * 0.121703 /2.0; \n" +
            "blured += texture2D(MainTex, vec2(uv.x + 0.001 * blurScale, uv.y)).rgb * 0.175713 /2.0; \n" +
            "blured += texture2D(MainTex, vec2(uv.x - 0.001 * blurScale, uv.y)).rgb * 0.175713 /2.0; \n" +
            "blured += texture2D(MainTex, vec2(uv.x - 0.002 * blurScale, uv.y)).rgb * 0.121703 /2.0; \n" +
            "blured += texture2D(MainTex, vec2(uv.x - 0.003 * blurScale, uv.y)).rgb * 0.065984 /2.0; \n" +
            "blured += texture2D(MainTex, vec2(uv.x - 0.004 * blurScale, uv.y)).rgb * 0.028002 /2.0; \n" +
            "blured += texture2D(MainTex, vec2(uv.x - 0.005 * blurScale, uv.y)).rgb * 0.0093 /2.0; \n" +
            "//vertical blur\n" +
            "blured += texture2D(MainTex, vec2(uv.x, uv.y + 0.005 * blurScale)).rgb * 0.0093 /2.0; \n" +
            "blured += texture2D(MainTex, vec2(uv.x, uv.y + 0.004 * blurScale)).rgb * 0.028002 /2.0; \n" +
            "blured += texture2D(MainTex, vec2(uv.x, uv.y + 0.003 * blurScale)).rgb * 0.065984 /2.0; \n" +
            "blured += texture2D(MainTex, vec2(uv.x, uv.y + 0.002 * blurScale)).rgb * 0.121703 /2.0; \n" +
            "blured += texture2D(MainTex, vec2(uv.x, uv.y + 0.001 * blurScale)).rgb * 0.175713 /2.0; \n" +
            "blured += texture2D(MainTex, vec2(uv.x, uv.y - 0.001 * blurScale)).rgb * 0.175713 /2.0; \n" +
            "blured += texture2D(MainTex, vec2(uv.x, uv.y - 0.002 * blurScale)).rgb * 0.121703 /2.0; \n" +
            "blured += texture2D(MainTex, vec2(uv.x, uv.y - 0.003 * blurScale)).rgb * 0.065984 /2.0; \n" +
            "blured += texture2D(MainTex, vec2(uv.x, uv.y - 0.004 * blurScale)).rgb * 0.028002 /2.0; \n" +
            "blured += texture2D(MainTex, vec2(uv.x, uv.y - 0.005 * blurScale)).rgb * 0.0093 /2.0; \n" +
            "\n" +
            "// HigPass\n" +
            "\n" +
            "float deltaX = 0.005;\n" +
            "float deltaY = 0.005;\n" +
            "float treshold = 0.35;\n" +
            "vec2 ox = vec2(deltaX, 0.0);\n" +
            "vec2 oy = vec2(0.0, deltaY);\n" +
            "vec2 PP = uv - oy;\n" +
            "float g00 = texture2D(MainTex, PP - ox).x;\n" +
            "float g01 = texture2D(MainTex, PP).x;\n" +
            "float g02 = texture2D(MainTex, PP + ox).x;\n" +
            "PP = uv;\n" +
            "float g10 = texture2D(MainTex, PP - ox).x;\n" +
            "// float g11 = texture2D(MainTex, PP).x;\n" +
            "float g12 = texture2D(MainTex, PP + ox).x;\n" +
            "PP = uv + oy;\n" +
            "float g20 = texture2D(MainTex, PP - ox).x;\n" +
            "float g21 = texture2D(MainTex, PP).x;\n" +
            "float g22 = texture2D(MainTex, PP + ox).x\n" +
            ";" +
            "float sx = g20 + g22 - g00 - g02 + 2.0 * (g21 - g01);\n" +
            "float sy = g22 + g02 - g00 - g20 + 2.0 * (g12 - g10);\n" +
            "float dist = (sx * sx + sy * sy);\n" +
            "float tSq = treshold * treshold;\n" +
            "float highpass = 1.0;\n" +
            "if (dist > tSq) { highpass = 0.0; }\n" +
            "\n" +
            "// Combine\n" +
            "\n" +
            "vec3 contrasted = (orig - vec3(0.5)) * 1.025 + vec3(0.5);\n" +
            "vec3 maskedOrig = contrasted * (1.0 - highpass);\n" +
            "vec3 maskedBlur = blured * highpass;\n" +
            "vec3 summed = maskedBlur + maskedOrig;\n" +
            "vec3 result = mix(orig, summed, value);\n" +
            "gl_FragColor = vec4(result, 1);\n" +
            " }";

    /**
     * Only the shader source is passed; value has no setter here.
     */
    SmoothyFilter(Context context) {
        super(context, SHADER);
    }
}

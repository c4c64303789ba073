/*
 * Stand-in for the GPU renderer's brightness filter (see BaseFilter): one float uniform, brightness.
 */
package jp.co.cyberagent.android.gpuimage.filter;

import android.opengl.GLES20;

/**
 * Adds one brightness value to each RGB channel and leaves alpha as it is; onInit uploads any
 * value set before init.
 */
public class BrightnessFilter extends BaseFilter {
    private static final String SHADER = "" +
            "varying highp vec2 uv;\n" +
            "uniform sampler2D MainTex;\n" +
            "uniform lowp float brightness;\n" +
            "void main()\n" +
            "{\n" +
            "    lowp vec4 color = texture2D(MainTex, uv);\n" +
            "    gl_FragColor = vec4(color.rgb + vec3(brightness), color.a);\n" +
            "}";

    private int mBrightnessLocation;
    private float mBrightness = 0.0f;

    public BrightnessFilter() {
        super(NO_FILTER_VERTEX_SHADER, SHADER);
    }

    @Override
    public void onInit() {
        super.onInit();
        mBrightnessLocation = GLES20.glGetUniformLocation(getProgram(), "brightness");
        setBrightness(mBrightness);
    }

    public void setBrightness(float brightness) {
        mBrightness = brightness;
        setFloat(mBrightnessLocation, mBrightness);
    }
}

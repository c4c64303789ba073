/*
 * Stand-in for the GPU renderer's contrast filter (see BaseFilter): one float uniform, contrast.
 */
package jp.co.cyberagent.android.gpuimage.filter;

import android.opengl.GLES20;

/**
 * Scales each RGB channel's distance from 0.5 by contrast; for example, 0.8 at contrast 2 becomes
 * 1.1, and the default 1.0 changes nothing.
 */
public class ContrastFilter extends BaseFilter {
    private static final String SHADER = "" +
            "varying highp vec2 uv;\n" +
            "uniform sampler2D MainTex;\n" +
            "uniform lowp float contrast;\n" +
            "void main()\n" +
            "{\n" +
            "    lowp vec4 color = texture2D(MainTex, uv);\n" +
            "    gl_FragColor = vec4((color.rgb - vec3(0.5)) * contrast + vec3(0.5), color.a);\n" +
            "}";

    private int mContrastLocation;
    private float mContrast = 1.0f;

    public ContrastFilter() {
        super(NO_FILTER_VERTEX_SHADER, SHADER);
    }

    @Override
    public void onInit() {
        super.onInit();
        mContrastLocation = GLES20.glGetUniformLocation(getProgram(), "contrast");
        setContrast(mContrast);
    }

    public void setContrast(float contrast) {
        mContrast = contrast;
        setFloat(mContrastLocation, mContrast);
    }
}

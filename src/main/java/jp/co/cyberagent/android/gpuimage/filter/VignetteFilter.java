/*
 * Darkens the image toward a flat gray with distance from a center point in texture coordinates,
 * using smoothstep between a start and an end radius. Parameters are held in fields and pushed to
 * shader uniforms by the setters. onInit resolves the uniform locations and then replays the
 * stored values, so values set through the constructor reach the program once it exists.
 */
package jp.co.cyberagent.android.gpuimage.filter;

import android.graphics.PointF;
import android.opengl.GLES20;

public class VignetteFilter extends BaseFilter {
    /**
     * Uniform handles, filled only in onInit after the program is available.
     */
    private int mVignetteCenterLocation;
    private int mVignetteColorLocation;
    private int mVignetteStartLocation;
    private int mVignetteEndLocation;

    /**
     * Last values set; onInit re-sends them, so they persist across reinitialisation.
     */
    private PointF mVignetteCenter;
    private float[] mVignetteColor;
    private float mVignetteStart;
    private float mVignetteEnd;

    /**
     * Defaults: center at texture coordinate (0, 0), black color, start radius 0.3 and end radius
     * 0.75.
     */
    public VignetteFilter() {
        this(new PointF(),
                new float[]{0.0f, 0.0f, 0.0f}, 0.3f, 0.75f);
    }

    public VignetteFilter(PointF vignetteCenter, float[] vignetteColor,
                                    float vignetteStart, float vignetteEnd) {
        super("attribute vec4 pos;\n" +
                "attribute vec4 texCords;\n" +
                " \n" +
                "varying vec2 uv;\n" +
                " \n" +
                "void main()\n" +
                "{\n" +
                "    gl_Position = pos;\n" +
                "    uv = texCords.xy;\n" +
                "}", VIGNETTING_FRAGMENT_SHADER);
        mVignetteCenter = vignetteCenter;
        mVignetteColor = vignetteColor;
        mVignetteStart = vignetteStart;
        mVignetteEnd = vignetteEnd;
    }

    @Override
    public void onInit() {
        super.onInit();
        mVignetteCenterLocation = GLES20.glGetUniformLocation(getProgram(), "vignCnt");
        mVignetteColorLocation = GLES20.glGetUniformLocation(getProgram(), "vignCol");
        mVignetteStartLocation = GLES20.glGetUniformLocation(getProgram(), "vignStart");
        mVignetteEndLocation = GLES20.glGetUniformLocation(getProgram(), "vignEnd");

        // Must follow the location lookups, since each setter uploads to the location just read.
        setVignetteCenter(mVignetteCenter);
        setVignetteColor(mVignetteColor);
        setVignetteStart(mVignetteStart);
        setVignetteEnd(mVignetteEnd);
    }

    public void setVignetteCenter(PointF vignetteCenter) {
        mVignetteCenter = vignetteCenter;
        setPoint(mVignetteCenterLocation, mVignetteCenter);
    }

    public void setVignetteColor(float[] vignetteColor) {
        mVignetteColor = vignetteColor;
        setFloatVec3(mVignetteColorLocation, mVignetteColor);
    }

    public void setVignetteStart(float vignetteStart) {
        mVignetteStart = vignetteStart;
        setFloat(mVignetteStartLocation, mVignetteStart);
    }

    public void setVignetteEnd(float vignetteEnd) {
        mVignetteEnd = vignetteEnd;
        setFloat(mVignetteEndLocation, mVignetteEnd);
    }

    /**
     * The fade starts at 0.7 times vignStart; with the defaults it runs from 0.21 to 0.75. A pixel
     * 0.5 from the center gives t = (0.5 - 0.21) / 0.54 = 0.537 and smoothstep 0.537^2 * (3 -
     * 2*0.537) = 0.556, so each channel moves 55.6% of the way toward 0.2; pixels within 0.21 are
     * unchanged and those beyond 0.75 become 0.2.
     */
    public static final String VIGNETTING_FRAGMENT_SHADER = " uniform sampler2D MainTex;\n" +
            " varying highp vec2 uv;\n" +
            " \n" +
            " uniform lowp vec2 vignCnt;\n" +
            " uniform lowp vec3 vignCol;\n" +
            " uniform highp float vignStart;\n" +
            " uniform highp float vignEnd;\n" +
            " uniform highp float value;\n" +
            " \n" +
            " void main()\n" +
            " {\n" +
            "     lowp vec3 tex = texture2D(MainTex, uv).rgb;\n" +
            "     lowp float point = distance(uv, vec2(vignCnt.x, vignCnt.y));\n" +
            "     lowp float percent = smoothstep(vignStart * 0.7, vignEnd, point);\n" +
            "     gl_FragColor = vec4(mix(tex.x, 0.2, percent), mix(tex.y, 0.2, percent), mix(tex.z, 0.2, percent), 1.0);\n" +
            " }";
}

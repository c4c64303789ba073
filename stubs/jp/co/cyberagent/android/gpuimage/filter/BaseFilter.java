/*
 * Stand-in for the GPU renderer's filter base (not part of the project; the served gpuimage has
 * another API): it builds the program, queues draw-time tasks and sets uniforms through GL calls,
 * and runs the queued tasks on each draw.
 */
package jp.co.cyberagent.android.gpuimage.filter;

import android.graphics.PointF;
import android.opengl.GLES20;

import java.util.LinkedList;

import jp.co.cyberagent.android.gpuimage.OpenGlUtils;

public class BaseFilter {
    static final String NO_FILTER_VERTEX_SHADER = "" +
            "attribute vec4 pos;\n" +
            "attribute vec4 texCords;\n" +
            "varying vec2 uv;\n" +
            "void main()\n" +
            "{\n" +
            "    gl_Position = pos;\n" +
            "    uv = texCords.xy;\n" +
            "}";
    static final String NO_FILTER_FRAGMENT_SHADER = "" +
            "varying highp vec2 uv;\n" +
            "uniform sampler2D MainTex;\n" +
            "void main()\n" +
            "{\n" +
            "    gl_FragColor = texture2D(MainTex, uv);\n" +
            "}";

    private final LinkedList<Runnable> mRunOnDraw = new LinkedList<>();
    private final String mVertexShader;
    private final String mFragmentShader;
    private int mProgram;

    public BaseFilter() {
        this(NO_FILTER_VERTEX_SHADER, NO_FILTER_FRAGMENT_SHADER);
    }

    public BaseFilter(String vertexShader, String fragmentShader) {
        mVertexShader = vertexShader;
        mFragmentShader = fragmentShader;
    }

    public final void init() {
        onInit();
    }

    public void onInit() {
        mProgram = OpenGlUtils.loadProgram(mVertexShader, mFragmentShader);
    }

    public final void destroy() {
        onDestroy();
    }

    public void onDestroy() {
        GLES20.glDeleteProgram(mProgram);
    }

    public int getProgram() {
        return mProgram;
    }

    /**
     * The pos and texCords attributes are never given vertex data here, whereas the library's
     * filters feed position and texture coordinates from buffers on each draw.
     */
    public void onDraw(int textureId) {
        GLES20.glUseProgram(mProgram);
        synchronized (mRunOnDraw) {
            while (!mRunOnDraw.isEmpty()) {
                mRunOnDraw.removeFirst().run();
            }
        }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        onDrawArraysPre();
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    protected void onDrawArraysPre() {
        GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, "MainTex"), 0);
    }

    protected void runOnDraw(Runnable runnable) {
        synchronized (mRunOnDraw) {
            mRunOnDraw.addLast(runnable);
        }
    }

    protected void setFloat(final int location, final float value) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniform1f(location, value);
            }
        });
    }

    protected void setPoint(final int location, final PointF point) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniform2fv(location, 1, new float[]{point.x, point.y}, 0);
            }
        });
    }

    protected void setFloatVec3(final int location, final float[] values) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniform3fv(location, 1, values, 0);
            }
        });
    }
}

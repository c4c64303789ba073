/*
 * Base for fragment-shader filters that sample MainTex plus up to five extra textures decoded from
 * drawable resources. A subclass calls addInputTexture in its constructor. onInit then looks up
 * the mask1 to mask5 and value uniforms and queues each resource through runOnDraw to be decoded
 * and uploaded. onDrawArraysPre binds every loaded texture to units 3 to 7 before a draw, and
 * onDestroy deletes them. The order of ids fixes the pairing, so the n-th id feeds mask n.
 */
package jp.co.cyberagent.android.gpuimage.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.OpenGlUtils;

public class BaseExtFilter extends BaseFilter {
    private Context mContext;
    /**
     * mFilterSourceTexture2 to 6 hold the GL textures for mask1 to mask5. NO_TEXTURE marks a slot
     * that is not loaded yet or has been freed.
     */
    private int mFilterSourceTexture2 = OpenGlUtils.NO_TEXTURE;
    private int mUniformMask1;

    private int mFilterSourceTexture3 = OpenGlUtils.NO_TEXTURE;
    private int mUniformMask2;

    private int mFilterSourceTexture4 = OpenGlUtils.NO_TEXTURE;
    private int mUniformMask3;

    private int mFilterSourceTexture5 = OpenGlUtils.NO_TEXTURE;
    private int mUniformMask4;

    private int mFilterSourceTexture6 = OpenGlUtils.NO_TEXTURE;
    private int mUniformMask5;

    /**
     * Strength sent to the shader uniform named value; it stays 0.5 until setValue changes it.
     */
    private float mValue = 0.5f;
    private int mValueLocation;
    /**
     * Drawable ids in the order they were added. The list stays null when a filter adds none, and
     * initInputTexture then loads nothing.
     */
    private List<Integer> mResIds;

    public BaseExtFilter(Context context, String fragmentShaderString) {
        // The shared vertex shader passes pos through unchanged and copies texCords.xy into uv,
        // the coordinate every fragment shader here samples with.
        super("" +
                "attribute vec4 pos;\n" +
                "attribute vec4 texCords;\n" +
                " \n" +
                "varying vec2 uv;\n" +
                " \n" +
                "void main()\n" +
                "{\n" +
                "    gl_Position = pos;\n" +
                "    uv = texCords.xy;\n" +
                "}", fragmentShaderString);
        mContext = context;
    }

    @Override
    public void onInit() {
        super.onInit();
        mUniformMask1 = GLES20.glGetUniformLocation(getProgram(), "mask1");
        mUniformMask2 = GLES20.glGetUniformLocation(getProgram(), "mask2");
        mUniformMask3 = GLES20.glGetUniformLocation(getProgram(), "mask3");
        mUniformMask4 = GLES20.glGetUniformLocation(getProgram(), "mask4");
        mUniformMask5 = GLES20.glGetUniformLocation(getProgram(), "mask5");
        // Reads mResIds at this point, so any id added after onInit is never queued.
        initInputTexture();
        mValueLocation = GLES20.glGetUniformLocation(getProgram(), "value");
        // Re-sends the stored value now that its location is known, so a value set earlier, or the
        // 0.5 default, reaches the shader.
        setValue(mValue);
    }

    public void setValue(float value) {
        mValue = value;
        setFloat(mValueLocation, mValue);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A slot is deleted only if it was loaded, and it is then reset to NO_TEXTURE. A repeated
        // onDestroy therefore deletes nothing twice, and a later draw skips the slot.
        if (mFilterSourceTexture2 != OpenGlUtils.NO_TEXTURE) {
            GLES20.glDeleteTextures(1, new int[]{mFilterSourceTexture2}, 0);
            mFilterSourceTexture2 = OpenGlUtils.NO_TEXTURE;
        }

        if (mFilterSourceTexture3 != OpenGlUtils.NO_TEXTURE) {
            GLES20.glDeleteTextures(1, new int[]{mFilterSourceTexture3}, 0);
            mFilterSourceTexture3 = OpenGlUtils.NO_TEXTURE;
        }

        if (mFilterSourceTexture4 != OpenGlUtils.NO_TEXTURE) {
            GLES20.glDeleteTextures(1, new int[]{mFilterSourceTexture4}, 0);
            mFilterSourceTexture4 = OpenGlUtils.NO_TEXTURE;
        }

        if (mFilterSourceTexture5 != OpenGlUtils.NO_TEXTURE) {
            GLES20.glDeleteTextures(1, new int[]{mFilterSourceTexture5}, 0);
            mFilterSourceTexture5 = OpenGlUtils.NO_TEXTURE;
        }

        if (mFilterSourceTexture6 != OpenGlUtils.NO_TEXTURE) {
            GLES20.glDeleteTextures(1, new int[]{mFilterSourceTexture6}, 0);
            mFilterSourceTexture6 = OpenGlUtils.NO_TEXTURE;
        }
    }

    @Override
    protected void onDrawArraysPre() {
        super.onDrawArraysPre();
        // A slot still at NO_TEXTURE is skipped and its sampler left unset. That happens when the
        // queued load has not run yet or the filter added fewer resources.
        if (mFilterSourceTexture2 != OpenGlUtils.NO_TEXTURE) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mFilterSourceTexture2);
            // The integer passed to glUniform1i is the unit index, so it must match GL_TEXTURE3
            // here. mask2 to mask5 follow on units 4 to 7.
            GLES20.glUniform1i(mUniformMask1, 3);
        }

        if (mFilterSourceTexture3 != OpenGlUtils.NO_TEXTURE) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE4);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mFilterSourceTexture3);
            GLES20.glUniform1i(mUniformMask2, 4);
        }

        if (mFilterSourceTexture4 != OpenGlUtils.NO_TEXTURE) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE5);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mFilterSourceTexture4);
            GLES20.glUniform1i(mUniformMask3, 5);
        }

        if (mFilterSourceTexture5 != OpenGlUtils.NO_TEXTURE) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE6);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mFilterSourceTexture5);
            GLES20.glUniform1i(mUniformMask4, 6);
        }

        if (mFilterSourceTexture6 != OpenGlUtils.NO_TEXTURE) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE7);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mFilterSourceTexture6);
            GLES20.glUniform1i(mUniformMask5, 7);
        }
    }

    /**
     * Call before onInit; the list is created on first use and keeps duplicates. Only the first
     * five ids are ever loaded, because initInputTexture checks sizes only up to index 4.
     */
    public void addInputTexture(int resId) {
        if (mResIds == null) {
            mResIds = new ArrayList<>();
        }
        mResIds.add(resId);
    }

    private void initInputTexture() {
        if (mResIds != null) {
            if (mResIds.size() > 0) {
                // The decode and upload are deferred through runOnDraw. The Runnable reads
                // mResIds.get(0) only when it runs, and stores the id returned by
                // OpenGlUtils.loadTexture in mFilterSourceTexture2.
                runOnDraw(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap b = BitmapFactory.decodeResource(mContext.getResources(), mResIds.get(0));
                        mFilterSourceTexture2 = OpenGlUtils.loadTexture(b, OpenGlUtils.NO_TEXTURE, true);
                    }
                });
            }

            if (mResIds.size() > 1) {
                runOnDraw(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap b = BitmapFactory.decodeResource(mContext.getResources(), mResIds.get(1));
                        mFilterSourceTexture3 = OpenGlUtils.loadTexture(b, OpenGlUtils.NO_TEXTURE, true);
                    }
                });
            }

            if (mResIds.size() > 2) {
                runOnDraw(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap b = BitmapFactory.decodeResource(mContext.getResources(), mResIds.get(2));
                        mFilterSourceTexture4 = OpenGlUtils.loadTexture(b, OpenGlUtils.NO_TEXTURE, true);
                    }
                });
            }

            if (mResIds.size() > 3) {
                runOnDraw(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap b = BitmapFactory.decodeResource(mContext.getResources(), mResIds.get(3));
                        mFilterSourceTexture5 = OpenGlUtils.loadTexture(b, OpenGlUtils.NO_TEXTURE, true);
                    }
                });
            }

            // Fifth and last slot: a list of seven ids still fills only mask1 to mask5.
            if (mResIds.size() > 4) {
                runOnDraw(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap b = BitmapFactory.decodeResource(mContext.getResources(), mResIds.get(4));
                        mFilterSourceTexture6 = OpenGlUtils.loadTexture(b, OpenGlUtils.NO_TEXTURE, true);
                    }
                });
            }
        }
    }

}

/*
 * Filter whose shader mixes each output channel from the input by fixed weights into a sepia tone,
 * clamps it, then maps 0..1 onto 0.08..1, so black becomes 0.08 grey.
 */
package jp.co.cyberagent.android.gpuimage.filter;

import android.content.Context;

class ModernVintageFilter extends BaseExtFilter {
    /**
     * Sepia toned towards warm highlights with lifted shadows (0.08).
     */
    private static final String SHADER = FilterTools.blendShader("" +
            "     vec3 sepia = vec3(dot(col, vec3(0.393, 0.769, 0.189)), dot(col, vec3(0.349, 0.686, 0.168)), dot(col, vec3(0.272, 0.534, 0.131)));\n" +
            "     vec3 res = 0.08 + 0.92 * clamp(sepia, 0.0, 1.0);\n");

    ModernVintageFilter(Context context) {
        super(context, SHADER);
    }
}

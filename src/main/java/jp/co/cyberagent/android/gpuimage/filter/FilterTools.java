package jp.co.cyberagent.android.gpuimage.filter;

import android.content.Context;

/**
 * The filters of the filter screen, and the adjuster that sets a filter's strength from a seek
 * bar's percent.
 */
public class FilterTools {

    public enum FilterType {
        NO_FILTER, SEVENTIETH, SMOOTHY, BITTER, MODERN_VINTAGE, WINTER_BREEZE, BLACK_AND_WHITE,
        LOVE_AND_MOTION, ANTIQUE, VIGNETTE, TONE_CURVE, ACTION, RGB
    }

    private FilterTools() {
    }

    /**
     * A fragment shader over MainTex whose body turns the input colour col into res; value blends
     * res over the input (0 leaves it unchanged, 1 gives the full effect).
     */
    static String blendShader(String body) {
        return "precision lowp float;\n" +
                " varying highp vec2 uv;\n" +
                " uniform sampler2D MainTex;\n" +
                " uniform highp float value;\n" +
                " void main()\n" +
                " {\n" +
                "     vec3 col = texture2D(MainTex, uv).rgb;\n" +
                body +
                "     gl_FragColor = vec4(mix(col, res, value), 1.0);\n" +
                " }";
    }

    public static BaseFilter createFilterForType(Context context, FilterType type) {
        switch (type) {
            case SEVENTIETH:
                return new SeventiethFilter(context);
            case SMOOTHY:
                return new SmoothyFilter(context);
            case BITTER:
                return new BitterFilter(context);
            case MODERN_VINTAGE:
                return new ModernVintageFilter(context);
            case WINTER_BREEZE:
                return new WinterBreezeFilter(context);
            case BLACK_AND_WHITE:
                return new BlackAndWhiteFilter(context);
            case LOVE_AND_MOTION:
                return new LoveAndMotionFilter(context);
            case ANTIQUE:
                return new AntiqueFilter(context);
            case VIGNETTE:
                return new VignetteFilter();
            case TONE_CURVE:
                return new ToneCurveFilter(context);
            case ACTION:
                return new ActionFilter(context);
            case RGB:
                return new RgbFilter(context);
            default:
                return new BaseFilter();
        }
    }

    /**
     * The percent comes from -100..100 for a bar that starts from the centre (brightness,
     * contrast) and from 0..100 for one that starts from the left (filter power).
     */
    public static class FilterAdjuster {
        private final BaseFilter mFilter;

        public FilterAdjuster(BaseFilter filter) {
            mFilter = filter;
        }

        public boolean canAdjust() {
            return mFilter instanceof BaseExtFilter || mFilter instanceof VignetteFilter;
        }

        public void adjust(int percent) {
            if (mFilter instanceof BaseExtFilter) {
                ((BaseExtFilter) mFilter).setValue(percent / 100f);
            } else if (mFilter instanceof VignetteFilter) {
                // A stronger vignette starts its fade closer to the centre.
                ((VignetteFilter) mFilter).setVignetteStart((100 - percent) / 100f);
            } else if (mFilter instanceof BrightnessFilter) {
                ((BrightnessFilter) mFilter).setBrightness(percent / 200f);
            } else if (mFilter instanceof ContrastFilter) {
                ((ContrastFilter) mFilter).setContrast(1 + percent / 200f);
            }
        }
    }
}

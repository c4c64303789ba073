/*
 * Robolectric tests, run with native graphics, for the filter step of the photo editing flow and
 * for the GPUImage filters it uses. openFilterStep loads translations, feeds PNG bytes as a picked
 * image through onActivityResult and moves forward from the edit fragment. It then waits until the
 * filter fragment is resumed with 13 thumbnails and its GPU image set. The helpers find fragments
 * by tag, list thumbnails by their FilterType tag, read the preview bitmap and build touch
 * sequences. Several assertions read private fields by name through PhotoFlowTest.field, so
 * renaming those fields in the fragments, filters or plugin breaks these tests.
 */
package net.quamefen.social.androidplugin;

import static net.quamefen.social.androidplugin.PhotoFlowTest.field;
import static net.quamefen.social.androidplugin.PhotoFlowTest.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.filter.BaseFilter;
import jp.co.cyberagent.android.gpuimage.filter.FilterTools;
import jp.co.cyberagent.android.gpuimage.filter.FilterTools.FilterType;

import net.quamefen.selfiego.plugin.R;
import net.quamefen.social.androidplugin.image.AvatarFragment;
import net.quamefen.social.androidplugin.image.EditFragment;
import net.quamefen.social.androidplugin.image.FilterFragment;
import net.quamefen.social.androidplugin.view.CustomSeekBar;
import net.quamefen.social.androidplugin.view.XFactorRelativeLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageScripts.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FilterScreenTest {
    /**
     * Only these types build a filter with nothing to adjust; every other type's adjuster must
     * report canAdjust.
     */
    private static final EnumSet<FilterType> NOT_ADJUSTABLE = EnumSet.of(FilterType.NO_FILTER);

    private MainActivity activity;
    private View screen;

    @After
    public void resetTranslations() {
        // Loads empty translations after each test, so the strings that openFilterStep loads do
        // not carry into other tests.
        LocalizationManager.init("{}", RuntimeEnvironment.getApplication());
    }

    private void openFilterStep() {
        // Supplies the two filter names and the screen title that the tests later expect as
        // "Bitter", "Vignette" and "Filters".
        LocalizationManager.init("{\"key.image.filter_name.bitter\":\"Bitter\",\"key.image.filter_name.vignette\":\"Vignette\","
                + "\"key.image.filter_image\":\"Filters\"}", RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        android.webkit.WebView webView = PageScripts.mainWebView(activity);
        PageScripts.of(webView).getWebViewClient().onPageFinished(webView, "file:///android_asset/index.html");
        byte[] png = PhotoFlowTest.cornersPng();
        Uri uri = Uri.parse("content://media/external/images/media/1");
        // Each read of the URI gets a fresh stream over the same bytes, so the image can be opened
        // more than once.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png));
        activity.pickImage(false, false, 1080, 128);
        // Delivers the pick result straight to the activity under request code 777, with the
        // registered URI as its data.
        activity.onActivityResult(777, Activity.RESULT_OK, new Intent().setData(uri));
        // Forward is pressed only after the edit fragment is resumed and its bitmap is set.
        runUntil(() -> shown(EditFragment.TAG) && field(fragment(EditFragment.TAG), "mBitmap") != null);
        fragment(EditFragment.TAG).getView().findViewById(R.id.actionbar_forward).performClick();
        // Waits for all 13 thumbnails and the GPU image, so the tests below can find any type and
        // read mGpuImage.
        runUntil(() -> shown(FilterFragment.TAG) && thumbnails().size() == 13 && field(fragment(FilterFragment.TAG), "mGpuImage") != null);
        screen = fragment(FilterFragment.TAG).getView();
    }

    private android.app.Fragment fragment(String tag) {
        return activity.getFragmentManager().findFragmentByTag(tag);
    }

    private boolean shown(String tag) {
        // A fragment only counts as shown once it is resumed; one that is attached but not resumed
        // does not.
        return fragment(tag) != null && fragment(tag).isResumed();
    }

    private List<View> thumbnails() {
        List<View> views = new ArrayList<>();
        View view = fragment(FilterFragment.TAG).getView();
        // Returns an empty list while the fragment has no view yet, so wait conditions can call
        // this before the layout exists.
        if (view != null) {
            LinearLayout panel = view.findViewById(R.id.filter_thumbnail_panel);
            for (int i = 0; i < panel.getChildCount(); i++) {
                views.add(panel.getChildAt(i));
            }
        }
        return views;
    }

    private View thumbnail(FilterType type) {
        for (View view : thumbnails()) {
            // Reference comparison works because each thumbnail's tag is the enum constant itself.
            if (view.getTag() == type) {
                return view;
            }
        }
        // Fails the test with the missing type's name.
        throw new AssertionError(type.name());
    }

    private Bitmap preview() {
        // Tests compare this bitmap by reference to detect that the preview was rendered again.
        return ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.image_view)).getDrawable()).getBitmap();
    }

    /**
     * One tap is a down and an up 30 ms apart at (5, 5); two taps 100 ms apart act as a double
     * tap, while pairs of taps spaced 1000 ms apart stay separate.
     */
    private static void tap(View view, long time) {
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 30, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    /** A finger pressed on the bar's panel at the first x, moved through the others and lifted at the last. */
    private static void touch(CustomSeekBar bar, float... xs) {
        View panel = bar.findViewById(R.id.seekbar_panel);
        long now = SystemClock.uptimeMillis();
        // Sends xs.length + 1 events: DOWN at the first x, MOVE at each later x, then UP repeating
        // the last x. For example touch(bar, a, b) gives DOWN a, MOVE b, UP b, and a single x
        // gives DOWN then UP at that x.
        for (int i = 0; i <= xs.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Positions are offset by the panel's left edge, and by its top plus 5 pixels, so each
            // touch lands inside the panel; events are 10 ms apart.
            float x = panel.getLeft() + xs[Math.min(i, xs.length - 1)];
            bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 10 * i, action, x, panel.getTop() + 5, 0));
        }
    }

    @Test
    public void eachTypeGetsItsOwnFilterAndTheAdjusterSetsItsStrength() {
        Set<Class<?>> classes = new HashSet<>();
        for (FilterType type : FilterType.values()) {
            BaseFilter filter = FilterTools.createFilterForType(RuntimeEnvironment.getApplication(), type);
            classes.add(filter.getClass());
            assertEquals(type.name(), !NOT_ADJUSTABLE.contains(type), new FilterTools.FilterAdjuster(filter).canAdjust());
            // Its Java side runs in the renderer: init, map textures, uniforms.
            GPUImage gpuImage = new GPUImage();
            gpuImage.setImage(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
            gpuImage.setFilter(filter);
            // Rendering forces each filter through its setup in the GPU pipeline, so a type whose
            // filter fails there fails the test.
            gpuImage.getBitmapWithFilterApplied();
        }
        // The 13 types give 13 distinct classes, one of them BaseFilter itself.
        assertEquals(13, classes.size());
        assertTrue(classes.contains(BaseFilter.class));

        BaseFilter vignette = FilterTools.createFilterForType(RuntimeEnvironment.getApplication(), FilterType.VIGNETTE);
        // Full strength gives worked values: 100 on the vignette sets mVignetteStart to 0, and 100
        // on the contrast filter sets mContrast to 1.5.
        new FilterTools.FilterAdjuster(vignette).adjust(100);
        assertEquals(0f, (float) field(vignette, "mVignetteStart"), 1e-6);
        jp.co.cyberagent.android.gpuimage.filter.ContrastFilter contrast = new jp.co.cyberagent.android.gpuimage.filter.ContrastFilter();
        new FilterTools.FilterAdjuster(contrast).adjust(100);
        assertEquals(1.5f, (float) field(contrast, "mContrast"), 1e-6);
    }

    @Test
    public void thumbnailsFillAndATapSelectsAndRendersAFilterAtHalfPower() {
        openFilterStep();
        assertEquals("Bitter", ((TextView) thumbnail(FilterType.BITTER).findViewById(R.id.filter_thumbnail_text)).getText().toString());
        runUntil(() -> thumbnails().stream().allMatch(t -> ((ImageView) t.findViewById(R.id.filter_thumbnail_image)).getDrawable() != null));
        ImageView noFilterImage = thumbnail(FilterType.NO_FILTER).findViewById(R.id.filter_thumbnail_image);
        assertEquals(255, noFilterImage.getImageAlpha());
        // Thumbnail images are sized to half the contrast panel's height.
        int size = screen.findViewById(R.id.contrast_panel).getHeight() / 2;
        assertEquals(size, noFilterImage.getLayoutParams().width);

        Bitmap before = preview();
        thumbnail(FilterType.BITTER).performClick();
        runUntil(() -> preview() != before);
        TextView bitterText = thumbnail(FilterType.BITTER).findViewById(R.id.filter_thumbnail_text);
        // Selecting a type bolds its label and keeps its image at full alpha, while the no-filter
        // thumbnail drops to alpha 128.
        assertTrue(bitterText.getTypeface().isBold());
        assertEquals(255, ((ImageView) thumbnail(FilterType.BITTER).findViewById(R.id.filter_thumbnail_image)).getImageAlpha());
        assertEquals(128, noFilterImage.getImageAlpha());
        CustomSeekBar power = screen.findViewById(R.id.filter_power_seekbar);
        // A new selection starts at half power.
        assertEquals(power.getMaxValue() / 2, power.getValue());
        power.setValue(80);
        // The bar value maps to a fraction on the selected filter: 80 becomes 0.8.
        assertEquals(0.8f, (float) field(field(fragment(FilterFragment.TAG), "mSelectedFilter"), "mValue"), 1e-6);

        Bitmap selected = preview();
        thumbnail(FilterType.NO_FILTER).performClick();
        runUntil(() -> preview() != selected);
        // Deselecting removes the bold style; a null typeface also passes.
        assertFalse(bitterText.getTypeface() != null && bitterText.getTypeface().isBold());
    }

    @Test
    public void doubleTapOpensThePowerPanelWhereCancelRestoresAndOkKeeps() {
        openFilterStep();
        View vignette = thumbnail(FilterType.VIGNETTE);
        vignette.performClick();
        CustomSeekBar power = screen.findViewById(R.id.filter_power_seekbar);
        long now = SystemClock.uptimeMillis();
        tap(vignette, now);
        tap(vignette, now + 100);
        // A double tap on the selected thumbnail shows the power panel, hides the tools and
        // replaces the title with the filter name. Forward becomes INVISIBLE, so it keeps its
        // space in the layout.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.filter_power_panel).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.tools_panel).getVisibility());
        assertEquals("Vignette", ((TextView) screen.findViewById(R.id.actionbar_title)).getText().toString());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.actionbar_forward).getVisibility());

        power.setValue(90);
        screen.findViewById(R.id.cancel).performClick();
        // Cancel puts the power back to 50, the half power set on selection, and restores the
        // "Filters" title.
        assertEquals(50, power.getValue());
        assertEquals(View.GONE, screen.findViewById(R.id.filter_power_panel).getVisibility());
        assertEquals("Filters", ((TextView) screen.findViewById(R.id.actionbar_title)).getText().toString());

        tap(vignette, now + 1000);
        tap(vignette, now + 1100);
        power.setValue(70);
        screen.findViewById(R.id.ok).performClick();
        // OK keeps the new power of 70 and shows the tools again.
        assertEquals(70, power.getValue());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tools_panel).getVisibility());
    }

    @Test
    public void tabsSlideTheirPanelsAndBrightnessAndContrastChangeEveryFiltersPreview() {
        openFilterStep();
        TabLayout tabs = screen.findViewById(R.id.tabs_panel);
        XFactorRelativeLayout filters = screen.findViewById(R.id.filters_panel);
        XFactorRelativeLayout brightnessPanel = screen.findViewById(R.id.brightness_panel);
        tabs.getTabAt(1).select();
        // Selecting tab 1 slides the brightness panel to x fraction 0 and the filters panel to -1,
        // that is one full width to the left.
        runUntil(() -> brightnessPanel.getXFraction() == 0 && filters.getXFraction() == -1);
        assertTrue(((TextView) tabs.getTabAt(1).getCustomView()).getTypeface().isBold());

        thumbnail(FilterType.ANTIQUE).performClick();
        Bitmap before = preview();
        CustomSeekBar brightness = screen.findViewById(R.id.brightness_seekbar);
        brightness.setValue(40);
        runUntil(() -> preview() != before);
        Object brightnessFilter = field(fragment(FilterFragment.TAG), "mBrightnessFilter");
        // A brightness value of 40 gives a filter brightness of 0.2.
        assertEquals(0.2f, (float) field(brightnessFilter, "mBrightness"), 1e-6);
        // The preview renders brightness, contrast and the selected filter, in that order.
        List<?> group = (List<?>) field(field(field(fragment(FilterFragment.TAG), "mGpuImage"), "mFilter"), "mFilters");
        // Index 0 is the brightness filter and index 2 the selected filter, so code that reorders
        // the group breaks these checks.
        assertSame(brightnessFilter, group.get(0));
        assertSame(field(fragment(FilterFragment.TAG), "mSelectedFilter"), group.get(2));

        // Forward renders the full-size image, not the preview, and hands it to the editor.
        screen.findViewById(R.id.actionbar_forward).performClick();
        Object plugin = activity.getImageEditorPlugin();
        runUntil(() -> field(plugin, "mFilteredBitmap") != null);
        Bitmap edited = (Bitmap) field(plugin, "mEditedBitmap");
        Bitmap filtered = (Bitmap) field(plugin, "mFilteredBitmap");
        // The filtered bitmap must be a new bitmap with the same size as the edited one.
        assertNotSame(edited, filtered);
        assertEquals(edited.getWidth(), filtered.getWidth());
        assertEquals(edited.getHeight(), filtered.getHeight());
    }

    @Test
    public void aFilterViewMadeAgainAfterTheAvatarStepPreviewsItsOwnSelection() {
        openFilterStep();
        // In avatar mode forward goes to the avatar step, and back makes the filter view again.
        activity.getImageEditorPlugin().setForAvatar(true);
        thumbnail(FilterType.ANTIQUE).performClick();
        screen.findViewById(R.id.actionbar_forward).performClick();
        runUntil(() -> shown(AvatarFragment.TAG));
        activity.onBackPressed();
        runUntil(() -> shown(FilterFragment.TAG) && fragment(FilterFragment.TAG).getView() != null);
        List<?> group = (List<?>) field(field(field(fragment(FilterFragment.TAG), "mGpuImage"), "mFilter"), "mFilters");
        // The filter view made again must still render its own selected filter at index 2.
        assertSame(field(fragment(FilterFragment.TAG), "mSelectedFilter"), group.get(2));
    }

    @Test
    public void seekBarTouchesMapToValuesAndPercentFromTheCentreOrTheLeft() {
        openFilterStep();
        List<int[]> changes = new ArrayList<>();
        CustomSeekBar brightness = screen.findViewById(R.id.brightness_seekbar);
        brightness.addValueListener((value, percent, fromUser) -> changes.add(new int[]{value, percent, fromUser ? 1 : 0}));
        View panel = brightness.findViewById(R.id.seekbar_panel);
        // radius is half the handle size and half is the panel's centre. A touch halfway between
        // the centre and the track's right end, at half + (half - radius) / 2, gives 50 on this
        // bar.
        int radius = activity.getResources().getDimensionPixelSize(R.dimen.seekbar_handle_size) / 2;
        int half = panel.getWidth() / 2;
        touch(brightness, half + (half - radius) / 2f);
        assertEquals(50, brightness.getValue());
        assertEquals("50", ((TextView) brightness.findViewById(R.id.value_text)).getText().toString());
        // Pressing at the centre and lifting at x 0 drives the value to -100, and the handle's
        // start margin to 0.
        touch(brightness, half, 0);
        assertEquals(-100, brightness.getValue());
        assertEquals(0, ((ViewGroup.MarginLayoutParams) brightness.findViewById(R.id.seekbar_handle).getLayoutParams()).getMarginStart());
        // Each entry is value, percent and fromUser: 50 from the first touch, then 0 at the centre
        // press and -100 at the left end, all marked as user changes. Here the percent equals the
        // value, since it is measured from the centre.
        assertEquals(List.of(50, 50, 1, 0, 0, 1, -100, -100, 1), flatten(changes));

        CustomSeekBar power = screen.findViewById(R.id.filter_power_seekbar);
        power.getLayoutParams().width = brightness.getWidth();
        // The power bar and its panel are laid out with the brightness bar's width, so both bars
        // share the same track length.
        power.layout(0, 0, brightness.getWidth(), 100);
        View powerPanel = power.findViewById(R.id.seekbar_panel);
        powerPanel.layout(0, 0, brightness.getWidth(), 24);
        int track = powerPanel.getWidth() - 2 * radius;
        // Touches fall at 30%, 60% and 90% of the track, measured from its left end after the
        // handle radius. The extra pixel puts each one just past its mark, and the last gives 90.
        touch(power, radius + track * 3 / 10 + 1, radius + track * 6 / 10 + 1, radius + track * 9 / 10 + 1);
        assertEquals(90, power.getValue());
    }

    /**
     * Lays the recorded triples out in order into one list, so the whole sequence can be compared
     * with a single assertion.
     */
    private static List<Integer> flatten(List<int[]> changes) {
        List<Integer> values = new ArrayList<>();
        for (int[] change : changes) {
            for (int v : change) {
                values.add(v);
            }
        }
        return values;
    }
}

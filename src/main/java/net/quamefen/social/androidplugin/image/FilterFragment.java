/*
 * Lets the user choose a GPU image filter from a row of thumbnails and tune brightness, contrast
 * and filter strength on a downscaled preview, then renders the full-size bitmap with the same
 * settings. The bitmap given to setBitmap is resized in a background task started from onAttach.
 * When that task completes, its callback builds the shared GPUImage preview and starts one
 * thumbnail task per filter. onCreateView builds the tabs and panels, whose seek bars and
 * thumbnail clicks swap or adjust filters and call process, which allows one preview render at a
 * time. completeImageProcessing applies the same filter group to the original bitmap in the
 * background and passes the result to the hosting activity's plugin.
 */
package net.quamefen.social.androidplugin.image;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v7.content.res.AppCompatResources;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.filter.BaseFilter;
import jp.co.cyberagent.android.gpuimage.filter.BrightnessFilter;
import jp.co.cyberagent.android.gpuimage.filter.ContrastFilter;
import jp.co.cyberagent.android.gpuimage.filter.FilterGroup;
import jp.co.cyberagent.android.gpuimage.filter.FilterTools;

import net.quamefen.selfiego.plugin.R;
import net.quamefen.social.androidplugin.LocalizationManager;
import net.quamefen.social.androidplugin.image.async.AsyncTaskCallback;
import net.quamefen.social.androidplugin.image.async.ProcessBitmapAsyncTask;
import net.quamefen.social.androidplugin.image.async.ResizeBitmapAsyncTask;
import net.quamefen.social.androidplugin.utils.Utils;
import net.quamefen.social.androidplugin.view.CustomSeekBar;
import net.quamefen.social.androidplugin.view.XFactorRelativeLayout;

public class FilterFragment extends BaseImageFragment {

    public static final String TAG = FilterFragment.class.getSimpleName();

    /**
     * Filter types paired with their localization keys. The list order sets the order of the
     * thumbnails and of the thumbnail tasks, and NO_FILTER is the entry initFiltersPanel selects
     * by default.
     */
    private static List<Pair<FilterTools.FilterType, String>> ALL_FILTERS = Arrays.asList(
            new Pair<>(FilterTools.FilterType.NO_FILTER, "key.image.filter_name.classic"),
            new Pair<>(FilterTools.FilterType.SEVENTIETH, "key.image.filter_name.70th"),
            new Pair<>(FilterTools.FilterType.SMOOTHY, "key.image.filter_name.smoothy"),
            new Pair<>(FilterTools.FilterType.BITTER, "key.image.filter_name.bitter"),
            new Pair<>(FilterTools.FilterType.MODERN_VINTAGE, "key.image.filter_name.modern_vintage"),
            new Pair<>(FilterTools.FilterType.WINTER_BREEZE, "key.image.filter_name.winter_breeze"),
            new Pair<>(FilterTools.FilterType.BLACK_AND_WHITE, "key.image.filter_name.black_and_white"),
            new Pair<>(FilterTools.FilterType.LOVE_AND_MOTION, "key.image.filter_name.love_and_motion"),
            new Pair<>(FilterTools.FilterType.ANTIQUE, "key.image.filter_name.antique"),
            new Pair<>(FilterTools.FilterType.VIGNETTE, "key.image.filter_name.vignette"),
            new Pair<>(FilterTools.FilterType.TONE_CURVE, "key.image.filter_name.tone_curve"),
            new Pair<>(FilterTools.FilterType.ACTION, "key.image.filter_name.action"),
            new Pair<>(FilterTools.FilterType.RGB, "key.image.filter_name.rgb")
    );

    /**
     * Compared in the thumbnail click listener, so clicking the already selected filter does
     * nothing.
     */
    private FilterTools.FilterType mSelectedFilterType;
    /**
     * True while an asynchronous preview render is in flight; process checks it to avoid starting
     * a second render.
     */
    private boolean mProcessing;
    /**
     * Set when a render is requested during another one. It is a flag, not a queue, so any number
     * of such requests collapse into one extra render.
     */
    private boolean mShouldProcess;
    /**
     * Full-size source bitmap. It must be set before onAttach, because the resize task reads it
     * there, and completeImageProcessing renders it again.
     */
    private Bitmap mBitmap;
    /**
     * Downscaled copy shown in the image view and fed to mGpuImage; recycled in onDetach.
     */
    private Bitmap mPreviewBitmap;
    /**
     * Smaller copy that every thumbnail task filters; recycled in onDetach.
     */
    private Bitmap mThumbnailBitmap;
    private ImageView mImageView;
    /**
     * Filter for the selected type, always placed third in the FilterGroup after brightness and
     * contrast.
     */
    private BaseFilter mSelectedFilter;

    /**
     * Thumbnail view currently styled as active. makePreviewTextViewDefault and
     * makePreviewTextViewActive dereference it, so it must be set before either runs.
     */
    private View mSelectedPreview;
    /**
     * Listener currently attached to the power seek bar, kept so it can be removed before another
     * filter's listener is attached; null until an adjustable filter is first clicked.
     */
    private CustomSeekBar.OnValueChangeListener mFilterPowerListener;
    private CustomSeekBar mFilterPowerSeekBar;
    /**
     * Seek bar value saved when the power panel opens, so Cancel can put it back.
     */
    private int mOldFilterPowerValue;

    /**
     * Preview renderer, null until the resize task completes. The click and seek bar listeners
     * return early while it is null.
     */
    private GPUImage mGpuImage;
    /**
     * Filtered thumbnails by type, filled as tasks finish. It is kept outside the view so a
     * recreated view can show the thumbnails again.
     */
    private final Map<FilterTools.FilterType, Bitmap> mFilterPreviewBitmaps = new HashMap<>();
    // Keeps strong references to the thumbnail callbacks while their tasks run
    private final Collection<AsyncTaskCallback<Bitmap>> mFilterCallbacks = new LinkedList<>();
    /**
     * The same brightness and contrast instances go into every FilterGroup, so slider settings
     * survive filter changes and reach the final render.
     */
    private final BrightnessFilter mBrightnessFilter = new BrightnessFilter();
    private final ContrastFilter mContrastFilter = new ContrastFilter();

    /**
     * Receives the resize result: index 0 is the preview and index 1 is the thumbnail, matching
     * the order of the two sizes passed in onAttach.
     */
    private final AsyncTaskCallback<Bitmap[]> mBitmapsResizedCallback = new AsyncTaskCallback<Bitmap[]>() {

        @Override
        public void onCompleted(AsyncTask asyncTask, Bitmap[] bitmaps) {
            removeAsyncTask(asyncTask);

            mPreviewBitmap = bitmaps[0];
            mThumbnailBitmap = bitmaps[1];

            mGpuImage = new GPUImage();
            mGpuImage.setImage(mPreviewBitmap);
            // Filter order in the group is brightness, then contrast, then the selected filter.
            mGpuImage.setFilter(new FilterGroup(Arrays.asList(mBrightnessFilter, mContrastFilter, mSelectedFilter)));
            // The view may not exist yet when resizing finishes; in that case initImageView shows
            // the preview once the view is built.
            if (mImageView != null) {
                mImageView.setImageBitmap(mPreviewBitmap);
            }

            // Thumbnail tasks need mThumbnailBitmap, so they can only start after it is assigned
            // here.
            loadPreviews();
        }

        @Override
        public void onCancelled(AsyncTask asyncTask) {
            removeAsyncTask(asyncTask);
        }
    };
    /**
     * Handles the full-size render started by completeImageProcessing.
     */
    private final AsyncTaskCallback<Bitmap> mBitmapFilteredCallback = new AsyncTaskCallback<Bitmap>() {

        @Override
        public void onCompleted(AsyncTask asyncTask, Bitmap value) {
            removeAsyncTask(asyncTask);

            ((ImageEditorPlugin.ImageEditorPluginDelegate) getActivity()).getImageEditorPlugin().onImageFiltered(value);
        }

        @Override
        public void onCancelled(AsyncTask asyncTask) {
            removeAsyncTask(asyncTask);
        }
    };
    /**
     * Runs when a preview render finishes. It shows the result, clears the busy flag and starts at
     * most one deferred render, which picks up the current filter settings.
     */
    private final GPUImage.OnFilterAppliedListener mOnFilterAppliedListener = new GPUImage.OnFilterAppliedListener() {

        @Override
        public void onFilterApplied(Bitmap bitmap) {
            mImageView.setImageBitmap(bitmap);
            mProcessing = false;
            if (mShouldProcess) {
                mShouldProcess = false;
                process();
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Resizing starts at attach time, before any view exists. The two integer resources give
        // the preview size and then the thumbnail size, and their order decides the result indices
        // in mBitmapsResizedCallback.
        startAsyncTask(new ResizeBitmapAsyncTask(mBitmap, mBitmapsResizedCallback),
                getResources().getInteger(R.integer.filter_preview_size),
                getResources().getInteger(R.integer.filter_thumbnail_size));
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_filter_image, container, false);

        // initFilterPowerPanel assigns mFilterPowerSeekBar, which the thumbnail double-tap and
        // click listeners created in initFiltersPanel read when they fire.
        initImageView(view);
        initTabLayout(view);
        initFilterPowerPanel(view);
        initFiltersPanel(view);
        initBrightnessContrastPanel(view);

        return view;
    }

    @Override
    public void onDetach() {
        // Releases the preview, thumbnail and every cached filter thumbnail, then drops the
        // thumbnail callbacks held for running tasks.
        Utils.recycleBitmaps(mPreviewBitmap, mThumbnailBitmap);
        for (Bitmap bitmap : mFilterPreviewBitmaps.values()) {
            Utils.recycleBitmaps(bitmap);
        }
        mFilterCallbacks.clear();

        super.onDetach();
    }

    /**
     * Must be called before the fragment is attached, since onAttach hands this bitmap to the
     * resize task.
     */
    public void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    /**
     * Starts one background task per entry in ALL_FILTERS, 13 in all. Each task renders
     * mThumbnailBitmap with that entry's filter, and its callback caches the result and sets it on
     * the matching thumbnail view if one exists.
     */
    private void loadPreviews() {
        for (final Pair<FilterTools.FilterType, String> pair : ALL_FILTERS) {

            final AsyncTaskCallback<Bitmap> callback = new AsyncTaskCallback<Bitmap>() {

                @Override
                public void onCompleted(AsyncTask asyncTask, Bitmap bitmap) {
                    removeAsyncTask(asyncTask);

                    // The bitmap is cached before the view check, so a result that arrives while
                    // there is no view is still shown by initFiltersPanel later.
                    mFilterPreviewBitmaps.put(pair.first, bitmap);

                    if (getView() == null) {
                        return;
                    }

                    final LinearLayout filtersThumbnailPanel =
                            (LinearLayout) getView().findViewById(R.id.filter_thumbnail_panel);
                    // Thumbnail views carry their filter type as a tag, which is how the result
                    // finds its view. Enum constants are singletons, so the == comparison is
                    // exact.
                    for (int i = 0; i < filtersThumbnailPanel.getChildCount(); i++) {
                        final View view = filtersThumbnailPanel.getChildAt(i);
                        if (pair.first == view.getTag()) {
                            final ImageView thumbnailView =
                                    (ImageView) view.findViewById(R.id.filter_thumbnail_image);
                            thumbnailView.setImageBitmap(bitmap);
                            break;
                        }
                    }
                }

                @Override
                public void onCancelled(AsyncTask asyncTask) {
                    removeAsyncTask(asyncTask);
                }
            };
            mFilterCallbacks.add(callback);

            startAsyncTask(new ProcessBitmapAsyncTask(getActivity(),
                    new ProcessBitmapAsyncTask.BitmapProcessor() {

                        @Override
                        public Bitmap processBitmap(Context context, Bitmap bitmap) {
                            // Uses a separate GPUImage so the shared preview renderer keeps its
                            // filter. deleteImage runs after the result bitmap has been read.
                            final GPUImage gpuImage = new GPUImage();
                            gpuImage.setImage(bitmap);
                            gpuImage.setFilter(
                                    FilterTools.createFilterForType(context, pair.first));
                            final Bitmap resultBitmap = gpuImage.getBitmapWithFilterApplied();
                            gpuImage.deleteImage();
                            return resultBitmap;
                        }
                    }, callback), mThumbnailBitmap);
        }
    }

    /**
     * Hooks the brightness and contrast seek bars to adjusters that wrap the shared filters; each
     * value change adjusts the filter and calls process.
     */
    private void initBrightnessContrastPanel(View view) {
        CustomSeekBar seekBar = (CustomSeekBar) view.findViewById(R.id.brightness_seekbar);
        seekBar.addValueListener(
                createFilterAdjusterListener(new FilterTools.FilterAdjuster(mBrightnessFilter)));

        seekBar = (CustomSeekBar) view.findViewById(R.id.contrast_seekbar);
        seekBar.addValueListener(
                createFilterAdjusterListener(new FilterTools.FilterAdjuster(mContrastFilter)));
    }

    /**
     * Builds three tabs with custom text views, starting with the filters tab styled bold and
     * active. Selecting a tab slides the three panels.
     */
    private void initTabLayout(final View view) {
        final int tabColor = getResources().getColor(R.color.tab_text_color);
        final int tabActiveColor = getResources().getColor(R.color.tab_active_text_color);

        final TabLayout tabLayout = (TabLayout) view.findViewById(R.id.tabs_panel);

        final TabLayout.Tab filtersTab = tabLayout.newTab().setCustomView(
                createTabTextView(LocalizationManager.get("key.image.filters"), tabActiveColor, true));

        final TabLayout.Tab brightnessTab = tabLayout.newTab().setCustomView(
                createTabTextView(LocalizationManager.get("key.image.brightness"), tabColor, false));

        final TabLayout.Tab contrastTab = tabLayout.newTab().setCustomView(
                createTabTextView(LocalizationManager.get("key.image.contrast"), tabColor, false));

        final XFactorRelativeLayout filtersPanel =
                (XFactorRelativeLayout) view.findViewById(R.id.filters_panel);
        final XFactorRelativeLayout brightnessPanel =
                (XFactorRelativeLayout) view.findViewById(R.id.brightness_panel);
        final XFactorRelativeLayout contrastPanel =
                (XFactorRelativeLayout) view.findViewById(R.id.contrast_panel);

        tabLayout.addTab(filtersTab);
        tabLayout.addTab(brightnessTab);
        tabLayout.addTab(contrastTab);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (tab.getCustomView() != null) {
                    final TextView tabTextView = (TextView) tab.getCustomView();
                    tabTextView.setTypeface(null, Typeface.BOLD);
                    tabTextView.setTextColor(tabActiveColor);
                }

                // Panels slide horizontally so that the selected one ends up at x fraction 0
                if (tab == filtersTab) {
                    // Each panel's target is its index minus the selected tab's index. For
                    // example, selecting contrast (index 2) moves filters to -2, brightness to -1
                    // and contrast to 0.
                    startViewAnimation(filtersPanel, filtersPanel.getXFraction(), 0);
                    startViewAnimation(brightnessPanel, brightnessPanel.getXFraction(), 1);
                    startViewAnimation(contrastPanel, contrastPanel.getXFraction(), 2);
                } else if (tab == brightnessTab) {
                    startViewAnimation(filtersPanel, filtersPanel.getXFraction(), -1);
                    startViewAnimation(brightnessPanel, brightnessPanel.getXFraction(), 0);
                    startViewAnimation(contrastPanel, contrastPanel.getXFraction(), 1);
                } else if (tab == contrastTab) {
                    startViewAnimation(filtersPanel, filtersPanel.getXFraction(), -2);
                    startViewAnimation(brightnessPanel, brightnessPanel.getXFraction(), -1);
                    startViewAnimation(contrastPanel, contrastPanel.getXFraction(), 0);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                if (tab.getCustomView() != null) {
                    final TextView tabTextView = (TextView) tab.getCustomView();
                    tabTextView.setTypeface(null, Typeface.NORMAL);
                    tabTextView.setTextColor(tabColor);
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // Moves the panel off to the right after its first layout. The listener then removes
        // itself so later layouts do not reset the position set by the tab animations.
        brightnessPanel.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                brightnessPanel.setXFraction(1);
                brightnessPanel.removeOnLayoutChangeListener(this);
            }
        });

        contrastPanel.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                contrastPanel.setXFraction(2);
                contrastPanel.removeOnLayoutChangeListener(this);
            }
        });
    }

    /**
     * ObjectAnimator finds the "xFraction" property by name, so it depends on
     * XFactorRelativeLayout exposing a matching float setter. The values run from the panel's
     * current fraction to the target.
     */
    private void startViewAnimation(XFactorRelativeLayout view, float... values) {
        final ObjectAnimator objectAnimator = new ObjectAnimator();
        objectAnimator.setDuration(getResources().getInteger(R.integer.filter_tool_panel_anim_duration));
        objectAnimator.setTarget(view);
        objectAnimator.setPropertyName("xFraction");
        objectAnimator.setFloatValues(values);
        objectAnimator.start();
    }

    private TextView createTabTextView(String title, int textColor, boolean isBold) {
        // Inflated with no parent, so the tab view gets no layout params from a container here.
        final TextView tabTextView = (TextView) getActivity().getLayoutInflater()
                .inflate(R.layout.tab_layout, null);
        tabTextView.setText(title);
        tabTextView.setTextColor(textColor);
        if (isBold) {
            tabTextView.setTypeface(null, Typeface.BOLD);
        }
        return tabTextView;
    }

    /**
     * Shows the preview only if resizing has already finished; otherwise mBitmapsResizedCallback
     * sets it later.
     */
    private void initImageView(View view) {
        mImageView = (ImageView) view.findViewById(R.id.image_view);
        if (mPreviewBitmap != null) {
            mImageView.setImageBitmap(mPreviewBitmap);
        }
    }

    /**
     * Wires the power panel's Cancel and OK buttons. Cancel puts the saved seek bar value back, OK
     * keeps the current one, and both return to the tools panel and the default action bar.
     */
    private void initFilterPowerPanel(final View root) {
        mFilterPowerSeekBar = (CustomSeekBar) root.findViewById(R.id.filter_power_seekbar);

        final TextView cancelTextView = (TextView) root.findViewById(R.id.cancel);
        cancelTextView.setText(LocalizationManager.get("key.cancel"));
        cancelTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mFilterPowerSeekBar.setValue(mOldFilterPowerValue);
                root.findViewById(R.id.filter_power_panel).setVisibility(View.GONE);
                root.findViewById(R.id.tools_panel).setVisibility(View.VISIBLE);
                toDefaultActionbar();
            }
        });

        final TextView okTextView = (TextView) root.findViewById(R.id.ok);
        okTextView.setText(LocalizationManager.get("key.ok"));
        okTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                root.findViewById(R.id.filter_power_panel).setVisibility(View.GONE);
                root.findViewById(R.id.tools_panel).setVisibility(View.VISIBLE);
                toDefaultActionbar();
            }
        });
    }

    /**
     * Every time the view is built, the selection is reset to NO_FILTER with a plain BaseFilter.
     * The thumbnails are inflated here but are only added to the panel after layout.
     */
    private void initFiltersPanel(final View root) {
        mSelectedFilterType = FilterTools.FilterType.NO_FILTER;
        mSelectedFilter = new BaseFilter();
        // A view made again for an attached fragment: the preview drops the earlier selection too.
        if (mGpuImage != null) {
            mGpuImage.setFilter(new FilterGroup(Arrays.asList(mBrightnessFilter, mContrastFilter, mSelectedFilter)));
        }

        final List<View> filterPreviews = new ArrayList<>();

        final LinearLayout filtersThumbnailPanel =
                (LinearLayout) root.findViewById(R.id.filter_thumbnail_panel);
        final LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        for (final Pair<FilterTools.FilterType, String> filterPair : ALL_FILTERS) {
            final View filterThumbnailView = layoutInflater.inflate(R.layout.filter_thumbnail,
                    filtersThumbnailPanel, false);

            final TextView filterThumbnailText = (TextView) filterThumbnailView.findViewById(
                    R.id.filter_thumbnail_text);
            filterThumbnailText.setText(LocalizationManager.get(filterPair.second));

            // Reuses a thumbnail already rendered for this type, for example when the view is
            // created again after the tasks have finished.
            final Bitmap previewFilterBitmap = mFilterPreviewBitmaps.get(filterPair.first);
            final ImageView filterThumbnailImage = (ImageView) filterThumbnailView.findViewById(
                    R.id.filter_thumbnail_image);
            if (previewFilterBitmap != null) {
                filterThumbnailImage.setImageBitmap(previewFilterBitmap);
            }
            // Every thumbnail starts dimmed to half opacity; makePreviewTextViewActive raises the
            // selected one to full opacity.
            filterThumbnailImage.setImageAlpha(128);

            filterThumbnailView.setOnClickListener(createPreviewClickListener(filterPair.first));
            filterThumbnailView.setTag(filterPair.first);

            filterPreviews.add(filterThumbnailView);

            // The selection was just reset, so only the NO_FILTER view matches and becomes
            // mSelectedPreview.
            if (mSelectedFilterType == filterPair.first) {
                mSelectedPreview = filterThumbnailView;
            }

            // A throwaway filter instance is built only to check whether this type can be
            // adjusted, which decides whether double-tap opens the power panel.
            final FilterTools.FilterAdjuster filterAdjuster = new FilterTools.FilterAdjuster(
                    FilterTools.createFilterForType(getActivity(), filterPair.first));
            if (filterAdjuster.canAdjust()) {
                // Double tap on an adjustable filter opens the filter power panel
                final GestureDetector gestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {

                    @Override
                    public boolean onDoubleTap(MotionEvent e) {
                        root.findViewById(R.id.filter_power_panel).setVisibility(View.VISIBLE);
                        root.findViewById(R.id.tools_panel).setVisibility(View.GONE);
                        toFilterPowerActionbar(LocalizationManager.get(filterPair.second));

                        // Saves the value at the moment the panel opens, so Cancel can undo any
                        // change made while it is open.
                        mOldFilterPowerValue = mFilterPowerSeekBar.getValue();

                        return true;
                    }
                });

                filterThumbnailView.setOnTouchListener(new View.OnTouchListener() {

                    @SuppressLint("ClickableViewAccessibility")
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Returning the detector's result means events the detector does not
                        // consume go on to the view's own handling, so single-tap clicks still
                        // select the filter.
                        return gestureDetector.onTouchEvent(event);
                    }
                });
           }
        }

        // Thumbnails are added once the panels are laid out, sized to half the panel height
        final View panelSample = root.findViewById(R.id.contrast_panel);
        // Global layout fires repeatedly, so the listener waits until the contrast panel has a
        // height, then adds the thumbnails and removes itself. Clearing the list as well keeps any
        // further call from adding the same views twice.
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                if (panelSample.getHeight() != 0) {
                    // Thumbnail images are square at half the panel height; for example, a 240 px
                    // panel gives 120 by 120 px images.
                    int size = panelSample.getHeight() / 2;
                    for (View view : filterPreviews) {
                        filtersThumbnailPanel.addView(view);

                        final ImageView filterThumbnailImage = (ImageView) view.findViewById(
                                R.id.filter_thumbnail_image);
                        final LinearLayout.LayoutParams layoutParams =
                                (LinearLayout.LayoutParams) filterThumbnailImage.getLayoutParams();
                        layoutParams.width = size;
                        layoutParams.height = size;
                        filterThumbnailImage.setLayoutParams(layoutParams);
                    }

                    filterPreviews.clear();

                    root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });

        // Highlights the NO_FILTER thumbnail chosen above; mSelectedPreview is already set by the
        // loop.
        makePreviewTextViewActive();
    }

    /**
     * Restores the back and forward buttons and the title from the fragment's "title" argument. It
     * does nothing when there is no view.
     */
    private void toDefaultActionbar() {
        final View view = getView();
        if (view != null) {
            view.findViewById(R.id.actionbar_back).setVisibility(View.VISIBLE);
            view.findViewById(R.id.actionbar_forward).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.actionbar_title)).setText(getArguments().getString("title"));
        }
    }

    /**
     * Uses INVISIBLE rather than GONE, so the hidden buttons keep their space and the title does
     * not shift.
     */
    private void toFilterPowerActionbar(String title) {
        final View view = getView();
        if (view != null) {
            view.findViewById(R.id.actionbar_back).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.actionbar_forward).setVisibility(View.INVISIBLE);
            ((TextView) view.findViewById(R.id.actionbar_title)).setText(title);
        }
    }

    /**
     * Turns the current selection back to normal text, the default colour list and half opacity.
     * It must run before mSelectedPreview is replaced.
     */
    private void makePreviewTextViewDefault() {
        final TextView textView = (TextView) mSelectedPreview.findViewById(R.id.filter_thumbnail_text);
        textView.setTypeface(Typeface.DEFAULT);
        textView.setTextColor(
                AppCompatResources.getColorStateList(getActivity(), R.color.thumbnail_text_color));

        final ImageView imageView =
                (ImageView) mSelectedPreview.findViewById(R.id.filter_thumbnail_image);
        imageView.setImageAlpha(128);
    }

    private void makePreviewTextViewActive() {
        final TextView textView = (TextView) mSelectedPreview.findViewById(R.id.filter_thumbnail_text);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setTextColor(
                AppCompatResources.getColorStateList(getActivity(), R.color.thumbnail_active_text_color));

        final ImageView imageView =
                (ImageView) mSelectedPreview.findViewById(R.id.filter_thumbnail_image);
        imageView.setImageAlpha(255);
    }

    /**
     * Builds the click handler for one thumbnail. Clicks are ignored until the preview renderer
     * exists or when the type is already selected. Otherwise the highlight moves, a new filter is
     * created and installed in a new group with the shared brightness and contrast filters.
     */
    private View.OnClickListener createPreviewClickListener(final FilterTools.FilterType filterType) {
        return new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (mGpuImage == null || mSelectedFilterType == filterType) {
                    return;
                }

                mSelectedFilterType = filterType;

                makePreviewTextViewDefault();
                mSelectedPreview = view;
                makePreviewTextViewActive();

                mSelectedFilter = FilterTools.createFilterForType(getActivity(), filterType);
                final FilterTools.FilterAdjuster filterAdjuster =
                        new FilterTools.FilterAdjuster(mSelectedFilter);

                mGpuImage.setFilter(new FilterGroup(Arrays.asList(mBrightnessFilter, mContrastFilter, mSelectedFilter)));
                if (filterAdjuster.canAdjust()) {
                    // The old listener is removed before the reset to 0, so the earlier filter's
                    // adjuster is not driven by this change. The new listener is then attached and
                    // the seek bar set to its midpoint, for example 50 when the maximum is 100.
                    mFilterPowerSeekBar.removeValueListener(mFilterPowerListener);
                    mFilterPowerSeekBar.setValue(0);
                    mFilterPowerListener = createFilterAdjusterListener(filterAdjuster);
                    mFilterPowerSeekBar.addValueListener(mFilterPowerListener);
                    mFilterPowerSeekBar.setValue(mFilterPowerSeekBar.getMaxValue() / 2);
                } else {
                    // Only non-adjustable filters call process directly. The adjustable branch
                    // re-renders only if the seek bar reports its new value to the listener.
                    process();
                }
            }
        };
    }

    /**
     * Wraps an adjuster in a seek bar listener. It passes the percent rather than the raw value to
     * the adjuster and then requests a preview render, and it does nothing before the preview
     * renderer exists.
     */
    private CustomSeekBar.OnValueChangeListener createFilterAdjusterListener(
            final FilterTools.FilterAdjuster filterAdjuster) {

        return new CustomSeekBar.OnValueChangeListener() {

            @Override
            public void onChange(int value, int percent, boolean fromUser) {
                if (mGpuImage == null) {
                   return;
                }

                filterAdjuster.adjust(percent);

                process();
            }
        };
    }

    // Renders the preview; a request made while rendering is run once the current one finishes
    private void process() {
        // A render requested while one is running only sets the flag, and mOnFilterAppliedListener
        // starts the deferred render when the current one finishes.
        if (mProcessing) {
            mShouldProcess = true;
        } else {
            mGpuImage.getBitmapWithFilterApplied(mOnFilterAppliedListener);
            mProcessing = true;
        }
    }

    /**
     * Renders the full-size mBitmap in a background task with a fresh GPUImage, showing the
     * progress bar until mBitmapFilteredCallback passes the result on.
     */
    @Override
    protected void completeImageProcessing() {
        showProgressbar();

        startAsyncTask(new ProcessBitmapAsyncTask(
                getActivity(),
                new ProcessBitmapAsyncTask.BitmapProcessor() {

                    @Override
                    public Bitmap processBitmap(Context context, Bitmap bitmap) {
                        final GPUImage gpuImage = new GPUImage();
                        gpuImage.setImage(bitmap);
                        // Reuses the same brightness, contrast and selected filter instances as
                        // the preview, so the final image matches the settings the user saw.
                        gpuImage.setFilter(new FilterGroup(Arrays.asList(mBrightnessFilter, mContrastFilter, mSelectedFilter)));
                        return gpuImage.getBitmapWithFilterApplied();
                    }
                },
                mBitmapFilteredCallback),
                mBitmap);
    }
}

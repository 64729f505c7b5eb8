/*
 * Runs an advanced filter editor on top of FilterActivity. Filters are placed as items on a
 * zoomable timeline, and a filter picker panel lists thumbnails by category. A row of buttons
 * opens the picker, or replaces, deletes or splits the timeline item at the playback position. The
 * picker holds a whole-video preview item in selectedFilterItem. Confirming either replaces
 * filterToReplaceItem's filter or inserts a new item centred on addFilterTime. loadFilters must
 * build the timeline, then the buttons, then the panel, before restoring saved state. Layout sizes
 * are recomputed on each orientation change. The timeline, frames provider, picker selection, zoom
 * and pending edit all survive instance-state saves.
 */
package com.mobile.bizo.videofilters;

import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mobile.bizo.common.Log;
import com.mobile.bizo.common.Util;
import com.mobile.bizo.videofilters.FilterTimeline.FilterTimelineItem;
import com.mobile.bizo.widget.ButtonGroup;
import com.mobile.bizo.widget.PaddingHelper;
import com.mobile.bizo.widget.TextFitButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.protyposis.android.mediaplayer.MediaPlayer;

/**
 * Works directly on state inherited from FilterActivity: filterTimeline, playbackPositionMs,
 * videoDurationMs, wasPlaying and the seek flags. The listeners below read and write these without
 * extra synchronisation.
 */
public class FilterAdvancedActivity extends FilterActivity {
    /**
     * Bundle keys written in onSaveInstanceState and read back in initFilterPanel, initTimeline
     * and loadFilters.
     */
    protected static final String filtersAdvShowingKey = "filtersAdvShowing";
    protected static final String filterItemAdvSelectedKey = "filterItemAdvSelected";
    protected static final String selectedCategoryAdvKey = "selectedCategoryAdv";
    protected static final String addFilterTimeKey = "addFilterTime";
    protected static final String filterToReplaceIndexKey = "filterToReplaceIndex";
    protected static final String timelineScaleKey = "timelineScale";

    /**
     * The zoom button doubles the scale and wraps past the maximum back to the minimum, giving 1,
     * 2, 4, 1. initTimeline preloads frames for each doubled scale up to the maximum.
     */
    protected static final float minTimelineScale = 1f;
    protected static final float maxTimelineScale = 4f;

    protected ViewGroup topPanel;
    protected FilterTimelineView timelineView;
    protected TimelineFramesProvider framesProvider;

    protected ViewGroup buttonsContainer;
    protected View dividerView;
    protected TextFitButton addFilterButton, replaceFilterButton, deleteFilterButton, cutFilterButton;
    protected TextFitButton zoomButton;

    protected ViewGroup filtersPanel;
    protected RecyclerView filterRecyclerView, filterCategoryList;
    protected FilterListAdapter filterAdapter;
    protected CategoryListAdapter categoryAdapter;
    protected ViewGroup filterListContainer;
    protected ImageView confirmFilterButton, cancelFiltersButton;

    protected ButtonGroup buttonGroup;

    /**
     * Category shown in the picker. The category list puts null at index 0, and null is the value
     * when nothing was restored.
     */
    protected FilterCategory selectedCategory;
    /**
     * Whole-video item for the filter picked in the panel. While non-null, getCurrentFilterItem
     * returns it ahead of the timeline item, so the preview shows the picked filter.
     * hideFiltersPanel resets it to null.
     */
    protected FilterTimelineItem selectedFilterItem;
    /**
     * Time in seconds on which a newly inserted item is centred. showFiltersPanel captures it from
     * the timeline cursor.
     */
    protected float addFilterTime;
    /**
     * When non-null, confirming in the panel replaces this item's filter instead of inserting a
     * new item.
     */
    protected FilterTimelineItem filterToReplaceItem;

    /**
     * Set when onFramePosition pauses at the end of an item. On a later frame, with
     * filterSeekTracking off, playback resumes and the flag clears.
     */
    protected boolean refreshFilterAdapter;

    @Override
    protected void startSaveTask() {
        super.startSaveTask();
    }

    @Override
    protected void applyFilterItem(FilterTimelineItem item) {
        super.applyFilterItem(item);
        if(videoDurationMs > 0) {
            float durationSec = videoDurationMs / 1000f;
            applyStartTime(item.getStartTime() / durationSec);
            applyEndTime(item.getEndTime() / durationSec);
        }
    }

    @Override
    public void applyEndTime(float endTime) {
        super.applyEndTime(endTime);
    }

    @Override
    public void applyStartTime(float startTime) {
        super.applyStartTime(startTime);
    }

    @Override
    protected void refreshFilterList() {
        super.refreshFilterList();

        if(filterRecyclerView != null && filterRecyclerView.getAdapter() instanceof FilterListAdapter) {
            ((FilterListAdapter)filterRecyclerView.getAdapter()).notifyDataSetChanged();
        }
    }

    @Override
    protected void updateLayoutForOrientation(Configuration config) {
        super.updateLayoutForOrientation(config);

        final boolean landscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE;
        final int screenWidth = (int)Util.pxFromDp(this, config.screenWidthDp);
        final int screenHeight = (int)Util.pxFromDp(this, config.screenHeightDp);

        RelativeLayout.LayoutParams saveButtonParams = (RelativeLayout.LayoutParams)saveButton.getLayoutParams();
        RelativeLayout.LayoutParams musicButtonParams = (RelativeLayout.LayoutParams)musicButton.getLayoutParams();
        RelativeLayout.LayoutParams topPanelParams = (RelativeLayout.LayoutParams)topPanel.getLayoutParams();
        RelativeLayout.LayoutParams buttonsParams = (RelativeLayout.LayoutParams)buttonsContainer.getLayoutParams();
        RelativeLayout.LayoutParams filtersPanelParams = (RelativeLayout.LayoutParams)filtersPanel.getLayoutParams();
        LinearLayout.LayoutParams filterListParams = (LinearLayout.LayoutParams)filterListContainer.getLayoutParams();

        // The weight is reset from the resource on every call. Without the reset, the portrait
        // 0.75 factor would compound across repeated rotations.
        final float defaultBottomPanelWeight = filterListParams.weight = getResources().getInteger(R.integer.filter_advanced_filters_layout_weight);
        int filterColumns;

        if(landscape) {
            topPanelParams.height = (int)(screenHeight * 0.3f);
            filterColumns = 9;
        } else {
            topPanelParams.height = (int)(screenHeight * 0.2f);
            filterColumns = 5;
            filterListParams.weight = defaultBottomPanelWeight * 0.75f;
            filterListContainer.setLayoutParams(filterListParams);
        }

        // Places the music button's centre 35% of the way down the save button. For example, save
        // topMargin 20, save height 100 and music height 60 give 20 + 35 - 30 = 25.
        musicButtonParams.topMargin = (int)(saveButtonParams.topMargin + saveButtonParams.height * 0.35f - musicButtonParams.height * 0.5f);

        musicButton.setLayoutParams(musicButtonParams);

        topPanel.setLayoutParams(topPanelParams);
        buttonsParams.height = (int)(screenHeight * 0.07f);
        buttonsContainer.setLayoutParams(buttonsParams);

        // The picker panel covers exactly the timeline panel plus the button row.
        filtersPanelParams.height = topPanelParams.height + buttonsParams.height;

        filtersPanel.setLayoutParams(filtersPanelParams);

        // Thumbs take 90% of the width, and the rest is spread as gaps. For example, a 1080 px
        // portrait width gives a thumb of 1080*0.9/5 = 194. The spacing is (1080 - 970)/6 = 18,
        // halved to 9, so each side of each item gets 9 px.
        final int desiredFilterWidth = (int)(screenWidth * 0.9f / filterColumns);
        final int itemSpacing = (int) ((screenWidth - filterColumns * desiredFilterWidth) / (float) (filterColumns + 1)) / 2;
        filterAdapter.setThumbSize(new Point(desiredFilterWidth, desiredFilterWidth));

        final GridLayoutManager layoutManager = new GridLayoutManager(getApplicationContext(), filterColumns, RecyclerView.VERTICAL, false);
        filterRecyclerView.setLayoutManager(layoutManager);

        // This method runs on every orientation change, so old decorations are removed first to
        // stop offsets stacking up.
        while(filterRecyclerView.getItemDecorationCount() > 0) {
            filterRecyclerView.removeItemDecorationAt(0);
        }
        filterRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view,
                                       RecyclerView parent, RecyclerView.State state) {
                outRect.set(itemSpacing, itemSpacing, itemSpacing, itemSpacing);
            }
        });

        // The item height is the weight read as a fraction of 1000 times the panel height. For
        // example, a weight of 600 and a panel height of 500 give 300.
        final int categoryItemHeight = (int)(filterListParams.weight / 1000f * filtersPanelParams.height);
        categoryAdapter.setThumbSize(new Point(LinearLayout.LayoutParams.WRAP_CONTENT, categoryItemHeight));

        while(filterCategoryList.getItemDecorationCount() > 0) {
            filterCategoryList.removeItemDecorationAt(0);
        }
        filterCategoryList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view,
                                       RecyclerView parent, RecyclerView.State state) {
                // Horizontal gap on each side of a category item: a quarter of its height, with no
                // vertical gap.
                int itemSpacing = (int)(categoryItemHeight * 0.25f);

                outRect.set(itemSpacing, 0, itemSpacing, 0);
            }
        });

        layoutButtons(landscape, new Point(screenWidth, screenHeight));
        layoutSeekBars(landscape, new Point(screenWidth, screenHeight));

        // Scrolling is deferred to the first layout pass, because list and item sizes are still
        // zero before it. Each listener removes itself, so it fires once per call.
        filterCategoryList.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                scrollCategoryListToSelected();

                filterCategoryList.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        filterRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                scrollFilterListToSelected();

                filterRecyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    @Override
    protected void layoutSeekBars(boolean landscape, Point screenSize) {
        super.layoutSeekBars(landscape, screenSize);

        RelativeLayout.LayoutParams topPanelParams = (RelativeLayout.LayoutParams)topPanel.getLayoutParams();
        RelativeLayout.LayoutParams saveButtonParams = (RelativeLayout.LayoutParams)saveButton.getLayoutParams();

        for(int i = 0; i < Math.min(seekBars.size(), seekBarContainers.size()); i++) {
            seekBars.get(i).getLayoutParams();
            ViewGroup seekBarContainer = seekBarContainers.get(i);

            RelativeLayout.LayoutParams containerParams = (RelativeLayout.LayoutParams)seekBarContainer.getLayoutParams();

            if(landscape) {
                containerParams.removeRule(RelativeLayout.CENTER_VERTICAL);

                // center the container in the space between the save button and the timeline panel
                int boxTop = saveButtonParams.topMargin + saveButtonParams.height;
                // Example: save topMargin 20, height 100, screen height 1080 and top panel 324
                // give boxTop 120 and boxHeight 656, so containerY is 448. A container 400 high
                // then gets topMargin 248 and bottomMargin 1080 - 448 - 200 = 432.
                int boxHeight = screenSize.y - saveButtonParams.height - topPanelParams.height;

                float containerY = boxTop + boxHeight / 2;

                containerParams.topMargin = (int)(containerY - containerParams.height / 2);
                containerParams.bottomMargin = (int)(screenSize.y - containerY - containerParams.height / 2);
            }

            seekBarContainer.setLayoutParams(containerParams);
        }
    }

    @Override
    protected FilterTimelineItem getCurrentFilterItem() {
        if(selectedFilterItem != null) {
            return selectedFilterItem;
        }

        FilterTimelineItem filterItem = filterTimeline != null ? filterTimeline.findItemAt(playbackPositionMs.get() / 1000f) : null;
        return filterItem != null ? filterItem : new FilterTimelineItem(Filter.NO_FILTER, 0f, videoDurationMs / 1000f);
    }

    @Override
    protected void updatePlaybackUi() {
        super.updatePlaybackUi();

        // Guards against division by zero before the duration is known, placing the cursor at 0.
        float timeProgress = videoDurationMs != 0 ? (playbackPositionMs.get() * 1f / videoDurationMs) : 0;
        timelineView.setTimeProgress(timeProgress);

        boolean filterActive = getCurrentFilter() != Filter.NO_FILTER;

        float alpha = filterActive ? 1f : 0.25f;
        replaceFilterButton.setAlpha(alpha);
        replaceFilterButton.setEnabled(filterActive);

        deleteFilterButton.setAlpha(alpha);
        deleteFilterButton.setEnabled(filterActive);

        cutFilterButton.setAlpha(alpha);
        cutFilterButton.setEnabled(filterActive);

        if(saveButton.getVisibility() == View.VISIBLE && isFiltersPanelVisible()) {
            saveButton.setVisibility(View.INVISIBLE);
        }

        if(!fromPhoto) {
            musicButton.setVisibility(saveButton.getVisibility());
            musicLabel.setVisibility(saveButton.getVisibility());
        }
    }

    @Override
    protected int getSeekBarHeight(boolean landscape, Point screenSize) {
        int boxHeight = screenSize.y - saveButton.getLayoutParams().height - topPanel.getLayoutParams().height;
        return landscape ? (int)(boxHeight * 0.85f) : boxHeight;
    }

    /**
     * Scrolls so the selected category sits centred. For example, a 1000 px list and a 200 px item
     * give an offset of 400. If the item is not laid out, its width counts as 0, so its left edge
     * lands at the centre.
     */
    protected void scrollCategoryListToSelected() {

        LinearLayoutManager layoutManager = (LinearLayoutManager) filterCategoryList.getLayoutManager();
        if(categoryAdapter != null) {
            int selectedCategoryPosition = categoryAdapter.getSelectedIndex();

            View view = layoutManager.findViewByPosition(selectedCategoryPosition);
            int viewWidth = view != null ? view.getWidth() : 0;
            layoutManager.scrollToPositionWithOffset(selectedCategoryPosition, filterCategoryList.getWidth() / 2 - viewWidth / 2);
        }
    }

    @Override
    protected Long getSaveTimestamp() {
        final long videoPositionMs = playbackPositionMs.get();

        if(filterTimeline != null) {
            Float startTime = filterTimeline.getStartTime();
            if(startTime != null && videoPositionMs < startTime * 1000) {
                return null;
            }
            Float endTime = filterTimeline.getEndTime();
            if(endTime != null && videoPositionMs > endTime * 1000) {
                return null;
            }
            return videoPositionMs - (startTime != null ? (int)(startTime * 1000) : 0);
        } else {
            return videoPositionMs;
        }
    }

    /**
     * Scrolls the grid so the selected row sits vertically centred, using the thumb height set in
     * updateLayoutForOrientation. Nothing happens when there is no adapter or no selection (-1).
     */
    protected void scrollFilterListToSelected() {
        int selectedIndex = filterAdapter != null ? filterAdapter.getSelectedPosition() : -1;
        if(selectedIndex >= 0) {
            if(filterRecyclerView.getLayoutManager() instanceof GridLayoutManager) {
                int offset = filterRecyclerView.getHeight() / 2 - filterAdapter.getThumbSize().y / 2;
                ((GridLayoutManager) filterRecyclerView.getLayoutManager()).scrollToPositionWithOffset(selectedIndex, offset);
            }
        }
    }

    /**
     * Clearing both fields makes getCurrentFilterItem fall back to the timeline. It also stops the
     * next confirm from replacing an item chosen earlier.
     */
    protected void hideFiltersPanel() {
        filtersPanel.setVisibility(View.GONE);
        selectedFilterItem = null;
        filterToReplaceItem = null;
    }

    @Override
    protected View getTimelineContainer(boolean landscape) {
        return topPanel;
    }

    /**
     * Sets the icon with empty relative padding. layoutButtons later re-applies it with
     * orientation-specific padding through getIconBitmap.
     */
    protected TextFitButton createIconButton(int id, int iconId) {
        TextFitButton button = (TextFitButton) findViewById(id);
        button.setIcon(BitmapFactory.decodeResource(getResources(), iconId), new RectF(), Matrix.ScaleToFit.CENTER);
        return button;
    }

    /**
     * Wires the timeline action buttons. Replace, delete and cut look up the timeline item at the
     * current playback second. Replace remembers that item before opening the picker, so confirm
     * swaps its filter. Delete and cut do nothing when no item is there.
     */
    protected void initButtons(Bundle savedInstanceState) {
        buttonsContainer = (ViewGroup) findViewById(R.id.advanced_filter_buttons_container);

        // A clickable container consumes taps that land between the buttons.
        buttonsContainer.setClickable(true);

        addFilterButton = createIconButton(R.id.advanced_filter_add_filter_button, R.drawable.seekbaricon_add);
        addFilterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFiltersPanel();
            }
        });

        replaceFilterButton = createIconButton(R.id.advanced_filter_replace_filter_button, R.drawable.seekbaricon_replace);
        replaceFilterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterToReplaceItem = filterTimeline != null ? filterTimeline.findItemAt(playbackPositionMs.get() / 1000f) : null;
                showFiltersPanel();
            }
        });

        deleteFilterButton = createIconButton(R.id.advanced_filter_delete_filter_button, R.drawable.seekbaricon_delete);
        deleteFilterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FilterTimelineItem item = filterTimeline != null ? filterTimeline.findItemAt(playbackPositionMs.get() / 1000f) : null;
                if(item != null) {
                    filterTimeline.removeItem(item);
                }
            }
        });

        cutFilterButton = createIconButton(R.id.advanced_filter_cut_filter_button, R.drawable.seekbaricon_cut);
        cutFilterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FilterTimelineItem item = filterTimeline != null ? filterTimeline.findItemAt(playbackPositionMs.get() / 1000f) : null;
                if(item != null) {
                    filterTimeline.splitItem(item);
                }
            }
        });

        zoomButton = (TextFitButton) findViewById(R.id.advanced_filter_zoom_button);
        zoomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(timelineView != null) {
                    // Example sequence: scale 1 goes to 2, then 4, then 8 exceeds the maximum and
                    // wraps to 1. The label is refreshed afterwards.
                    float newScale = timelineView.getTimelineScale() * 2f;
                    newScale = newScale > maxTimelineScale ? minTimelineScale : newScale;
                    timelineView.setTimelineScale(newScale);
                }
                updateZoomButtonText();
            }
        });

        dividerView = findViewById(R.id.advanced_filter_divider);

        // The group lets layoutButtons fit all four labels to one text size.
        buttonGroup = new ButtonGroup();
        buttonGroup.addButtons(addFilterButton, replaceFilterButton, deleteFilterButton, cutFilterButton);
    }

    /**
     * Builds the picker grid and the category strip, wires confirm and cancel, and restores the
     * panel's visibility and selection from saved state.
     */
    protected void initFilterPanel(Bundle savedInstanceState) {
        filtersPanel = (ViewGroup) findViewById(R.id.advanced_filter_filters_panel);
        filterRecyclerView = (RecyclerView) findViewById(R.id.advanced_filter_filters_recycler_view);
        confirmFilterButton = (ImageView) findViewById(R.id.advanced_filter_confirm_filter_button);
        cancelFiltersButton = (ImageView) findViewById(R.id.advanced_filter_filters_cancel_button);

        filterCategoryList = (RecyclerView) findViewById(R.id.advanced_filter_categories_list);
        filterListContainer = (ViewGroup) findViewById(R.id.advanced_filter_filter_list_container);

        // swallow clicks so they don't reach the views below the panel
        filtersPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        if(savedInstanceState != null) {
            // Read before the adapter is built, so the adapter highlights the restored filter
            // rather than the one at the playback position.
            selectedFilterItem = (FilterTimelineItem) savedInstanceState.getSerializable(filterItemAdvSelectedKey);
        }
        Filter filterSelected = selectedFilterItem != null ? selectedFilterItem.filter : getCurrentFilter();
        // NO_FILTER is removed from the inherited inAppFilters list itself, so the grid never
        // offers it.
        inAppFilters.remove(Filter.NO_FILTER);
        filterAdapter = new FilterListAdapter(getApplicationContext(), inAppFilters, filterSelected);
        filterAdapter.filterByCategory(selectedCategory);
        filterAdapter.setOnFilterSelectedListener(new FilterListAdapter.OnFilterSelectedListener() {
            @Override
            public void onFilterSelected(Filter filter, int filterPosition) {
                if (filter == null) {
                    filter = Filter.NO_FILTER;
                }

                // Each pick becomes a whole-video preview item, so getCurrentFilterItem shows it
                // at once. Choosing a filter also enables the confirm button.
                selectedFilterItem = new FilterTimelineItem(filter, 0f, videoDurationMs / 1000f);

                scrollFilterListToSelected();

                updateAddFilterIcon();
            }
        });
        filterRecyclerView.setAdapter(filterAdapter);

        // The null entry at index 0 is the no-category choice. Math.max turns a missing index into
        // 0.
        List<FilterCategory> categories = new ArrayList<FilterCategory>();
        categories.add(null);
        categories.addAll(Arrays.asList(FilterCategory.values()));

        if(savedInstanceState != null) {
            try {
                // An unknown or absent name makes valueOf throw. The exception is swallowed,
                // leaving selectedCategory unchanged.
                selectedCategory = FilterCategory.valueOf(savedInstanceState.getString(selectedCategoryAdvKey, ""));
            } catch(Exception e) {
            }
        }

        categoryAdapter = new CategoryListAdapter(getApplicationContext(), categories, Math.max(0, categories.indexOf(selectedCategory)));
        LinearLayoutManager llm = new LinearLayoutManager(getApplicationContext(),LinearLayoutManager.HORIZONTAL,false);
        filterCategoryList.setLayoutManager(llm);
        categoryAdapter.setOnCategorySelectedListener(new CategoryListAdapter.OnCategorySelectedListener() {
            @Override
            public void onCategorySelected(FilterCategory category, int position) {
                selectedCategory = category;
                filterAdapter.filterByCategory(selectedCategory);
                scrollCategoryListToSelected();
            }
        });

        filterCategoryList.setAdapter(categoryAdapter);

        // Applied again here because selectedCategory may have been restored after the first
        // filterByCategory call above.
        filterAdapter.filterByCategory(selectedCategory);

        confirmFilterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirm either swaps the filter of the remembered item or inserts a new item
                // centred on addFilterTime. The new item lasts a quarter of the video, divided by
                // the zoom. For example, a 40 s video at scale 2 gives 5 s, so addFilterTime 10 s
                // yields 7.5–12.5 s. The params from the previewed item are copied to the result.
                Filter selectedFilter = filterAdapter != null ? filterAdapter.getSelectedFilter() : null;

                FilterTimelineItem newFilterItem = null;
                if(selectedFilter != null) {
                    if(filterToReplaceItem != null) {
                        newFilterItem = filterTimeline.replaceItemFilter(filterToReplaceItem, selectedFilter);
                    } else {
                        float newFilterDuration = videoDurationMs * 0.25f / 1000f;
                        newFilterDuration /= timelineView != null ? timelineView.getTimelineScale() : 1f;
                        newFilterItem = new FilterTimelineItem(selectedFilter, addFilterTime - newFilterDuration / 2f, addFilterTime + newFilterDuration / 2f);
                        filterTimeline.insertItem(newFilterItem, addFilterTime);
                    }
                    if(newFilterItem != null && selectedFilterItem != null) {
                        newFilterItem.setParams(selectedFilterItem.getParams());
                    }
                }

                hideFiltersPanel();
            }
        });
        cancelFiltersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideFiltersPanel();
            }
        });

        // show filters panel if needed, keeping the restored item and its edited settings
        if(savedInstanceState != null && savedInstanceState.getBoolean(filtersAdvShowingKey, false)){
            showFiltersPanel();
            // showFiltersPanel has just replaced selectedFilterItem with a fresh item, so the
            // saved one is read again afterwards.
            selectedFilterItem = (FilterTimelineItem) savedInstanceState.getSerializable(filterItemAdvSelectedKey);
        } else {
            // Hiding here also resets the picker selection and any pending replacement.
            hideFiltersPanel();
        }
    }

    /**
     * Builds the frames provider from the saved state first, then from the intent extra, then from
     * the source video path and duration. The duration falls back to the intent extra while
     * videoDurationMs is not yet known. The method then attaches the provider, bitmaps and
     * listeners to the timeline view.
     */
    protected void initTimeline(Bundle savedInstanceState) {

        topPanel = (ViewGroup) findViewById(R.id.filters_timeline_panel);

        timelineView = (FilterTimelineView) findViewById(R.id.filters_timeline_view);

        TimelineFramesProvider.Save framesSave;
        if(savedInstanceState != null) {
            framesSave = (TimelineFramesProvider.Save) savedInstanceState.getSerializable("timelineFramesProvider");
        } else {
            framesSave = null;
        }
        if(framesSave == null) {
            framesSave = (TimelineFramesProvider.Save) getIntent().getSerializableExtra("timelineFramesProvider");
        }
        framesProvider = null;
        if(framesSave != null) {
            framesProvider = new TimelineFramesProvider(getApplicationContext(), framesSave);
        } else {
            long videoDuration = videoDurationMs;
            if(videoDuration <= 0) {
                videoDuration = getIntent().getIntExtra("video_duration_ms", 0);
            }
            framesProvider = new TimelineFramesProvider(getApplicationContext(), sourceVideoPath, videoDuration, null);
        }
        // Loading starts unpaused. onVideoPrepared pauses it while the player is active, and
        // releaseVideoPlayer resumes it.
        framesProvider.setLoadPaused(false);
        timelineView.setFramesProvider(framesProvider);

        float timelineScale = savedInstanceState != null ? savedInstanceState.getFloat(timelineScaleKey, minTimelineScale) : minTimelineScale;
        timelineView.setTimelineScale(timelineScale);

        timelineView.setPlaceholderBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.timeline_seek_handle),
                false);
        timelineView.setStartHandleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.timeline_trim_handle_start),
                false);
        timelineView.setEndHandleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.timeline_trim_handle_end),
                false);
        // During a user drag, progress changes only record a pending seek. The real seek happens
        // at drag end. Playback pauses while dragging and resumes afterwards if it had been
        // playing.
        timelineView.setProgressChangedListener(new FilterTimelineView.ProgressListener() {
            boolean resumeAfterDrag;

            @Override
            public void onProgressChanged(FilterTimelineView view, float progress,
                                          boolean fromUser) {

                if (fromUser) {
                    seekProgress = progress;
                    seekRequested = true;
                }
            }

            @Override
            public void onProgressDragStart(FilterTimelineView view) {
                resumeAfterDrag = wasPlaying;
                seekBarTracking = true;
                if (wasPlaying) {
                    pauseVideo(wasPlaying);
                }
            }

            @Override
            public void onProgressDragEnd(FilterTimelineView view) {
                seekRequested = false;
                seekVideo(seekProgress, true);

                seekBarTracking = false;

                if (resumeAfterDrag) {
                    playVideo();
                }
            }
        });
        // Sets the minimum gap between trim handles as a fraction of the video, equal to 3 seconds
        // and capped at the whole range. A 60000 ms video gives 0.05, and a 2000 ms video gives 1.
        timelineView.setStartEndMinDiff(Math.min(3000f / framesProvider.getVideoDurationMs(), 1f));
        // Trim handle moves write the new fraction into the timeline's trim range and seek the
        // preview to the handle. Dragging reuses the same pause-and-resume pattern as the progress
        // listener.
        timelineView.setTrimChangedListener(new FilterTimelineView.TrimListener() {
                                                boolean resumeAfterDrag;

                                                @Override
                                                public void onStartHandleChanged(FilterTimelineView view, float newValue) {
                                                    if(filterTimeline != null) {
                                                        filterTimeline.setStartProgress(newValue);
                                                    }
                                                    setSeekValue(newValue);
                                                }

                                                @Override
                                                public void onEndHandleChanged(FilterTimelineView view, float newValue) {
                                                    if(filterTimeline != null) {
                                                        filterTimeline.setEndProgress(newValue);
                                                    }
                                                    setSeekValue(newValue);
                                                }

                                                @Override
                                                public void onStartHandleDragStart(FilterTimelineView view) {
                                                    startDrag();
                                                }

                                                @Override
                                                public void onStartHandleDragEnd(FilterTimelineView view) {
                                                    finishDrag();
                                                }

                                                @Override
                                                public void onEndHandleDragStart(FilterTimelineView view) {
                                                    startDrag();
                                                }

                                                @Override
                                                public void onEndHandleDragEnd(FilterTimelineView view) {
                                                    finishDrag();
                                                }

                                                protected void setSeekValue(float progress) {
                                                    seekProgress = progress;
                                                    seekRequested = true;
                                                }

                                                protected void finishDrag() {
                                                    seekRequested = false;
                                                    seekVideo(seekProgress, true);

                                                    seekBarTracking = false;

                                                    if (resumeAfterDrag) {
                                                        playVideo();
                                                    }
                                                }

                                                protected void startDrag() {
                                                    resumeAfterDrag = wasPlaying;
                                                    seekBarTracking = true;
                                                    if (wasPlaying) {
                                                        pauseVideo(wasPlaying);
                                                    }
                                                }
                                            }
        );
        // Dragging an item's edge converts the fraction into seconds on the item itself and seeks
        // the preview there. For example, a 20000 ms video at 0.3 gives 6 s.
        timelineView.setFilterTrimChangedListener(new FilterTimelineView.FilterTrimListener() {
            boolean resumeAfterDrag;

            @Override
            public void onStartItemTrimmed(FilterTimelineView view, FilterTimelineItem item, float newValue) {
                item.setStartTime(videoDurationMs * newValue / 1000f);
                setSeekValue(item, newValue);
            }

            @Override
            public void onEndItemTrimmed(FilterTimelineView view, FilterTimelineItem item, float newValue) {
                item.setEndTime(videoDurationMs * newValue / 1000f);
                setSeekValue(item, newValue);
            }

            @Override
            public void onStartItemPressed(FilterTimelineView view, FilterTimelineItem item) {
                startDrag(item);
            }

            @Override
            public void onStartItemClicked(FilterTimelineView view, FilterTimelineItem item) {
                // Tapping an item's start seeks to the later of 0.1 s before its end and its
                // midpoint. An item at 2–4 s gives max(3.9, 3.0) = 3.9 s, and one at 2–2.1 s gives
                // max(2.0, 2.05) = 2.05 s.
                float timeSec = Math.max(item.getEndTime() - 0.1f, item.getStartTime() + 0.5f * (item.getEndTime() - item.getStartTime()));
                seekProgress = timeSec / (videoDurationMs / 1000f);
                finishDrag(item);
            }

            @Override
            public void onEndItemClicked(FilterTimelineView view, FilterTimelineItem item) {
                finishDrag(item);
            }

            @Override
            public void onEndItemPressed(FilterTimelineView view, FilterTimelineItem item) {
                startDrag(item);
            }

            protected void setSeekValue(FilterTimelineItem item, float progress) {
                seekProgress = progress;
                seekRequested = true;
            }

            protected void finishDrag(FilterTimelineItem item) {
                seekRequested = false;
                seekVideo(seekProgress, true);

                seekBarTracking = false;

                if (resumeAfterDrag) {
                    playVideo();
                }
            }

            protected void startDrag(FilterTimelineItem item) {
                resumeAfterDrag = wasPlaying;
                seekBarTracking = true;
                if (wasPlaying) {
                    pauseVideo(wasPlaying);
                }
            }
        });

        // Requests in advance the frames the timeline shows at each zoomed scale (2 and 4), so
        // zooming has thumbnails ready.
        for(float scale = minTimelineScale * 2; scale <= maxTimelineScale; scale *= 2) {
            for(Long pos : timelineView.getFrameTimestamps(scale)) {
                Log.i("test", "preload, scale=" + scale + ", framePos=" + pos);
                framesProvider.requestFrame(pos, 0);
            }
        }
    }

    @Override
    protected void applyGlInfo(FilterActivity.GlInfo glInfo) {
        super.applyGlInfo(glInfo);

        if(filterAdapter != null) {
            filterAdapter.filterByCategory(selectedCategory);
        }
    }

    protected boolean isFiltersPanelVisible() {
        return filtersPanel.getVisibility() == View.VISIBLE;
    }

    /**
     * Seeds the preview item from the adapter's current selection, or NO_FILTER. It captures the
     * insertion time from the timeline cursor; for example, progress 0.5 in a 30000 ms video gives
     * 15 s.
     */
    protected void showFiltersPanel() {
        filtersPanel.setVisibility(View.VISIBLE);
        Filter selectedFilter = filterAdapter != null ? filterAdapter.getSelectedFilter() : null;
        if (selectedFilter == null) {
            selectedFilter = Filter.NO_FILTER;
        }
        selectedFilterItem = new FilterTimelineItem(selectedFilter, 0f, videoDurationMs / 1000f);

        addFilterTime = timelineView != null ? timelineView.getTimeProgress() * videoDurationMs / 1000f : 0f;
        updateAddFilterIcon();
    }

    /**
     * Applies orientation-specific padding, icon placement, gravity and weights to the four action
     * buttons and the divider. The buttons and divider sum to 750 in both orientations: 4×130+230
     * in landscape and 4×170+70 in portrait.
     */
    protected void layoutButtons(final boolean landscape, Point screenSize) {

        TextFitButton[] buttons = new TextFitButton[] { addFilterButton, replaceFilterButton, deleteFilterButton, cutFilterButton };

        for(TextFitButton button : buttons) {
            RectF iconPaddingRel = new RectF();
            PaddingHelper.RelativePadding buttonPaddingRel;
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) button.getLayoutParams();

            if (landscape) {
                buttonPaddingRel = new PaddingHelper.RelativePadding(0.3f, 0.1f, 0.05f, 0.1f);

                iconPaddingRel.set(0.05f, 0.25f, 0.75f, 0.25f);

                params.weight = 130;
            } else {
                buttonPaddingRel = new PaddingHelper.RelativePadding(0.05f, 0.65f, 0.05f, 0.05f);

                iconPaddingRel.set(0.05f, 0.15f, 0.05f, 0.5f);

                params.weight = 170;
            }

            button.setRelPadding(buttonPaddingRel);
            button.setIcon(button.getIconBitmap(), iconPaddingRel, Matrix.ScaleToFit.CENTER);

            int gravity = Gravity.CENTER_VERTICAL | (landscape ? Gravity.LEFT : Gravity.CENTER_HORIZONTAL);
            button.setGravity(gravity);
            button.setLayoutParams(params);
        }

        LinearLayout.LayoutParams dividerParams = (LinearLayout.LayoutParams)dividerView.getLayoutParams();
        dividerParams.weight = landscape ? 230 : 70;
        dividerView.setLayoutParams(dividerParams);

        // Text fitting waits for the first layout pass, when the buttons have real sizes. The
        // listener removes itself, so it runs once per call.
        buttonsContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                buttonGroup.fitTextSize(50);
                addFilterButton.setText(addFilterButton.getText());

                buttonsContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * The confirm button is enabled and opaque only while a real filter, not NO_FILTER, is picked.
     */
    protected void updateAddFilterIcon() {
        if(confirmFilterButton != null) {
            boolean filterActive = !(selectedFilterItem == null || selectedFilterItem.filter == Filter.NO_FILTER);
            float filterAlpha = filterActive ? 1f : 0.25f;
            confirmFilterButton.setAlpha(filterAlpha);
            confirmFilterButton.setEnabled(filterActive);
        }
    }

    protected void updateZoomButtonText() {
        if(zoomButton != null && timelineView != null) {
            float scale = timelineView.getTimelineScale();
            // Shows the zoom as x1, x2 or x4, rounded from the float scale.
            zoomButton.setText(new StringBuilder("x").append(Math.round(scale)).toString());
        }
    }

    @Override
    protected void loadFilters(Bundle savedInstanceState) {
        super.loadFilters(savedInstanceState);

        initTimeline(savedInstanceState);
        initButtons(savedInstanceState);
        initFilterPanel(savedInstanceState);

        updateZoomButtonText();
        updateAddFilterIcon();

        if(savedInstanceState != null) {
            addFilterTime = savedInstanceState.getFloat(addFilterTimeKey);

            // The item is stored as its index in the timeline's item list, and -1 means none. The
            // bounds check ignores an index outside the current list.
            int filterToReplaceIndex = savedInstanceState.getInt(filterToReplaceIndexKey, -1);
            if(filterTimeline != null) {
                List<FilterTimelineItem> items = filterTimeline.getItems();

                if(filterToReplaceIndex >= 0 && filterToReplaceIndex < items.size()) {
                    filterToReplaceItem = items.get(filterToReplaceIndex);
                }
            }
        }
    }

    @Override
    protected void onFramePosition(final long frameTimeNanos) {
        super.onFramePosition(frameTimeNanos);

        if(!isSaveRunning()) {
            if (refreshFilterAdapter && !filterSeekTracking) {
                playVideo();
                refreshFilterAdapter = false;
            }
            // pause once playback reaches the end of the current filter item
            if (filterSeekTracking && wasPlaying) {
                FilterTimelineItem filterItem = getCurrentFilterItem();
                if (filterItem != null && getVideoPositionMs() / 1000f >= filterItem.getEndTime() - 0.1f) {
                    pauseVideo(true);
                    refreshFilterAdapter = true;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        if(isFiltersPanelVisible()) {
            hideFiltersPanel();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        timelineView.setFramesProvider(null);
        timelineView.setPlaceholderBitmap(null, true);
        timelineView.setStartHandleBitmap(null, true);
        timelineView.setEndHandleBitmap(null, true);

        if(framesProvider != null) {
            framesProvider.release();
            framesProvider = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(filtersAdvShowingKey, isFiltersPanelVisible());
        outState.putSerializable(filterItemAdvSelectedKey, selectedFilterItem);
        outState.putFloat(timelineScaleKey, timelineView.getTimelineScale());
        outState.putString(selectedCategoryAdvKey, selectedCategory != null ? selectedCategory.name() : null);

        outState.putFloat(addFilterTimeKey, addFilterTime);
        if(filterTimeline != null) {
            outState.putInt(filterToReplaceIndexKey, filterTimeline.getItems().indexOf(filterToReplaceItem));
        }
        if(framesProvider != null) {
            outState.putSerializable("timelineFramesProvider", framesProvider.save());
        }
    }

    @Override
    protected void onVideoPrepared(MediaPlayer mp) {
        super.onVideoPrepared(mp);

        if(filterTimeline != null && timelineView != null && !isFinishing()) {
            timelineView.setTimeline(filterTimeline);
            timelineView.setStartPerc(filterTimeline.getStartProgress());
            timelineView.setEndPerc(filterTimeline.getEndProgress());
        }

        if(framesProvider != null) {
            framesProvider.setLoadPaused(true);
        }
    }

    @Override
    protected void releaseVideoPlayer() {
        super.releaseVideoPlayer();
        if(framesProvider != null) {
            framesProvider.setLoadPaused(false);
        }
    }

    @Override
    protected void layoutPreviewMargins(RelativeLayout.LayoutParams watermarkLp, boolean landscape) {
        // The top margin is a fraction of the watermark height. Landscape centres the watermark
        // horizontally, and portrait uses a 1% left inset.
        watermarkLp.topMargin = (int) ((landscape ? 0.25f : 0.4f) * watermarkLp.height);

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        if (landscape) {
            // Example: a 1920 px display width and a 400 px watermark give a leftMargin of 960 -
            // 200 = 760.
            watermarkLp.leftMargin = (int)(displayMetrics.widthPixels * 0.5f - watermarkLp.width / 2);
        } else {
            watermarkLp.leftMargin = (int) (displayMetrics.widthPixels * 0.01f);
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_filter_advanced;
    }
}

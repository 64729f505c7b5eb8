/*
 * Runs a video-filter editor. A MediaPlayer decodes the source video onto a preview surface, and a
 * separate render thread draws the chosen shader filter from a parameter set and a playback clock
 * shared with this activity. A Choreographer frame callback drives each frame: it asks the render
 * thread to draw, applies queued seeks, copies the player position into playbackPositionMs, swaps
 * in the timeline's filter and keeps music in step. Surface callbacks start and stop the render
 * thread, which reports GL capabilities and its surface back, and only then is the player
 * prepared. Saving hands a static SaveVideoTask to a TaskController and opens a viewer on success,
 * sometimes after an ad.
 */
package com.mobile.bizo.videofilters;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Choreographer;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.GestureDetectorCompat;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.mobile.bizo.ads.AbstractAdManager;
import com.mobile.bizo.ads.AdHelper;
import com.mobile.bizo.ads.AdManager;
import com.mobile.bizo.ads.AdmobRewardedAdManager;
import com.mobile.bizo.ads.EventLoggingAdCallback;
import com.mobile.bizo.ads.IAdManager;
import com.mobile.bizo.common.AppLibraryActivity;
import com.mobile.bizo.common.FirebaseHelper;
import com.mobile.bizo.common.Util;
import com.mobile.bizo.key.TaskController;
import com.mobile.bizo.key.TaskListener;
import com.mobile.bizo.key.TaskResult;
import com.mobile.bizo.videolibrary.BaseActivity;
import com.mobile.bizo.videolibrary.FilterPrefs;
import com.mobile.bizo.videolibrary.MusicFileEntry;
import com.mobile.bizo.videolibrary.MusicPicker;
import com.mobile.bizo.videolibrary.MusicPlayer;
import com.mobile.bizo.videolibrary.ProStatus;
import com.mobile.bizo.videolibrary.SaveAppAdManager;
import com.mobile.bizo.videolibrary.SavePlacementAdManager;
import com.mobile.bizo.videolibrary.BaseInfoDialog;
import com.mobile.bizo.videolibrary.VideoPlayer;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;

import net.protyposis.android.mediaplayer.FileSource;
import net.protyposis.android.mediaplayer.MediaPlayer;

/**
 * Most per-screen state lives in fields shared between UI callbacks and the frame callback.
 * Everything except playbackPositionMs and filterParams is touched only on the main thread,
 * because the frame, surface and handler callbacks all run there.
 */
public class FilterActivity extends BaseActivity {
    /**
     * Put as a boolean extra on the RESULT_OK intent once a save produced a video or photo, so the
     * caller can tell a save happened.
     */
    public static final String OUTPUT_VIDEO_CREATED_EXTRA = "outputVideoCreated";
    /**
     * Intent extra read in onCreate. When true, the screen edits a still image: trim, music,
     * timeline and play icon are hidden, playback never starts, and the preview starts 2000 ms in.
     */
    public static final String EXTRA_VIDEO_FROM_PHOTO = "videoFromPhoto";
    public static final String EXTRA_TIMELINE_FRAMES_PROVIDER = "timelineFramesProvider";

    private static final String TAG = "FilterActivity";

    /**
     * Passed to musicPicker.prepareDialog and matched in onActivityResult, which hands the result
     * back to the picker.
     */
    protected static final int REQUEST_MUSIC_PICK = 9291;
    /**
     * Matched in onActivityResult, where any result for this code unlocks rateFilter, whatever the
     * resultCode.
     */
    private static final int REQUEST_RATE = 9834;

    /**
     * Bundle keys for the state written in onSaveInstanceState and read back in onCreate when the
     * activity is recreated.
     */
    private static final String KEY_VIDEO_CURRENT_TIME = "videoCurrentTime";
    private static final String KEY_RESUME_VIDEO_PLAYING = "resumeVideoPlaying";
    private static final String KEY_FILTER_TIMELINE = "filterTimeline";
    private static final String KEY_RATE_FILTER_NAME = "rateFilterName";
    protected static final String KEY_EFFECT_PRO_DIALOG_SHOWING = "effectProDialogShowing";
    protected static final String KEY_EFFECT_PRO_FILTER = "effectProFilter";
    protected static final String KEY_MUSIC_ENTRY ="musicEntry";
    private static final String KEY_VIDEO_PLAYER_INTENT = "videoPlayerIntent";
    /**
     * Length limit for a save, in milliseconds (180 s). startSaveOrWarn compares the trimmed
     * timeline length against it. For example, a 200 s range gives 200000 > 180000, so
     * DIALOG_LONG_SAVE is shown first.
     */
    protected static final int MAX_FREE_DURATION_MS = 180000;
    /**
     * Ids for the managed dialogs built in onCreateDialog and adjusted in onPrepareDialog.
     */
    protected static final int DIALOG_LONG_SAVE = 95413;
    protected static final int DIALOG_MUSIC = 38222;

    protected FilterList filterList;
    protected FilterAdapter filterAdapter;
    protected Button filterPreviewButton;
    protected ImageView playIcon;
    protected ViewGroup watermarkContainer;
    protected ImageView watermarkImage;
    protected TextView watermarkText;
    protected ProgressBar progressBar;
    protected TextView currentTimeText;
    protected TextView durationText;
    protected TimeSeekBar timeSeekBar;
    protected ViewGroup timelineContainer;
    protected TextView rateText;
    protected Spinner categorySpinner;
    protected View saveButton;
    protected View categoryButton;
    protected ImageView musicButton;
    protected TextView musicLabel;
    protected ImageView effectButton;
    protected CheckBox trimCheckBox;
    protected TextView trimLabel;
    /**
     * Selected background music, or null for none. It is saved in the bundle, replaced through
     * setMusicEntry, and cleared again if loading the file fails.
     */
    protected MusicFileEntry musicEntry;
    /**
     * Every Filter constant in enum order. A filter's position in this array is the index sent to
     * the render thread in applyFilterItem, and the same array is handed to the thread's
     * constructor.
     */
    protected Filter[] allFilters;
    /**
     * Filters offered in the list, grouped by category in loadFilters. applyGlInfo later removes
     * the entries the device cannot render.
     */
    protected List<Filter> inAppFilters;
    /**
     * Thumb images for the time seek bar, owned by this activity. onDestroy detaches them from the
     * bar and then recycles them.
     */
    protected Bitmap startHandleBitmap;
    protected Bitmap endHandleBitmap;

    protected MusicPicker musicPicker;
    protected MusicPlayer musicPlayer;

    /**
     * Path of the video to edit, from the "source_video_filepath" intent extra. It is used for
     * metadata, playback and as the save input.
     */
    protected String sourceVideoPath;
    protected boolean fromPhoto;

    /**
     * Whether playback should restart when the player becomes ready or the activity resumes.
     * pauseVideo sets it and playVideo clears it.
     */
    protected boolean resumePlayback;
    /**
     * Playing state as tracked by this activity rather than asked of the player. It drives the
     * play icon, toggling, music sync and what to resume after a pause.
     */
    protected boolean wasPlaying;
    protected MediaPlayer mediaPlayer;
    /**
     * True only between onVideoPrepared and releaseVideoPlayer. Every call on mediaPlayer is
     * guarded by it, together with videoError.
     */
    protected boolean videoPrepared;
    protected boolean videoError;
    /**
     * Zero until the player reports its duration. The code that divides by it checks for zero
     * first, or falls back to 0.
     */
    protected long videoDurationMs;
    /**
     * Width, height and rotation read from the file's metadata. If that fails, the first reported
     * video size is used with rotation 0.
     */
    protected VideoInfo videoInfo;

    /**
     * seekRequested and seekProgress form a one-slot request: UI code stores a 0..1 fraction, and
     * the next frame callback performs a fast seek and clears the flag.
     */
    protected boolean seekRequested;
    /**
     * True after a fast keyframe seek. Seek completion then follows it with a precise seek to the
     * same fraction.
     */
    protected boolean fastSeekActive;
    protected float seekProgress;
    /**
     * True while the user drags the time seek bar. It hides the play icon in updatePlaybackUi.
     */
    protected boolean seekBarTracking;
    protected boolean filterSeekTracking;

    protected FilterDialog effectProDialog;
    /**
     * Filters laid over the video time range. It is serialized across recreation and created once
     * with the full duration in onVideoPrepared if none was restored.
     */
    protected FilterTimeline filterTimeline;

    /**
     * Set in surfaceCreated and nulled in surfaceDestroyed. Callers read its handler and skip work
     * when either is null.
     */
    private FilterRenderThread renderThread;
    /**
     * Static holder of the live preview surface, set at the end of surfaceCreated and cleared on
     * destroy. The layout listener uses it to render the preview at half size.
     */
    private static SurfaceHolder previewSurfaceHolder;
    protected SurfaceView surfaceView;
    /**
     * Receives GL info, frame-rate reports and the player surface back from the render thread. A
     * new one is created for each surface.
     */
    protected ActivityHandler activityHandler;

    protected boolean isPortrait;

    /**
     * Parallel lists: seek bar i sits in container i, and bar i edits the i-th parameter of the
     * current filter item.
     */
    protected List<SeekBar> seekBars = new ArrayList<SeekBar>();
    protected List<ViewGroup> seekBarContainers = new ArrayList<ViewGroup>();
    /**
     * Timeline item whose filter was last sent to the render thread. It is replaced only inside
     * applyFilterItem.
     */
    protected FilterTimeline.FilterTimelineItem currentFilterItem;

    /**
     * Current playback time in ms. It is atomic because it is also handed to the render thread as
     * its time source, while the frame callback here writes it.
     */
    protected AtomicLong playbackPositionMs = new AtomicLong();

    /**
     * A render lag above 0.5 s shows the progress spinner. FRAME_DELAY_MS is both the callback
     * interval while saving and the time after which a pending precise seek shows the spinner.
     */
    private static final long FRAME_LAG_NS = 500000000L;
    private static final long FRAME_DELAY_MS = 500L;
    /**
     * Shader parameters and the trim window, shared with the render thread through
     * setFilterParams. startSaveTask copies it for the save.
     */
    protected FilterRenderer filterParams = new FilterRenderer();

    /**
     * Cleared by screenOffReceiver and set again in onResume. onPause stops the music preview only
     * while it is true.
     */
    protected boolean screenOn;

    /**
     * Time a precise seek was issued, or -1 when none is pending. The frame callback shows
     * progress once a pending seek is older than FRAME_DELAY_MS.
     */
    protected long lastSeekTimeMs = -1;
    protected boolean showProgress = false;
    private static final int MAX_UNLOCK_ATTEMPTS = 3;
    /**
     * Static so a running save outlives recreation of the activity. A new instance reattaches its
     * controller to it in onCreate, and isSaveRunning can be asked from anywhere.
     */
    protected static SaveVideoTask saveTask;
    protected TaskController saveTaskController;
    /**
     * Banner ad controller, built with a null ad unit for pro users. Its visibility drives
     * back-press handling and orientation changes.
     */
    protected FilterPrefs adController;
    protected AlertDialog watermarkDialog;
    protected Handler uiHandler = new Handler();
    /**
     * Drawable shown as the watermark, or null when remote config names no watermark type. Null
     * turns the watermark off entirely.
     */
    protected Integer watermarkIconRes;
    /**
     * Set when the user taps the watermark. After the upgrade dialog closes, it triggers one offer
     * to remove the watermark by watching an ad.
     */
    protected boolean watermarkDialogPending;

    /**
     * Rewarded ads that unlock a locked filter, ads that remove the watermark, and ads shown after
     * a save. Each list gets the lifecycle calls in onResume, onPause and onDestroy.
     */
    protected List<AbstractAdManager> filterAdManagers = new ArrayList<>();
    protected List<AbstractAdManager> watermarkAdManagers = new ArrayList<>();
    protected List<AbstractAdManager> saveAdManagers = new ArrayList<>();

    /**
     * Filter to unlock when the REQUEST_RATE result comes back. Its name is kept across
     * recreation.
     */
    protected Filter rateFilter;
    /**
     * Viewer intent held back because the save finished while the app was in the background.
     * onStart launches it and clears it, and it is kept in the bundle in between.
     */
    protected Intent pendingVideoPlayerIntent;

    /**
     * Clears screenOn when the screen turns off.
     */
    private BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            screenOn = false;
        }
    };

    /**
     * Reports whether filters that need many uniforms may be used. The check runs only on API
     * level 22 or lower, where the upper-cased model is matched by substring against the blocked
     * list. For example, "sm-j110h" becomes "SM-J110H", which contains "SM-J110", so the result is
     * false. All other cases return true.
     */
    public static boolean isDeviceSupported() {
        String model = Build.MODEL;
        if (model != null && Build.VERSION.SDK_INT <= 22) {
            model = model.toUpperCase(Locale.US);
            String[] forbidden = {
                    "SM-J100",
                    "SM-J110",
                    "SM-T210",
                    "SM-T211",
                    "SM-T230",
                    "SM-T230",
                    "SM-T231",
                    "SM-T239",
                    "SM-G313",
                    "SM-G531",
                    "SGH-T999",
                    "SGH-I747",
                    "SCH-I535",
                    "SPH-L710",
                    "IRIS SELFIE50",
                    "ASUS K00C",
                    "XT907",
                    "LG-F200K"
            };
            for (String forbiddenModel : forbidden) {
                if (model.contains(forbiddenModel)) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    protected void initAdManagers() {
        // Save ad managers are built once and kept on later calls. Watermark ad managers are built
        // only while the watermark is shown, and filter ad managers are rebuilt on every call.
        if (saveAdManagers == null || saveAdManagers.isEmpty()) {
            saveAdManagers = createSaveAdManagers();
        }
        if (shouldShowWatermark()) {
            watermarkAdManagers = createWatermarkAdManagers();
        }
        filterAdManagers = createFilterAdManagers();
        super.initAdManagers();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResId());

        // Registered before the first screen-state read so no screen-off is missed. onDestroy
        // unregisters it.
        registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        screenOn = ((PowerManager) getSystemService(Context.POWER_SERVICE)).isScreenOn();

        // The promo filter is loaded only on a fresh start, not on recreation.
        if (savedInstanceState == null) {
            PromoFilterManager.loadFilter(this);
        }

        musicPicker = new MusicPicker();
        musicPlayer = new MusicPlayer();
        sourceVideoPath = getIntent().getStringExtra("source_video_filepath");
        fromPhoto = getIntent().getBooleanExtra(EXTRA_VIDEO_FROM_PHOTO, false);

        // Restores the playback position, resume intent, timeline, music and the filter awaiting a
        // rating. When its flag was saved, the locked-filter dialog is reopened.
        if (savedInstanceState != null) {
            playbackPositionMs.set(savedInstanceState.getLong(KEY_VIDEO_CURRENT_TIME, 0));
            resumePlayback = savedInstanceState.getBoolean(KEY_RESUME_VIDEO_PLAYING, false);
            filterTimeline = (FilterTimeline) savedInstanceState.getSerializable(KEY_FILTER_TIMELINE);
            musicEntry = (MusicFileEntry) savedInstanceState.getSerializable(KEY_MUSIC_ENTRY);
            try {
                // A name that matches no Filter constant is ignored, which leaves rateFilter null.
                rateFilter = Filter.valueOf(savedInstanceState.getString(KEY_RATE_FILTER_NAME, ""));
            } catch (IllegalArgumentException e) {
                // Ignore not found enum constant exception
            }
            try {
                // Reopens the dialog only if the saved flag says it was showing. A missing or
                // unknown filter name skips it.
                Filter filter = Filter.valueOf(savedInstanceState.getString(KEY_EFFECT_PRO_FILTER, ""));
                if (savedInstanceState.getBoolean(KEY_EFFECT_PRO_DIALOG_SHOWING, false)) {
                    showEffectProDialog(filter);
                }
            } catch (IllegalArgumentException e) {
                // Ignore not found enum constant exception
            }
            Intent videoPlayerIntent = savedInstanceState.getParcelable(KEY_VIDEO_PLAYER_INTENT);
            if (videoPlayerIntent != null) {
                pendingVideoPlayerIntent = videoPlayerIntent;
            }
        }

        // A photo starts 2 s in unless a saved position was restored.
        if (fromPhoto && savedInstanceState == null) {
            playbackPositionMs.set(2000L);
        }

        watermarkIconRes = getWatermarkIconRes();

        // Pro users get no banner ad unit.
        String adUnitId = ProStatus.isPro(this) ? null : getApp().getBannerAdUnitId();

        adController = new FilterPrefs(this, adUnitId);

        playIcon = (ImageView) findViewById(R.id.play_video_icon);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        currentTimeText = (TextView) findViewById(R.id.current_time_text);
        durationText = (TextView) findViewById(R.id.duration_text);
        rateText = (TextView) findViewById(R.id.rate_text);
        trimCheckBox = (CheckBox) findViewById(R.id.trim_checkbox);
        trimLabel = (TextView) findViewById(R.id.trim_label);

        // Tapping the label toggles the checkbox. When trim turns on, it fast-seeks to the trim
        // start. For example, a start of 5 s in a 20 s video gives 5 * 1000 / 20000 = 0.25.
        if (trimCheckBox != null && trimLabel != null) {
            trimLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    trimCheckBox.toggle();
                    if (trimCheckBox.isChecked()) {
                        Float startTimeSec = filterParams.getStartTime();
                        if (startTimeSec != null && videoDurationMs > 0) {
                            seekVideo(startTimeSec * 1000 / videoDurationMs, false);
                        }
                    }
                }
            });
            trimCheckBox.setVisibility(fromPhoto ? View.GONE : View.VISIBLE);
            trimLabel.setVisibility(fromPhoto ? View.GONE : View.VISIBLE);
        }

        musicButton = (ImageView) findViewById(R.id.music_button);
        musicLabel = (TextView) findViewById(R.id.music_label);

        // Opening the music picker pauses without planning to resume.
        View.OnClickListener onMusicSelectListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pauseVideo(false);
                showDialog(DIALOG_MUSIC);
            }
        };
        musicButton.setOnClickListener(onMusicSelectListener);
        musicLabel.setOnClickListener(onMusicSelectListener);
        musicButton.setVisibility(fromPhoto ? View.GONE : View.VISIBLE);
        musicLabel.setVisibility(fromPhoto ? View.GONE : View.VISIBLE);

        timeSeekBar = (TimeSeekBar) findViewById(R.id.time_seek_bar);
        if (timeSeekBar != null) {
            // The bar has 3600 steps. A user drag at progress 900 stores 900 / 3600 = 0.25 as the
            // seek fraction, which the frame callback then applies.
            timeSeekBar.setMax(60 * 60);
            timeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                private boolean wasPlayingOnTouch;

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        seekProgress = (float) progress / seekBar.getMax();
                        seekRequested = true;
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // Remembers whether the video was playing when the drag began and pauses it,
                    // keeping the resume flag. Releasing the bar restarts playback only in that
                    // case.
                    this.wasPlayingOnTouch = wasPlaying;
                    seekBarTracking = true;
                    if (wasPlaying) {
                        pauseVideo(wasPlaying);
                    }
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    seekBarTracking = false;
                    if (wasPlayingOnTouch) {
                        playVideo();
                    }
                }
            });
            startHandleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.seek_start_thumb);
            endHandleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.seek_end_thumb);
            timeSeekBar.setThumbBitmaps(startHandleBitmap, endHandleBitmap);
            // The start and end handles are kept at least 0.07 of the bar apart.
            timeSeekBar.setStartEndMinDiff(0.07f);
            // Handle moves convert the 0..1 position to seconds on both filterParams and the
            // current item.
            timeSeekBar.setOnTimeChangedListener(new TimeSeekBar.TimeChangeListener() {
                @Override
                public void onStartTimeChanged(float position, boolean fromUser) {
                    applyStartTime(position);

                }

                @Override
                public void onEndTimeChanged(float position, boolean fromUser) {
                    applyEndTime(position);
                }
            });
        }

        timelineContainer = (ViewGroup) findViewById(R.id.timeline_container);
        if (timelineContainer != null) {
            timelineContainer.setClickable(true);
            // Touches on the timeline area are routed straight to the time seek bar.
            timelineContainer.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return timeSeekBar.handleTouch(timelineContainer, event);
                }
            });
        }

        // Must run before the filter list adapter is built, because the adapter is given
        // inAppFilters.
        loadFilters(savedInstanceState);

        filterPreviewButton = (Button) findViewById(R.id.filter_preview_button);
        filterPreviewButton.setOnClickListener(new View.OnClickListener() {

            @SuppressLint("UseSparseArrays")
            @Override
            public void onClick(View v) {
                Map<Integer, Bitmap> bitmaps = new HashMap<Integer, Bitmap>();
                for (Filter filter : allFilters) {
                    int textureResId = filter.getProgramData().textureResId;
                    Bitmap bmp = textureResId != 0 ? BitmapFactory.decodeResource(getResources(), textureResId) : null;
                    bitmaps.put(textureResId, bmp);
                }
            }
        });

        filterList = (FilterList) findViewById(R.id.filter_list);
        if (filterList != null) {
            // The current filter's index in the list is selected. If the filter is not listed,
            // indexOf returns -1 and the selection is clamped to 0.
            filterAdapter = new FilterAdapter(getApplicationContext(), inAppFilters, Math.max(0, inAppFilters.indexOf(getCurrentFilter())));
            filterAdapter.setListener(new FilterAdapter.FilterClickListener() {
                @Override
                public void onFilterClick(Filter filter, int position) {
                    // Picking a filter replaces the whole timeline with one item spanning the full
                    // video. The item is applied to the preview even if the filter is locked, and
                    // the unlock dialog is only offered on top.
                    final FilterTimeline timeline = filterTimeline;
                    if (timeline != null) {
                        timeline.clearItems();
                        FilterTimeline.FilterTimelineItem newItem = new FilterTimeline.FilterTimelineItem(filter, 0f,
                                videoDurationMs / 1000f);
                        timeline.insertItem(newItem, null);
                    }
                    updateCurrentFilterItem();
                    if (!filter.isUnlockedFor(FilterActivity.this)) {
                        showEffectProDialog(filter);
                    }
                }
            });
            filterList.setAdapter(filterAdapter);
        }

        // Up to three parameter sliders, each 0..100. applyFilterItem shows as many as the filter
        // has parameters.
        seekBars.add((SeekBar) findViewById(R.id.filter_seek_bar));
        seekBarContainers.add((ViewGroup) findViewById(R.id.filter_seek_container));
        seekBars.add((SeekBar) findViewById(R.id.filter_seek2_bar));
        seekBarContainers.add((ViewGroup) findViewById(R.id.filter_seek2_container));
        seekBars.add((SeekBar) findViewById(R.id.filter_seek3_bar));
        seekBarContainers.add((ViewGroup) findViewById(R.id.filter_seek3_container));

        for (int i = 0; i < seekBars.size(); i++) {
            final int position = i;
            SeekBar seekBar = seekBars.get(i);
            seekBar.setMax(100);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Bar i edits the i-th key in the item's parameter map, in the same iteration
                    // order applyFilterItem uses to fill the bars. The raw 0..100 progress is
                    // stored in the item and in filterParams.
                    if (currentFilterItem != null && currentFilterItem.getParams().size() > position) {
                        Filter.ShaderUserParam param = (Filter.ShaderUserParam) currentFilterItem.getParams().keySet().toArray()[position];
                        final float value = progress;
                        currentFilterItem.putParam(param, value);
                        filterParams.setFloat(param.paramName, value);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    filterSeekTracking = true;
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    filterSeekTracking = false;
                }
            });
        }

        // Callbacks for the save task. Results are handled on the UI thread, and the static
        // saveTask is cleared in both the finished and cancelled paths.
        saveTaskController = new TaskController(this, new TaskListener() {
            @Override
            public void onFinished(TaskResult result) {
                logMessage("SaveTask finished, successful=" + result.isSuccessful() + ", error=" + result.getError());

                // A successful result carries a SaveResult. For failures res stays null, which
                // leads to the error toast below.
                final SaveVideoTask.SaveResult res = result.isSuccessful() ? (SaveVideoTask.SaveResult) result.getResult() : null;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getApp().sendEvent("finished_saveTask");

                        boolean videoOrPhotoSaved = false;
                        // A photo result opens the photo viewer, and anything else opens the app's
                        // video player with the saved thumbnail.
                        if (res != null && res.uri != null) {
                            Intent intent;
                            if (res instanceof SaveVideoPhotoTask.PhotoResult) {
                                intent = ViewerPhotoActivity.createIntent(
                                        getApplicationContext(), res.uri, res.usedFallback);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                getApp().sendEvent("opened_ViewerPhotoActivity_processing");
                            } else {
                                intent = getApp().createVideoPlayerIntent();
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                VideoPlayer.putVideoExtras(intent, res.uri, !res.usedFallback, res.thumbFile.getAbsolutePath());
                                getApp().sendEvent("opened_VideoPlayer_processing");
                            }
                            // In the foreground, the first available save ad is shown and the
                            // viewer opens when it closes, or at once if no ad was shown. In the
                            // background, the intent is kept for onStart.
                            if (Util.isAppInForeground()) {
                                final Intent toStart = intent;
                                Runnable goNext = new Runnable() {
                                    @Override public void run() {
                                        startActivity(toStart);
                                    }
                                };

                                if (!AdHelper.showFirstAvailableAd(new EventLoggingAdCallback(getApplicationContext(), "save") {
                                    @Override
                                    public void onAdClosed(IAdManager adManager) {
                                        super.onAdClosed(adManager);
                                        goNext.run();
                                    }
                                }, saveAdManagers.toArray(new AbstractAdManager[0]))) {
                                    goNext.run();
                                }
                            } else {
                                pendingVideoPlayerIntent = intent;
                            }
                            videoOrPhotoSaved = true;
                        } else {
                            // A failed save closes the screen after the toast.
                            Toast.makeText(FilterActivity.this, R.string.failed_creating_save_message, Toast.LENGTH_SHORT).show();
                            finish();
                        }

                        // Only a saved output marks the result RESULT_OK for the caller.
                        if (videoOrPhotoSaved) {
                            Intent intent = new Intent();
                            intent.putExtra(OUTPUT_VIDEO_CREATED_EXTRA, true);
                            setResult(RESULT_OK, intent);
                        }
                    }
                });

                saveTask = null;
            }

            @Override
            public void onCancelled() {
                logMessage("SaveTask cancelled");
                // A cancel caused by a video error closes the screen, since no preview can run.
                // Otherwise the render thread is told to recycle, and the watermark view is
                // refreshed.
                if (videoError) {
                    Toast.makeText(getApplicationContext(), R.string.error_loading_video_message,
                            Toast.LENGTH_LONG).show();
                    finish();
                } else if (renderThread != null) {
                    RenderHandler rh = renderThread.getHandler();
                    if (rh != null) {
                        rh.sendRecycle();
                    }
                    updateWatermarkVisibility();
                }
                saveTask = null;
            }

            @Override
            public void onProgress(String message, Integer progress) {
            }
        }, 100, true);

        // Reattaches to a save that was still running when the previous instance was destroyed.
        // saveTask may also be null here.
        saveTaskController.attach(saveTask);

        saveButton = findViewById(R.id.save_button);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving is blocked by the first locked filter found in the timeline, which opens
                // the upgrade dialog. Otherwise the length check runs.
                final FilterTimeline timeline = filterTimeline;
                if (timeline != null) {
                    Filter firstLockedFilter = null;
                    for (FilterTimeline.FilterTimelineItem item : timeline.getItems()) {
                        if (!item.filter.isUnlockedFor(FilterActivity.this)) {
                            firstLockedFilter = item.filter;
                         break;
                        }
                    }
                    if (firstLockedFilter != null) {
                        showFilterLockedDialog(firstLockedFilter);
                    } else {
                        startSaveOrWarn();
                    }
                }
            }
        });

        categorySpinner = (Spinner) findViewById(R.id.category_spinner);
        if (categorySpinner != null) {
            FilterCategory[] categories = FilterCategory.values();
            FilterCategoryAdapter adapter = new FilterCategoryAdapter(this, android.R.layout.simple_spinner_item, categories);
            // Scrolls the filter list so the first filter of the chosen category sits at the
            // start. Because loadFilters groups by category, this is the start of that category's
            // block.
            categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    FilterCategory category = (FilterCategory) parent.getItemAtPosition(position);
                    for (int i = 0; i < inAppFilters.size(); i++) {
                        if (inAppFilters.get(i).getCategory() == category) {
                            LinearLayoutManager lm = ((LinearLayoutManager) filterList.getLayoutManager());
                            lm.scrollToPositionWithOffset(i, 0);
                            break;
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }

            });
            categorySpinner.setAdapter(adapter);
        }

        categoryButton = findViewById(R.id.category_spinner_button);
        if (categoryButton != null) {
            // The visible button opens the spinner's dropdown.
            categoryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    categorySpinner.performClick();
                }
            });
        }

        setupWatermarkView();

        initRootLayout(R.id.video_player_root);

        isPortrait = isPortrait();

        surfaceView = (SurfaceView) findViewById(R.id.preview_surface);
        // Surface events start, resize and stop the render thread.
        surfaceView.getHolder().addCallback(surfaceCallback);

        final GestureDetectorCompat gestureDetector = new GestureDetectorCompat(this, new GestureDetector.OnGestureListener() {

            public boolean onDown(MotionEvent e) {
                return false;
            }

            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return false;
            }

            public void onLongPress(MotionEvent e) {
            }

            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            public void onShowPress(MotionEvent e) {
            }

            public boolean onSingleTapUp(MotionEvent e) {
                togglePlayback();
                return true;
            }

        });

        // The time seek bar gets first claim on each preview touch. Otherwise the gesture detector
        // runs, where a single tap toggles playback. The listener always returns true so the
        // surface keeps receiving the gesture.
        surfaceView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean timeSeekBarHandled = timeSeekBar != null ? timeSeekBar.handleTouch(surfaceView, event) : false;
                if (!timeSeekBarHandled) {
                    gestureDetector.onTouchEvent(event);
                }
                return true;
            }
        });
        // Runs after every layout pass but takes effect only while a surface exists. For example,
        // a 1080x1200 view gets a 540x600 buffer.
        surfaceView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Render the preview at half the view resolution
                SurfaceHolder holder = previewSurfaceHolder;
                if (holder != null) {
                    holder.setFixedSize(surfaceView.getWidth() / 2, surfaceView.getHeight() / 2);
                }
            }
        });

        // initial UI state
        updatePlaybackUi();
        updateMusicButton();


        // Applies the orientation-dependent layout once the views are found.
        updateLayoutForOrientation(getResources().getConfiguration());
    }

    /**
     * Orders filters by category in FilterCategory order, then by enum order within each category.
     * Filters whose category is not a FilterCategory value are left out.
     */
    protected void loadFilters(Bundle savedInstanceState) {
        allFilters = Filter.values();
        FilterCategory[] categories = FilterCategory.values();
        inAppFilters = new ArrayList<>();
        for (FilterCategory category : categories) {
            for (Filter filter : allFilters) {
                if (filter.getCategory() == category) {
                    inAppFilters.add(filter);
                }
            }
        }
    }

    /**
     * The text shows first, then watermarkBlinker swaps text and image every 4 s. A tap pauses the
     * video, opens the upgrade dialog and flags a removal offer for when that dialog closes.
     */
    protected void setupWatermarkView() {
        watermarkContainer = (ViewGroup) findViewById(R.id.watermark_container);
        watermarkImage = (ImageView) findViewById(R.id.watermark_image);
        if (watermarkIconRes != null) {
            watermarkImage.setImageResource(watermarkIconRes);
        }
        watermarkText = (TextView) findViewById(R.id.watermark_text);
        updateWatermarkVisibility();
        watermarkText.setVisibility(View.VISIBLE);
        watermarkImage.setVisibility(View.GONE);
        uiHandler.postDelayed(watermarkBlinker, 4000);
        watermarkContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pauseVideo(false);
                showUpgradeDialog(false);
                getApp().sendEvent("opened_prodialog_watermark");
                watermarkDialogPending = true;
            }
        });
    }

    /**
     * Uses the trimmed range. For example, 10 s to 200 s gives 190000 ms, which is over the limit,
     * so the confirmation dialog appears. Its positive button also calls startSaveTask.
     */
    protected void startSaveOrWarn() {
        final FilterTimeline timeline = getTrimmedTimeline();
        float videoDuration = (timeline.getEndTime() - timeline.getStartTime()) * 1000f;
        if (videoDuration > MAX_FREE_DURATION_MS) {
                showDialog(DIALOG_LONG_SAVE);
        } else {
            startSaveTask();
        }
    }

    /**
     * Minutes are not capped at 60. For example, 125400 ms gives 125 s, so "02:05", and 3725000 ms
     * gives "62:05".
     */
    protected String formatTime(long timeMs) {
        long totalTimeSec = timeMs / 1000;
        int sec = (int) totalTimeSec % 60;
        int min = ((int) totalTimeSec - sec) / 60;
        return String.format(Locale.US, "%02d:%02d", min, sec);
    }

    /**
     * The locked-filter dialog is recorded with the timeline's current filter, which onCreate uses
     * when it reopens the dialog.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(KEY_VIDEO_CURRENT_TIME, playbackPositionMs.get());
        outState.putBoolean(KEY_RESUME_VIDEO_PLAYING, resumePlayback);
        outState.putSerializable(KEY_FILTER_TIMELINE, filterTimeline);
        if (rateFilter != null) {
            outState.putString(KEY_RATE_FILTER_NAME, rateFilter.name());
        }
        if (effectProDialog != null && effectProDialog.isShowing()) {
            outState.putBoolean(KEY_EFFECT_PRO_DIALOG_SHOWING, true);
            outState.putString(KEY_EFFECT_PRO_FILTER, getCurrentFilter().name());
        }
        outState.putSerializable(KEY_MUSIC_ENTRY, musicEntry);
        outState.putParcelable(KEY_VIDEO_PLAYER_INTENT, pendingVideoPlayerIntent);
    }

    /**
     * Music results go to the picker, which owns the selection flow.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_RATE) {
            FilterUsageManager.setRateUnlockFilter(this, rateFilter);
            refreshFilterList();
        } else if (requestCode == REQUEST_MUSIC_PICK) {
            musicPicker.handleActivityResult(this, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Removes nothing itself: onPause takes the frame callback off, and it is re-posted here only
     * when a render thread exists. Otherwise surfaceCreated posts it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        logMessage("onResume");
        screenOn = true;
        if (resumePlayback) {
            playVideo();
        }

        if (renderThread != null) {
            logMessage("onResume re-hooking choreographer");
            Choreographer.getInstance().postFrameCallback(frameCallback);
        }

        for (AbstractAdManager adManager : filterAdManagers) {
            adManager.onResume();
        }

        for (AbstractAdManager adManager : watermarkAdManagers) {
            adManager.onResume();
        }

        for (AbstractAdManager adManager : saveAdManagers) {
            adManager.onResume();
        }

        if (adController != null) {
            adController.onResume();
        }
    }

    /**
     * Pausing with wasPlaying keeps the intent to resume, so onResume restarts playback that was
     * running.
     */
    @Override
    protected void onPause() {
        super.onPause();
        logMessage("onPause");
        pauseVideo(wasPlaying);
        if (screenOn && musicPicker != null) {
            musicPicker.stopPreview();

        }

        // Stops per-frame work while the activity is paused.
        Choreographer.getInstance().removeFrameCallback(frameCallback);

        for (AbstractAdManager adManager : filterAdManagers) {
            adManager.onPause();
        }

        for (AbstractAdManager adManager : watermarkAdManagers) {
            adManager.onPause();
        }

        for (AbstractAdManager adManager : saveAdManagers) {
            adManager.onPause();
        }

        if (adController != null) {
            adController.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        // The bitmaps are detached from the seek bar before they are recycled, so the bar never
        // holds a recycled bitmap.
        if (timeSeekBar != null) {
            timeSeekBar.setThumbBitmaps(null, null);
        }
        if (startHandleBitmap != null) {
            startHandleBitmap.recycle();
            startHandleBitmap = null;
        }
        if (endHandleBitmap != null) {
            endHandleBitmap.recycle();
            endHandleBitmap = null;
        }
        // The save task is not cancelled here. Only this controller's progress UI and the
        // controller are released, so a new instance can reattach to the static task.
        saveTaskController.hideProgress();
        saveTaskController.release();

        unregisterReceiver(screenOffReceiver);
        releaseVideoPlayer();
        dismissEffectProDialog();
        dismissWatermarkDialog();
        uiHandler.removeCallbacks(watermarkBlinker);

        for (AbstractAdManager adManager : filterAdManagers) {
            adManager.onDestroy();
        }

        for (AbstractAdManager adManager : watermarkAdManagers) {
            adManager.onDestroy();
        }

        for (AbstractAdManager adManager : saveAdManagers) {
            adManager.onDestroy();
        }

        if (musicPicker != null) {
            musicPicker.release();
        }

        if (musicPlayer != null) {
            musicPlayer.release();
        }

        if (adController != null) {
            adController.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        logMessage("onBackPressed");
        // With no controller or a visible ad, back leaves normally. Otherwise back pauses the
        // video and makes the banner visible in portrait, while in landscape it only pauses.
        if (adController == null || adController.isAdVisible()) {
            super.onBackPressed();
        } else {
            pauseVideo(false);
            setAdsVisible(isPortrait());
        }
    }

    /**
     * The activity handles orientation changes itself, so the layout is rebuilt here instead of by
     * recreation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        logMessage("onConfigurationChanged, orientation=" + newConfig.orientation);
        updateLayoutForOrientation(newConfig);
        isPortrait = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Sizes come from the configuration's dp values converted to px. Landscape puts a vertical
     * filter list on the left at screen width / 7.75 with square items. Portrait puts a horizontal
     * list at the bottom with height = screenHeight / 9 and items 1.125 times as wide. For
     * example, a height of 1800 gives 200 and items of 225x200.
     */
    protected void updateLayoutForOrientation(Configuration newConfig) {
        boolean isLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        int screenWidth = (int) Util.pxFromDp(this, newConfig.screenWidthDp);
        int screenHeight = (int) Util.pxFromDp(this, newConfig.screenHeightDp);
        Point filterItemSize = new Point();

        RelativeLayout.LayoutParams saveLp = (RelativeLayout.LayoutParams) saveButton.getLayoutParams();
        RelativeLayout.LayoutParams categoryLp = categoryButton != null ? (RelativeLayout.LayoutParams) categoryButton.getLayoutParams() : null;
        RelativeLayout.LayoutParams filterListLp = filterList != null ? (RelativeLayout.LayoutParams) filterList.getLayoutParams() : null;
        RelativeLayout.LayoutParams timelineLp = timelineContainer != null ? (RelativeLayout.LayoutParams) timelineContainer.getLayoutParams() : null;
        RelativeLayout.LayoutParams trimChbLp = trimCheckBox != null ? (RelativeLayout.LayoutParams) trimCheckBox.getLayoutParams() : null;
        RelativeLayout.LayoutParams trimLabelLp = trimLabel != null ? (RelativeLayout.LayoutParams) trimLabel.getLayoutParams() : null;
        RelativeLayout.LayoutParams musicButtonLp = (RelativeLayout.LayoutParams) musicButton.getLayoutParams();
        RelativeLayout.LayoutParams musicLabelLp = (RelativeLayout.LayoutParams) musicLabel.getLayoutParams();
        RelativeLayout.LayoutParams watermarkLp = (RelativeLayout.LayoutParams) watermarkContainer.getLayoutParams();

        if (isLandscape) {
            if (filterListLp != null) {
                filterListLp.width = (int) (screenWidth / 7.75f);
                filterListLp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                filterListLp.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                filterListLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                filterList.setLayoutParams(filterListLp);

                filterItemSize.set(filterListLp.width, filterListLp.width);
                filterAdapter.setItemSize(filterItemSize);
                LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
                filterList.setLayoutManager(layoutManager);
            }
            if (timelineContainer != null) {
                timelineLp.removeRule(RelativeLayout.ABOVE);
                timelineLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                timelineLp.addRule(RelativeLayout.RIGHT_OF, filterList.getId());
                timelineContainer.setLayoutParams(timelineLp);
            }
            if (categoryLp != null) {
                categoryLp.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
                categoryLp.addRule(RelativeLayout.RIGHT_OF, filterList.getId());
            }
        } else {
            if (filterListLp != null) {
                filterListLp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                filterListLp.height = screenHeight / 9;
                filterListLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                filterList.setLayoutParams(filterListLp);

                int h = filterListLp.height;
                filterItemSize.set((int)(h * 1.125f), h);
                filterAdapter.setItemSize(filterItemSize);
                LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
                filterList.setLayoutManager(layoutManager);
            }
            if (timelineContainer != null) {
                timelineLp.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                timelineLp.removeRule(RelativeLayout.RIGHT_OF);
                timelineLp.addRule(RelativeLayout.ABOVE, filterList.getId());
                timelineContainer.setLayoutParams(timelineLp);
            }
            if (categoryLp != null) {
                categoryLp.removeRule(RelativeLayout.RIGHT_OF);
                categoryLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            }
        }

        // The save button takes 20% (landscape) or 35% (portrait) of the screen width, with height
        // 31% of that width. For example, 1080 px portrait gives 378x117, and the category button
        // copies that size.
        saveLp.width = (int) ((isLandscape ? 0.2f : 0.35f) * screenWidth);
        saveLp.height = (int) (0.31f * saveLp.width);
        saveButton.setLayoutParams(saveLp);

        if (categoryLp != null) {
            categoryLp.width = saveLp.width;
            categoryLp.height = saveLp.height;
            categoryButton.setLayoutParams(categoryLp);
        }

        // The music button is a square of 8% (landscape) or 4% of screen height. The label text is
        // half that height, and the trim checkbox matches its height and top margin.
        musicButtonLp.height = (int) ((isLandscape ? 0.08f : 0.04f) * screenHeight);
        musicButtonLp.width = musicButtonLp.height;
        musicButtonLp.topMargin = (int) (0.18f * musicButtonLp.height);
        musicButton.setLayoutParams(musicButtonLp);
        musicLabel.setPadding((int) (1f * musicButtonLp.topMargin), 0, 0, 0);
        musicLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)musicButtonLp.height * 0.5f);
        musicLabel.setLayoutParams(musicLabelLp);

        if (trimCheckBox != null && trimLabel != null) {
            trimChbLp.height = musicButtonLp.height;
            trimChbLp.width = (int) (0.7916667f * trimChbLp.height);
            trimChbLp.topMargin = musicButtonLp.topMargin;
            trimCheckBox.setLayoutParams(trimChbLp);
            trimLabel.setPadding((int) (1f * trimChbLp.topMargin), 0, 0, 0);
            trimLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, trimChbLp.height * 0.5f);
            trimLabelLp.rightMargin = (int) (3f * trimChbLp.topMargin);
            trimLabel.setLayoutParams(trimLabelLp);
        }

        // The watermark is 8% of screen height, 1.7 times that in landscape, and twice as wide as
        // it is high. For example, 1800 px portrait gives 144x288 with text of 0.33 * 144 = 47 px.
        watermarkLp.height = (int) ((isLandscape ? 1.7f : 1) * 0.08f * screenHeight);
        watermarkLp.width = 2 * watermarkLp.height;
        if (isLandscape) {
            watermarkLp.removeRule(RelativeLayout.BELOW);
            watermarkLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        } else {
            watermarkLp.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
            watermarkLp.addRule(RelativeLayout.BELOW, musicButton.getId());
        }
        layoutPreviewMargins(watermarkLp, isLandscape);
        watermarkContainer.setLayoutParams(watermarkLp);
        watermarkText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.33f * watermarkLp.height);

        layoutSeekBars(isLandscape, new Point(screenWidth, screenHeight));

        if (filterList != null) {
            // The offset centres the selected item across the list's current size on the cross
            // axis, which is handed to the list for its first scroll.
            int offset = isLandscape ? (filterList.getWidth() - filterItemSize.x) / 2 : (filterList.getHeight() - filterItemSize.y) / 2;
            filterList.setInitialScroll(true, filterAdapter.getSelectedPosition(), offset);
        }

        if (fromPhoto) {
            if (timelineContainer != null) {
                timelineContainer.setVisibility(View.GONE);
            }
            playIcon.setVisibility(View.GONE);
        }

        if (effectProDialog != null) {
            effectProDialog.layoutWindow();
        }

        // A visible upgrade dialog is rebuilt from its saved state so it matches the new layout.
        if (upgradeDialog != null && upgradeDialog.isShowing()) {
            Bundle bundle = upgradeDialog.saveInstanceState();
            dismissUpgradeDialog();
            restoreUpgradeDialog(false, bundle);
        }

        if (adController != null && adController.isAdVisible()) {
            setAdsVisible(!isLandscape);
        }
    }

    /**
     * In both orientations the bars are rotated 270 degrees, so their layout width and height are
     * the container's height and width swapped. Landscape chains the containers leftward from the
     * right edge, centred vertically. Portrait uses two columns: indices 0 and 1 on the right and
     * index 2 to the left of index 0. Even indices sit above the timeline and odd ones below the
     * save button.
     */
    protected void layoutSeekBars(boolean isLandscape, Point screenSize) {
        for (int i = 0; i < Math.min(seekBars.size(), seekBarContainers.size()); i++) {
            SeekBar bar = seekBars.get(i);
            ViewGroup.LayoutParams barLp = bar.getLayoutParams();
            ViewGroup container = seekBarContainers.get(i);
            RelativeLayout.LayoutParams containerLp = (RelativeLayout.LayoutParams) container.getLayoutParams();
            if (isLandscape) {
                bar.setRotation(270);
                containerLp.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
                containerLp.removeRule(RelativeLayout.ABOVE);
                containerLp.removeRule(RelativeLayout.BELOW);
                containerLp.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                if (i == 0) {
                    containerLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                } else {
                    containerLp.addRule(RelativeLayout.LEFT_OF, seekBarContainers.get(i - 1).getId());
                }
                containerLp.addRule(RelativeLayout.CENTER_VERTICAL);
                containerLp.width = (int) Util.pxFromDp(this, 32);
                containerLp.height = getSeekBarHeight(true, screenSize);
                containerLp.bottomMargin = (int) Util.pxFromDp(this, 4);
                containerLp.topMargin = (int) Util.pxFromDp(this, 4);

                container.setLayoutParams(containerLp);
                barLp.width = containerLp.height;
                barLp.height = containerLp.width;
                bar.setLayoutParams(barLp);
            } else {
                bar.setRotation(270);
                containerLp.removeRule(RelativeLayout.CENTER_VERTICAL);
                containerLp.removeRule(RelativeLayout.LEFT_OF);
                containerLp.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                if (i < 2) {
                    containerLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                } else {
                    containerLp.addRule(RelativeLayout.LEFT_OF, seekBarContainers.get(i - 2).getId());
                }
                int height = getSeekBarHeight(false, screenSize);
                if (i % 2 == 0) {
                    containerLp.addRule(RelativeLayout.ABOVE, getTimelineContainer(false).getId());
                    containerLp.bottomMargin = (int) (height * 0.09f);
                } else {
                    containerLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    RelativeLayout.LayoutParams saveLp = (RelativeLayout.LayoutParams) saveButton.getLayoutParams();
                    containerLp.topMargin = saveLp.topMargin + saveLp.height + (int) (height * 0.08f);
                }
                containerLp.width = (int) Util.pxFromDp(this, 32);
                containerLp.height = (int) (height * 0.37f);

                container.setLayoutParams(containerLp);
                barLp.width = containerLp.height;
                barLp.height = containerLp.width;
                bar.setLayoutParams(barLp);
            }
        }
    }

    /**
     * Landscape uses 58% of screen height. Portrait uses what remains after the save button,
     * filter list and timeline heights, which needs all three views to exist.
     */
    protected int getSeekBarHeight(boolean isLandscape, Point screenSize) {
        if (isLandscape) {
            return (int) (0.58 * screenSize.y);
        } else {
            return (int) (screenSize.y - saveButton.getLayoutParams().height - filterList.getLayoutParams().height - timelineContainer.getLayoutParams().height);
        }
    }

    /**
     * The flag is ignored here. Subclasses can override this to pick a different anchor per
     * orientation.
     */
    protected View getTimelineContainer(boolean isLandscape) {
        return timelineContainer;
    }

    protected int getLayoutResId() {
        return R.layout.filter_activity;
    }

    /**
     * The top margin is a quarter of the watermark height. In landscape the watermark is centred
     * at 56% of the display width, and in portrait it sits 1% from the left.
     */
    protected void layoutPreviewMargins(RelativeLayout.LayoutParams watermarkLp, boolean isLandscape) {
        watermarkLp.topMargin = (int) (watermarkLp.height * 0.25f);
        if (isLandscape) {
            watermarkLp.leftMargin = (int) (getResources().getDisplayMetrics().widthPixels * 0.56f - watermarkLp.width / 2);
        } else {
            watermarkLp.leftMargin = (int) (getResources().getDisplayMetrics().widthPixels * 0.01f);
        }
    }

    /**
     * position is a 0..1 fraction of the player's duration. A precise seek stamps lastSeekTimeMs
     * for the progress check, while a fast seek clears it and marks that a precise follow-up is
     * due when the seek completes.
     */
    protected void seekVideo(float position, boolean precise) {
        if (videoPrepared && !videoError) {
            int seek = (int) (position * mediaPlayer.getDuration());
            mediaPlayer.setSeekMode(precise ? MediaPlayer.SeekMode.PRECISE : MediaPlayer.SeekMode.FAST_TO_CLOSEST_SYNC);
            mediaPlayer.seekTo(seek);
            fastSeekActive = !precise;
            lastSeekTimeMs = precise ? System.currentTimeMillis() : -1;
        }
    }

    /**
     * Does nothing for photos or before preparation. Music is started before the video, and the
     * pending resume is consumed.
     */
    protected void playVideo() {
        if (videoPrepared && !videoError && !fromPhoto) {
            startMusicPlayback();
            mediaPlayer.start();
            wasPlaying = true;
            resumePlayback = false;
        }
    }

    /**
     * Music and the render thread are paused even when no video is ready. resumePlayback records
     * whether a later resume or prepare should restart playback.
     */
    protected void pauseVideo(boolean resumePlayback) {
        pauseMusic();
        if (videoPrepared && !videoError && wasPlaying) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
            wasPlaying = false;
        }
        RenderHandler rh = renderThread != null ? renderThread.getHandler() : null;
        if (rh != null) rh.sendPause();
        this.resumePlayback = resumePlayback;
    }

    /**
     * Returns 0 whenever no healthy prepared player exists.
     */
    protected long getVideoPositionMs() {
        return videoPrepared && !videoError ? mediaPlayer.getCurrentPosition() : 0;
    }

    /**
     * A pending resume or an ongoing playback both become a resume request, so the next prepare
     * restarts playing.
     */
    protected void releaseVideoPlayer() {
        logMessage("releaseVideoPlayer, videoPrepared=" + videoPrepared);
        pauseMusic();
        if (videoPrepared) {
            mediaPlayer.release();
            videoPrepared = false;
        }
        resumePlayback = wasPlaying || resumePlayback;
        wasPlaying = false;
    }

    /**
     * The restored position becomes a seek fraction for the next frame. For example, 2000 ms in an
     * 8000 ms video gives 0.25. The trim handles are then converted to seconds with the now-known
     * duration.
     */
    protected void onVideoPrepared(MediaPlayer player) {
        long durationMs = player.getDuration();
        videoDurationMs = durationMs;
        if (filterTimeline == null) {
            filterTimeline = new FilterTimeline(durationMs / 1000.0f);
        }
        float position = playbackPositionMs.get();
        seekProgress = position / (float)durationMs;
        seekRequested = true;
        videoPrepared = true;
        logMessage("videoPlayer.onPrepared, resume=" + resumePlayback);
        if (timeSeekBar != null) {
            applyStartTime(timeSeekBar.getStartTimePerc());
            applyEndTime(timeSeekBar.getEndTimePerc());
        }

        if (resumePlayback) {
            playVideo();
        }
    }

    /**
     * Converts a 0..1 handle position to seconds and stores it on both the renderer params and the
     * current item. For example, 0.5 of a 30000 ms video gives 15 s. Before the duration is known,
     * it does nothing.
     */
    public void applyEndTime(float position) {
        if (videoDurationMs > 0)
        {
            final float endTimeSec = position * videoDurationMs / 1000;
            filterParams.setEndTime(endTimeSec);
            currentFilterItem.setEndTime(endTimeSec);
        }
    }

    /**
     * Same conversion as applyEndTime, for the start handle.
     */
    public void applyStartTime(float position) {
        if (videoDurationMs > 0)
        {
            final float startTimeSec = position * videoDurationMs / 1000;
            filterParams.setStartTime(startTimeSec);
            currentFilterItem.setStartTime(startTimeSec);
        }
    }

    protected void applyFilterItem(final FilterTimeline.FilterTimelineItem item) {
        FilterRenderThread thread = renderThread;
        RenderHandler rh;
        // currentFilterItem is only replaced once the render thread can take the filter. Until
        // then it keeps its old value, and updateCurrentFilterItem retries on the next frame.
        if (thread != null && (rh = thread.getHandler()) != null) {
            // The item's texture is decoded here and passed along with the filter index. Parameter
            // values go to filterParams and to the first bars in map order, and any bars beyond
            // the parameter count are hidden.
            currentFilterItem = item;
            int textureResId = item.filter.getProgramData().textureResId;
            Bitmap bmp = textureResId != 0 ? BitmapFactory.decodeResource(getResources(), textureResId) : null;
            int i = 0;
            for (Map.Entry<Filter.ShaderUserParam, Float> entry : item.getParams().entrySet()) {
                filterParams.setFloat(entry.getKey().paramName, entry.getValue());
                if (i < seekBars.size()) {
                    seekBars.get(i).setProgress(entry.getValue().intValue());
                    seekBars.get(i).setVisibility(View.VISIBLE);
                }
                i++;
            }
            for (; i < seekBars.size(); i++) {
                seekBars.get(i).setVisibility(View.INVISIBLE);
            }
            if (timeSeekBar != null) {
                // Trim handles are enabled only for a real filter. The current handle positions
                // are reapplied so the new item gets the same window.
                timeSeekBar.setTimeEnabled(item.filter != Filter.NO_FILTER);
                applyStartTime(timeSeekBar.getStartTimePerc());
                applyEndTime(timeSeekBar.getEndTimePerc());
            }

            rh.sendFilter(Arrays.asList(allFilters).indexOf(item.filter), bmp);
        }
    }

    /**
     * Changes the shared filterTimeline itself when one exists. Its range is reset to the full
     * video, then narrowed to the first and last items when trim is on. Without a trim checkbox
     * the range is left as it is.
     */
    protected FilterTimeline getTrimmedTimeline() {
        FilterTimeline timeline = filterTimeline != null ? filterTimeline : new FilterTimeline(videoDurationMs / 1000f);
        if (trimCheckBox != null) {
            timeline.setStartTime(0);
            timeline.setEndTime(videoDurationMs / 1000f);

            if (trimCheckBox.isChecked()) {
                FilterTimeline.FilterTimelineItem first = timeline.getFirstItem(true);
                if (first != null) {
                    timeline.setStartTime(first.getStartTime());
                }
                FilterTimeline.FilterTimelineItem last = timeline.getLastItem(true);
                if (last != null) {
                    timeline.setEndTime(last.getEndTime());
                }
            }
        }
        return timeline;
    }

    /**
     * When the timeline has no matching first item, a new NO_FILTER item spanning the video is
     * built, so each such call returns a different object.
     */
    protected FilterTimeline.FilterTimelineItem getCurrentFilterItem() {
        final FilterTimeline timeline = filterTimeline;
        FilterTimeline.FilterTimelineItem item = timeline != null ? timeline.getFirstItem(true) : null;
        if (item == null) {
            item = new FilterTimeline.FilterTimelineItem(Filter.NO_FILTER, 0, videoDurationMs / 1000f);
        }
        return item;
    }

    protected Filter getCurrentFilter() {
        final FilterTimeline.FilterTimelineItem item = getCurrentFilterItem();
        return item != null ? item.filter : Filter.NO_FILTER;
    }

    /**
     * Because the NO_FILTER fallback is a new object each time, the identity check alone would
     * re-apply on every frame. The extra clause skips the case where both the old and new items
     * are NO_FILTER.
     */
    protected void updateCurrentFilterItem() {
        FilterTimeline.FilterTimelineItem item = getCurrentFilterItem();
        if (item != currentFilterItem && (item == null || currentFilterItem == null ||
                item.filter != Filter.NO_FILTER || currentFilterItem.filter != Filter.NO_FILTER)) {
            applyFilterItem(item);
        }
    }

    /**
     * Seek bar progress is the position as a fraction of duration times 3600. For example, 15000
     * of 60000 ms gives 900. The play icon shows only when stopped, not dragging and not loading,
     * and saving is offered only once the video is prepared.
     */
    protected void updatePlaybackUi() {
        if (timeSeekBar != null) {
            int newProgress = videoDurationMs != 0 ? (int) (playbackPositionMs.get() * 1f / videoDurationMs * timeSeekBar.getMax()) : 0;
            timeSeekBar.setProgress(newProgress);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(formatTime((playbackPositionMs.get())));
        }
        if (durationText != null) {
            durationText.setText(formatTime(videoDurationMs));
        }
        progressBar.setVisibility(showProgress ? View.VISIBLE : View.GONE);
        playIcon.setImageResource(!wasPlaying && !seekBarTracking && !showProgress ?
                R.drawable.thumb_play : 0);
        saveButton.setVisibility(videoPrepared ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * The value arrives in ms and is shown in seconds with two decimals. For example, 16 gives
     * "0.02".
     */
    protected void updateRateText(int frameTimeMs) {
        String text = String.format(Locale.US, "%.2f", frameTimeMs / 1000f);
        rateText.setText(text);
    }

    /**
     * Confirm goes to the upgrade dialog. Cancel tries a rewarded ad instead: at 3 or more used
     * filters it shows the limit toast, with no ad it shows the no-ad toast, and the dialog closes
     * only once an ad was shown.
     */
    protected void showEffectProDialog(Filter filter) {
        effectProDialog = new FilterDialog(this);
        effectProDialog.setListener((new FilterDialog.FilterDialogListener() {
            Toast noAdToast = Toast.makeText(getApplicationContext(), R.string.ad_not_available, Toast.LENGTH_SHORT);
            Toast limitReachedToast = Toast.makeText(getApplicationContext(), R.string.filter_limit_reached, Toast.LENGTH_SHORT);

            @Override
            public void onConfirm(FilterDialog dialog) {
                showUpgradeDialog(false);
                dismissEffectProDialog();
            }

            @Override
            public void onCancel(FilterDialog dialog) {
                if (FilterUsageManager.getUsedFilterCount(getApplicationContext()) >= MAX_UNLOCK_ATTEMPTS) {
                    limitReachedToast.show();
                } else if (!showRewardAdForFilter(filter)) {
                    noAdToast.show();
                } else {
                    dismissEffectProDialog();
                }
            }
        }));
        effectProDialog.show();
    }

    /**
     * Returns whether an ad was shown. A granted reward records the filter as used and redraws the
     * list so it appears unlocked.
     */
    protected boolean showRewardAdForFilter(final Filter filter) {
        return AdHelper.showFirstAvailableAd(new EventLoggingAdCallback(getApplicationContext(), "filter") {
            @Override
            public void onRewardGranted(IAdManager adManager) {
                FilterUsageManager.saveUsedFilter(getApplicationContext(), filter);
                refreshFilterList();
            }
        }, filterAdManagers.toArray(new AbstractAdManager[0]));
    }

    protected void showFilterLockedDialog(Filter firstLockedFilter) {
        pauseVideo(false);
        showUpgradeDialog(false);
        getApp().sendEvent("opened_prodialog_filterlocked");
    }


    /**
     * The trim window is cleared on the copied parameters because the trimmed timeline already
     * carries the range. The live filterParams keeps its window for the preview.
     */
    protected void startSaveTask() {
        logMessage("startSaveTask, currentFilterName=" + getCurrentFilter().name());
        getApp().sendEvent("started_saveTask");

        final FilterTimeline timeline = getTrimmedTimeline();
        FilterRenderer saveParams = new FilterRenderer(filterParams);
        saveParams.setStartTime(null);
        saveParams.setEndTime(null);

        File input = new File(sourceVideoPath);
        long displayPixels = getDisplayPixelCount();
        saveTask = createSaveTask(input, videoInfo, timeline, saveParams);
        saveTask.setOverlayResId(shouldShowWatermark() ? watermarkIconRes : null);
        saveTask.setNumPixels(displayPixels);
        saveTask.setMusicFile(musicEntry != null ? musicEntry.getFile() : null);
        Handler handler = new Handler();
        // The pre-start action blocks its caller until the main-thread handler has released the
        // player. It must therefore run off the main thread, or the posted runnable could never
        // run and the wait would never end.
        saveTask.setPreStartAction(new Runnable() {
            @Override
            public void run() {
                final CountDownLatch latch = new CountDownLatch(1);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        releaseVideoPlayer();
                        updatePlaybackUi();
                        latch.countDown();
                    }
                }, 100);
                try {
                    latch.await();
                } catch (InterruptedException e) {
                }
            }
        });
        saveTaskController.execute(saveTask);
        // A watermark removal earned by a reward covers only this save, so it is cleared once the
        // save is started.
        ProStatus.setWatermarkRemoved(this, false);
        logFilterSaved();
    }

    /**
     * A photo save also gets the current playback position.
     */
    protected SaveVideoTask createSaveTask(File input, VideoInfo videoInfo, FilterTimeline timeline, FilterRenderer filterParams) {
        return fromPhoto
                ? new SaveVideoPhotoTask(this, input, videoInfo, timeline, filterParams, playbackPositionMs.get())
                : new SaveVideoTask(this, input, videoInfo, timeline, filterParams);
    }

    /**
     * Uses the larger of the display metrics and the real display size. For example, 1080x2220
     * against 1080x2400 gives 2592000. If the real-size call throws, the metrics value stays.
     */
    protected long getDisplayPixelCount() {
        long pixels = getResources().getDisplayMetrics().widthPixels * getResources().getDisplayMetrics().heightPixels;
        try {
            Point realSize = new Point();
            getWindowManager().getDefaultDisplay().getRealSize(realSize);
            pixels = Math.max(pixels, realSize.x * realSize.y);
        } catch (Exception e) {
        }
        return pixels;
    }

    @Override
    protected String getUpgradeToFullVersionBuyMessage(String productName) {
        return buildUpgradeMessage(false);
    }

    /**
     * Joins the save message and the app's feature list, adding the permissions note only when
     * asked.
     */
    protected String buildUpgradeMessage(boolean requestPermissions) {
        String suffix = requestPermissions ? "\n\n" + getString(R.string.upgrade_permissions) : "";
        return getString(R.string.upgrade_to_full_version_save_message) + "\n\n" + getApp().getUpgradeFeaturesText(this) + suffix;
    }

    /**
     * While a save runs, prompts are refused and the pending prompt flag is dropped.
     */
    @Override
    protected boolean isAppPromptAllowed() {
        if (isSaveRunning()) {
            ProStatus.setAppPromptPending(this, false);
            return false;
        } else {
            return super.isAppPromptAllowed();
        }
    }

    /**
     * Overridden with an empty body, so no startup dialog opens on this screen.
     */
    @Override
    protected void showStartupDialog() {
    }

    /**
     * The base class's watermark view is hidden whenever this screen shows its own watermark icon.
     */
    @Override
    protected void updateWatermarkView() {
        super.updateWatermarkView();
        if (defaultWatermarkView != null && watermarkIconRes != null) {
            defaultWatermarkView.setVisibility(View.GONE);
        }
    }

    /**
     * Reads "watermark_type" from remote config and trims it. "company" and "app" match
     * case-insensitively, and anything else, or remote config being off, gives null, which
     * disables the watermark.
     */
    protected Integer getWatermarkIconRes() {
        String watermarkType;
        if (getApp().isFirebaseRemoteConfigEnabled()) {
            watermarkType = FirebaseHelper.getFCMString(this, "watermark_type", null);
            watermarkType = TextUtils.isEmpty(watermarkType) ? "" : watermarkType.trim();
        } else {
            return null;
        }

        Integer watermarkIconRes;
        if ("company".equalsIgnoreCase(watermarkType)) {
            watermarkIconRes = R.drawable.watermark_company_icon;
        } else if ("app".equalsIgnoreCase(watermarkType)) {
            watermarkIconRes = R.drawable.watermark_app_icon;
        } else {
            watermarkIconRes = null;
        }
        return watermarkIconRes;
    }

    /**
     * Progress UI returns while a save still runs, and a viewer intent deferred while in the
     * background is launched once.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (saveTaskController != null && saveTaskController.isRunning()) {
            saveTaskController.showProgress(null, null);
        }
        if (pendingVideoPlayerIntent != null) {
            getApp().setVideoPlayerStarted(true);
            startActivity(pendingVideoPlayerIntent);
            pendingVideoPlayerIntent = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (saveTaskController != null && saveTaskController.isRunning()) {
            saveTaskController.hideProgress();
        }
    }

    /**
     * Work is posted to the UI thread because it touches views: list lock badges and watermark
     * visibility follow the new purchase state.
     */
    @Override
    protected void onPurchaseStateChanged(boolean showRemoveAds, boolean showRemoveWatermark) {
        super.onPurchaseStateChanged(showRemoveAds, showRemoveWatermark);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshFilterList();
                updateWatermarkVisibility();
            }
        });
    }

    protected void updateWatermarkVisibility() {
        if (watermarkContainer != null) {
            watermarkContainer.setVisibility(shouldShowWatermark() ? View.VISIBLE : View.INVISIBLE);
        }
        updateWatermarkView();
    }

    /**
     * Shown only for non-pro users who have not removed it and when a watermark icon is
     * configured.
     */
    protected boolean shouldShowWatermark() {
        return !ProStatus.isPro(this) && !ProStatus.isWatermarkRemoved(this) && watermarkIconRes != null;
    }

    /**
     * Errors from dismissing, including a dialog that was never created, are swallowed.
     */
    protected void dismissEffectProDialog() {
        try {
            effectProDialog.dismiss();
        } catch (Throwable e) {
        }
    }

    protected void dismissWatermarkDialog() {
        try {
            watermarkDialog.dismiss();
        } catch (Throwable e) {
        }
    }

    /**
     * Returns true only when the offer dialog was shown. It needs an available ad, remote config,
     * and a positive "remove_watermark_ad_count". If at least that many rewards are stored, the
     * one at index size minus the count must be older than the gap. For example, with count 2 and
     * three stored times, index 1 is checked.
     */
    protected boolean offerWatermarkRemoval() {
        if (AdHelper.getFirstAvailableAd(getWatermarkAdArray()) == null) {
            return false;
        }

        if (!getApp().isFirebaseRemoteConfigEnabled()) {
            return false;
        }

        int maxAdCount = FirebaseHelper.getFCMLong(this, "remove_watermark_ad_count", 0L).intValue();

        final double watchWindowFrequencyHours = FirebaseHelper.getFCMDouble(this, "remove_watermark_ad_gap_hours", 0.0);

        // Hours to ms. For example, 1.5 gives 5400000.
        long diffMs = (long)(watchWindowFrequencyHours * 60 * 60 * 1000);

        if (maxAdCount <= 0) {
            return false;
        }

        final List<Long> rewardDateList = new ArrayList<>(ProStatus.getWatermarkRewardTimes(this));
        if (rewardDateList.size() >= maxAdCount) {
            if (rewardDateList.get(rewardDateList.size() - maxAdCount) >= System.currentTimeMillis() - diffMs) {
                return false;
            }
        } // else { meaning we didn't reach the max ad count }

        watermarkDialog = new AlertDialog.Builder(this)
                .setMessage(getString(R.string.watch_ad_for_watermark))
                .setPositiveButton(getString(R.string.watch_ad), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AdHelper.showFirstAvailableAd(new EventLoggingAdCallback(getApplicationContext(), "watermark") {
                            @Override
                            public void onRewardGranted(IAdManager adManager) {
                                // A reward removes the watermark until the next save and is
                                // recorded for the rate limit above.
                                ProStatus.setWatermarkRemoved(FilterActivity.this, true);
                                ProStatus.addWatermarkRewardTime(FilterActivity.this, System.currentTimeMillis(), 100);
                                updateWatermarkVisibility();
                            }
                        }, getWatermarkAdArray());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();

        return true;
    }

    /**
     * The long-save dialog confirms straight into startSaveTask. The music dialog comes from the
     * picker, and its selection and dismissal update the entry and the button.
     */
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog = null;
        if (id == DIALOG_LONG_SAVE) {
            dialog = createConfirmationDialog(
                    DIALOG_LONG_SAVE,
                    getString(R.string.unlock_full_version_to_continue_dialog_title),
                    getString(R.string.save_filters_overtime_message),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startSaveTask();
                        }
                    }, true);
        } else if (id == DIALOG_MUSIC) {
            dialog = musicPicker.createDialog(this, new MusicPicker.Listener() {
                @Override
                public void onDismissed(MusicPicker picker) {
                    updateMusicButton();
                }

                @Override
                public void onMusicSelected(MusicPicker picker, MusicFileEntry file) {
                    setMusicEntry(file);
                }
            });
        } else {
            dialog = super.onCreateDialog(id, args);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog, Bundle args) {
        if (id == DIALOG_MUSIC) {
            musicPicker.prepareDialog(this, REQUEST_MUSIC_PICK);
        } else if (id == DIALOG_LONG_SAVE) {
            Util.fixAlertDialogMaterialSpacings((AlertDialog)dialog);
        }
        super.onPrepareDialog(id, dialog, args);
    }

    /**
     * Music is loaded at the current output timestamp, or 0 when the position is outside the trim
     * window. A load failure leaves no music selected.
     */
    protected void setMusicEntry(MusicFileEntry file) {
        musicEntry = file;
        if (file != null) {
            try {
                Long timestamp = getSaveTimestamp();
                musicPlayer.load(file, true, timestamp != null ? timestamp : 0, false);
            } catch (IOException e) {
                musicEntry = null;
            }
        }
    }

    /**
     * Follows up a watermark tap: after the upgrade dialog closes, the ad offer runs if the
     * watermark still shows.
     */
    @Override
    protected void onUpgradeDialogDismissed(BaseInfoDialog dialog) {
        super.onUpgradeDialogDismissed(dialog);
        if (watermarkDialogPending) {
            watermarkDialogPending = false;
            if (shouldShowWatermark()) {
                offerWatermarkRemoval();
            }
        }
    }

    /**
     * GL capabilities reported by the render thread and consumed by applyGlInfo.
     */
    public static class GlInfo {
        public final String renderer;
        public final int glVersion;
        public final int fragmentShaderPrecision;
        public final String extensions;

        public GlInfo(String renderer, int glVersion, int fragmentShaderPrecision, String extensions) {
            this.renderer = renderer;
            this.glVersion = glVersion;
            this.fragmentShaderPrecision = fragmentShaderPrecision;
            this.extensions = extensions;
        }
    }

    /**
     * Video dimensions and rotation passed to the render thread as the preview size and to the
     * save task.
     */
    public static class VideoInfo {
        public final int width;
        public final int height;
        public final int rotation;

        public VideoInfo(int width, int height, int rotation) {
            this.width = width;
            this.height = height;
            this.rotation = rotation;
        }
    }

    /**
     * Empty hook called at the end of each frame callback, for subclasses.
     */
    protected void onFramePosition(long frameTimeNanos) {
    }

    /**
     * Swaps the text and image every 4 s until onDestroy removes it.
     */
    protected Runnable watermarkBlinker = new Runnable() {

        @Override
        public void run() {
            boolean visible = watermarkText.getVisibility() == View.VISIBLE;
            watermarkImage.setVisibility(visible ? View.VISIBLE : View.GONE);
            watermarkText.setVisibility(visible ? View.GONE : View.VISIBLE);
            uiHandler.postDelayed(this, 4000);
        }
    };

    /**
     * Re-posts itself every vsync, or every 500 ms while saving, for as long as a render handler
     * exists. During a save, the loading spinner is never shown.
     */
    private Choreographer.FrameCallback frameCallback = new Choreographer.FrameCallback() {

        @Override
        public void doFrame(long frameTimeNanos) {
            final FilterRenderThread rt = renderThread;
            RenderHandler rh = rt != null ? rt.getHandler() : null;
            if (rh != null) {
                boolean saveRunning = isSaveRunning();
                if (!saveRunning) {
                    Choreographer.getInstance().postFrameCallback(this);
                } else {
                    Choreographer.getInstance().postFrameCallbackDelayed(this, FRAME_DELAY_MS);
                }
                // The spinner shows when rendering lags by more than 0.5 s or a precise seek has
                // been pending for more than 500 ms.
                showProgress = !saveRunning ? (renderThread.getFrameLagNs() > FRAME_LAG_NS) : false;
                showProgress |= !saveRunning ? lastSeekTimeMs > 0 && System.currentTimeMillis() - lastSeekTimeMs > FRAME_DELAY_MS : false;
                rh.sendSeek(frameTimeNanos, false);
            }
            // A queued drag becomes a fast seek here, and fastSeekActive makes seek completion
            // follow it with a precise seek.
            if (seekRequested) {
                seekVideo(seekProgress, false);
                seekRequested = false;
                fastSeekActive = true;
            }
            // The player time becomes the render clock, then the timeline filter and music are
            // updated from it.
            if (videoPrepared) {
                playbackPositionMs.set(getVideoPositionMs());
                updateCurrentFilterItem();
                syncMusicWithVideo();
            }
            updatePlaybackUi();


            onFramePosition(frameTimeNanos);
        }
    };

    /**
     * Runs on the main thread, where it is created in surfaceCreated. The weak reference lets
     * queued messages arrive after the activity is gone without keeping it alive.
     */
    static class ActivityHandler extends Handler {
        private static final int MSG_GL_INFO = 0;
        private static final int MSG_RATE = 1;
        private static final int MSG_SURFACE = 2;

        private WeakReference<FilterActivity> activityRef;

        public ActivityHandler(FilterActivity activity) {
            activityRef = new WeakReference<FilterActivity>(activity);
        }

        public void sendGlInfo(GlInfo glInfo) {
            sendMessage(obtainMessage(MSG_GL_INFO, glInfo));
        }

        public void sendRate(int frameTimeMs) {
            sendMessage(obtainMessage(MSG_RATE, frameTimeMs, 0));
        }

        public void sendSurface(Surface surface) {
            sendMessage(obtainMessage(MSG_SURFACE, surface));
        }

        @Override
        public void handleMessage(Message message) {
            int what = message.what;
            FilterActivity activity = activityRef.get();
            if (activity == null) {
                com.mobile.bizo.common.Log.w(TAG, "ActivityHandler.handleMessage: activity is null");
                return;
            }

            switch (what) {
                case MSG_GL_INFO:
                    activity.applyGlInfo((GlInfo) message.obj);
                    break;
                case MSG_RATE:
                    activity.updateRateText(message.arg1);
                    break;
                case MSG_SURFACE:
                    activity.onSurfaceReady((Surface) message.obj);
                    break;
                default:
                    // Any unexpected message code is treated as a programming error.
                    throw new RuntimeException("unknown msg " + what);
            }
        }
    }

    /**
     * Queues commands to the render thread and calls its handle methods, holding the thread only
     * weakly.
     */
    static class RenderHandler extends Handler {
        private static final int MSG_START = 0;
        private static final int MSG_SURFACE_CHANGED = 1;
        private static final int MSG_SEEK = 2;
        private static final int MSG_PAUSE = 3;
        private static final int MSG_STOP = 4;
        private static final int MSG_FILTER = 5;
        private static final int MSG_RECYCLE = 6;

        private WeakReference<FilterRenderThread> renderThreadRef;

        public RenderHandler(FilterRenderThread renderThread) {
            renderThreadRef = new WeakReference<FilterRenderThread>(renderThread);
        }

        public void sendStart() {
            this.sendMessage(this.obtainMessage(MSG_START));
        }

        /**
         * The format is not sent: only width and height reach the thread.
         */
        public void sendSurfaceChanged(int format, int width, int height) {
            this.sendMessage(this.obtainMessage(MSG_SURFACE_CHANGED, width, height));
        }

        public void sendSeek(long timestampNanos, boolean pause) {
            // Splits the 64-bit time into high and low ints. For example, 4294967301 becomes arg1
            // 1 and arg2 5.
            this.sendMessage(this.obtainMessage(MSG_SEEK, (int)(timestampNanos >> 32), (int)timestampNanos, pause));
        }

        public void sendStop() {
            this.sendMessage(this.obtainMessage(MSG_STOP));
        }

        public void sendRecycle() {
            this.sendMessage(this.obtainMessage(MSG_RECYCLE));
        }

        public void sendFilter(int filterIndex, Bitmap bmp) {
            sendMessage(this.obtainMessage(MSG_FILTER, filterIndex, 0, bmp));
        }

        public void sendPause() {
            this.sendMessage(this.obtainMessage(MSG_PAUSE));
        }

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            FilterRenderThread renderThread = renderThreadRef.get();
            if (renderThread == null) {
                com.mobile.bizo.common.Log.w(TAG, "RenderHandler.handleMessage: weak ref is null");
                return;
            }

            switch (what) {
                case MSG_START:
                    renderThread.handleStart();
                    break;
                case MSG_SURFACE_CHANGED:
                    renderThread.handleSurfaceChanged(msg.arg1, msg.arg2);
                    break;
                case MSG_PAUSE:
                    renderThread.handlePause();
                    break;
                case MSG_SEEK:
                    // Rebuilds the time. The low half is masked so a negative arg2 does not
                    // sign-extend over the high bits.
                    renderThread.handleSeek((long)msg.arg1 << 32 | (msg.arg2 & 0xffffffffL), (Boolean)msg.obj);
                    break;
                case MSG_STOP:
                    renderThread.handleStop();
                    break;
                case MSG_FILTER:
                    renderThread.handleFilter(msg.arg1, (Bitmap)msg.obj);
                    break;
                case MSG_RECYCLE:
                    renderThread.handleRecycle();
                 break;

                default:
                    throw new RuntimeException("unknown message " + what);
            }
        }
    }

    /**
     * Only redraws when the list uses a FilterAdapter.
     */
    protected void refreshFilterList() {
        if (filterList != null && filterList.getAdapter() instanceof FilterAdapter) {
            ((FilterAdapter)filterList.getAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * Removes filters needing high precision when the device lacks it, filters needing many
     * uniforms on blocked models, and filters the GL version or renderer cannot run. The pruned
     * list is then published as the supported promo filters.
     */
    protected void applyGlInfo(GlInfo glInfo) {
        // High precision counts as supported when the extension is listed or the reported
        // precision is positive.
        boolean highPrecisionSupported = glInfo.extensions.contains("GL_OES_fragment_precision_high") ||
                glInfo.fragmentShaderPrecision > 0;
        boolean manyUniformsSupported = isDeviceSupported();
        String renderer = glInfo.renderer != null ? glInfo.renderer : "";

        Iterator<Filter> iterator = inAppFilters.iterator();
        while (iterator.hasNext()) {
            Filter filter = iterator.next();
            if ((!highPrecisionSupported && filter.needsHighPrecision())
                    || (!manyUniformsSupported && filter.needsManyUniforms())
                    || !filter.isSupportedByGlVersion(glInfo.glVersion)
                    || !filter.isSupportedOnRenderer(renderer)
                    ) {
                iterator.remove();
            }
        }
        if (filterAdapter != null) {
            filterAdapter.notifyDataSetChanged();
        }

        FilterUsageManager.setSupportedPromoFilters(this, inAppFilters);

        logMessage("GLES version: " + glInfo.glVersion + ", renderer: " + renderer
                + ", fragmentShaderHighFloatPrecision: " + glInfo.fragmentShaderPrecision
                + ", manyUniformsSupported: " + manyUniformsSupported
                + ", extensions: " + glInfo.extensions);
    }

    /**
     * While saving, no preview player is prepared on the surface.
     */
    protected void onSurfaceReady(Surface surface) {
        if (!isSaveRunning()) {
            prepareVideoPlayer(surface);
        }
    }

    /**
     * Toggles on the tracked state rather than on the player's own state, then refreshes the icon.
     */
    protected void togglePlayback() {
        if (wasPlaying) {
            pauseVideo(false);
        } else {
            playVideo();
        }
        updatePlaybackUi();
    }

    /**
     * Pro users never see the banner.
     */
    protected void setAdsVisible(boolean visible) {
        adController.setAdVisible(!ProStatus.isPro(this) && visible);
    }

    protected IAdManager[] getWatermarkAdArray() {
        return watermarkAdManagers.toArray(new IAdManager[0]);
    }

    protected void logError(String msg, Throwable t) {
        com.mobile.bizo.common.Log.e(TAG, msg, t);
        getApp().getLogger().log(t);
    }

    /**
     * Writes to logcat and to the app's own logger.
     */
    protected void logMessage(String message) {
        com.mobile.bizo.common.Log.i(TAG, message);
        getApp().getLogger().log(TAG + ": " + message);
    }

    private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            logMessage("surfaceChanged fmt=" + format + " size=" + width + "x" + height
                    + ", frame=" + holder.getSurfaceFrame() + ", isPortrait=" + isPortrait);
            // Forwards the new buffer size to the render thread.
            RenderHandler rh = renderThread.getHandler();
            if (rh != null) {
                rh.sendSurfaceChanged(format, width, height);
            }
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Rect frame = holder.getSurfaceFrame();
            logMessage("surfaceCreated, frame=" + frame.toString());
            // Metadata is read once per activity. If it cannot be read, the screen closes unless a
            // save is running.
            if (videoInfo == null) {
                videoInfo = readVideoInfo(sourceVideoPath);
                if (videoInfo == null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            videoError = true;
                            if (!isSaveRunning()) {
                                Toast.makeText(getApplicationContext(),
                                        R.string.error_loading_video_message,
                                        Toast.LENGTH_LONG).show();
                                finish();
                            }
                        }
                    });
                }
            }

            activityHandler = new ActivityHandler(FilterActivity.this);
            double refreshRate = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRefreshRate();
            // Frame interval from the display refresh rate. For example, 60 Hz gives 16666667 ns.
            long frameIntervalNs = Math.round(1E9 / refreshRate);
            Log.d("MiscUtils", "refresh rate is " + refreshRate + " fps --> " + frameIntervalNs + " ns");
            renderThread = new FilterRenderThread(surfaceView.getHolder(), activityHandler, frameIntervalNs, allFilters);
            renderThread.setPreviewSize(videoInfo);
            renderThread.setTimeSource(playbackPositionMs);
            renderThread.setFilterParams(filterParams);
            renderThread.setName("FilterRender");
            renderThread.setLogger(getApp().getLogger());
            renderThread.start();
            // Waits for the render thread to be ready before updateCurrentFilterItem, which can
            // push the filter only once the thread's handler exists.
            renderThread.waitUntilReady();
            updateCurrentFilterItem();

            RenderHandler rh = renderThread.getHandler();
            if (rh != null) {
                rh.sendStart();
            }
            // Per-frame updates start now and are removed again in onPause.
            Choreographer.getInstance().postFrameCallback(frameCallback);
            previewSurfaceHolder = holder;
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            logMessage("surfaceDestroyed");
            // The stop command is sent and the thread joined, so rendering is finished before the
            // surface goes away. The player is then released.
            RenderHandler rh = renderThread.getHandler();
            if (rh != null) {
                rh.sendStop();
                try {
                    renderThread.join();
                } catch (InterruptedException e) {
                }
            }
            renderThread = null;
            releaseVideoPlayer();
            previewSurfaceHolder = null;
        }
    };

    /**
     * Any previous player is released first. The player is prepared asynchronously, so
     * onVideoPrepared runs later. It returns false and releases the player when setup throws.
     */
    protected boolean prepareVideoPlayer(Surface surface) {
        logMessage("prepareVideoPlayer");
        releaseVideoPlayer();

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {

            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                // Used only when metadata gave no size, and the rotation is then taken as 0.
                if (videoInfo == null && width > 0 && height > 0) {
                    videoInfo = new VideoInfo(width, height, 0);
                    if (renderThread != null) {
                        renderThread.setPreviewSize(videoInfo);
                    }
                }
            }
        });
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                onVideoPrepared(mp);
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                handleVideoError(new RuntimeException("MediaPlayer.onError, what=" + what + ", extra=" + extra));
                return true;
            }
        });
        mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                // Completion of a precise seek, or of one overtaken by a newer request, ends the
                // pending-seek wait. A finished fast seek is refined with a precise seek to the
                // same fraction.
                if (seekRequested || !fastSeekActive) {
                    lastSeekTimeMs = -1;
                } else {
                    seekVideo(seekProgress, true);
                }
            }
        });
        try {
            mediaPlayer.setSeekMode(MediaPlayer.SeekMode.FAST_TO_CLOSEST_SYNC);
            mediaPlayer.setLooping(true);
            mediaPlayer.setDataSource(new FileSource(new File(sourceVideoPath)), -2, -2);
            mediaPlayer.setSurface(surface);
            mediaPlayer.prepareAsync();
            return true;
        } catch (Exception e) {
            handleVideoError(e);
            mediaPlayer.release();
            return false;
        }
    }

    /**
     * Ignored while finishing. During a save it only sets videoError, and the save's cancel
     * handler then shows the toast and closes the screen.
     */
    protected void handleVideoError(Exception e) {
        if (!isFinishing()) {
            logError("handleVideoPlayerError", e);
            videoError = true;
            if (!isSaveRunning()) {
                Toast.makeText(this, R.string.error_loading_video_message, Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    protected void updateMusicButton() {
        if (musicButton != null) {
            musicButton.setSelected(musicEntry != null);
        }
    }

    /**
     * Static so other screens can ask about the shared task.
     */
    public static boolean isSaveRunning() {
        return saveTask != null && saveTask.isRunning();
    }

    /**
     * Cancels the shared task with interrupt and logs instead of throwing on failure.
     */
    public static void cancelSaveTask() {
        if (isSaveRunning()) {
            try {
                saveTask.cancel(true);
            } catch (Throwable e) {
                com.mobile.bizo.common.Log.e(TAG, "cancel save task failed", e);
            }
        }
    }

    /**
     * Returns null when the source cannot be opened or the width or height is missing or not
     * numeric. A missing rotation counts as 0.
     */
    protected VideoInfo readVideoInfo(String sourceVideoPath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        VideoInfo info = null;
        try {
            retriever.setDataSource(sourceVideoPath);
        } catch (RuntimeException e) {
            try {
                retriever.release();
            } catch (IOException e2) {
                //do nothing
            }
            return null;
        }
        String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
        logMessage("readVideoInfo: width=" + width + ", height=" + height + ", rotation = " + rotation);
        if (width != null && height != null) {
            try {
                info = new VideoInfo(Integer.parseInt(width), Integer.parseInt(height), Integer.parseInt(rotation != null ? rotation : "0"));
            } catch (NumberFormatException e) {
            }
        }
        try {
            retriever.release();
        } catch (IOException e) {
            //do nothing
        }
        return info;
    }

    /**
     * Returns the playback position relative to the output. With trim on, a position outside the
     * window gives null, otherwise the start is subtracted. For example, trim 5 to 15 s at 8000 ms
     * gives 3000, and at 16000 ms gives null.
     */
    protected Long getSaveTimestamp() {
        long timestamp = playbackPositionMs.get();
        if (trimCheckBox.isChecked()) {
            Float startSec = filterParams.getStartTime();
            if (startSec != null && (timestamp < startSec * 1000)) {
                return null;
            }
            Float endSec = filterParams.getEndTime();
            if (endSec != null && (timestamp > endSec * 1000)) {
                return null;
            }
            timestamp -= startSec != null ? (int) (startSec * 1000) : 0;
        }
        return timestamp;
    }

    /**
     * The filter name is read through an English-locale context so analytics get the same name
     * whatever the device language.
     */
    protected void logFilterSaved() {
        Filter filter = getCurrentFilter();

        Configuration configuration=new Configuration(getResources().getConfiguration());
        configuration.setLocale(Locale.ENGLISH);

        Context context=createConfigurationContext(configuration);

        String filterName = context.getText(filter.getNameResId()).toString();

        FirebaseAnalytics instance = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, filterName);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "saveFilter");
        instance.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT,bundle);
    }

    protected void pauseMusic() {
        if (musicPlayer.isPlaying()) {
            musicPlayer.pause();
        }
    }

    /**
     * With no output timestamp, music pauses. Otherwise music starts if the video plays, and when
     * it drifts more than 1 s from the video time wrapped to the music length, it seeks. For
     * example, 70000 ms against a 60000 ms track is 10000, so music at 8500 triggers a seek.
     * max(1, ...) avoids a modulo by zero.
     */
    protected void syncMusicWithVideo() {
        Long videoTimestamp = getSaveTimestamp();
        long musicTimestamp = musicPlayer.getPosition();
        if (videoTimestamp == null) {
            if (musicPlayer.isPlaying()) {
                pauseMusic();
            }
            return;
        } else if (wasPlaying && !musicPlayer.isPlaying()) {
            startMusicPlayback();
        }
        long videoTimeInMusic = videoTimestamp % Math.max(1, musicPlayer.getDuration());
        if (musicPlayer.isPlaying() && Math.abs(videoTimeInMusic - musicTimestamp) > 1000) {
            musicPlayer.seekTo(videoTimestamp);
        }
    }

    /**
     * Starts music at the output timestamp, but only when music is chosen and the position lies
     * inside the trim window.
     */
    protected void startMusicPlayback() {
        if (musicEntry != null && !musicPlayer.isPlaying()) {
            Long videoTimestamp = getSaveTimestamp();
            if (videoTimestamp != null) {
                musicPlayer.seekTo(videoTimestamp);
                musicPlayer.start();
            }
        }
    }

    /**
     * One rewarded ad manager when the app has a second ad unit id, otherwise none.
     */
    protected List<AbstractAdManager> createFilterAdManagers() {
        List<AbstractAdManager> adManagers = new ArrayList<>();
        String filterAdUnitId = ((FiltersApp) getApplication()).getSecondAdUnitId();
        if (!TextUtils.isEmpty(filterAdUnitId)) {
            adManagers.add(new AdmobRewardedAdManager(this, filterAdUnitId));
        }
        return adManagers;
    }

    protected List<AbstractAdManager> createWatermarkAdManagers() {
        List<AbstractAdManager> adManagers = new ArrayList<>();
        String watermarkAdUnitId = getApp().getWatermarkRewardedAdUnitId();
        if (!TextUtils.isEmpty(watermarkAdUnitId)) {
            adManagers.add(new AdmobRewardedAdManager(this, watermarkAdUnitId));
        }
        return adManagers;
    }

    /**
     * Nothing is built unless remote config enables save ads. Up to three managers are added in
     * order: an app ad for adults, an interstitial ad unit, and a placement ad. Each one turns
     * itself off for pro users.
     */
    protected List<AbstractAdManager> createSaveAdManagers() {
        List<AbstractAdManager> adManagers = new ArrayList<>();

        if (FirebaseHelper.getFCMBoolean(this, "save_ads_enabled", Boolean.FALSE)) {
            String saveAdAppId = getApp().getSaveAdAppId();
            if (AppLibraryActivity.isUserAdult(this) && getApp().isSaveAdAppEnabled() && !TextUtils.isEmpty(saveAdAppId)) {
                SaveAppAdManager manager = new SaveAppAdManager(this, saveAdAppId) {
                    @Override
                    protected boolean isAdsEnabled() {
                        return !ProStatus.isPro(FilterActivity.this);
                    }
                };
                adManagers.add(manager);
            }

            final String saveAdUnitId = getApp().getSaveAdUnitId();
            if (!TextUtils.isEmpty(saveAdUnitId)) {
                final AdManager manager = new AdManager(this, saveAdUnitId, null, true) {
                    @Override
                    protected boolean isAdsEnabled() {
                        return !ProStatus.isPro(FilterActivity.this);
                    }
                };
                adManagers.add(manager);
            }

            final String placementId = getApp().getSavePlacementId();
            final String accountId = getApp().getSaveAdAccountId();
            if (!TextUtils.isEmpty(accountId) && !TextUtils.isEmpty(placementId)) {
                final SavePlacementAdManager placementAdManager = new SavePlacementAdManager(this, placementId) {
                    @Override
                    protected boolean isAdsEnabled() {
                        return !ProStatus.isPro(FilterActivity.this);
                    }
                };
                adManagers.add(placementAdManager);
            }
        }
        return adManagers;
    }
}

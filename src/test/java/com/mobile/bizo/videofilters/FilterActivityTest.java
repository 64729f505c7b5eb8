/*
 * Robolectric tests of FilterActivity's filter screen. openWithClip makes a real clip, registers
 * its size with the shadow metadata retriever, pauses the choreographer, builds the activity and
 * plays the surface callbacks through createSurface. It then steps the main looper in 17 ms frames
 * until the player reports prepared. The tests then drive the filter list, the sliders, playback,
 * the save button, the category spinner and the music dialog, and check the timeline, the
 * renderer's uniforms and the dialogs shown. createSurface, destroySurface, pickMusic and
 * playableSong are package-level statics that FilterAdvancedActivityTest also calls. The @After
 * hook sends surfaceDestroyed for any surface a test created.
 */
package com.mobile.bizo.videofilters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.mobile.bizo.videolibrary.BaseInfoDialog;
import com.mobile.bizo.videolibrary.MusicFileEntry;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FilterActivityTest {
    /**
     * JUnit gives each test a fresh folder for its clips, songs and text files, and deletes it
     * after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Kept in a field so closeSurface can reach the activity, and so the save test can pause, stop
     * and save the same instance's state.
     */
    private ActivityController<FilterActivity> controller;
    /**
     * Stays null in tests that never create a surface; closeSurface checks for that.
     */
    private SurfaceHolder holder;

    /**
     * Opens the screen on a 2 s clip made by ffmpeg; the host plays the device's part: the video
     * metadata and the surface callbacks.
     */
    private FilterActivity openWithClip() throws Exception {
        // The clip is 160x120 and 2 s long, which is why the first test expects videoDurationMs to
        // be 2000.
        File clip = MediaFixtures.makeClip(tmp.getRoot(), 160, 120, 2);
        // The shadow retriever only answers keys registered for a path, so the width and height
        // are registered under the clip's absolute path and must match the numbers passed to
        // makeClip.
        ShadowMediaMetadataRetriever.addMetadata(clip.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "160");
        ShadowMediaMetadataRetriever.addMetadata(clip.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "120");
        // Frames come with the clock, as vsync does: the screen's frame callback re-posts itself.
        ShadowChoreographer.setPaused(true);
        // The screen finds its source video through the "source_video_filepath" extra.
        Intent intent = new Intent().putExtra("source_video_filepath", clip.getAbsolutePath());
        // setup() runs the activity through create, start and resume, so its views and surface
        // callbacks exist before the surface is faked.
        controller = Robolectric.buildActivity(FilterActivity.class, intent).setup();
        FilterActivity activity = controller.get();
        // The surface is faked after setup, because only callbacks the activity has registered by
        // then receive surfaceCreated.
        holder = createSurface(activity);
        // The render thread answers (GlInfo, decoder Surface) and the player prepares.
        for (int i = 0; i < 200 && !activity.videoPrepared; i++) {
            Thread.sleep(10);
            idleFrames(1);
        }
        // Five more frames (85 ms of looper time) run the work queued after prepare before any
        // test inspects the screen.
        idleFrames(5);
        // Fails here when the player never prepared within the cap, rather than failing later in a
        // confusing way.
        assertTrue(activity.videoPrepared);
        return activity;
    }

    private static void idleFrames(int frames) {
        // With the choreographer paused, frame callbacks and delayed messages run only as this
        // clock advances; each frame is 17 ms, about one 60 Hz vsync, so idleFrames(3) advances 51
        // ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17L * frames));
    }

    /**
     * The host's part, as a device does it: the surface callbacks, with the frame a device's
     * holder reports (Robolectric's fake holder has none).
     */
    static SurfaceHolder createSurface(FilterActivity activity) {
        // Under the host's fake GL every name has a location, so PARTY's speed must be present.
        activity.filterParams.setFloat("param_Speed_50", 50);
        // The fake holder collects the callbacks the activity added to its SurfaceView.
        ShadowSurfaceView.FakeSurfaceHolder fake = shadowOf(activity.surfaceView).getFakeSurfaceHolder();
        // The dynamic proxy forwards every SurfaceHolder call to the fake, except getSurfaceFrame,
        // which answers 320x240 to match the size announced to surfaceChanged below.
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(FilterActivityTest.class.getClassLoader(), new Class<?>[]{SurfaceHolder.class},
                (proxy, m, args) -> m.getName().equals("getSurfaceFrame") ? new Rect(0, 0, 320, 240) : m.invoke(fake, args));
        // toArray takes a snapshot, so a callback that adds or removes callbacks while it runs
        // cannot upset the iteration.
        for (SurfaceHolder.Callback cb : fake.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
            cb.surfaceCreated(holder);
        }
        fake.emitSurfaceChanged(PixelFormat.RGBA_8888, 320, 240);
        return holder;
    }

    /**
     * Sends surfaceDestroyed with the same proxy holder that createSurface passed to
     * surfaceCreated, again iterating a snapshot of the callbacks.
     */
    static void destroySurface(FilterActivity activity, SurfaceHolder holder) {
        for (SurfaceHolder.Callback cb : shadowOf(activity.surfaceView).getFakeSurfaceHolder().getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
            cb.surfaceDestroyed(holder);
        }
    }

    @After
    public void closeSurface() {
        // holder is null in tests that build the screen without a surface, such as the music and
        // screenRules tests.
        if (holder != null) {
            destroySurface(controller.get(), holder);
        }
    }

    /**
     * Only rows that are attached as children are scanned, so a filter must be scrolled into view
     * to be found. Each child's adapter position indexes inAppFilters. The first filter whose lock
     * state matches and that has at least one user parameter is clicked, because the callers check
     * sliders. With locked false, a filter is taken when isUnlockedFor returns true.
     */
    private View tapFirstFilter(FilterActivity activity, boolean locked) {
        RecyclerView list = activity.filterList;
        for (int i = 0; i < list.getChildCount(); i++) {
            int pos = list.getChildAdapterPosition(list.getChildAt(i));
            Filter filter = activity.inAppFilters.get(pos);
            if (filter.isUnlockedFor(activity) != locked && filter.getShaderUserParams().size() > 0) {
                list.getChildAt(i).performClick();
                // Two frames let the click's posted work update the timeline and the sliders
                // before the caller checks them.
                idleFrames(2);
                return list.getChildAt(i);
            }
        }
        // The scan found no matching filter among the rows on screen.
        throw new AssertionError("no such filter visible");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Float> uniforms(FilterRenderer renderer) throws Exception {
        // uniformFloats is private, so it is read by reflection. Field.get returns the renderer's
        // own map, so later slider changes show up in the same object the test holds.
        Field f = FilterRenderer.class.getDeclaredField("uniformFloats");
        f.setAccessible(true);
        return (Map<String, Float>) f.get(renderer);
    }

    @Test
    public void tapFilterPutsItOnTimelineAndSlidersSetUniforms() throws Exception {
        FilterActivity activity = openWithClip();
        // The 2 s clip made by openWithClip gives 2000 ms.
        assertEquals(2000, activity.videoDurationMs);
        // Every filter the (faked) GL supports is listed, grouped by category.
        int supported = 0;
        // The expected count covers the filters that need no high precision and support GL version
        // 2; the adapter must list exactly that many.
        for (Filter f : Filter.values()) {
            if (!f.needsHighPrecision() && f.isSupportedByGlVersion(2)) supported++;
        }
        assertEquals(supported, activity.filterList.getAdapter().getItemCount());
        // Adjacent pairs must have non-decreasing category ordinals. Starting at 1 means an empty
        // or one-item list passes.
        for (int i = 1; i < activity.inAppFilters.size(); i++) {
            assertTrue(activity.inAppFilters.get(i - 1).getCategory().ordinal() <= activity.inAppFilters.get(i).getCategory().ordinal());
        }

        tapFirstFilter(activity, false);
        List<FilterTimeline.FilterTimelineItem> items = activity.filterTimeline.getItems();
        // Tapping an unlocked filter adds exactly one item, which spans the whole clip: 0 to 2
        // seconds, matching the 2000 ms duration.
        assertEquals(1, items.size());
        FilterTimeline.FilterTimelineItem item = items.get(0);
        assertEquals(0f, item.getStartTime(), 1e-3);
        assertEquals(2f, item.getEndTime(), 1e-3);
        assertEquals(item, activity.currentFilterItem);

        List<Filter.ShaderUserParam> params = item.filter.getShaderUserParams();
        Map<String, Float> uniforms = uniforms(activity.filterParams);
        // The first params.size() sliders are visible, each showing its parameter's initial value
        // truncated to int, and the renderer already holds the untruncated value. The remaining
        // sliders are INVISIBLE rather than GONE.
        for (int i = 0; i < activity.seekBars.size(); i++) {
            if (i < params.size()) {
                assertEquals(View.VISIBLE, activity.seekBars.get(i).getVisibility());
                assertEquals((int) params.get(i).initialValue, activity.seekBars.get(i).getProgress());
                assertEquals(params.get(i).initialValue, uniforms.get(params.get(i).paramName), 1e-3);
            } else {
                assertEquals(View.INVISIBLE, activity.seekBars.get(i).getVisibility());
            }
        }
        // Moving slider 0 to 77 must reach both the renderer's uniform for that parameter and the
        // value stored on the timeline item.
        Filter.ShaderUserParam first = (Filter.ShaderUserParam) item.getParams().keySet().toArray()[0];
        activity.seekBars.get(0).setProgress(77);
        assertEquals(77f, uniforms.get(first.paramName), 1e-3);
        assertEquals(77f, item.getParams().get(first), 1e-3);

        // Play moves the player's clock; a tap on the preview pauses it again.
        activity.togglePlayback();
        // Two toggles must start and then stop the media player.
        assertTrue(activity.mediaPlayer.isPlaying());
        activity.togglePlayback();
        assertFalse(activity.mediaPlayer.isPlaying());
    }

    @Test
    public void savingLockedFilterOpensUpgradeDialog() throws Exception {
        FilterActivity activity = openWithClip();
        // The category spinner scrolls the list to its category, where locked filters sit.
        FilterCategory last = FilterCategory.values()[FilterCategory.values().length - 1];
        activity.categorySpinner.setSelection(last.ordinal());
        idleFrames(3);
        RecyclerView list = activity.filterList;
        assertEquals(last, activity.inAppFilters.get(list.getChildAdapterPosition(list.getChildAt(0))).getCategory());
        tapFirstFilter(activity, true);
        // A tap on a locked filter offers the unlock dialog.
        assertTrue(activity.effectProDialog.isShowing());
        // The unlock dialog is dismissed so that the dialog checked after Save is the latest one
        // shown.
        activity.dismissEffectProDialog();

        // Saving while a locked filter is on the timeline shows a BaseInfoDialog, and no save is
        // left running.
        activity.saveButton.performClick();
        idleFrames(2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof BaseInfoDialog);
        assertTrue(dialog.isShowing());
        assertFalse(FilterActivity.isSaveRunning());

        // A recreated screen has the same timeline item and shows the upgrade dialog again.
        Filter filter = activity.filterTimeline.getItems().get(0).filter;
        Bundle state = new Bundle();
        // The state is saved after pause and stop, as on a real rotation, and then fed to a fresh
        // activity built from the same intent.
        controller.pause().stop().saveInstanceState(state);
        FilterActivity restored = Robolectric.buildActivity(FilterActivity.class, activity.getIntent()).setup(state).get();
        assertEquals(1, restored.filterTimeline.getItems().size());
        assertEquals(filter, restored.filterTimeline.getItems().get(0).filter);
        Dialog again = ShadowDialog.getLatestDialog();
        // again != dialog proves the restored screen showed its own dialog instead of the old one
        // being found.
        assertTrue(again != dialog && again instanceof BaseInfoDialog && again.isShowing());
    }

    /** Taps the music button, picks the file with the dialog's "Choose file" and confirms with OK. */
    static MusicFileEntry pickMusic(FilterActivity activity, File file) {
        activity.musicButton.performClick();
        idleFrames(1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("audio/*", pick.intent.getType());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The dismiss listener's message waits for the next frames.
        idleFrames(3);
        assertFalse(dialog.isShowing());
        // Returns the screen's musicEntry, which stays null when the picked file could not be
        // played, as the notes.mp3 case shows.
        return activity.musicEntry;
    }

    /** A real mp3; a device's player reads it, the host's is told that the picker's copy of it plays. */
    static File playableSong(Context context, File dir) throws Exception {
        // The shadow media player only plays data sources registered with it. The tone is
        // registered under the path of the screen's copy, cacheDir/music/<name>, with a 1000 ms
        // duration and no preparation delay. The original file is returned for the picker.
        File song = MediaFixtures.makeTone(dir, "song.mp3");
        File copy = new File(context.getCacheDir(), "music/" + song.getName());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(copy.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        return song;
    }

    @Test
    public void musicButtonPicksOnlyATrackThatPlays() throws Exception {
        // A missing source path is enough here, because this test needs no surface and no prepared
        // video.
        controller = Robolectric.buildActivity(FilterActivity.class,
                new Intent().putExtra("source_video_filepath", "/none.mp4")).setup();
        FilterActivity activity = controller.get();
        // A file with an .mp3 name but text contents cannot be played.
        File notes = tmp.newFile("notes.mp3");
        Files.write(notes.toPath(), "not audio".getBytes());
        // The unplayable file leaves no music entry and no leftover copy in cache/music.
        assertNull(pickMusic(activity, notes));
        assertFalse(new File(activity.getCacheDir(), "music/notes.mp3").exists());
        // A playable file is accepted, and the entry's file keeps the song's name.
        assertEquals("song.mp3", pickMusic(activity, playableSong(activity, tmp.getRoot())).getFile().getName());
    }

    @Test
    public void screenRules() {
        controller = Robolectric.buildActivity(FilterActivity.class,
                new Intent().putExtra("source_video_filepath", "/none.mp4")).setup();
        FilterActivity activity = controller.get();
        // 125999 ms truncates to 125 s, which gives "02:05"; 3661000 ms is 3661 s, which gives
        // "61:01", so minutes are not carried into hours.
        assertEquals("02:05", activity.formatTime(125999));
        assertEquals("61:01", activity.formatTime(3661000));

        // getTrimmedTimeline: with trim, the range of the filtered items; without, the whole clip.
        activity.videoDurationMs = 10000;
        // A 10 s timeline with one SOUL item from 2 to 5 s: trimmed, the range is the item's 2 to
        // 5; untrimmed, the whole 0 to 10.
        activity.filterTimeline = new FilterTimeline(10f);
        activity.filterTimeline.insertItem(new FilterTimeline.FilterTimelineItem(Filter.SOUL, 2f, 5f), null);
        activity.trimCheckBox.setChecked(true);
        FilterTimeline trimmed = activity.getTrimmedTimeline();
        assertEquals(2f, trimmed.getStartTime(), 1e-3);
        assertEquals(5f, trimmed.getEndTime(), 1e-3);
        activity.trimCheckBox.setChecked(false);
        trimmed = activity.getTrimmedTimeline();
        assertEquals(0f, trimmed.getStartTime(), 1e-3);
        assertEquals(10f, trimmed.getEndTime(), 1e-3);

        // getSaveTimestamp: relative to the trim start inside the range, null outside it.
        activity.filterParams.setStartTime(3f);
        activity.filterParams.setEndTime(8f);
        activity.playbackPositionMs.set(7000);
        assertEquals(Long.valueOf(7000), activity.getSaveTimestamp());
        activity.trimCheckBox.setChecked(true);
        assertEquals(Long.valueOf(4000), activity.getSaveTimestamp());
        // Trimmed positions before 3 s (2000) or after 8 s (8500) have no save timestamp.
        activity.playbackPositionMs.set(2000);
        assertNull(activity.getSaveTimestamp());
        activity.playbackPositionMs.set(8500);
        assertNull(activity.getSaveTimestamp());
    }
}

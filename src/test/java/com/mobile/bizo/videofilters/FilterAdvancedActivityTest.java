package com.mobile.bizo.videofilters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import com.mobile.bizo.key.TaskController;
import com.mobile.bizo.key.TaskListener;
import com.mobile.bizo.key.TaskResult;
import com.mobile.bizo.videofilters.FilterTimeline.FilterTimelineItem;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FilterAdvancedActivityTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private FilterAdvancedActivity activity;
	private SurfaceHolder holder;

	/** Runs what is due and one frame (the screen's frame callback re-posts itself each frame). */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	/** The copy job, as the editor runs it before opening the screen: the clip and its timeline frames. */
	private FilterCopyVideoTask.FiltersCopyVideoResult copyClip() throws Exception {
		File clip = MediaFixtures.makeClip(tmp.getRoot(), 160, 120, 4);
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		final TaskResult[] result = new TaskResult[1];
		FilterCopyVideoTask task = new FilterCopyVideoTask(host, "Copying", Uri.fromFile(clip), tmp.newFolder("copy"));
		new TaskController(host, new TaskListener() {
			@Override public void onProgress(String message, Integer progress) {}
			@Override public void onFinished(TaskResult r) { result[0] = r; }
			@Override public void onCancelled() {}
		}, 100, false).execute(task);
		task.get(60, TimeUnit.SECONDS);
		idle();
		return (FilterCopyVideoTask.FiltersCopyVideoResult) result[0].getResult();
	}

	private FilterAdvancedActivity open(FilterCopyVideoTask.FiltersCopyVideoResult copy) throws Exception {
		String path = copy.videoFile.getAbsolutePath();
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "160");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "120");
		Intent intent = new Intent().putExtra("source_video_filepath", path)
				.putExtra("timelineFramesProvider", copy.getTimelineFramesProvider(RuntimeEnvironment.getApplication()).save());
		ShadowChoreographer.setPaused(true);
		FilterAdvancedActivity activity = Robolectric.buildActivity(FilterAdvancedActivity.class, intent).setup().get();
		this.activity = activity;
		holder = FilterActivityTest.createSurface(activity);
		for (int i = 0; i < 200 && !activity.videoPrepared; i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue(activity.videoPrepared);
		// The first frames seek to the start, as after any prepare.
		idle();
		idle();
		return activity;
	}

	@After
	public void closeSurface() {
		if (holder != null) {
			FilterActivityTest.destroySurface(activity, holder);
		}
	}

	private static void click(View view) {
		view.performClick();
		idle();
	}

	/** Opens the grid with the given button, picks the filter at the given grid position and confirms. */
	private static Filter pick(FilterAdvancedActivity activity, View button, int position) {
		click(button);
		assertEquals(View.VISIBLE, activity.filtersPanel.getVisibility());
		idle();
		View cell = activity.filterRecyclerView.getLayoutManager().findViewByPosition(position);
		click(cell);
		Filter filter = activity.filterAdapter.getSelectedFilter();
		click(activity.confirmFilterButton);
		assertEquals(View.GONE, activity.filtersPanel.getVisibility());
		return filter;
	}

	@Test
	public void buttonsAndHandlesEditTheTimeline() throws Exception {
		FilterAdvancedActivity activity = open(copyClip());
		// The frames the copy job extracted are there at once; the view shows the screen's timeline.
		assertTrue(activity.framesProvider.frames.size() >= 10);
		assertSame(activity.filterTimeline, activity.timelineView.timeline);
		assertEquals(4000, activity.videoDurationMs);

		// Playhead at 2 s.
		activity.seekVideo(0.5f, true);
		idle();
		assertEquals(0.5f, activity.timelineView.getTimeProgress(), 1e-3);

		// Add: a quarter of the clip (1 s) centred at the playhead.
		Filter added = pick(activity, activity.addFilterButton, 0);
		List<FilterTimelineItem> items = activity.filterTimeline.getItems();
		assertEquals(1, items.size());
		assertSame(added, items.get(0).filter);
		assertEquals(1.5f, items.get(0).getStartTime(), 1e-3);
		assertEquals(2.5f, items.get(0).getEndTime(), 1e-3);

		// Replace: same span, the new filter.
		Filter replacing = pick(activity, activity.replaceFilterButton, 1);
		assertNotSame(added, replacing);
		assertEquals(1, items.size());
		assertSame(replacing, items.get(0).filter);
		assertEquals(1.5f, items.get(0).getStartTime(), 1e-3);
		assertEquals(2.5f, items.get(0).getEndTime(), 1e-3);

		// Cut (FilterTimeline.splitItem): a copy of the item follows it.
		click(activity.cutFilterButton);
		assertEquals(2, items.size());
		assertSame(replacing, items.get(1).filter);
		assertEquals(2.5f, items.get(1).getStartTime(), 1e-3);

		// Delete: the item under the playhead goes, the other stays.
		FilterTimelineItem other = items.get(1);
		click(activity.deleteFilterButton);
		assertEquals(1, items.size());
		assertSame(other, items.get(0));

		// Zoom: x2, x4, then back to x1.
		for (String label : new String[] {"x2", "x4", "x1"}) {
			click(activity.zoomButton);
			assertEquals(label, activity.zoomButton.getText().toString());
		}
		assertEquals(1f, activity.timelineView.getTimelineScale(), 0);

		// A category narrows the grid to its filters.
		click(activity.addFilterButton);
		idle();
		click(activity.filterCategoryList.getLayoutManager().findViewByPosition(1 + FilterCategory.RETRO.ordinal()));
		int retro = 0;
		for (Filter f : activity.inAppFilters) {
			if (f.getCategory() == FilterCategory.RETRO) retro++;
		}
		assertTrue(retro > 0 && retro < activity.inAppFilters.size());
		assertEquals(retro, activity.filterAdapter.getItemCount());
		click(activity.cancelFiltersButton);

		// Trim handles (ends of the frame strip): their drags set the timeline's start and end.
		FilterTimelineView view = activity.timelineView;
		drag(view, view.getStartPerc(), view.getWidth() * 0.125f);
		assertEquals(0.5f, activity.filterTimeline.getStartTime(), 0.02f);
		drag(view, view.getEndPerc(), -view.getWidth() * 0.0625f);
		assertEquals(3.75f, activity.filterTimeline.getEndTime(), 0.02f);

		// Music: the button shows a chosen track, and "No music" takes it back.
		int none = musicButtonColor(activity);
		FilterActivityTest.pickMusic(activity, FilterActivityTest.playableSong(activity, tmp.getRoot()));
		assertNotEquals(none, musicButtonColor(activity));
		click(activity.musicButton);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// The dismiss listener's message waits for the next frames.
		idle();
		idle();
		idle();
		assertEquals(none, musicButtonColor(activity));

		// A screen recreated with the grid open keeps the picked filter's edited setting.
		click(activity.addFilterButton);
		idle();
		click(activity.filterRecyclerView.getLayoutManager().findViewByPosition(0));
		idle();
		Filter.ShaderUserParam param = activity.selectedFilterItem.getParams().keySet().iterator().next();
		activity.seekBars.get(0).setProgress(7);
		Bundle state = new Bundle();
		activity.onSaveInstanceState(state);
		FilterAdvancedActivity restored = Robolectric.buildActivity(FilterAdvancedActivity.class, activity.getIntent()).setup(state).get();
		assertEquals(View.VISIBLE, restored.filtersPanel.getVisibility());
		click(restored.confirmFilterButton);
		assertEquals(7f, restored.filterTimeline.findItemAt(restored.addFilterTime).getParams().get(param), 0);
	}

	private static int musicButtonColor(FilterAdvancedActivity activity) {
		return ((GradientDrawable) activity.musicButton.getDrawable().getCurrent()).getColor().getDefaultColor();
	}

	/** Drags the strip's handle at the given fraction by dx pixels. */
	private static void drag(FilterTimelineView view, float handlePerc, float dx) {
		float x = view.getTranslateXFromProgress() + view.progressRect.left + view.progressRect.width() * handlePerc;
		float y = view.progressRect.centerY();
		float toX = x + dx;
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, toX, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, y, 0));
		idle();
	}
}

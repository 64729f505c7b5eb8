/*
 * Robolectric tests of FilterCopyVideoTask and TimelineFramesProvider on real media files. copy()
 * runs the task through a TaskController as the editor does, blocks on the task for up to 60 s,
 * then idles the main looper so the listener's onFinished runs, and returns the single TaskResult.
 * The tests check a copied clip's file, duration, size, fps and ten timeline frames, and that the
 * result survives Java serialization. They also check a photo turned into a playable video, and
 * failures for a missing or non-video file. The last test covers the provider's frame requests,
 * its cache, nearest-frame lookup and restore from save().
 */
package com.mobile.bizo.videofilters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;

import com.mobile.bizo.key.TaskController;
import com.mobile.bizo.key.TaskListener;
import com.mobile.bizo.key.TaskResult;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FilterCopyVideoTaskTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Activity activity;
	private File destDir;

	@Before
	public void setUp() throws Exception {
		// A plain started Activity is enough to host the task and its controller.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		destDir = tmp.newFolder("dest");
	}

	/** Runs the copy as the editor does, through a TaskController, and returns what its listener got. */
	private TaskResult copy(Uri uri) throws Exception {
		final List<TaskResult> results = new ArrayList<>();
		FilterCopyVideoTask task = new FilterCopyVideoTask(activity, "Copying", uri, destDir);
		TaskController controller = new TaskController(activity, new TaskListener() {
			@Override public void onProgress(String message, Integer progress) {}
			@Override public void onFinished(TaskResult result) { results.add(result); }
			@Override public void onCancelled() {}
		}, 100, false);
		controller.execute(task);
		// The controller reports running right after execute, while the copy still works in the
		// background.
		assertTrue(controller.isRunning());
		// get waits for the background work; the idle that follows delivers the result posted to
		// the main thread.
		task.get(60, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		// Exactly one onFinished call, after which the controller is no longer running.
		assertEquals(1, results.size());
		assertFalse(controller.isRunning());
		return results.get(0);
	}

	@Test
	public void copiedClipGivesInfoAndTimelineFrames() throws Exception {
		File clip = MediaFixtures.makeClip(tmp.getRoot(), 320, 240, 2);
		TaskResult result = copy(Uri.fromFile(clip));

		assertTrue(result.getError(), result.isSuccessful());
		FilterCopyVideoTask.FiltersCopyVideoResult copy = (FilterCopyVideoTask.FiltersCopyVideoResult) result.getResult();
		assertFalse(copy.videoFromPhoto);
		assertEquals(2000, copy.durationMs);
		assertEquals(320, copy.resolutionX);
		assertEquals(240, copy.resolutionY);
		assertEquals(15, copy.fps);
		// The copied file must have the source's byte length and sit directly in destDir.
		assertEquals(clip.length(), copy.videoFile.length());
		assertEquals(destDir, copy.videoFile.getParentFile());

		TimelineFramesProvider provider = copy.getTimelineFramesProvider(activity);
		// A 2 s clip yields 10 timeline frames.
		assertEquals(10, provider.frames.size());
		assertEquals(2000, provider.getVideoDurationMs());

		// The result travels serialized (intent extras); its provider is rebuilt from the saved frames.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The result is written and read back with Java serialization, as when it travels in
		// intent extras. The restored result still builds a provider with all 10 frames.
		new ObjectOutputStream(bytes).writeObject(copy);
		FilterCopyVideoTask.FiltersCopyVideoResult restored = (FilterCopyVideoTask.FiltersCopyVideoResult)
				new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals(10, restored.getTimelineFramesProvider(activity).frames.size());
	}

	@Test
	public void copiedPhotoBecomesPlayableVideo() throws Exception {
		File photo = MediaFixtures.makePhoto(tmp.getRoot(), 400, 200);
		TaskResult result = copy(Uri.fromFile(photo));

		assertTrue(result.getError(), result.isSuccessful());
		FilterCopyVideoTask.FiltersCopyVideoResult copy = (FilterCopyVideoTask.FiltersCopyVideoResult) result.getResult();
		assertTrue(copy.videoFromPhoto);
		// A photo yields no timeline frame provider.
		assertNull(copy.getTimelineFramesProvider(activity));
		// ffprobe must report the recorded width and height as "WxH", and the recorded duration
		// must be within 50 ms of the probed seconds times 1000.
		assertEquals(copy.resolutionX + "x" + copy.resolutionY, MediaFixtures.probeSize(copy.videoFile));
		assertEquals(MediaFixtures.probeDuration(copy.videoFile) * 1000, copy.durationMs, 50);
		assertTrue(copy.durationMs > 0);
	}

	@Test
	public void unreadableUriOrNoVideoGivesFailedResult() throws Exception {
		// A missing file fails.
		assertFalse(copy(Uri.fromFile(new File(tmp.getRoot(), "missing.mp4"))).isSuccessful());

		File text = tmp.newFile("notes.txt");
		java.nio.file.Files.write(text.toPath(), "no video here".getBytes());
		// A text file fails too, and carries no result object.
		TaskResult result = copy(Uri.fromFile(text));
		assertFalse(result.isSuccessful());
		assertNull(result.getResult());
	}

	@Test
	public void providerDeliversRequestedFrameAndSurvivesSave() throws Exception {
		File clip = MediaFixtures.makeClip(tmp.getRoot(), 320, 240, 2);
		// The provider starts with an empty map of saved frames, so the first request must decode
		// the frame from the clip.
		TimelineFramesProvider provider = new TimelineFramesProvider(activity, clip.getAbsolutePath(), 2000, new HashMap<Long, String>());
		final List<TimelineFramesProvider.Frame> delivered = new ArrayList<>();
		provider.setLoadCallback(new TimelineFramesProvider.LoadCallback() {
			@Override
			public void onFrameLoaded(TimelineFramesProvider p, long requestedTimeMs, TimelineFramesProvider.Frame frame) {
				delivered.add(frame);
			}
		});
		// The frame is delivered asynchronously; the loop polls for up to 300 × 50 ms = 15 s,
		// idling the main looper so the callback can run.
		provider.requestFrame(1000, 0);
		for (int i = 0; i < 300 && delivered.isEmpty(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(1, delivered.size());
		assertNotNull(delivered.get(0));
		assertEquals(1000, delivered.get(0).timeMs);
		assertEquals(192, delivered.get(0).bitmap.getWidth());

		// A cached frame is delivered at once, on the caller's thread.
		provider.requestFrame(1010, 20);
		// No looper idling happens between the request and this check, so the second delivery came
		// synchronously from the cache, as the very same Frame object.
		assertSame(delivered.get(0), delivered.get(1));

		// Between two frames, the nearer one is found: 1100 lies just after 1000, well before 1800.
		provider.requestFrame(1800, 0);
		for (int i = 0; i < 300 && delivered.size() < 3; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Nearest cached frame: 1100 is 100 ms from 1000 and 700 ms from 1800; 1700 is 100 ms from
		// 1800.
		assertEquals(1000, provider.findNearestFrame(1100).timeMs);
		assertEquals(1800, provider.findNearestFrame(1700).timeMs);

		// Rebuilt from save(), the provider still finds the 1000 ms frame for 900 and keeps the
		// 2000 ms duration.
		TimelineFramesProvider restored = new TimelineFramesProvider(activity, provider.save());
		assertEquals(1000, restored.findNearestFrame(900).timeMs);
		assertEquals(2000, restored.getVideoDurationMs());
		// Both providers are released.
		provider.release();
		restored.release();
	}
}

/*
 * Drives the app from its launcher activity as a user would. The launcher is found through the
 * package manager, and the menu's video and photo buttons open source pickers. Picked or captured
 * media go through a copy job that opens the advanced filter screen, and a helper polls the main
 * looper until that started activity appears. Camera capture is simulated by registering a camera
 * activity and writing a photo to the Uri the app put in the capture intent. Gallery photos are
 * inserted into the media store to test the fallback when the camera returns nothing. The about
 * test checks the default more-apps list and that an entry without a link adds no banner.
 */
package com.mobile.bizo.videofilters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import com.mobile.bizo.common.AppData;
import com.mobile.bizo.common.DefaultAppData;
import com.mobile.bizo.videolibrary.AboutActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FilterVideoEditorTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The launcher activity the manifest names, started as the system would. */
	static Activity startLauncher() throws Exception {
		// Resolving the MAIN/LAUNCHER intent within this package tests the manifest's launcher
		// entry instead of naming a class.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
		// Exactly one launcher must exist, or the activity to build would be ambiguous.
		assertEquals(1, launchers.size());
		Class<? extends Activity> type = Class.forName(launchers.get(0).activityInfo.name).asSubclass(Activity.class);
		// The launch intent is passed in, so the activity sees the same intent the system would
		// deliver.
		return Robolectric.buildActivity(type, main).setup().get();
	}

	@Test
	public void launcherShowsMenuAndVideoButtonOpensSources() throws Exception {
		Activity activity = startLauncher();
		assertTrue(activity.getApplication() instanceof FiltersApp);
		assertTrue(activity instanceof FilterVideoEditor);
		View video = activity.findViewById(R.id.menu_source_video_button);
		assertTrue(video.isShown());
		assertTrue(activity.findViewById(R.id.menu_source_photo_button).isShown());

		video.performClick();
		// The video source dialog is a list: the video pick comes first, then the camera.
		AlertDialog sources = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(sources.isShowing());
		assertEquals(activity.getString(R.string.source_video), sources.getListView().getAdapter().getItem(0));
		assertEquals(activity.getString(R.string.source_camera), sources.getListView().getAdapter().getItem(1));

		activity.findViewById(R.id.menu_source_photo_button).performClick();
		// The photo source is a custom dialog with its own camera and gallery buttons, reached
		// through the latest shown dialog.
		Dialog photoSources = ShadowDialog.getLatestDialog();
		assertTrue(photoSources.findViewById(R.id.source_photo_camera_button).isShown());
		assertTrue(photoSources.findViewById(R.id.source_photo_gallery_button).isShown());
	}

	/** Waits for the copy job to open the filter screen and returns the intent it started. */
	private static Intent openedScreen(Activity activity) throws Exception {
		// Polls every 50 ms for up to 60 seconds; each pass idles the main looper so work posted
		// back by the copy job runs, then checks whether an activity was started for a result.
		ShadowActivity.IntentForResult started = null;
		for (long end = System.currentTimeMillis() + 60000; started == null && System.currentTimeMillis() < end; ) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			started = shadowOf(activity).getNextStartedActivityForResult();
		}
		// A timeout leaves started null and fails here.
		assertNotNull(started);
		return started.intent;
	}

	@Test
	public void pickedClipIsCopiedAndOpensAdvancedFilterScreen() throws Exception {
		FilterVideoEditor activity = (FilterVideoEditor) startLauncher();
		// The test fixtures build a 2-second 320x240 clip, which the duration extra checked below
		// depends on.
		File clip = MediaFixtures.makeClip(tmp.getRoot(), 320, 240, 2);

		// First a camera photo: the camera app writes it where the app asked, and it opens.
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "com.example.camera";
		camera.activityInfo.name = "Camera";
		// Registers a resolvable activity for the image capture action, so tapping the camera
		// button starts a capture intent the test can answer.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		Intent capture = launchCamera(activity);
		// Writes the photo to the output Uri the app placed in the intent, as a camera app would,
		// before reporting success.
		try (OutputStream out = activity.getContentResolver().openOutputStream(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
			out.write(Files.readAllBytes(MediaFixtures.makePhoto(tmp.getRoot(), 160, 120).toPath()));
		}
		shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
		// A photo source is marked by videoFromPhoto being true.
		assertTrue(openedScreen(activity).getBooleanExtra("videoFromPhoto", false));

		// Then the menu's video source: the picked clip opens, not the earlier photo.
		activity.findViewById(R.id.menu_source_video_button).performClick();
		// The pick result is delivered directly with request code 1234, which the activity handles
		// as the video pick from the menu.
		activity.onActivityResult(1234, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(clip)));
		Intent intent = openedScreen(activity);
		assertEquals(FilterAdvancedActivity.class.getName(), intent.getComponent().getClassName());
		// The screen receives the path of a new copy of the clip, not the clip's own path.
		File copied = new File(intent.getStringExtra("source_video_filepath"));
		assertTrue(copied.isFile());
		assertNotEquals(clip.getAbsolutePath(), copied.getAbsolutePath());
		// 2000 ms matches the 2-second clip.
		assertEquals(2000, intent.getIntExtra("video_duration_ms", 0));
		assertFalse(intent.getBooleanExtra("videoFromPhoto", true));
		assertNotNull(intent.getSerializableExtra("timelineFramesProvider"));

		// A camera app that hands back nothing: the newest gallery image opens only if it was taken
		// after this launch of the camera.
		takeGalleryPhoto(activity, "stale.jpg");
		// The stale photo is inserted before the camera launch, and the 50 ms sleep keeps its time
		// clearly earlier than the launch.
		Thread.sleep(50);
		capture = launchCamera(activity);
		shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
		// With no output and only an older gallery image available, the app shows the copy error
		// toast instead of opening a screen.
		assertEquals(activity.getString(R.string.copy_video_error), ShadowToast.getTextOfLatestToast());

		capture = launchCamera(activity);
		// Here the sleep comes after the launch, so the fresh photo counts as taken after it and
		// is opened.
		Thread.sleep(50);
		takeGalleryPhoto(activity, "fresh.jpg");
		shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
		assertTrue(openedScreen(activity).getBooleanExtra("videoFromPhoto", false));
	}

	/** Taps the menu's photo source, then its camera button, and returns the capture intent. */
	private static Intent launchCamera(Activity activity) {
		// Each call opens the photo dialog anew and taps its camera button; the returned intent
		// carries the output Uri the app chose.
		activity.findViewById(R.id.menu_source_photo_button).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.source_photo_camera_button).performClick();
		return shadowOf(activity).getNextStartedActivityForResult().intent;
	}

	/** A photo taken into the gallery, as a camera app saves it into the media store. */
	private void takeGalleryPhoto(Activity activity, String name) throws Exception {
		// Only the name and MIME type are set before the insert; the image bytes are then written
		// through the Uri that insert returns.
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		Uri uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		try (OutputStream out = activity.getContentResolver().openOutputStream(uri)) {
			out.write(Files.readAllBytes(MediaFixtures.makePhoto(tmp.getRoot(), 160, 120).toPath()));
		}
	}

	@Test
	public void aboutButtonOpensAboutScreenWithDefaultApps() throws Exception {
		Activity activity = startLauncher();
		activity.findViewById(R.id.menu_about_button).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());

		Activity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
		assertTrue(about.findViewById(R.id.about_email_button).isShown());
		ViewGroup moreApps = about.findViewById(R.id.about_more_apps_container);
		// Nothing is downloaded, so the three default apps show, each with a spacer.
		assertEquals(6, moreApps.getChildCount());

		// A downloaded entry of another app without a link adds no banner.
		Method addAppBanner = AboutActivity.class.getDeclaredMethod("addAppBanner", AppData.class);
		addAppBanner.setAccessible(true);
		assertEquals(false, addAppBanner.invoke(about, new DefaultAppData(3, "com.example.other", AppData.Type.MARKET, null,
				R.drawable.more_app_reverse, R.string.more_app_reverse_text)));
		// An unchanged child count confirms that nothing was added to the container.
		assertEquals(6, moreApps.getChildCount());
	}
}

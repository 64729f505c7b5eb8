/*
 * Exercises the saved-media gallery end to end under Robolectric. Empty files with dated names are
 * created in the app's external and internal filter folders and in the shared video output folder,
 * then the gallery screen is built and its grid is read back through the adapter. Grid labels are
 * the timestamp part of each file name, ordered newest first across all three folders. Clicking an
 * item starts either the photo viewer or the video player, depending on the file. A second test
 * runs the migration task directly and checks that a file from the old folder ends up in the
 * pictures folder.
 */
package com.mobile.bizo.videofilters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.mobile.bizo.videolibrary.StorageFolders;
import com.mobile.bizo.videolibrary.VideoPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FilterGalleryActivityTest {

    /**
     * Creates the folder if needed and writes a zero-byte file; the gallery only needs the file to
     * exist with a dated name, so no content is written.
     */
    private static File touch(File dir, String name) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        new FileOutputStream(file).close();
        return file;
    }

    /**
     * Asks the adapter to build a fresh view for every position, passing no recycled view, so the
     * labels reflect what the adapter holds after any reload.
     */
    private static List<String> names(GridView grid) {
        ListAdapter adapter = grid.getAdapter();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((TextView) adapter.getView(i, null, grid).findViewById(R.id.gallery_item_name)).getText().toString());
        }
        return names;
    }

    @Test
    public void listsSavedPhotosAndVideosNewestFirstAndOpensThem() throws Exception {
        FiltersApp app = (FiltersApp) RuntimeEnvironment.getApplication();
        // This is checked before any file exists, so the later assertFalse proves that dated files
        // in these folders make the gallery non-empty.
        assertTrue(FilterGalleryActivity.isGalleryEmpty(app));
        touch(app.getExternalFiltersDir(), "photo_2024-01-01T10.00.00.jpg");
        File newest = touch(app.getInternalFiltersDir(), "photo_2024-03-01T10.00.00.jpg");
        touch(StorageFolders.getOutputFolder(app), "video_2024-02-01T10.00.00.mp4");
        assertFalse(FilterGalleryActivity.isGalleryEmpty(app));

        FilterGalleryActivity activity = Robolectric.buildActivity(FilterGalleryActivity.class).setup().get();
        GridView grid = activity.findViewById(R.id.gallery_grid);
        // The order shows sorting by the date in the name across folders: the March photo from the
        // internal folder, the February video from the output folder, then the January photo from
        // the external folder.
        assertEquals(Arrays.asList("2024-03-01T10.00.00", "2024-02-01T10.00.00", "2024-01-01T10.00.00"), names(grid));

        // Position 0 is the newest entry, the internal-folder photo, so a viewer intent carrying
        // that file's Uri is expected.
        grid.performItemClick(null, 0, 0);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewerPhotoActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(Uri.fromFile(newest), viewer.getParcelableExtra(ViewerPhotoActivity.EXTRA_PHOTO_URI));

        // The viewer deleted the photo: the list reloads when it returns.
        newest.delete();
        // Delivering a result for the viewer intent is what makes the activity rescan, so the
        // deleted file must then be gone from the grid.
        shadowOf(activity).receiveResult(viewer, Activity.RESULT_OK, null);
        assertEquals(Arrays.asList("2024-02-01T10.00.00", "2024-01-01T10.00.00"), names(grid));

        // After the reload the February video is first, so the click must start the video player
        // instead.
        grid.performItemClick(null, 0, 0);
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayer.class.getName(), player.getComponent().getClassName());
    }

    @Test
    public void migrationMovesPhotoFromOldFolderToPictures() throws Exception {
        FilterGalleryActivity activity = Robolectric.buildActivity(FilterGalleryActivity.class).setup().get();
        FiltersApp app = (FiltersApp) activity.getApplication();
        File old = touch(app.getExternalFiltersDir(), "photo_2024-01-01T10.00.00.jpg");

        // The task is called directly rather than through the activity lifecycle, so only the move
        // itself is tested.
        new MigrationTask(activity).migrateNonScoped();

        assertFalse(old.exists());
        // The file keeps its name in the pictures folder.
        assertTrue(new File(app.getPicturesDir(), old.getName()).exists());
    }
}

/*
 * Lists the .mp4 files of the output folder, sorts them by NameProvider's sort name in descending
 * order and shows them in a GridView through GalleryAdapter. Each cell gets a display name and the
 * matching thumbnail from the thumbnail folder. reloadItems rebuilds the adapter from disk each
 * time and applies a saved grid state once. A tap on an item with a file opens the app's video
 * player with the video and its thumbnail path.
 */
package com.mobile.bizo.videolibrary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.formats.NativeAd;
import com.mobile.bizo.ads.NativeAdsComposer;
import com.mobile.bizo.ads.NativeAdsManager;
import com.mobile.bizo.ads.NativeExpressAdapter;
import com.mobile.bizo.common.Log;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Grid of the videos the app saved to its output folder, newest first; a video opens the app's
 * video player. Subclasses add their own items through loadItems, createAdapter, createNameProvider
 * and onItemClick. No native ads are shown: the adapter gets no ad config, manager or composer.
 */
public class GalleryActivity extends BaseActivity {
    /**
     * Each thumbnail cell is a square of screen width divided by this, e.g. 1080 / 3 = 360 pixels.
     */
    protected static final int COLUMNS = 3;

    protected NameProvider nameProvider;
    protected GridView gridView;
    protected GalleryAdapter adapter;
    /** Grid state captured before leaving the gallery, restored by the next reloadItems. */
    protected Parcelable pendingState;

    public static boolean isGalleryEmpty(Context context) {
        return listVideos(context).isEmpty();
    }

    /**
     * A missing or unreadable folder gives an empty list; the ".mp4" test is case-sensitive, so
     * "X.MP4" is left out.
     */
    protected static List<File> listVideos(Context context) {
        List<File> result = new ArrayList<File>();
        File[] files = StorageFolders.getOutputFolder(context).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && file.getName().endsWith(".mp4")) {
                    result.add(file);
                }
            }
        }
        return result;
    }

    /** The thumbnail SaveVideoTask writes for a video: same base name, .jpg, in the thumbnail folder. */
    protected static File getThumbnailFile(Context context, File video) {
        String name = video.getName();
        // The name must contain a dot, as every file listVideos returns does: "clip.mp4" gives
        // "clip.jpg".
        return new File(StorageFolders.getThumbnailFolder(context), name.substring(0, name.lastIndexOf('.')) + ".jpg");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery_layout);
        nameProvider = createNameProvider();
        gridView = findViewById(R.id.gallery_grid);
        // The empty view replaces the grid whenever the adapter has no items.
        gridView.setEmptyView(findViewById(R.id.gallery_empty_text));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                GalleryActivity.this.onItemClick(adapter.getItem(position));
            }
        });
        // Runs last, since loading needs gridView and nameProvider from the steps above.
        reloadItems();
    }

    protected NameProvider createNameProvider() {
        return new NameProvider();
    }

    protected List<? extends GalleryItem> loadItems() {
        List<GalleryItem> result = new ArrayList<GalleryItem>();
        for (File video : listVideos(this)) {
            result.add(new GalleryItem(video));
        }
        Collections.sort(result, new Comparator<GalleryItem>() {
            @Override
            public int compare(GalleryItem lhs, GalleryItem rhs) {
                // Putting rhs before lhs gives descending order. The comparison is of strings, so
                // names of one fixed width order correctly, while "9" would sort ahead of "10".
                return nameProvider.getSortName(getApp(), rhs.file).compareTo(nameProvider.getSortName(getApp(), lhs.file));
            }
        });
        return result;
    }

    /**
     * Hook for subclasses with other item kinds; the base class always passes null for the three
     * ad arguments.
     */
    protected GalleryAdapter createAdapter(Point thumbnailSize, List<? extends GalleryItem> mediaItems,
                                           NativeExpressAdapter.NativeAdsConfig nativeAdsConfig, NativeAdsManager adManager, NativeAdsComposer nativeAdsComposer) {
        return new GalleryAdapter(this, thumbnailSize, mediaItems, nativeAdsConfig, adManager, nativeAdsComposer, nameProvider);
    }

    protected void reloadItems() {
        int side = getResources().getDisplayMetrics().widthPixels / COLUMNS;
        // A new adapter is built on each call, so the grid shows the folder's current files.
        adapter = createAdapter(new Point(side, side), loadItems(), null, null, null);
        gridView.setAdapter(adapter);
        if (pendingState != null) {
            // Applied after setAdapter so the restored scroll position refers to the new items,
            // then cleared so it applies once.
            gridView.onRestoreInstanceState(pendingState);
            pendingState = null;
        }
    }

    protected Parcelable captureState() {
        // Returns the state in the form reloadItems restores from pendingState.
        return gridView.onSaveInstanceState();
    }

    /** Opens the app's video player on a saved video. */
    protected void onItemClick(GalleryItem item) {
        // Items without a file, such as ad slots, do nothing on tap.
        if (item.file != null) {
            Intent intent = getApp().createVideoPlayerIntent();
            VideoPlayer.putVideoExtras(intent, Uri.fromFile(item.file), true, getThumbnailFile(this, item.file).getAbsolutePath());
            // Request code 0, with no cross-fade.
            launchActivityForResult(intent, 0, false);
            getApp().sendEvent("opened_VideoPlayer_gallery");
        }
    }

    protected void launchActivityForResult(Intent intent, int requestCode, boolean animated) {
        startActivityForResult(intent, requestCode);
        if (animated) {
            // Must follow startActivityForResult to apply to that launch.
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    /** Names gallery files by their base name less a known prefix ("video_2024-..." gives "2024-..."). */
    public static class NameProvider {
        public String getName(VideoLibraryApp app, File file) {
            String name = file.getName();
            int dot = name.lastIndexOf('.');
            // The test dot > 0 keeps whole a name that only begins with a dot, such as ".hidden".
            if (dot > 0) {
                name = name.substring(0, dot);
            }
            // The first matching prefix is removed, so "video_abc.mp4" gives "abc"; a name with no
            // known prefix is returned as is.
            for (String prefix : getPrefixes(app)) {
                if (name.startsWith(prefix)) {
                    return name.substring(prefix.length());
                }
            }
            return name;
        }

        /** The saved files are named by timestamp, so the name itself sorts by date. */
        public String getSortName(VideoLibraryApp app, File file) {
            return getName(app, file);
        }

        /**
         * Subclasses override this to strip other prefixes.
         */
        protected String[] getPrefixes(VideoLibraryApp app) {
            return new String[]{"video_"};
        }
    }

    public static class GalleryItem {
        public final File file;

        public GalleryItem(File file) {
            this.file = file;
        }

        /** An ad slot. The ad itself is not kept: this gallery shows no ads. */
        public GalleryItem(NativeAd ad) {
            // The cast picks the File constructor; a bare null would be ambiguous between the two
            // constructors.
            this((File) null);
        }
    }

    public static class GalleryAdapter extends BaseAdapter {
        protected final Activity activity;
        protected final Point imageDimensions;
        protected final List<? extends GalleryItem> items;
        protected final NameProvider nameProvider;

        /**
         * The three ad arguments are accepted and not kept.
         */
        public GalleryAdapter(Activity activity, Point defaultImageDimensions, List<? extends GalleryItem> items,
                              NativeExpressAdapter.NativeAdsConfig nativeAdsConfig, NativeAdsManager adManager,
                              NativeAdsComposer nativeAdsComposer, NameProvider nameProvider) {
            this.activity = activity;
            this.imageDimensions = defaultImageDimensions;
            this.items = items;
            this.nameProvider = nameProvider;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public GalleryItem getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Position doubles as the id, so ids change when the list is rebuilt.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Every position goes through the non-ad path.
            return getNonAdItemView(getItem(position), position, convertView, parent);
        }

        protected int getItemLayout(GalleryItem item) {
            return R.layout.gallery_item_layout;
        }

        public View getNonAdItemView(GalleryItem item, int position, View convertView, ViewGroup parent) {
            String name = nameProvider.getName((VideoLibraryApp) activity.getApplication(), item.file);
            File thumb = getThumbnailFile(activity, item.file);
            // A video with no thumbnail on disk shows an empty image.
            return bindItemView(position, item, name, thumb.exists() ? Uri.fromFile(thumb) : null, convertView);
        }

        protected View bindItemView(int position, GalleryItem item, String name, Uri imageUri, View convertView) {
            int layout = getItemLayout(item);
            ViewHolder holder = convertView != null ? (ViewHolder) convertView.getTag() : null;
            // A recycled view is reused only when it was built from the same layout, so a subclass
            // that returns other layouts from getItemLayout gets a fresh inflate.
            if (holder == null || holder.layout != layout) {
                convertView = LayoutInflater.from(activity).inflate(layout, null);
                holder = new ViewHolder();
                holder.layout = layout;
                holder.image = convertView.findViewById(R.id.gallery_item_image);
                holder.name = convertView.findViewById(R.id.gallery_item_name);
                // Image height is set to the thumbnail side only at inflation; recycled views keep
                // it.
                holder.image.getLayoutParams().height = imageDimensions.y;
                convertView.setTag(holder);
            }
            holder.name.setText(name);
            // Decoding runs on the UI thread for each bind; a failed decode clears the image.
            holder.image.setImageBitmap(imageUri != null ? decodeImage(imageUri) : null);
            return convertView;
        }

        /** Decodes the image scaled down to about the thumbnail size; null if it can't be read. */
        protected Bitmap decodeImage(Uri uri) {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                InputStream in = activity.getContentResolver().openInputStream(uri);
                BitmapFactory.decodeStream(in, null, options);
                in.close();
                options.inSampleSize = 1;
                // Halves while the next halving is still at least the cell width: a 1920-wide
                // image for a 360 cell ends at inSampleSize 4 and decodes 480 wide. Only the width
                // is considered.
                while (options.outWidth / (options.inSampleSize * 2) >= imageDimensions.x) {
                    options.inSampleSize *= 2;
                }
                // The bounds pass used up the first stream, so a second one is opened for the real
                // decode.
                options.inJustDecodeBounds = false;
                in = activity.getContentResolver().openInputStream(uri);
                Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
                in.close();
                return bitmap;
            } catch (Exception e) {
                Log.e("GalleryActivity", "decodeImage failed for " + uri, e);
                return null;
            }
        }

        public static class ViewHolder {
            public ImageView image;
            public TextView name;
            /**
             * The layout the view was inflated from, checked on reuse.
             */
            protected int layout;
        }
    }
}

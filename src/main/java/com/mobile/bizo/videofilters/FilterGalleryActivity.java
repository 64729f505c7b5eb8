/*
 * Extends the gallery so saved filter photos are listed alongside the base gallery items. Filter
 * items come from three sources: MediaStore on Android Q and later (or the public pictures
 * directory before that), the app's external filters directory, and its internal filters
 * directory. Each becomes a FilterItem holding a uri, an internal flag and a display name produced
 * by PhotoPrefixFilter. loadItems merges and sorts everything. Clicking a filter item opens
 * ViewerPhotoActivity, and returning from it reloads the list. The adapter gives filter items
 * their own layout and a fixed icon.
 */
package com.mobile.bizo.videofilters;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.formats.NativeAd;
import com.mobile.bizo.ads.NativeAdsComposer;
import com.mobile.bizo.ads.NativeAdsManager;
import com.mobile.bizo.ads.NativeExpressAdapter;
import com.mobile.bizo.videolibrary.GalleryActivity;
import com.mobile.bizo.videolibrary.VideoLibraryApp;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FilterGalleryActivity extends GalleryActivity {
    /**
     * Matched in onActivityResult to reload the gallery when the viewer returns.
     */
    protected static final int VIEWER_REQUEST_CODE = 5;

    /**
     * True only when the base gallery and all three filter sources are empty. Because &&
     * short-circuits, later sources are loaded only while the earlier ones are empty.
     */
    public static boolean isGalleryEmpty(Context context) {
        FiltersApp filtersApp = (FiltersApp) context.getApplicationContext();
        return GalleryActivity.isGalleryEmpty(context) && loadMediaStoreFilterItems(context).isEmpty()
                && loadFilterItems(context, filtersApp.getExternalFiltersDir(), false).isEmpty()
                && loadFilterItems(context, filtersApp.getInternalFiltersDir(), true).isEmpty();
    }

    /**
     * Only files named photo_*.jpg are included. A missing or unreadable directory gives an empty
     * list. Each item keeps the internal flag.
     */
    public static List<FilterItem> loadFilterItems(Context context, File dir, boolean internal) {
        NameProvider fileNamePrefixFilter = new PhotoPrefixFilter();
        List<FilterItem> result = new ArrayList<FilterItem>();
        File[] photoFiles = dir.listFiles();
        if (photoFiles != null) {
            for (File photoFile : photoFiles) {
                // The check is case-sensitive, so a file such as Photo_1.JPG is skipped.
                if (photoFile.getName().startsWith("photo_") && photoFile.getName().endsWith(".jpg")) {
                    // The display name comes from PhotoPrefixFilter, whose prefixes include
                    // photo_.
                    String filterName = fileNamePrefixFilter.getName((VideoLibraryApp) context.getApplicationContext(), photoFile);
                    FilterItem filterItem = new FilterItem(Uri.fromFile(photoFile), internal, filterName);
                    result.add(filterItem);
                }
            }
        }

        return result;
    }

    /**
     * On Android Q and later, queries MediaStore images whose relative path starts with the app's
     * pictures relative path. Earlier versions scan the pictures directory instead.
     */
    protected static List<FilterItem> loadMediaStoreFilterItems(Context context) {
        FiltersApp filtersApp = (FiltersApp) context.getApplicationContext();
        NameProvider fileNamePrefixFilter = new PhotoPrefixFilter();
        List<FilterItem> result = new ArrayList<FilterItem>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            String[] projection = new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.RELATIVE_PATH};

            String selection = MediaStore.Images.Media.RELATIVE_PATH + " LIKE ?";
            String[] selectionArgs = new String[]{filtersApp.getPicturesRelativePath() + "%"};

            Cursor cursor = context.getContentResolver()
                    .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);

            if (cursor != null) {
                int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
                int nameColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);
                int pathColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.RELATIVE_PATH);

                while (cursor.moveToNext()) {
                    long id = cursor.getLong(idColumn);
                    String name = cursor.getString(nameColumn);
                    String relativePath = cursor.getString(pathColumn);
                    // Rows without a relative path are skipped.
                    if (!TextUtils.isEmpty(relativePath)) {
                        // This File is never opened. It only hands the name provider a path, while
                        // the item itself uses the content uri built from the row id.
                        File fakeAbsoluteFile = new File(Environment.getExternalStorageDirectory(), new File(relativePath, name).getAbsolutePath());

                        Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
                        String filterName = fileNamePrefixFilter.getName(filtersApp, fakeAbsoluteFile);
                        FilterItem filterItem = new FilterItem(uri, /*internal*/false, filterName);
                        result.add(filterItem);
                    }
                }

                cursor.close();
            }
        } else {
            // For older android versions gallery activity can read from public gallery directory
            result.addAll(loadFilterItems(context, filtersApp.getPicturesDir(), /*internal*/false));
        }

        return result;
    }

    @Override
    protected GalleryAdapter createAdapter(Point thumbnailSize, List<? extends GalleryItem> mediaItems,
                                      NativeExpressAdapter.NativeAdsConfig nativeAdsConfig, NativeAdsManager adManager, NativeAdsComposer nativeAdsComposer) {
        return new FilterGalleryAdapter(this, thumbnailSize, mediaItems, nativeAdsConfig, adManager, nativeAdsComposer, nameProvider);
    }

    @Override
    protected List<? extends GalleryItem> loadItems() {
        List<GalleryItem> result = new ArrayList<GalleryItem>();
        result.addAll(super.loadItems());
        result.addAll(loadMediaStoreFilterItems(this));

        // Load filters stored in the app's own directories
        result.addAll(loadFilterItems(this, getFiltersApp().getExternalFiltersDir(), /*internal*/false));
        result.addAll(loadFilterItems(this, getFiltersApp().getInternalFiltersDir(), /*internal*/true));
        // The arguments are swapped, so the order is descending by key. A key of "b" sorts before
        // "a", and items with an empty key sort last. The comparison is case-sensitive
        // String.compareTo.
        Collections.sort(result, new Comparator<GalleryItem>() {
            @Override
            public int compare(GalleryItem lhs, GalleryItem rhs) {
                String first = getSortKey(rhs);
                String second = getSortKey(lhs);
                return first.compareTo(second);
            }

            // Filter items are keyed by display name. Other items use the name provider's sort
            // name, and items without a file get an empty key.
            protected String getSortKey(GalleryItem item) {
                if (item instanceof FilterItem) {
                    String filterName = ((FilterItem) item).displayName;
                    return !TextUtils.isEmpty(filterName) ? filterName : "";
                }
                File file = item != null ? item.file : null;
                return file != null ? nameProvider.getSortName(getApp(), file) : "";
            }
        });

        return result;
    }

    @Override
    protected NameProvider createNameProvider() {
        // The base gallery's name provider also recognizes the photo_ prefix.
        return new PhotoPrefixFilter();
    }

    @Override
    protected void onItemClick(GalleryItem item) {
        // Only filter items with a uri open the viewer. Items built from a File or NativeAd have a
        // null uri and fall through to the base handler.
        if (item instanceof FilterItem) {
            final FilterItem filterItem = (FilterItem) item;

            final Uri uri = filterItem.uri;
            final boolean internal = filterItem.internal;

            if (uri != null) {
                this.pendingState = captureState();

                final Runnable openViewer = new Runnable() {
                    @Override
                    public void run() {
                        Intent viewerIntent = ViewerPhotoActivity.createIntent(FilterGalleryActivity.this.getApplicationContext(), uri, internal);
                        FilterGalleryActivity.this.launchActivityForResult(viewerIntent, VIEWER_REQUEST_CODE, false);
                        getApp().sendEvent("opened_ViewerPhotoActivity_gallery");
                    }
                };

                // The same runnable is passed for both outcomes, so the viewer opens whether or
                // not the permission is granted.
                requestWriteExternalPermissionOrRun(openViewer, openViewer);
                return;
            }
        }

        super.onItemClick(item);
    }

    protected FiltersApp getFiltersApp() {
        return (FiltersApp) getApp();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reloads for any result code, since the viewer may have changed the files.
        if (requestCode == VIEWER_REQUEST_CODE) {
            // Reload gallery after returning from viewer
            reloadItems();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    protected static class PhotoPrefixFilter extends GalleryActivity.NameProvider {
        @Override
        protected String[] getPrefixes(VideoLibraryApp app) {
            String[] arr = super.getPrefixes(app);
            // Arrays.copyOf makes a new, longer array, so photo_ is appended after the base
            // prefixes without changing the base array.
            String[] extendedArr = Arrays.copyOf(arr, arr.length + 1);
            extendedArr[arr.length] = "photo_";
            return extendedArr;
        }
    }

    protected static class FilterGalleryAdapter extends GalleryActivity.GalleryAdapter {
        public FilterGalleryAdapter(Activity activity, Point defaultImageDimensions, List<? extends GalleryItem> items,
                                    NativeExpressAdapter.NativeAdsConfig nativeAdsConfig, NativeAdsManager adManager, NativeAdsComposer nativeAdsComposer, NameProvider nameProvider) {
            super(activity, defaultImageDimensions, items, nativeAdsConfig, adManager, nativeAdsComposer, nameProvider);
        }

        @Override
        protected int getItemLayout(GalleryItem item) {
            if (item instanceof FilterItem) {
                return R.layout.filter_gallery_item_layout;
            }

            return super.getItemLayout(item);
        }

        @Override
        public View getNonAdItemView(final GalleryItem item, int position, View convertView, ViewGroup parent) {
            if (item instanceof FilterItem) {
                FilterItem filterItem = (FilterItem) item;
                // Binds the display name and uri first, then replaces the image with the fixed
                // filter icon. This relies on the view's tag being a ViewHolder.
                View result = bindItemView(position, item, filterItem.displayName, filterItem.uri, convertView);
                GalleryActivity.GalleryAdapter.ViewHolder holder = (GalleryActivity.GalleryAdapter.ViewHolder) result.getTag();
                holder.image.setImageResource(R.drawable.filter_icon);
                return result;
            }

            return super.getNonAdItemView(item, position, convertView, parent);
        }
    }

    public static class FilterItem extends GalleryItem {
        public final Uri uri;
        public final boolean internal;
        public final String displayName;

        public FilterItem(Uri uri, boolean internal, String displayName) {
            // No file is set, so the location lives only in uri.
            super((File) null);
            this.uri = uri;
            this.internal = internal;
            this.displayName = displayName;
        }

        /**
         * A null uri makes onItemClick hand this item to the base handler.
         */
        public FilterItem(File f) {
            super(f);
            this.uri = null;
            this.internal = false;
            this.displayName = "";
        }

        public FilterItem(NativeAd a) {
            super(a);
            this.uri = null;
            this.internal = false;
            this.displayName = "";
        }
    }
}

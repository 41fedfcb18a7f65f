/*
 * Builds Glide requests that show or fetch the cover of a media-database item. The private
 * loadCover first tries the item's own cover, then, for tracks, the cover of their first album,
 * loading it by URL, file, byte array or bitmap. If no request results, it falls back to an
 * AlbumCoverLoaderData for a track, which the registered loaders turn into a stream. The public
 * methods add size, caching and decoding options and deliver the image to a Target, an ImageView
 * or, in one case, synchronously. When no source resolves, callers report false or call the
 * target's onLoadFailed(null).
 */
package com.telvitor.dashlinq.utils.cover;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.ImageView;

import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.telvitor.dashlinq.App;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.CoverCategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;

import java.util.concurrent.TimeUnit;

public class CoverHelper {

    public static final String TAG = "CoverHelper";

    /**
     * Posts to the handler and delivers a size×size RGB_565 bitmap cropped to the centre, with
     * hardware bitmaps disallowed and the transformed result cached on disk. When no source
     * resolves or building the request throws, the target gets onLoadFailed(null) on the handler's
     * thread instead.
     */
    public static void loadHWCover(final Handler handler, final CategoryItem item, final int size, final SimpleTarget<Bitmap> target) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    final GlideRequest request = loadCover(GlideApp.with(App.get()), item, true);
                    if (request != null) {
                        request.disallowHardwareConfig()
                                .format(DecodeFormat.PREFER_RGB_565)
                                .override(size)
                                .centerCrop()
                                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                                .downsample(DownsampleStrategy.CENTER_OUTSIDE)
                                .transform(new CoverTransformation(size))
                                .into(target);
                    } else {
                        target.onLoadFailed(null);
                    }
                } catch (Exception e) {
                    target.onLoadFailed(null);
                }
            }
        });
    }

    /**
     * Same request as loadHWCover, but served only from Glide's caches; a cover not yet cached
     * ends in the target's failure callback instead of a fresh decode.
     */
    public static void getHWCover(final Handler handler, final CategoryItem item, final int size, final SimpleTarget<Bitmap> target) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    final GlideRequest request = loadCover(GlideApp.with(App.get()), item, true);
                    if (request != null) {
                        request.onlyRetrieveFromCache(true).disallowHardwareConfig()
                                .format(DecodeFormat.PREFER_RGB_565)
                                .override(size)
                                .centerCrop()
                                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                                .downsample(DownsampleStrategy.CENTER_OUTSIDE)
                                .transform(new CoverTransformation(size))
                                .into(target);
                    } else {
                        target.onLoadFailed(null);
                    }
                } catch (Exception e) {
                    target.onLoadFailed(null);
                }
            }
        });
    }

    /**
     * Returns whether a request was started; false means no cover source, and the target is then
     * never called.
     */
    public static boolean loadBitmap(GlideRequests request, CategoryItem item, int size, DownsampleStrategy downsampleStrategy,
                                     boolean skipMemoryCache, Target target) {
        final GlideRequest glideRequest = loadCover(request, item, true);
        if (glideRequest != null) {
            glideRequest
                    .override(size)
                    .downsample(downsampleStrategy)
                    .skipMemoryCache(skipMemoryCache)
                    .into(target);

            return true;
        }
        return false;
    }

    /**
     * Like the overload above, but shows the placeholder while loading and again as the error
     * image.
     */
    public static boolean loadBitmap(GlideRequests request, CategoryItem item, final int size,
                                     DownsampleStrategy downsampleStrategy, boolean skipMemoryCache,
                                     int placeholder, Target target) {
        final GlideRequest glideRequest = loadCover(request, item, true);
        if (glideRequest != null) {
            glideRequest
                    .placeholder(placeholder)
                    .override(size)
                    .downsample(downsampleStrategy)
                    .skipMemoryCache(skipMemoryCache)
                    .error(placeholder)
                    .into(target);

            return true;
        }
        return false;
    }

    /**
     * Cache-only load with a timeout in milliseconds for Glide's fetch; returns false without
     * touching the target when no source resolves.
     */
    public static boolean loadCachedBitmap(GlideRequests request, CategoryItem item, int size, DownsampleStrategy downsampleStrategy, int timeout, Target target) {
        final GlideRequest glideRequest = loadCover(request, item, true);
        if (glideRequest != null) {
            glideRequest
                    .override(size)
                    .onlyRetrieveFromCache(true)
                    .downsample(downsampleStrategy)
                    .skipMemoryCache(false)
                    .timeout(timeout)
                    .into(target);

            return true;
        }
        return false;
    }

    /**
     * Synchronous, cache-only fetch that blocks the calling thread for up to timeout milliseconds;
     * any exception, timeout or OutOfMemoryError yields null.
     */
    public static Bitmap loadBitmap(GlideRequests request, CategoryItem item, int size,
                                    DownsampleStrategy downsampleStrategy, boolean skipMemoryCache, long timeout) {

        Bitmap bitmap = null;
        try {
            final GlideRequest glideRequest = loadCover(request, item, true);
            if (glideRequest != null) {
                bitmap = (Bitmap) glideRequest
                        .onlyRetrieveFromCache(true)
                        .override(size)
                        .downsample(downsampleStrategy)
                        .skipMemoryCache(skipMemoryCache)
                        .submit()
                        .get(timeout, TimeUnit.MILLISECONDS);
            }
        } catch (Exception | OutOfMemoryError ignored) {
        }
        return bitmap;
    }

    /**
     * The item's cover as a drawable request, or null when it has no cover source.
     */
    public static GlideRequest loadCover(final GlideRequests manager, CategoryItem item) {
        return loadCover(manager, item, false);
    }

    /**
     * asBitmap picks between bitmap and drawable requests. Any exception while resolving the
     * source is swallowed and gives null.
     */
    private static GlideRequest loadCover(final GlideRequests manager, CategoryItem item, boolean asBitmap) {
        final GlideRequest glide;
        if (asBitmap) {
            glide = manager.asBitmap();
        } else {
            glide = manager.asDrawable();
        }

        GlideRequest request = null;
        TrackCategoryItem track = null;

        try {
            CoverCategoryItem cover = item.getCover();
            if (cover == null) {
                if (item instanceof TrackCategoryItem) {
                    // Tracks without their own cover borrow the cover of album index 0.
                    cover = item.getCategoryItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS, 0).getCover();
                }
            }
            if (cover != null) {
                if (cover.isCoverFromUrl()) {
                    request = glide.load(cover.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_FULL_PATH));
                } else if (cover.isCoverFromFile()) {
                    request = glide.load(cover.getFile());
                } else if (cover.isCoverFromByteArray()) {
                    // The byte loader receives the item, not the cover.
                    request = glide.load(new ByteCoverLoaderData(item));
                } else if (cover.isCoverFromBitmap()) {
                    request = glide.load(cover.getBitmap());
                }
            }

            // With no usable stored cover, an item of the tracks type or an album's first leaf
            // track is read through AlbumCoverLoaderData; other types, songs included, end with
            // null.
            if (request == null) {
                if (item.getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACKS) {
                    track = (TrackCategoryItem) item;
                } else if (item.getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS) {
                    final int[] trackItems = item.getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF, IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
                    if (trackItems.length > 0) {
                        track = item.getTrack(trackItems[0]);
                    }
                }
                if (track != null) {
                    request = glide.load(new AlbumCoverLoaderData(track));
                }
            }

        } catch (Exception ignored) {
        }

        return request;
    }

    /**
     * Loads a stored cover straight into an ImageView with a placeholder. There is no fallback, so
     * the result is true only when the cover has one of the four source kinds. Byte-array covers
     * load their raw data directly here, not through ByteCoverLoaderData, and a null cover throws
     * inside the try and gives false.
     */
    public static boolean loadCover(Context context, CoverCategoryItem cover, int placeholderId, ImageView view) {
        final GlideRequests requests = GlideApp.with(context);

        try {
            GlideRequest r = null;
            if (cover.isCoverFromUrl()) {
                r = requests.load(cover.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_FULL_PATH));
            } else if (cover.isCoverFromFile()) {
                r = requests.load(cover.getFile());
            } else if (cover.isCoverFromByteArray()) {
                r = requests.load(cover.getData());
            } else if (cover.isCoverFromBitmap()) {
                r = requests.asBitmap().load(cover.getBitmap());
            }

            if (r != null) {
                r.placeholder(placeholderId).into(view);
                return true;
            }
        } catch (Exception e) {
            return false;
        }

        return false;
    }

    /**
     * Cancels any pending load for the view and frees its resource, so a reused view cannot
     * receive a stale cover.
     */
    public static void clearView(Context context, ImageView view) {
        GlideApp.with(context).clear(view);
    }
}

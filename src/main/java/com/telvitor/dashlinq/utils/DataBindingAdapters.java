/*
 * Binding adapters that put images into ImageViews from many value types, switch a circular image
 * view between round and square, loop animated vector drawables, and load category-item cover art
 * with Glide. The "bind:src" overloads differ only in value type, so data binding picks one by the
 * type of the bound expression. Every cover adapter funnels into glideLoadImage. It hides the view
 * when the item has no icon and otherwise picks one load source in a fixed priority. It then falls
 * back to a track's cover for albums and tracks, then to the icon's placeholder, and finally
 * applies getRequestOptions.
 */
package com.telvitor.dashlinq.utils;

import android.graphics.Bitmap;
import android.graphics.drawable.Animatable2;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;

import androidx.databinding.BindingAdapter;
import androidx.vectordrawable.graphics.drawable.Animatable2Compat;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.telvitor.dashlinq.ui.browse.model.IUICategory;
import com.telvitor.dashlinq.ui.browse.model.IUICategoryItem;
import com.telvitor.dashlinq.ui.browse.model.IUICategoryItemIcon;
import com.telvitor.dashlinq.utils.cover.AlbumCoverLoaderData;
import com.telvitor.dashlinq.utils.cover.ByteCoverLoaderData;
import com.telvitor.dashlinq.utils.cover.GlideApp;
import com.telvitor.dashlinq.utils.cover.GlideRequest;
import com.telvitor.dashlinq.utils.cover.GlideRequests;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.utils.Size;

import de.hdodenhof.circleimageview.CircleImageView;

@SuppressWarnings("WeakerAccess")
public class DataBindingAdapters {

    /**
     * Builds per-load Glide options: the icon's placeholder shows while loading, with no crossfade
     * and no transformation. A null size skips override, so Glide sizes the image from the view
     * itself.
     */
    private static RequestOptions getRequestOptions(IUICategoryItemIcon icon, Size size) {
        RequestOptions options = RequestOptions.placeholderOf(icon.getPlaceholder()).dontAnimate().dontTransform();
        if (size != null)
            return options.override(size.getWidth(), size.getHeight());
        return options;
    }

    /**
     * A null item leaves the view exactly as it was, including any earlier image. Item may be
     * reassigned below to an album's first track, while the icon, placeholder and options still
     * come from the item originally passed in.
     */
    private static void glideLoadImage(ImageView view, IUICategoryItem item,
                                       Size size, RequestListener<Drawable> listener) {
        if (item == null)
            return;

        final IUICategoryItemIcon icon = item.getIcon();
        // No icon means nothing to show, so the view is removed from layout; the visibility checks
        // avoid redundant setVisibility calls on rebinding.
        if (icon == null) {
            if (view.getVisibility() != View.GONE)
                view.setVisibility(View.GONE);
            return;
        } else {
            if (view.getVisibility() != View.VISIBLE)
                view.setVisibility(View.VISIBLE);
        }

        final GlideRequests glide = GlideApp.with(view.getContext());
        GlideRequest<Drawable> request = null;
        GlideRequest<Drawable> requestTmp = glide.asDrawable();
        // Sources are tried in this order and the first match wins: URL full path, file, stored
        // cover bytes when the size property is above zero, then an in-memory bitmap.
        if (icon.isCoverFromUrl()) {
            request = requestTmp.load(icon.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_FULL_PATH));
        } else if (icon.isCoverFromFile()) {
            request = requestTmp.load(icon.getFile());
        } else if (icon.getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_SIZE) > 0) {
            request = requestTmp.load(new ByteCoverLoaderData(item));
        } else if (icon.isCoverFromBitmap()) {
            request = requestTmp.load(icon.getBitmap());
        }

        // With no direct source, an album with at least one track uses track 0, a track is passed
        // to AlbumCoverLoaderData itself, and every other type gets no cover; an album holding 3
        // tracks loads AlbumCoverLoaderData for its first track.
        if (request == null) {
            // Albums take their cover from the first track
            if (item.getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS) {
                try {
                    boolean showAlbumCover = item.getCategoryItemsCount(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACKS) > 0;
                    if (showAlbumCover) {
                        item = item.getCategoryItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACKS, 0);
                    } else {
                        item = null;
                    }
                } catch (MediaDBException e) {
                    // A database error while reading the album's tracks is treated like an empty
                    // album: it is printed and the placeholder is used.
                    e.printStackTrace();
                    item = null;
                }
            } else if (item.getType() != IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACKS) {
                item = null;
            }
            if (item != null) {
                request = requestTmp.load(new AlbumCoverLoaderData(item));
            }
        }

        if (request == null) {
            // Final fallback: the icon's placeholder itself becomes the loaded image, with the
            // same options applied below.
            request = glide.load(icon.getPlaceholder());
        }
        // The listener is attached only when supplied, so the two- and three-argument cover
        // adapters share this path.
        if (listener != null)
            request = request.listener(listener);
        request.apply(getRequestOptions(icon, size)).
                into(view);
    }

    @BindingAdapter("bind:src")
    public static void loadImage(ImageView view, String uri) {
        Glide.with(view.getContext()).load(uri).into(view);
    }

    @BindingAdapter(value = {"circleForm"})
    public static void setCircleForm(CircleImageView view, boolean circleForm) {
        // circleForm true keeps the circular crop; false disables it, hence the negation.
        view.setDisableCircularTransformation(!circleForm);
    }

    @BindingAdapter("bind:src")
    public static void setImageDrawable(ImageView view, Drawable drawable) {
        view.setImageDrawable(drawable);
    }

    @BindingAdapter("bind:src")
    public static void setImageUri(ImageView view, String uri) {
        // A null string clears the image instead of being passed to Uri.parse.
        if (uri == null) {
            view.setImageURI(null);
        } else {
            view.setImageURI(Uri.parse(uri));
        }
    }

    @BindingAdapter("bind:src")
    public static void setImageResource(ImageView view, int resourceId) {
        view.setImageResource(resourceId);
    }

    /**
     * Starts or stops a looping animation on the view's current drawable; drawables that are not
     * animated vectors are ignored. Looping comes from restarting the drawable in its end
     * callback, posted to the view's queue and run only while the view is VISIBLE, so hiding the
     * view lets the loop end after the current cycle.
     */
    @BindingAdapter("app:play")
    public static void updateImagePlayAnimation(final ImageView view, final boolean play) {
        Drawable drawable = view.getDrawable();
        if (drawable instanceof AnimatedVectorDrawableCompat) {
            final AnimatedVectorDrawableCompat drawableCompat = (AnimatedVectorDrawableCompat) drawable;
            if (play) {
                // Already running: returning here keeps the current cycle instead of restarting
                // it.
                if (drawableCompat.isRunning()) {
                    return;
                }
                // Old callbacks are cleared before a new one is registered, so repeated play=true
                // bindings do not stack several restart callbacks.
                drawableCompat.clearAnimationCallbacks();
                drawableCompat.start();
                drawableCompat.registerAnimationCallback(new Animatable2Compat.AnimationCallback() {
                    @Override
                    public void onAnimationEnd(Drawable drawable) {
                        view.post(new Runnable() {
                            @Override
                            public void run() {
                                if (view.getVisibility() == View.VISIBLE) {
                                    drawableCompat.start();
                                }
                            }
                        });
                    }
                });
            } else {
                // Callbacks are cleared before stop so no end callback can restart the animation.
                drawableCompat.clearAnimationCallbacks();
                drawableCompat.stop();
            }
        } else if (drawable instanceof AnimatedVectorDrawable) {
            final AnimatedVectorDrawable drawableCompat = (AnimatedVectorDrawable) drawable;
            if (play) {
                if (drawableCompat.isRunning()) {
                    return;
                }
                // Framework animation callbacks exist only from API 23 (M); below that the
                // drawable plays a single cycle with no loop.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    drawableCompat.clearAnimationCallbacks();
                }
                drawableCompat.start();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    drawableCompat.registerAnimationCallback(new Animatable2.AnimationCallback() {
                        @Override
                        public void onAnimationEnd(Drawable drawable) {
                            view.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (view.getVisibility() == View.VISIBLE) {
                                        drawableCompat.start();
                                    }
                                }
                            });
                        }
                    });
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    drawableCompat.clearAnimationCallbacks();
                }
                drawableCompat.stop();
            }
        }
    }

    /**
     * A null category clears the image; otherwise its icon resource is shown.
     */
    @BindingAdapter("bind:src")
    public static void loadImage(ImageView view, IUICategory category) {
        if (category != null)
            view.setImageResource(category.getIconRes());
        else
            view.setImageDrawable(null);
    }

    @BindingAdapter("bind:src")
    public static void setImageDrawable(ImageView view, Bitmap bitmap) {
        view.setImageBitmap(bitmap);
    }

    @BindingAdapter("bind:src")
    public static void setImageUri(ImageView view, Uri uri) {
        view.setImageURI(uri);
    }

    @BindingAdapter("app:cover")
    public static void loadImage(ImageView view, IUICategoryItem item) {
        glideLoadImage(view, item, null, null);
    }

    @BindingAdapter(value = {"cover", "imageSize"}, requireAll = true)
    public static void loadImage(ImageView view, IUICategoryItem item, Size size) {
        glideLoadImage(view, item, size, null);
    }

    /**
     * Requires all three attributes; the listener sees Glide's load success or failure for the
     * cover.
     */
    @BindingAdapter(value = {"cover", "imageSize", "coverLoadListener"}, requireAll = true)
    public static void loadImage(ImageView view, IUICategoryItem item, Size size, RequestListener<Drawable> listener) {
        glideLoadImage(view, item, size, listener);
    }

}

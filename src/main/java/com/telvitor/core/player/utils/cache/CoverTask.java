/*
 * Carries one cover load for a CategoryItem from request to display. It holds the context, the
 * target (a ViewHolder or a weakly held ImageView), an IUpdate listener, and the results set along
 * the way: cover file path, cache file and BitmapDrawable. CoverManager reads the target and
 * drawable on the main thread and either shows the image or calls cleanTask. isHolderValid and
 * isNeedCancel let work be dropped when a reused holder now shows a different item.
 */
package com.telvitor.core.player.utils.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.telvitor.core.player.ui.model.IUpdate;
import com.telvitor.core.player.ui.model.ViewHolder;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.models.Cover;
import com.telvitor.utils.Logger;

import java.io.File;
import java.lang.ref.WeakReference;

public class CoverTask {
    public static final String TAG = CoverTask.class.getSimpleName();
    /**
     * Message code for a finished load passed to CoverManager.handleState; CoverManager's handler
     * acts only on this value.
     */
    public static final int TASK_COMPLETE = 0xFF01;

    /**
     * Shared target size for decoded covers; LastFmGetCover scales downloads to this size's width
     * and height.
     */
    public final static ImageSize mImageSize = ImageSize.ALBUM_COVER;

    private Context mContext = null;

    private ViewHolder mHolder = null;
    /**
     * A weak reference, so a pending task does not keep the ImageView alive.
     */
    private WeakReference<ImageView> mImageViewWeakReference = null;

    private IUpdate mListener = null;
    private CategoryItem mCategoryItem = null;

    private String mPathCoverFile = null;
    private BitmapDrawable mBitmapDrawable = null;
    private File mCacheFile = null;


    public CoverTask(Context context, CategoryItem category, IUpdate listener) {
        mContext = context;
        mCategoryItem = category;
        mListener = listener;
    }

    public CoverTask(Context context, CategoryItem category, IUpdate listener, ViewHolder holder) {
        this(context, category, listener);
        mHolder = holder;
    }

    public CoverTask(Context context, CategoryItem category, IUpdate listener, ImageView imageView) {
        this(context, category, listener);
        mImageViewWeakReference = new WeakReference<>(imageView);
    }

    private BitmapFactory.Options getBitmapOption() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ALPHA_8;
        return options;
    }

    /**
     * Recycles the bitmap, so it must run only when the drawable is no longer shown. It nulls the
     * context, holder, item, path, drawable and listener but keeps the cache file and ImageView
     * reference. setBitmap and isHolderValid need mContext and mCategoryItem, so neither may be
     * used afterwards.
     */
    public void cleanTask() {
        if (null != mBitmapDrawable && null != mBitmapDrawable.getBitmap())
            mBitmapDrawable.getBitmap().recycle();
        mContext = null;
        mHolder = null;
        mCategoryItem = null;
        mPathCoverFile = null;
        mBitmapDrawable = null;
        mListener = null;
    }

    public BitmapDrawable getBitmapDrawable() {
        return mBitmapDrawable;
    }

    public void setBitmapDrawable(BitmapDrawable bitmapDrawable) {
        this.mBitmapDrawable = bitmapDrawable;
    }

    public File getCacheFile() {
        return mCacheFile;
    }

    public void setCacheFile(File file) {
        this.mCacheFile = file;
    }


    public CategoryItem getCategoryItem() {
        return mCategoryItem;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Returns -1 when there is no category item, when the item has no cover, or when the lookup
     * throws MediaDBException, which is logged.
     */
    public int getCoverID() {
        try {
            if (this.mCategoryItem != null) {
                final Cover cover = this.mCategoryItem.getCover();
                if (cover != null) {
                    return cover.getID();
                }
            }
        } catch (MediaDBException e) {
            Logger.e(TAG, e.getMessage(), e);
        }
        return -1;
    }

    public WeakReference<ImageView> getImageViewWeakReference() {
        return mImageViewWeakReference;
    }

    public IUpdate getListener() {
        return mListener;
    }

    public String getPathCoverFile() {
        return mPathCoverFile;
    }

    public void setPathCoverFile(String pathCoverFile) {
        this.mPathCoverFile = pathCoverFile;
    }

    public ViewHolder getViewHolder() {
        return mHolder;
    }

    public boolean isHolderValid() {
        return isHolderValid(mHolder);
    }

    /**
     * True only when the holder's current item has the same type and ID as this task's item;
     * mCategoryItem must be non-null.
     */
    public boolean isHolderValid(ViewHolder holder) {

        if (holder != null && holder.getHolderCategoryItem() != null &&
                holder.getHolderCategoryItem().getType() == mCategoryItem.getType() &&
                holder.getHolderCategoryItem().getID() == this.mCategoryItem.getID()) {
            return true;
        }
        return false;
    }

    /**
     * A task built without a holder never asks to be cancelled; one with a holder asks once the
     * holder shows another item.
     */
    public boolean isNeedCancel() {
        return mHolder != null && !isHolderValid(mHolder);
    }

    /**
     * Wraps the bitmap with the context's resources; this needs mContext, so it must come before
     * cleanTask.
     */
    public void setBitmap(Bitmap resultCompress) {
        setBitmapDrawable(new BitmapDrawable(mContext.getResources(), resultCompress));
    }
}

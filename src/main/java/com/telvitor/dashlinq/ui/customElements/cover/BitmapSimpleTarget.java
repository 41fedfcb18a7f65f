/*
 * Glide target that loads a Bitmap only to report how the load ended: failure and success each
 * log, then pass the stored id and a success flag to the FinishListener. The id lets one listener
 * tell several loads apart, and the bitmap itself is not kept.
 */
package com.telvitor.dashlinq.ui.customElements.cover;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.telvitor.utils.Logger;

class BitmapSimpleTarget extends SimpleTarget<Bitmap> {
    public static final String TAG = "BitmapSimpleTarget";

    private int mId;

    interface FinishListener {
        void onFinish(int id, boolean success);
    }

    private FinishListener mFinishListener;

    BitmapSimpleTarget(int id, FinishListener finishListener) {
        mId = id;
        mFinishListener = finishListener;
    }

    /**
     * The listener may be null, in which case the outcome is only logged.
     */
    private void onFinish(boolean success) {
        if (mFinishListener != null) {
            mFinishListener.onFinish(mId, success);
        }
    }

    @Override
    public void onLoadFailed(Drawable errorDrawable) {
        Logger.d(TAG, "onLoadFailed");
        onFinish(false);
    }

    @Override
    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
        Logger.d(TAG, "onResourceReady: " + resource.getWidth() + "x" + resource.getHeight());
        onFinish(true);
    }
}

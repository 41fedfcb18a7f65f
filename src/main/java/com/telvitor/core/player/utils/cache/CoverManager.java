/*
 * Delivers finished cover loads to the UI on the main thread. Callers use handleState on the
 * lazily created singleton, which posts a message with the state as what and the CoverTask as obj.
 * The handler puts the bitmap into the task's ViewHolder icon or into its weakly held ImageView.
 * Only a successful display keeps the task's bitmap; every other path ends in cleanTask, which
 * recycles the bitmap and drops the task's references.
 */
package com.telvitor.core.player.utils.cache;

import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ImageView;

import com.telvitor.core.player.ui.model.ViewHolder;

import java.lang.ref.WeakReference;

public class CoverManager {
    private static CoverManager sInstance = null;
    /**
     * Bound to the main looper so that handleMessage can touch views.
     */
    public Handler mHandler = new CoverManagerHandler(Looper.getMainLooper());

    public static synchronized CoverManager getInstance() {
        if (sInstance == null) {
            sInstance = new CoverManager();
        }

        return sInstance;
    }

    public Handler getHandler() {
        return mHandler;
    }

    public void handleState(CoverTask task, int state) {
        mHandler.obtainMessage(state, task).sendToTarget();
    }

    public static class CoverManagerHandler extends Handler {

        public CoverManagerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            CoverTask task = (CoverTask) msg.obj;
            switch (msg.what) {
                // When a task has a ViewHolder, the holder is used and the ImageView reference is
                // not checked.
                case CoverTask.TASK_COMPLETE:
                    ViewHolder holder = task.getViewHolder();
                    WeakReference<ImageView> imageViewWeakReference = task.getImageViewWeakReference();
                    if (holder != null) {
                        BitmapDrawable result = task.getBitmapDrawable();
                        // The bitmap must exist and not be recycled, and isHolderValid must still
                        // find the same category item in the holder, because a reused row may now
                        // show another item.
                        boolean isPic = result != null && result.getBitmap() != null && !result.getBitmap().isRecycled();
                        boolean isHolderValid = task.isHolderValid();
                        if (isHolderValid && isPic) {
                            holder.icon.setImageDrawable(task.getBitmapDrawable());
                            // Returning here skips cleanTask, which would recycle the bitmap now
                            // on screen.
                            return; // return from handleMessage
                        }
                    } else if (imageViewWeakReference != null) {
                        // The weak reference is empty if the view has already been collected.
                        ImageView iv = imageViewWeakReference.get();
                        BitmapDrawable result = task.getBitmapDrawable();
                        if (iv != null && result != null) {
                            iv.setImageDrawable(task.getBitmapDrawable());
                            return; // return from handleMessage
                        }
                    }

                    break;
                default:
                    // Other states go to Handler's default handling and still fall through to
                    // cleanTask.
                    super.handleMessage(msg);
                    break;
            }

            task.cleanTask();
        }
    }
}

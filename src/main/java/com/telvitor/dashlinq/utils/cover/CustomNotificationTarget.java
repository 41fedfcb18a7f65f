/*
 * Glide target that draws a loaded bitmap into a RemoteViews image of a notification, as
 * NotificationTarget does, and also shows the error drawable when a load fails. It keeps its own
 * copies of the constructor arguments so onLoadFailed can set the bitmap and repost the
 * notification under the same tag and ID. An OutOfMemoryError while the base class applies a
 * loaded bitmap is dropped.
 */
package com.telvitor.dashlinq.utils.cover;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.RemoteViews;

import com.bumptech.glide.request.target.NotificationTarget;
import com.bumptech.glide.request.transition.Transition;
import com.telvitor.utils.Logger;

public class CustomNotificationTarget extends NotificationTarget {
    public static final String TAG = CustomNotificationTarget.class.getSimpleName();

    /**
     * Null with the first constructor; notify with a null tag then addresses the notification by
     * ID alone.
     */
    private String notificationTag;
    private int mNotificationId;
    private RemoteViews mRemoteViews;
    private int mViewId;
    private Context mContext;
    private Notification mNotification;

    public CustomNotificationTarget(Context context, int viewId, RemoteViews remoteViews, Notification notification, int notificationId) {
        super(context, viewId, remoteViews, notification, notificationId);
        init(context, viewId, remoteViews, notification, notificationId);
    }

    public CustomNotificationTarget(Context context, int viewId, RemoteViews remoteViews, Notification notification, int notificationId, String tag) {
        super(context, viewId, remoteViews, notification, notificationId, tag);
        init(context, viewId, remoteViews, notification, notificationId);
        notificationTag = tag;
    }

    public CustomNotificationTarget(Context context, int width, int height, int viewId, RemoteViews remoteViews, Notification notification, int notificationId, String tag) {
        super(context, width, height, viewId, remoteViews, notification, notificationId, tag);
        init(context, viewId, remoteViews, notification, notificationId);
        notificationTag = tag;
    }

    /**
     * These copies are read only by update() and onLoadFailed().
     */
    private void init(Context context, int viewId, RemoteViews remoteViews, Notification notification, int notificationId) {
        mContext = context;
        mViewId = viewId;
        mRemoteViews = remoteViews;
        mNotification = notification;
        mNotificationId = notificationId;
    }

    /**
     * Reposts the notification so the RemoteViews change appears; skipped when no
     * NotificationManager is available.
     */
    private void update() {
        final NotificationManager nm =
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.notify(notificationTag, mNotificationId, mNotification);
        }
    }

    @Override
    public void onLoadFailed(Drawable errorDrawable) {
        super.onLoadFailed(errorDrawable);

        if (Logger.DEBUG) {
            Logger.d(TAG, "Loading failed");
        }

        // Only a BitmapDrawable error image can be set through setImageViewBitmap; other drawables
        // leave the view as the base class left it. Exceptions from RemoteViews or posting are
        // printed and dropped.
        if (errorDrawable instanceof BitmapDrawable) {
            try {
                mRemoteViews.setImageViewBitmap(mViewId, ((BitmapDrawable) errorDrawable).getBitmap());
                update();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
        if (Logger.DEBUG) {
            Logger.d(TAG, "Bitmap: " + resource.toString());
        }

        // The base class sets the bitmap and reposts; an OutOfMemoryError there is caught so a
        // large cover cannot crash the caller.
        try {
            super.onResourceReady(resource, transition);
        } catch (OutOfMemoryError e) {
        }
    }
}

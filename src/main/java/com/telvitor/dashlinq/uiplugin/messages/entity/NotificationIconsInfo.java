/*
 * Mutable holder for a notification icon kept in two forms, a Drawable and a Bitmap. Each form is
 * set and read independently, and neither setter converts one form into the other. Either may be
 * null, and toString prints both.
 */
package com.telvitor.dashlinq.uiplugin.messages.entity;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

public class NotificationIconsInfo {
    private Drawable mIconDrawable;
    private Bitmap mIconBitmap;

    public Bitmap getIconBitmap() {
        return mIconBitmap;
    }

    public Drawable getIconDrawable() {
        return mIconDrawable;
    }

    public void setIconBitmap(Bitmap iconBitmap) {
        mIconBitmap = iconBitmap;
    }

    public void setIconDrawable(Drawable iconDrawable) {
        mIconDrawable = iconDrawable;
    }

    @Override
    public String toString() {
        return "NotificationIconsInfo{"
                + "mIconDrawable="
                + mIconDrawable
                + ", mIconBitmap="
                + mIconBitmap
                + '}';
    }
}

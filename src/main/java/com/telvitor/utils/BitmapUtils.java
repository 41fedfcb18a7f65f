/*
 * Turns drawables into bitmaps and makes translucent copies of bitmaps, both by drawing onto a
 * Canvas backed by a new ARGB_8888 bitmap.
 */
package com.telvitor.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class BitmapUtils {

    /**
     * A null drawable gives null. A BitmapDrawable with a bitmap returns that same bitmap.
     * Other drawables are rendered into a new ARGB_8888 bitmap, and the drawable's bounds are
     * changed as a side effect.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null)
            return null;
        else if (drawable instanceof BitmapDrawable) {
            // A BitmapDrawable without a bitmap falls through to the drawing path below.
            if (((BitmapDrawable) drawable).getBitmap() != null) {
                // This is the very bitmap the drawable draws, so changes to the returned bitmap
                // show in the drawable.
                return ((BitmapDrawable) drawable).getBitmap();
            }
        }
        Bitmap bitmap;
        // Drawables with no intrinsic size, which report zero or negative, are drawn into a 1x1
        // bitmap, because createBitmap rejects a zero size.
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0)
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888); // Single color
        else
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The bounds must match the canvas or the drawable draws at its old bounds; a 1x1 bitmap
        // therefore captures the drawable's colour in its single pixel.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * A new ARGB_8888 copy of the bitmap drawn with the given opacity (0 transparent, 1 opaque);
     * the source is left as it is.
     */
    public static Bitmap setAlphaIntoBitmap(Bitmap bitmap, float alpha) {
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        // Maps 0..1 to 0..255 by truncation, so 0.5 gives 127; values outside 0..1 are not clamped
        // here.
        paint.setAlpha((int) (alpha * 255));
        // Drawn at the origin into a bitmap of the same size, so no scaling happens.
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return result;
    }
}

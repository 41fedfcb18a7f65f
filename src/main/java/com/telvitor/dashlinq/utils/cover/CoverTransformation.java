/*
 * Glide transformation that fits any bitmap into a square RGB_565 bitmap of the given size by
 * centring it. Overflow is cropped, and margins the source does not cover stay unfilled.
 */
package com.telvitor.dashlinq.utils.cover;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.security.MessageDigest;

public class CoverTransformation extends BitmapTransformation {

    private final int mSize;

    CoverTransformation(final int size) {
        mSize = size;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        // Already square at the target size and in RGB_565: returned as is, without a copy.
        if (toTransform.getConfig() == Bitmap.Config.RGB_565) {
            if ((toTransform.getWidth() == mSize) && (toTransform.getHeight() == mSize)) {
                return toTransform;
            }
        }
        Bitmap target = Bitmap.createBitmap(mSize, mSize, Bitmap.Config.RGB_565);

        final Canvas canvas = new Canvas(target);
        final Paint paint = new Paint();
        paint.setAntiAlias(true);

        // Offsets centre the source. Example with size 200: width 300 gives x = -(300-200)/2 =
        // -50, and width 101 gives (200-101)/2 = 49 through integer division.
        float x = 0;
        if (toTransform.getWidth() > mSize) {
            x = -(toTransform.getWidth() - mSize) / 2;
        } else if (mSize > toTransform.getWidth()) {
            x = (mSize - toTransform.getWidth()) / 2;
        }

        float y = 0;
        if (toTransform.getHeight() > mSize) {
            y = -(toTransform.getHeight() - mSize) / 2;
        } else if (mSize > toTransform.getHeight()) {
            y = (mSize - toTransform.getHeight()) / 2;
        }

        canvas.drawBitmap(toTransform, x, y, paint);

        return target;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // The size is part of the cache key, so each size gets its own disk cache entry.
        messageDigest.update((getClass().getName() + mSize).getBytes(Key.CHARSET));
    }
}

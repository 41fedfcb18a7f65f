/*
 * Turns files, byte arrays, resources and streams into bitmaps near a requested size in two decode
 * passes. The first pass reads only the bounds, and calculateSampleSize picks a subsampling from
 * them, so the full-resolution pixels are never held in memory. The second pass decodes at that
 * subsampling. getBitmap then passes the result through createScaledBitmap, which draws it onto a
 * new canvas using the rectangles from calculateSrcRect and calculateDstRect, and recycles the
 * intermediate bitmap.
 */
package com.telvitor.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes images no larger than needed and scales them to a requested size.
 */
public class ScalingUtils {

    /**
     * CROP fills the whole requested size and cuts off what sticks out (centred). FIT keeps the
     * whole image, so one side may come out shorter than requested.
     */
    public enum ScalingLogic {
        CROP, FIT
    }

    /**
     * The file decoded and scaled to the size; null if it can't be decoded.
     */
    public static Bitmap getBitmap(File file, int dstWidth, int dstHeight, ScalingLogic scalingLogic) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, decodeFile only fills outWidth and outHeight and returns no
        // bitmap. A missing or non-image file leaves them non-positive, which the next check
        // treats as undecodable.
        BitmapFactory.decodeFile(file.getPath(), options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        // The flag must be cleared before the second decode, or that decode would again return
        // only the bounds and scaleAndRecycle would receive null.
        options.inJustDecodeBounds = false;
        options.inSampleSize = calculateSampleSize(options.outWidth, options.outHeight, dstWidth, dstHeight, scalingLogic);
        // The second decode can still return null; scaleAndRecycle passes that null on.
        return scaleAndRecycle(BitmapFactory.decodeFile(file.getPath(), options), dstWidth, dstHeight, scalingLogic);
    }

    /**
     * The encoded image decoded and scaled to the size; null if it can't be decoded.
     */
    public static Bitmap getBitmap(byte[] data, int dstWidth, int dstHeight, ScalingLogic scalingLogic) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (!decodeBounds(data, options)) {
            return null;
        }
        options.inSampleSize = calculateSampleSize(options.outWidth, options.outHeight, dstWidth, dstHeight, scalingLogic);
        return scaleAndRecycle(BitmapFactory.decodeByteArray(data, 0, data.length, options), dstWidth, dstHeight, scalingLogic);
    }

    /**
     * Only subsampled while decoding (by a power of two), so the result may be larger than the
     * size. The options' other settings (such as inPreferredConfig) are used.
     */
    public static Bitmap decodeResource(Resources res, int resId, int dstWidth, int dstHeight,
                                        BitmapFactory.Options options, ScalingLogic scalingLogic) {
        // The caller's options object is changed and left with inSampleSize and the out fields
        // set. Unlike the other decoders, the bounds are not checked here: non-positive bounds
        // give ratios of at most 0, which calculateSampleSize raises to 1, and the second decode
        // then returns null.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        options.inJustDecodeBounds = false;
        options.inSampleSize = calculateSampleSize(options.outWidth, options.outHeight, dstWidth, dstHeight, scalingLogic);
        return BitmapFactory.decodeResource(res, resId, options);
    }

    /**
     * Reads the stream once into memory, then decodes it subsampled like decodeResource; null if
     * it can't be decoded. The stream is not closed.
     */
    public static Bitmap decodeSampledBitmapFromResourceMemOpt(InputStream inputStream, int dstWidth, int dstHeight,
                                                               ScalingLogic scalingLogic) throws IOException {
        // The whole stream is buffered because it is read twice (bounds, then pixels), and an
        // arbitrary InputStream cannot be rewound. Peak memory is therefore the encoded bytes plus
        // the decoded bitmap.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = inputStream.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        byte[] data = out.toByteArray();

        BitmapFactory.Options options = new BitmapFactory.Options();
        if (!decodeBounds(data, options)) {
            return null;
        }
        options.inSampleSize = calculateSampleSize(options.outWidth, options.outHeight, dstWidth, dstHeight, scalingLogic);
        // There is no scaling pass here, unlike getBitmap.
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    /**
     * Always a new bitmap; the source is left as it is.
     */
    public static Bitmap createScaledBitmap(Bitmap unscaledBitmap, int dstWidth, int dstHeight, ScalingLogic scalingLogic) {
        Rect srcRect = calculateSrcRect(unscaledBitmap.getWidth(), unscaledBitmap.getHeight(), dstWidth, dstHeight, scalingLogic);
        Rect dstRect = calculateDstRect(unscaledBitmap.getWidth(), unscaledBitmap.getHeight(), dstWidth, dstHeight, scalingLogic);
        // The output is always ARGB_8888, whatever the source's config. Its size is that of
        // dstRect, which for FIT may be smaller than dstWidth x dstHeight.
        Bitmap scaledBitmap = Bitmap.createBitmap(dstRect.width(), dstRect.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(scaledBitmap);
        // FILTER_BITMAP_FLAG turns on bilinear filtering, so downscaling is smoothed rather than
        // nearest-neighbour.
        canvas.drawBitmap(unscaledBitmap, srcRect, dstRect, new Paint(Paint.FILTER_BITMAP_FLAG));
        return scaledBitmap;
    }

    private static boolean decodeBounds(byte[] data, BitmapFactory.Options options) {
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        // The flag is cleared again so callers can run the full decode with the same options
        // straight away.
        options.inJustDecodeBounds = false;
        return options.outWidth > 0 && options.outHeight > 0;
    }

    private static Bitmap scaleAndRecycle(Bitmap unscaledBitmap, int dstWidth, int dstHeight, ScalingLogic scalingLogic) {
        if (unscaledBitmap == null) {
            return null;
        }
        Bitmap scaledBitmap = createScaledBitmap(unscaledBitmap, dstWidth, dstHeight, scalingLogic);
        // The source is recycled only after drawing; since createScaledBitmap always returns a new
        // bitmap, callers never see the intermediate one.
        unscaledBitmap.recycle();
        return scaledBitmap;
    }

    /**
     * The largest subsampling that keeps the decoded image at least as large as it must be for
     * the logic: for FIT the side that limits the fit, for CROP both sides.
     */
    static int calculateSampleSize(int srcWidth, int srcHeight, int dstWidth, int dstHeight, ScalingLogic scalingLogic) {
        // Integer division is used. A 4000x3000 source for 1000x1000 gives ratios 4 and 3: FIT
        // takes 4 (decoded 1000x750) and CROP takes 3, which the decoder rounds down to 2
        // (2000x1500), so both sides still cover the target. A source smaller than the target
        // gives 0, raised to 1, so decoding never upsamples. A dstWidth or dstHeight of 0 throws
        // ArithmeticException.
        int widthRatio = srcWidth / dstWidth;
        int heightRatio = srcHeight / dstHeight;
        int sampleSize = scalingLogic == ScalingLogic.FIT ? Math.max(widthRatio, heightRatio) : Math.min(widthRatio, heightRatio);
        return Math.max(1, sampleSize);
    }

    private static Rect calculateSrcRect(int srcWidth, int srcHeight, int dstWidth, int dstHeight, ScalingLogic scalingLogic) {
        if (scalingLogic == ScalingLogic.CROP) {
            // Example: a 1600x900 source into 100x100 has aspect 1.78 > 1, so the source rect is
            // 900 wide from x=350, the centred square.
            final float srcAspect = (float) srcWidth / (float) srcHeight;
            final float dstAspect = (float) dstWidth / (float) dstHeight;
            if (srcAspect > dstAspect) {
                final int srcRectWidth = (int) (srcHeight * dstAspect);
                final int srcRectLeft = (srcWidth - srcRectWidth) / 2;
                return new Rect(srcRectLeft, 0, srcRectLeft + srcRectWidth, srcHeight);
            } else {
                // A taller source, such as 900x1600 into 100x100, keeps the full width and a
                // 900-high band starting at y=350.
                final int srcRectHeight = (int) (srcWidth / dstAspect);
                final int srcRectTop = (srcHeight - srcRectHeight) / 2;
                return new Rect(0, srcRectTop, srcWidth, srcRectTop + srcRectHeight);
            }
        }
        // FIT draws the whole source.
        return new Rect(0, 0, srcWidth, srcHeight);
    }

    private static Rect calculateDstRect(int srcWidth, int srcHeight, int dstWidth, int dstHeight, ScalingLogic scalingLogic) {
        if (scalingLogic == ScalingLogic.FIT) {
            final float srcAspect = (float) srcWidth / (float) srcHeight;
            final float dstAspect = (float) dstWidth / (float) dstHeight;
            if (srcAspect > dstAspect) {
                // Example: a 1600x900 source into 200x200 is wider, so the result is 200 wide and
                // 200/1.78 = 112 high. max(1, ...) keeps a very thin image from giving a zero
                // size, which createBitmap rejects.
                return new Rect(0, 0, dstWidth, Math.max(1, (int) (dstWidth / srcAspect)));
            } else {
                return new Rect(0, 0, Math.max(1, (int) (dstHeight * srcAspect)), dstHeight);
            }
        }
        // CROP always fills exactly the requested size.
        return new Rect(0, 0, dstWidth, dstHeight);
    }
}

/*
 * Tests of ScalingUtils. They cover how FIT and CROP size a scaled bitmap, how each picks a
 * subsampling factor, and how encoded bytes are decoded to a target size. NATIVE graphics mode
 * gives real bitmap drawing and PNG encoding.
 */
package com.telvitor.utils;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScalingUtilsTest {

    @Test
    public void fitKeepsAspectCropFillsSize() {
        Bitmap wide = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        // 200 by 100 fitted into 50 by 50 is scaled by 0.25 on both sides, giving 50 by 25; CROP
        // instead fills the full 50 by 50.
        Bitmap fit = ScalingUtils.createScaledBitmap(wide, 50, 50, ScalingUtils.ScalingLogic.FIT);
        Bitmap crop = ScalingUtils.createScaledBitmap(wide, 50, 50, ScalingUtils.ScalingLogic.CROP);
        assertEquals(50, fit.getWidth());
        assertEquals(25, fit.getHeight());
        assertEquals(50, crop.getWidth());
        assertEquals(50, crop.getHeight());

        // FIT may subsample until the longer side fits, CROP only until the shorter side does.
        assertEquals(8, ScalingUtils.calculateSampleSize(400, 100, 50, 50, ScalingUtils.ScalingLogic.FIT));
        assertEquals(2, ScalingUtils.calculateSampleSize(400, 100, 50, 50, ScalingUtils.ScalingLogic.CROP));
    }

    @Test
    public void encodedImageIsDecodedToSizeOrNull() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // 100 by 200 fitted into 40 by 40 is scaled by 0.2, giving 20 by 40.
        Bitmap bitmap = ScalingUtils.getBitmap(png.toByteArray(), 40, 40, ScalingUtils.ScalingLogic.FIT);
        assertEquals(20, bitmap.getWidth());
        assertEquals(40, bitmap.getHeight());
        // Bytes that are not an image give null instead of an exception.
        assertNull(ScalingUtils.getBitmap(new byte[0], 40, 40, ScalingUtils.ScalingLogic.FIT));
    }
}

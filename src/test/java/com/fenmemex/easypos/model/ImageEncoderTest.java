/*
 * Pins ImageEncoder.encode to one exact byte array for a small ARGB bitmap, 2 pixels wide and 25
 * high, so any change in the output bytes fails the test. The set pixels vary in colour,
 * brightness, alpha and row.
 */
package com.fenmemex.easypos.model;

import static org.junit.Assert.assertArrayEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageEncoderTest {

    @Test
    public void encodesTwoBandsTopDotHighBitDarkOpaquePixelsOnly() {
        Bitmap bitmap = Bitmap.createBitmap(2, 25, Bitmap.Config.ARGB_8888);
        bitmap.setPixel(0, 0, Color.BLACK);
        bitmap.setPixel(0, 9, Color.DKGRAY);
        // Black at alpha 128 and at alpha 127 differ by a single step of transparency.
        bitmap.setPixel(0, 16, Color.argb(128, 0, 0, 0));
        bitmap.setPixel(0, 23, Color.argb(127, 0, 0, 0));
        bitmap.setPixel(1, 1, Color.LTGRAY);
        bitmap.setPixel(1, 7, Color.BLUE);
        bitmap.setPixel(1, 24, Color.BLACK);

        assertArrayEquals(new byte[]{
                27, 51, 24,
                27, 42, 33, 2, 0, (byte) 0x80, 0x40, (byte) 0x80, 0x01, 0, 0, 10,
                27, 42, 33, 2, 0, 0, 0, 0, (byte) 0x80, 0, 0, 10,
                27, 51, 30}, ImageEncoder.encode(bitmap));
    }
}

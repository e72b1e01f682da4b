/*
 * Sets 24-dot line spacing, then for each band writes the mode command, the column bytes and a
 * line feed, and ends by setting 30-dot spacing.
 */
package com.fenmemex.easypos.model;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;

/**
 * Turns a bitmap into ESC/POS bit-image bytes: bands of 24 rows, 3 bytes a column, top dot in the
 * high bit.
 */
public final class ImageEncoder {

    private ImageEncoder() {
    }

    public static byte[] encode(Bitmap bitmap) {
        CommonMethods codes = CommonMethods.INSTANCE;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        byte[] mode = codes.getSELECT_BIT_IMAGE_MODE().clone();
        // Bytes 3 and 4 of the cloned command carry the width low byte then high byte, for example
        // 384 gives 0x80 and 0x01; the clone keeps the shared constant unchanged.
        mode[3] = (byte) (width & 0xFF);
        mode[4] = (byte) ((width >> 8) & 0xFF);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(codes.getSET_LINE_SPACING_24(), 0, codes.getSET_LINE_SPACING_24().length);
        for (int top = 0; top < height; top += 24) {
            out.write(mode, 0, mode.length);
            for (int x = 0; x < width; x++) {
                for (int k = 0; k < 3; k++) {
                    int slice = 0;
                    for (int b = 0; b < 8; b++) {
                        int y = top + k * 8 + b;
                        // Rows past the bottom stay 0, so a 30-row bitmap pads its second band
                        // with 18 blank rows.
                        if (y < height && isDark(bitmap.getPixel(x, y))) slice |= 0x80 >> b;
                    }
                    out.write(slice);
                }
            }
            out.write(codes.getFEED_LINE(), 0, codes.getFEED_LINE().length);
        }
        out.write(codes.getSET_LINE_SPACING_30(), 0, codes.getSET_LINE_SPACING_30().length);
        return out.toByteArray();
    }

    private static boolean isDark(int pixel) {
        // A pixel prints only when at least half opaque and its weighted brightness is under 128;
        // fully transparent pixels stay blank.
        return Color.alpha(pixel) >= 128
                && 0.299 * Color.red(pixel) + 0.587 * Color.green(pixel) + 0.114 * Color.blue(pixel) < 128;
    }
}

package com.fendario.android.lib.common.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * Dip/pixel conversions and numbered marker bitmaps.
 */
public class DrawUtils {

    private static final float MAP_MARKER_TEXT_SIZE_DIP = 14.0F;
    private static final float SLIDER_MARKER_TEXT_SIZE_DIP = 12.0F;

    /**
     * Not rounded: at density 1.5, 5 dip gives 7.5.
     */
    public static float getPixelsFromDip(float dip, Resources res) {
        return getPixelsFromDip(dip, res.getDisplayMetrics().density);
    }

    public static float getPixelsFromDip(float dip, float scale) {
        return dip * scale;
    }

    public static float getDipFromPixels(float pixels, Resources res) {
        return pixels / res.getDisplayMetrics().density;
    }

    /**
     * Returns a copy of a pin marker with the number drawn in its head, the square at its top.
     */
    public static Bitmap drawNumberOnMapMarker(Bitmap marker, int number, float scale) {
        float centerY = Math.min(marker.getWidth(), marker.getHeight()) / 2.0F;
        return drawNumber(marker, number, MAP_MARKER_TEXT_SIZE_DIP * scale, centerY);
    }

    /**
     * Returns a copy of a slider marker with the number drawn in its centre.
     */
    public static Bitmap drawNumberOnSliderMarker(Bitmap marker, int number, float scale) {
        return drawNumber(marker, number, SLIDER_MARKER_TEXT_SIZE_DIP * scale, marker.getHeight() / 2.0F);
    }

    private static Bitmap drawNumber(Bitmap marker, int number, float textSize, float centerY) {
        Bitmap bitmap = marker.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(textSize);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextAlign(Paint.Align.CENTER);

        // the baseline that centres the text's height on centerY
        float baseline = centerY - (paint.descent() + paint.ascent()) / 2.0F;
        canvas.drawText(String.valueOf(number), bitmap.getWidth() / 2.0F, baseline, paint);
        return bitmap;
    }
}

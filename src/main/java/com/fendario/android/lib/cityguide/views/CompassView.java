package com.fendario.android.lib.cityguide.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.location.Location;
import android.util.AttributeSet;
import android.view.View;

/**
 * Compass dial whose arrow points at a destination: the bearing from the user to the place less
 * the device heading. The street address of the place is written under the dial.
 */
public class CompassView extends View {

    /** Server id of the place the arrow points at. */
    public int mpointOfInterestServerId;

    /** Address (or name) of the place, drawn under the dial. */
    public String mStreetAddress;

    private float mBearing;
    private float mDirection;
    private Paint mDialPaint;
    private Paint mArrowPaint;
    private Paint mTextPaint;
    private Path mArrow = new Path();

    public CompassView(Context context) {
        super(context);
        init();
    }

    public CompassView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        float density = getResources().getDisplayMetrics().density;
        mDialPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mDialPaint.setStyle(Paint.Style.STROKE);
        mDialPaint.setStrokeWidth(3 * density);
        mDialPaint.setColor(Color.GRAY);
        mArrowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mArrowPaint.setColor(Color.rgb(0, 132, 61));
        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setColor(Color.DKGRAY);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(16 * density);
    }

    /**
     * The device heading in degrees from north (the orientation sensor's azimuth).
     */
    public void updateDirection(float direction) {
        mDirection = direction;
        invalidate();
    }

    /**
     * The bearing from the user's position to the destination, in degrees from north.
     */
    public void updateBarring(double latitude, double longitude, double destinationLatitude,
            double destinationLongitude) {
        float[] results = new float[2];
        Location.distanceBetween(latitude, longitude, destinationLatitude, destinationLongitude, results);
        mBearing = results[1];
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float textHeight = mTextPaint.getTextSize() * 2;
        float cx = getWidth() / 2f;
        float cy = (getHeight() - textHeight) / 2f;
        float radius = Math.max(Math.min(cx, cy) - mDialPaint.getStrokeWidth(), 0);

        canvas.drawCircle(cx, cy, radius, mDialPaint);

        mArrow.reset();
        mArrow.moveTo(cx, cy - radius * 0.85f);
        mArrow.lineTo(cx + radius * 0.3f, cy + radius * 0.5f);
        mArrow.lineTo(cx, cy + radius * 0.3f);
        mArrow.lineTo(cx - radius * 0.3f, cy + radius * 0.5f);
        mArrow.close();

        canvas.save();
        canvas.rotate(mBearing - mDirection, cx, cy);
        canvas.drawPath(mArrow, mArrowPaint);
        canvas.restore();

        if (mStreetAddress != null) {
            canvas.drawText(mStreetAddress, cx, getHeight() - mTextPaint.getTextSize() / 2, mTextPaint);
        }
    }
}

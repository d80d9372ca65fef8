package com.fendario.android.lib.cityguide.views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Picture that fits the view and can be zoomed with two fingers (up to MAX_SCALE) and, once
 * zoomed, moved with one finger. The picture never leaves a gap at an edge it overflows.
 */
public class ScalableImageView extends ImageView {

    private static final float MAX_SCALE = 4f;

    private Matrix mZoom = new Matrix();
    private float mScale = 1f;
    private float mLastX;
    private float mLastY;
    private boolean mPointersChanged;
    private ScaleGestureDetector mScaleDetector;

    public ScalableImageView(Context context) {
        super(context);
        init(context);
    }

    public ScalableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                float scale = Math.max(1f, Math.min(MAX_SCALE, mScale * factor));
                factor = scale / mScale;
                mScale = scale;
                mZoom.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                updateImageMatrix();
                return true;
            }
        });
    }

    /**
     * True while the picture is shown larger than its fitted size.
     */
    public boolean isZoomed() {
        return mScale > 1f;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // The super constructor may set a drawable before this class's fields exist.
        if (mZoom != null) {
            mZoom.reset();
            mScale = 1f;
            updateImageMatrix();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateImageMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = event.getX();
                mLastY = event.getY();
                mPointersChanged = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                mPointersChanged = true;
                break;
            case MotionEvent.ACTION_MOVE:
                // After a finger came or went, the next move only sets the new starting point.
                if (!mPointersChanged && !mScaleDetector.isInProgress() && isZoomed()) {
                    mZoom.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
                    updateImageMatrix();
                }
                mPointersChanged = false;
                mLastX = event.getX();
                mLastY = event.getY();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Image matrix = the picture fitted and centred in the view, then the user's zoom; the zoom's
     * translation is corrected so that the picture covers the view where it is larger than it.
     */
    private void updateImageMatrix() {
        Drawable drawable = getDrawable();
        if (drawable == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        RectF view = new RectF(0, 0, getWidth(), getHeight());
        RectF picture = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        Matrix matrix = new Matrix();
        matrix.setRectToRect(picture, view, Matrix.ScaleToFit.CENTER);
        matrix.postConcat(mZoom);

        RectF shown = new RectF(picture);
        matrix.mapRect(shown);
        float dx = 0;
        float dy = 0;
        if (shown.width() <= view.width()) {
            dx = view.centerX() - shown.centerX();
        } else if (shown.left > 0) {
            dx = -shown.left;
        } else if (shown.right < view.right) {
            dx = view.right - shown.right;
        }
        if (shown.height() <= view.height()) {
            dy = view.centerY() - shown.centerY();
        } else if (shown.top > 0) {
            dy = -shown.top;
        } else if (shown.bottom < view.bottom) {
            dy = view.bottom - shown.bottom;
        }
        mZoom.postTranslate(dx, dy);
        matrix.postTranslate(dx, dy);
        setImageMatrix(matrix);
    }
}

package com.fendario.android.lib.cityguide.views;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

/**
 * Gallery drawn as a cover flow: the centred item faces the user and the items beside it turn
 * away and recede, the more the further they are from the centre.
 */
public class CoverFlow extends Gallery {

    private static final float MAX_ROTATION = 60f;
    private static final float MAX_DEPTH = -120f;

    private Camera mCamera = new Camera();

    public CoverFlow(Context context) {
        super(context);
        setStaticTransformationsEnabled(true);
    }

    public CoverFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
        setStaticTransformationsEnabled(true);
    }

    @Override
    protected boolean getChildStaticTransformation(View child, Transformation t) {
        int center = (getWidth() - getPaddingLeft() - getPaddingRight()) / 2 + getPaddingLeft();
        int childCenter = child.getLeft() + child.getWidth() / 2;
        // -1 at one child width to the left of the centre, 1 to the right, clamped beyond.
        float offset = child.getWidth() == 0 ? 0 : (float) (childCenter - center) / child.getWidth();
        offset = Math.max(-1f, Math.min(1f, offset));

        t.clear();
        t.setTransformationType(Transformation.TYPE_MATRIX);
        Matrix matrix = t.getMatrix();
        mCamera.save();
        mCamera.translate(0f, 0f, -MAX_DEPTH * Math.abs(offset));
        mCamera.rotateY(-MAX_ROTATION * offset);
        mCamera.getMatrix(matrix);
        mCamera.restore();
        matrix.preTranslate(-child.getWidth() / 2f, -child.getHeight() / 2f);
        matrix.postTranslate(child.getWidth() / 2f, child.getHeight() / 2f);
        return true;
    }
}

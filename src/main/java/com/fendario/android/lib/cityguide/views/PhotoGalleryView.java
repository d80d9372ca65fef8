package com.fendario.android.lib.cityguide.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.fendario.android.lib.cityguide.R;

/**
 * Full-screen photo gallery: one photo per swipe. A two-finger gesture, or any gesture on a zoomed
 * photo, goes to the shown photo (a ScalableImageView with id photo) instead of the gallery.
 */
public class PhotoGalleryView extends SwipeGalleryView {

    private boolean mPhotoTouch;

    public PhotoGalleryView(Context context) {
        super(context);
    }

    public PhotoGalleryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        View selected = getSelectedView();
        ScalableImageView photo = selected == null ? null : (ScalableImageView) selected.findViewById(R.id.photo);

        if (photo != null && (mPhotoTouch || event.getPointerCount() > 1 || photo.isZoomed())) {
            if (!mPhotoTouch) {
                // The gallery lets go of the gesture and settles on the current photo.
                mPhotoTouch = true;
                MotionEvent cancel = MotionEvent.obtain(event);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                onTouchEvent(cancel);
                cancel.recycle();
            }
            // Coordinates are moved into the photo's own frame.
            float dx = 0;
            float dy = 0;
            for (View v = photo; v != this && v != null; v = (View) v.getParent()) {
                dx += v.getLeft() - v.getScrollX();
                dy += v.getTop() - v.getScrollY();
            }
            MotionEvent photoEvent = MotionEvent.obtain(event);
            photoEvent.offsetLocation(-dx, -dy);
            photo.onTouchEvent(photoEvent);
            photoEvent.recycle();
        }
        else {
            onTouchEvent(event);
        }

        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mPhotoTouch = false;
        }
        return true;
    }
}

package com.fendario.android.lib.cityguide.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Gallery;

/**
 * Gallery of pages: each item fills the gallery, and a swipe moves one page, whatever its speed.
 */
public class SwipeGalleryView extends Gallery {

    public SwipeGalleryView(Context context) {
        super(context);
    }

    public SwipeGalleryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Items inflated without a parent get this, so each one is as large as the gallery.
     */
    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new Gallery.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // A swipe to the right shows the previous page, one to the left the next page.
        int keyCode = velocityX > 0 ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT;
        onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        return true;
    }
}

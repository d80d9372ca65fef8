package com.fendario.android.lib.cityguide.views;

import android.content.Context;
import android.util.AttributeSet;

import com.fendario.android.lib.common.utils.DrawUtils;

/**
 * Gallery of the places of a trip idea: one card per place, a swipe moves one card, and the cards
 * are kept apart by a small gap.
 */
public class TripIdeaGalleryView extends SwipeGalleryView {

    private static final float CARD_SPACING_DIP = 10f;

    public TripIdeaGalleryView(Context context) {
        super(context);
        init();
    }

    public TripIdeaGalleryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setSpacing((int) DrawUtils.getPixelsFromDip(CARD_SPACING_DIP, getResources()));
    }
}

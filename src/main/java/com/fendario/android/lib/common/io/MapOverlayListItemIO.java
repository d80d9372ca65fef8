package com.fendario.android.lib.common.io;

import android.graphics.drawable.Drawable;
import android.widget.ToggleButton;

/**
 * The Class MapOverlayListItemIO.
 */
public class MapOverlayListItemIO
{

    /** The title. */
    public String mTitle;

    /** The image. */
    public Drawable mImage;

    /** The id. */
    public long mId;

    /** The image state. */
    public int mStatePressed;

    /**
     * Paired with mStatePressed. Only the five-argument constructor sets both; otherwise both stay
     * 0.
     */
    public int mStateDefault;

    /**
     * No constructor sets it, so it is null until a caller attaches a button.
     */
    public ToggleButton mToggleButton;

    /**
     * Instantiates a new MapOverlayListItemIO.
     * 
     * @param title
     *            the title
     * @param image
     *            the image
     */
    public MapOverlayListItemIO(String title, Drawable image)
    {
        super();
        mTitle = title;
        mImage = image;
    }

    /**
     * Instantiates a new MapOverlayListItemIO.
     * 
     * @param id
     *            the id
     * @param title
     *            the title
     * @param image
     *            the image
     * @param stateDefault
     *            the default state
     * @param statePressed
     *            the pressed state
     */
    public MapOverlayListItemIO(long id, String title, Drawable image, int stateDefault, int statePressed)
    {
        super();
        mId = id;
        mTitle = title;
        mImage = image;
        // The parameters come as default then pressed, but the fields are assigned pressed first;
        // callers must follow the parameter order.
        mStatePressed = statePressed;
        mStateDefault = stateDefault;
    }
}

package com.fendario.android.lib.common.io;

import android.graphics.drawable.Drawable;

/**
 * The Class BasicListItemIO.
 */
public class BasicListItemIO
{

    /** The title. */
    public String    mTitle;

    /** The right. */
    public String    mTextRight;
    /**
     * Shown at the right edge. No constructor sets it, so callers assign it after construction; it
     * stays null otherwise.
     */
    public Drawable  mImageRight;

    /** The id. */
    public int       mId;

    /** The image. */
    public Drawable  mImage;
    
    /** Any object that needs to be linked to the ListItemIO **/
    public Object mObject;

    /**
     * Instantiates a new BasicListItemIO.
     * 
     * @param title
     *            the title
     * @param image
     *            the image
     */
    public BasicListItemIO(String title, Drawable image)
    {
        // This form leaves mId at 0 and mObject null, so items built with it cannot be told apart
        // by id.
        super();
        mTitle = title;
        mImage = image;
    }

    /**
     * Instantiates a new BasicListItemIO.
     * 
     * @param id
     *            the id
     * @param title
     *            the title
     * @param image
     *            the image
     */
    public BasicListItemIO(int id, String title, Drawable image)
    {
        super();
        mId = id;
        mTitle = title;
        mImage = image;
    }
    
    /**
     * Instantiates a new BasicListItemIO.
     * 
     * @param object
     *            the linked object
     * @param title
     *            the title
     * @param image
     *            the image
     */
    public BasicListItemIO(Object object, String title, Drawable image)
    {
        // mId stays 0 here; mObject carries the link instead.
        super();
        mObject = object;
        mTitle = title;
        mImage = image;
    }
}

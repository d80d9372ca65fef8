package com.fendario.android.lib.common.io;

import android.graphics.drawable.Drawable;

import java.io.Serializable;

/**
 * The Class OtherCityGuidesListItemIO.
 */
public class OtherCityGuidesListItemIO implements Serializable
{

    /** The Constant serialVersionUID. */
    private static final long serialVersionUID = -8222539952505771164L;

    /** The title. */
    public String             mTitle;

    /** The image right. A Drawable is not Serializable, so it is transient and not written. */
    public transient Drawable mImageRight;

    /**
     * The left image is kept as a URL string.
     */
    public String             mImageLeftUrl;

    /** The id. */
    public int                mId;

    /** Whether the user is in this city. */
    public boolean            mIsUserInThisCity           = false;

    /** is installed **/
    public boolean            mIsInstalled                = false;

    /** max bounding box of this city guide **/
    public Double             mMaxLat;
    /**
     * Boxed Double so a missing bound stays null rather than 0.0, which is a real coordinate.
     * Check for null before unboxing.
     */
    public Double             mMaxLon;
    public Double             mMinLat;
    public Double             mMinLon;

    public String             mHeroImageUrl;

    public String             mNormalizedName;

    /**
     * Instantiates a new empty list item.
     */
    public OtherCityGuidesListItemIO()
    {
    }

    /**
     * Instantiates a new list item.
     * 
     * @param id
     *            the id
     * @param title
     *            the title
     * @param imageUrl
     *            the left image url
     */
    public OtherCityGuidesListItemIO(int id, String title, String imageUrl)
    {
        super();
        // The two flags keep their false defaults, and the bounds and hero image URL stay null.
        mId = id;
        mTitle = title;
        mImageLeftUrl = imageUrl;
    }

    /**
     * Instantiates a new list item.
     * 
     * @param title
     *            the title
     * @param imageUrl
     *            the left image url
     */
    public OtherCityGuidesListItemIO(String title, String imageUrl)
    {
        super();
        mTitle = title;
        mImageLeftUrl = imageUrl;
    }
}

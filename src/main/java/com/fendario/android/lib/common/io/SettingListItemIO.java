/*
 * Plain data holder for one settings row; every field is public and set directly by callers.
 */
package com.fendario.android.lib.common.io;

import android.graphics.drawable.Drawable;

/**
 * The Class SettingListItemIO.
 */
public class SettingListItemIO
{

    public Drawable image;

    public String   key;

    public String   title;
    public String   helpText;
    public String   value;

    public int      valueIndex        = 0;

    /** Radio popup. */
    public int      radiopopupArrayResId   = 0;

    /** Checked popup. */
    public int      checkedpopupArrayResId = 0;
    
    /**
     * Boxed, so it stays null rather than false until it is set.
     */
    public Boolean checked;
}

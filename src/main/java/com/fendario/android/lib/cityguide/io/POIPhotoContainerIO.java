package com.fendario.android.lib.cityguide.io;

import com.fendario.android.lib.cityguide.models.MMedia;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One page of the traveller photos of a place with its paging values; cached in a file and passed
 * between the photo screens.
 */
public class POIPhotoContainerIO implements Serializable {

	private static final long serialVersionUID = 1L;

	public int mOffset = 0;
	public int mLimit = 0;
	/** Number of photos the server holds for the place. */
	public int mTotal = 0;
	public ArrayList<MMedia> mPhotos = new ArrayList<MMedia>();
}

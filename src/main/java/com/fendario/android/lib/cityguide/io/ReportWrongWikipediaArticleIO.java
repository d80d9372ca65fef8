package com.fendario.android.lib.cityguide.io;

import java.io.Serializable;

/**
 * A wrong-Wikipedia-article report kept in a file until it can be sent.
 */
public class ReportWrongWikipediaArticleIO implements Serializable {

	private static final long serialVersionUID = 1L;

	public int mPointOfInterestServerId;
	/** When the report was made, in milliseconds. */
	public long mTime;
}

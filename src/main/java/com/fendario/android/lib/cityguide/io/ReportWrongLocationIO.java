package com.fendario.android.lib.cityguide.io;

import java.io.Serializable;

/**
 * A wrong-location report kept in a file until it can be sent.
 */
public class ReportWrongLocationIO implements Serializable {

	private static final long serialVersionUID = 1L;

	public int mPointOfInterestServerId;
	public double mLatitude;
	public double mLongitude;
	/** When the report was made, in milliseconds. */
	public long mTime;
}

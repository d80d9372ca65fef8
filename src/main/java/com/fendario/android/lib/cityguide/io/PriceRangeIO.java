package com.fendario.android.lib.cityguide.io;

import java.io.Serializable;

/**
 * A price range of the search filter; -1 means no bound on that side.
 */
public class PriceRangeIO implements Serializable, Comparable<PriceRangeIO> {

	private static final long serialVersionUID = 1L;

	public int mLowerBound;
	public int mUpperBound;
	/** The "$" label of the range, set when its toggle is built. */
	public String mPriceRangeSymbol;

	public PriceRangeIO(int lowerBound, int upperBound) {
		mLowerBound = lowerBound;
		mUpperBound = upperBound;
	}

	/**
	 * Cheapest first, by lower bound.
	 */
	public int compareTo(PriceRangeIO another) {
		return mLowerBound < another.mLowerBound ? -1 : (mLowerBound == another.mLowerBound ? 0 : 1);
	}
}

/*
 * Wraps a sortable model item with a numeric key whose natural order is descending, so sorting
 * puts the largest mSortNumber first; 5.0 compared with 2.0 returns -1.
 */
package com.fendario.android.lib.cityguide.io;

import com.fendario.android.lib.cityguide.models.ISortableModelObject;

public class SortableModelIO implements Comparable<SortableModelIO> {

	public ISortableModelObject mItem = null;
	public double mSortNumber = 0;

	public int compareTo(SortableModelIO aItem) {
		if (mSortNumber == aItem.mSortNumber) {
			return 0;
		} else if (mSortNumber > aItem.mSortNumber) {
			return -1;
		} else {
			return 1;
		}
	}
}

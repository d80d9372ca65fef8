/*
 * Holds constants for user reviews: two type codes, a language tag, and a lookup from visit labels
 * to TypeOfVisit values.
 */
package com.fendario.android.lib.common.constants;

import com.fendario.android.lib.common.services.thrift.gen.TypeOfVisit;

import java.util.HashMap;

public class UserReviewConst
{
	public static final int POI = 0;
	public static final int TOUR = 1;
	public static final String LANG = "en_US";
	public static final HashMap<String, TypeOfVisit> TYPE_OF_VISIT_MAP = new HashMap<String, TypeOfVisit>();
	static
	{
        TYPE_OF_VISIT_MAP.put("SOLO", TypeOfVisit.SOLO);
        TYPE_OF_VISIT_MAP.put("BUSINESS", TypeOfVisit.BUSINESS);
        TYPE_OF_VISIT_MAP.put("COUPLES", TypeOfVisit.COUPLES);
        TYPE_OF_VISIT_MAP.put("FAMILY", TypeOfVisit.FAMILY);
        // The label "WITH FRIENDS" maps to FRIENDS. Lookups are case-sensitive, and a label not
        // listed returns null.
        TYPE_OF_VISIT_MAP.put("WITH FRIENDS", TypeOfVisit.FRIENDS);
	}
	
}

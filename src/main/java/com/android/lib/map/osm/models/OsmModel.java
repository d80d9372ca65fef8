package com.android.lib.map.osm.models;

import com.android.lib.map.osm.helpers.OsmDatabaseHelper;

/**
 * Holds the tile database that every map view reads its tiles from.
 */
public class OsmModel {

	/**
	 * The open tile database; the application swaps it when another map file is opened.
	 */
	public static OsmDatabaseHelper mDbHelper;
}

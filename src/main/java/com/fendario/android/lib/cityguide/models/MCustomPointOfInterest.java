package com.fendario.android.lib.cityguide.models;

import com.j256.ormlite.table.DatabaseTable;

/**
 * A custom point of interest, stored in the point of interest table.
 */
@DatabaseTable(tableName = "PointOfInterests")
public class MCustomPointOfInterest extends MPointOfInterest {

}

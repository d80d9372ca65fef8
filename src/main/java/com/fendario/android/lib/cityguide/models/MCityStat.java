/*
 * Stores one set of per-city counts (places, tours, transit lines, neighbourhoods and trip ideas)
 * as a "CityStats" row through ORMLite, with a generated local key.
 */
package com.fendario.android.lib.cityguide.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "CityStats")
public class MCityStat extends Model<MCityStat, Integer> {

    @DatabaseField(generatedId = true)
    public int cityStatId;

    /**
     * Every count starts at 0, so a row saved before the numbers are filled stores zeros rather
     * than nulls.
     */
    @DatabaseField
    public long numRestaurants=0;

    @DatabaseField
    public long numHotels=0;

    @DatabaseField
    public long numAttractions=0;

    @DatabaseField
    public long numSelfGuidedTours=0;

    @DatabaseField
    public long numGuidedTours=0;

    @DatabaseField
    public long numBookableGuidedTours=0;

    @DatabaseField
    public long numTransitLines=0;

    @DatabaseField
    public long numNeighbourhoods=0;

    @DatabaseField
    public long numTripIdeas = 0;

    public static MCityStat getById(int id) {
        // The lookup by class and key is delegated to Model.
        return Model.getById(MCityStat.class, id);
    }

    @Override
    public Integer getPrimaryKeyValue() {
        return this.cityStatId;
    }

    @Override
    protected Class<MCityStat> getModelClass() {
        return MCityStat.class;
    }

    @Override
    protected MCityStat getInstance() {
        return this;
    }

}

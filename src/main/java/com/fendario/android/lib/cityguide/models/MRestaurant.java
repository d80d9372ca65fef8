/*
 * A point of interest built from a TALocation and stored in the same PointOfInterests table, with
 * its type set to restaurant. The constructor keeps the known cuisines whose names match and adds
 * a bookable experience when a reservation URL is present. saveCuisines then saves each cuisine
 * and links it to this restaurant through MRestaurantCuisine.
 */
package com.fendario.android.lib.cityguide.models;

import com.j256.ormlite.table.DatabaseTable;
import com.fendario.android.lib.common.services.thrift.gen.SearchEntityType;
import com.fendario.android.lib.common.services.thrift.gen.TACuisine;
import com.fendario.android.lib.common.services.thrift.gen.TALocation;

import java.util.List;

@DatabaseTable(tableName = "PointOfInterests")
public class MRestaurant extends MPointOfInterest {

    public MRestaurant() {
        super();
    }

    public MRestaurant(TALocation aTALocation, List<TACuisine> aCuisines) {
        super(aTALocation);

        // collects the known cuisines matching this restaurant's cuisine names
        List<String> rawCuisines = aTALocation.getCuisines();
        if (rawCuisines != null) {

            // Names are compared trimmed and without case, so " Thai" matches "thai"; a name
            // matching several known cuisines adds each of them.
            for (String rawCuisine : rawCuisines) {
                for (TACuisine taCuisine : aCuisines) {
                    if (taCuisine.cuisine.trim().equalsIgnoreCase(rawCuisine.trim())) {
                        mCuisines.add(new MCuisine(taCuisine));
                    }
                }
            }
        }

        pointOfInterestType = SearchEntityType.RESTAURANT.getValue();

        // A bookable experience is added only when the location has a reservation URL, and it
        // carries the restaurant type.
        if (aTALocation.reserveUrl != null) {
            MBookableExperience bookableExperience = new MBookableExperience();
            bookableExperience.url = aTALocation.reserveUrl;
            bookableExperience.bookableEntityType = pointOfInterestType;
            mBookableExperiences.add(bookableExperience);
        }
    }

    /**
     * pointOfInterestServerId must already be set, since each link row stores it; no link row is
     * written while mCuisines is null.
     */
    public void saveCuisines() {

        if (mCuisines != null) {

            for (MCuisine cuisine : mCuisines) {

                // Called before cuisineId is read, so the link uses the id of the stored cuisine.
                cuisine.saveIfNotExist();

                MRestaurantCuisine poiCuisine = new MRestaurantCuisine();
                poiCuisine.cuisineId = cuisine.cuisineId;
                poiCuisine.pointOfInterestServerId = this.pointOfInterestServerId;
                poiCuisine.saveRestaurantCuisineIfNotExist();
            }
        }
    }

    @Override
    protected MRestaurant getInstance() {
        return this;
    }
}

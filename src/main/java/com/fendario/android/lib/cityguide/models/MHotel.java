/*
 * Turns a server location into a hotel row in the shared PointOfInterests table, tagged with the
 * HOTEL entity type. The row carries the hotel class and the amenity names, plus a bookable
 * experience when rates can be checked. saveAmenities then stores each amenity and a link row
 * tying it to this hotel's server id.
 */
package com.fendario.android.lib.cityguide.models;

import com.j256.ormlite.table.DatabaseTable;
import com.fendario.android.lib.common.services.thrift.gen.SearchEntityType;
import com.fendario.android.lib.common.services.thrift.gen.TAAmenity;
import com.fendario.android.lib.common.services.thrift.gen.TALocation;

import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = "PointOfInterests")
public class MHotel extends MPointOfInterest {

    public MHotel() {
        super();
        // Starting with an empty list lets saveAmenities run on a hotel built without server data,
        // where it simply does nothing.
        mAmenities = new ArrayList<MAmenity>();
    }

    public MHotel(final TALocation taLocation, final List<TAAmenity> allAmenities) {
        super(taLocation);
        pointOfInterestType = SearchEntityType.HOTEL.getValue();
        mAmenities = new ArrayList<MAmenity>();
        hotelClass = taLocation.hotelClass;

        final List<String> amenities = taLocation.getAmenities();
        if (amenities != null) {
            for (String amenity : amenities) {
                mAmenities.add(new MAmenity(amenity));
            }
        }

        // The booking entry copies the hotel's HOTEL type, which is why pointOfInterestType is
        // assigned before this step.
        if (taLocation.isCheckRatesAvailable()) {
            MBookableExperience checkRates = new MBookableExperience();
            checkRates.bookableEntityType = pointOfInterestType;
            mBookableExperiences.add(checkRates);
        }
    }

    /*
     *  Store all associated amenities in the database.
     */
    public void saveAmenities() {
        for (MAmenity amenity : mAmenities) {
            // Runs before the link row is built, because the link copies amenity.amenityId right
            // after this call.
            amenity.saveIfNotExist();

            // create entry for hotel amenity
            final MHotelAmenity poiAmenity = new MHotelAmenity();
            poiAmenity.amenityId = amenity.amenityId;
            poiAmenity.pointOfInterestServerId = this.pointOfInterestServerId;
            poiAmenity.saveHotelAmenityIfNotExist();
        }
    }

    @Override
    protected MHotel getInstance() {
        return this;
    }
}

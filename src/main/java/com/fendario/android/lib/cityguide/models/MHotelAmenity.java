/*
 * Keeps one row per pairing of amenity id and point-of-interest server id in the
 * PointOfInterestsAmenities table, linking amenities to hotels. saveHotelAmenityIfNotExist writes
 * a pairing only when that exact pair is not already stored.
 */
package com.fendario.android.lib.cityguide.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

/**
 * This class defines the relationship between MAmenity and MHotel.
 */
@DatabaseTable(tableName = "PointOfInterestsAmenities")
public class MHotelAmenity extends Model<MHotelAmenity, Integer> {

    @DatabaseField(generatedId = true)
    public int pointOfInterestAmenityId;

    @DatabaseField
    public Integer amenityId;

    @DatabaseField
    public Integer pointOfInterestServerId;

    public MHotelAmenity() { }

    /**
     * Saves a mapping between a point of interest and an amenity
     */
    public void saveHotelAmenityIfNotExist() {
        try {
            final QueryBuilder<MHotelAmenity, Integer> statementBuilder = queryBuilder();
            final Where<MHotelAmenity, Integer> where = statementBuilder.where();
            where.and(where.eq("amenityId", amenityId),
                      where.eq("pointOfInterestServerId", pointOfInterestServerId));
            statementBuilder.setWhere(where);

            // A hit needs both ids to match. When the pair already exists, this object takes that
            // row's id instead of saving a duplicate.
            final MHotelAmenity hotelAmenity = fetchFirst(statementBuilder.prepare());
            if (hotelAmenity == null) {
                this.save();
            } else {
                this.pointOfInterestAmenityId = hotelAmenity.pointOfInterestAmenityId;
            }
        } catch (Exception ex) {
            // Query or save failures are printed and swallowed, and the caller gets no sign of
            // them.
            ex.printStackTrace();
        }
    }

    @Override
    public Integer getPrimaryKeyValue() {
        return pointOfInterestAmenityId;
    }

    @Override
    protected Class<MHotelAmenity> getModelClass() {
        return MHotelAmenity.class;
    }

    @Override
    protected MHotelAmenity getInstance() {
        return this;
    }
}

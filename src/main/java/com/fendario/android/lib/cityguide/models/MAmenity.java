/*
 * Stores amenity names as ORM-mapped rows in the Amenities table with a generated id and offers
 * lookups over them. saveIfNotExist deduplicates by name: it either inserts the row or adopts the
 * id of the row already stored, so callers can read amenityId afterwards either way. Static
 * helpers load every amenity sorted by name and project a list into parallel name and id lists.
 */
package com.fendario.android.lib.cityguide.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = "Amenities")
public class MAmenity extends Model<MAmenity, Integer> {
    @DatabaseField
    public String name;

    @DatabaseField(generatedId = true)
    public int amenityId;

    /**
     * Default Constructor (required for ormlite)
     */
    public MAmenity() {

    }

    public MAmenity(String amenity) {
        name = amenity;
    }

    public MAmenity(int amenityId, String amenity) {
        name = amenity;
        this.amenityId = amenityId;
    }

    /**
     * The match is on the exact name, and if several rows share a name the first one returned
     * supplies the id. Any failure is printed and swallowed, leaving amenityId unchanged, which is
     * 0 for a newly built object.
     */
    public void saveIfNotExist() {
        try {
            QueryBuilder<MAmenity, Integer> qb = this.queryBuilder();
            qb.where().eq("name", name);

            MAmenity existingAmenity = this.fetchFirst(qb.prepare());

            if (existingAmenity == null) {
                this.save();
            } else {
                amenityId = existingAmenity.amenityId;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Integer getPrimaryKeyValue() {
        return amenityId;
    }

    /**
     * A SQLException yields an empty list rather than null, so callers can iterate without a null
     * check.
     */
    public static List<MAmenity> getAll() {
        List<MAmenity> allObj;
        try {
            MAmenity obj = new MAmenity();
            QueryBuilder<MAmenity, Integer> qb = obj.queryBuilder();

            qb.orderBy("name", true);
            allObj = obj.fetchAll(qb.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
            allObj = new ArrayList<MAmenity>();
        }
        return allObj;
    }

    /**
     * Both projections keep the input order, so index i in the name list and in the id list refers
     * to the same amenity.
     */
    public static List<String> getAmenitieNames(List<MAmenity> amenities) {
        List<String> amenitieNames = new ArrayList<String>();
        for (MAmenity amenity : amenities) {
            amenitieNames.add(amenity.name);
        }
        return amenitieNames;
    }

    public static List<Integer> getAmenitieIds(List<MAmenity> amenities) {
        List<Integer> amenitieIds = new ArrayList<Integer>();
        for (MAmenity amenity : amenities) {
            amenitieIds.add(amenity.amenityId);
        }
        return amenitieIds;
    }

    @Override
    protected Class<MAmenity> getModelClass() {
        return MAmenity.class;
    }

    @Override
    protected MAmenity getInstance() {
        return this;
    }
}

/*
 * Link rows between a point of interest, by server id, and a cuisine, one row per pair.
 * saveRestaurantCuisineIfNotExist looks for an existing row with the same pair before inserting,
 * so calling it repeatedly for the same pair does not add duplicates.
 */
package com.fendario.android.lib.cityguide.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "PointOfInterestsCuisines")
public class MRestaurantCuisine extends Model<MRestaurantCuisine, Integer> {

    public static final String CUISINE_FIELD_NAME = "cuisineId";
    public static final String RESTAURANT_FIELD_NAME = "pointOfInterestServerId";

    @DatabaseField(generatedId = true)
    public int pointOfInterestCuisineId;

    @DatabaseField
    public Integer pointOfInterestServerId;

    @DatabaseField
    public Integer cuisineId;

    /**
     * On a match, this instance takes the existing row's generated id instead of saving; otherwise
     * it is inserted. A failure in the query or in the save is printed and leaves this instance
     * unchanged.
     */
    public void saveRestaurantCuisineIfNotExist() {

        try {

            QueryBuilder<MRestaurantCuisine, Integer> statementBuilder = queryBuilder();
            Where<MRestaurantCuisine, Integer> where = statementBuilder.where();
            where.and(where.eq(CUISINE_FIELD_NAME, this.cuisineId),
                    where.eq(RESTAURANT_FIELD_NAME, this.pointOfInterestServerId));

            // Only rows matching both the cuisine id and the point-of-interest id count as
            // existing.
            statementBuilder.setWhere(where);
            MRestaurantCuisine restaurantCuisine = fetchFirst(statementBuilder.prepare());
            if (restaurantCuisine == null) {
                save();
            } else {
                this.pointOfInterestCuisineId = restaurantCuisine.pointOfInterestCuisineId;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public Integer getPrimaryKeyValue() {
        return pointOfInterestCuisineId;
    }

    @Override
    protected Class<MRestaurantCuisine> getModelClass() {
        return MRestaurantCuisine.class;
    }

    @Override
    protected MRestaurantCuisine getInstance() {
        return this;
    }
}

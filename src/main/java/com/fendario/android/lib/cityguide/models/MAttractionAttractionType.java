/*
 * Maps the link table between points of interest and attraction types, with one row per pairing of
 * a point-of-interest server id and an attraction type id. Rows get a generated id.
 * saveAttractionAttractionTypeIfNotExist inserts the pairing only when no row holds both ids;
 * otherwise it copies the existing row's generated id into this object.
 */
package com.fendario.android.lib.cityguide.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "PointOfInterestsAttractionTypes")
public class MAttractionAttractionType extends Model<MAttractionAttractionType, Integer> {
    @DatabaseField
    public Integer pointOfInterestServerId;

    @DatabaseField
    public Integer attractionTypeId;
    
    @DatabaseField(generatedId = true)
    public int pointOfInterestAttractionTypeId;

    public void saveAttractionAttractionTypeIfNotExist() {
        try {
            QueryBuilder<MAttractionAttractionType, Integer> qb = this.queryBuilder();
            Where<MAttractionAttractionType, Integer> where = qb.where();
            where.and(where.eq("attractionTypeId", attractionTypeId), where.eq("pointOfInterestServerId", pointOfInterestServerId));
            qb.setWhere(where);
            MAttractionAttractionType existingAttractionAttractionType = this.fetchFirst(qb.prepare());

            if (existingAttractionAttractionType == null) {
                this.save();
            } else {
                pointOfInterestAttractionTypeId = existingAttractionAttractionType.pointOfInterestAttractionTypeId;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Integer getPrimaryKeyValue() {
        return pointOfInterestAttractionTypeId;
    }

    @Override
    protected Class<MAttractionAttractionType> getModelClass() {
        return MAttractionAttractionType.class;
    }
    @Override
    protected MAttractionAttractionType getInstance() {
        return this;
    }

}

/*
 * MPointOfInterestBookableExperience links a bookable to a point of interest by its server id, one
 * row per pair in PointOfInterestsBookableExperiences. Its save method inserts a link only when no
 * row holds the same pair. Otherwise it takes the stored row's generated id, so saving the same
 * pair again does not create duplicate links.
 */
package com.fendario.android.lib.cityguide.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "PointOfInterestsBookableExperiences")
public class MPointOfInterestBookableExperience extends Model<MPointOfInterestBookableExperience, Integer>{

    public MPointOfInterestBookableExperience() {}

    public void savePointOfInterestBookableExperienceIfNotExist(){
        MPointOfInterestBookableExperience existing;
        try {

            QueryBuilder<MPointOfInterestBookableExperience, Integer> statementBuilder = queryBuilder();

            Where<MPointOfInterestBookableExperience, Integer> where = statementBuilder.where();
            where.and(where.eq("bookableId", this.bookableId), where.eq("pointOfInterestServerId", this.pointOfInterestServerId));
            statementBuilder.setWhere(where);

            existing = fetchFirst(statementBuilder.prepare());

            if (existing == null)
            {
                this.save();
            }else{
                // Only the id is copied; the existing row is not rewritten.
                this.pointOfInterestBookableId = existing.pointOfInterestBookableId;
            }

        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Integer getPrimaryKeyValue() {
        return pointOfInterestBookableId;
    }

    /**
     * This is generated on insert; for an existing pair it is copied from the stored row instead.
     */
    @DatabaseField(generatedId = true)
    public int pointOfInterestBookableId;

    @DatabaseField
    public Integer bookableId;

    @DatabaseField
    public Integer pointOfInterestServerId;

    @Override
    protected Class<MPointOfInterestBookableExperience> getModelClass() {
        return MPointOfInterestBookableExperience.class;
    }

    @Override
    protected MPointOfInterestBookableExperience getInstance() {
        return this;
    }
}

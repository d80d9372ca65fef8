/*
 * MPointOfInterestNeighbourhood links a neighbourhood to a point of interest by its server id,
 * stored in PointOfInterestsNeighbourhoods. Its save method looks for a row with the same
 * neighbourhoodId and pointOfInterestServerId. It inserts only when none is found and otherwise
 * adopts that row's generated id. One point can be linked to several neighbourhoods, but each pair
 * is stored once.
 */
package com.fendario.android.lib.cityguide.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "PointOfInterestsNeighbourhoods")
public class MPointOfInterestNeighbourhood extends Model<MPointOfInterestNeighbourhood, Integer>{

    public MPointOfInterestNeighbourhood() {}

    public void savePointOfInterestNeighbourhoodIfNotExist(){
        MPointOfInterestNeighbourhood pointOfInterestneighborhood;
        try {

            QueryBuilder<MPointOfInterestNeighbourhood, Integer> statementBuilder = queryBuilder();

            Where<MPointOfInterestNeighbourhood, Integer> where = statementBuilder.where();
            where.and(where.eq("neighbourhoodId", this.neighbourhoodId), where.eq("pointOfInterestServerId", this.pointOfInterestServerId));
            statementBuilder.setWhere(where);

            pointOfInterestneighborhood = fetchFirst(statementBuilder.prepare());

            if (pointOfInterestneighborhood == null)
            {
                this.save();
            }else{
                // Only the key is copied, which lets this object stand for the stored row without
                // writing anything.
                this.pointOfInterestNeighbourhoodId = pointOfInterestneighborhood.pointOfInterestNeighbourhoodId;
            }

        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Integer getPrimaryKeyValue() {
        return pointOfInterestNeighbourhoodId;
    }

    /**
     * This is generated by the database when a new pair is inserted.
     */
    @DatabaseField(generatedId = true)
    public int pointOfInterestNeighbourhoodId;

    @DatabaseField
    public Integer neighbourhoodId;

    @DatabaseField
    public Integer pointOfInterestServerId;

    @Override
    protected Class<MPointOfInterestNeighbourhood> getModelClass() {
        return MPointOfInterestNeighbourhood.class;
    }

    @Override
    protected MPointOfInterestNeighbourhood getInstance() {
        return this;
    }
}

/*
 * Stores a latitude and longitude pair, with an optional elevation and timestamp, as a
 * "Coordinates" row. A row can be built from a server Coordinate.
 */
package com.fendario.android.lib.cityguide.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.fendario.android.lib.common.services.thrift.gen.Coordinate;

@DatabaseTable(tableName = "Coordinates")
public class MCoordinate extends Model<MCoordinate, Integer> {

    @DatabaseField(generatedId = true)
    public int coordinateId;

    @DatabaseField
    public double latitude;

    @DatabaseField
    public double longitude;

    /**
     * Boxed types, so elevation and timestamp can be null, unlike the primitive latitude and
     * longitude.
     */
    @DatabaseField
    public Double elevation;

    @DatabaseField
    public Integer timestamp;


    public MCoordinate() {
    }

    public MCoordinate(Coordinate coord) {
        // With a null coord, latitude and longitude stay at 0.0.
        if (coord != null) {
            this.latitude = coord.latitude;
            this.longitude = coord.longitude;
        }
    }

    @Override
    public Integer getPrimaryKeyValue() {
        return this.coordinateId;
    }

    @Override
    protected Class<MCoordinate> getModelClass() {
        return MCoordinate.class;
    }

    @Override
    protected MCoordinate getInstance() {
        return this;
    }

}

/*
 * Stores the address parts of a server Location in the LocationDetails table: city, country,
 * region, street, address, display name and geoname. Rows live under a locally generated id, which
 * getById looks up.
 */
package com.fendario.android.lib.cityguide.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.fendario.android.lib.common.services.thrift.gen.Location;

@DatabaseTable(tableName = "LocationDetails")
public class MLocationDetail extends Model<MLocationDetail, Integer> {

    @DatabaseField(generatedId = true)
    public int locationDetailId;

    @DatabaseField
    public String city;

    @DatabaseField
    public String country;

    @DatabaseField
    public String displayName;

    @DatabaseField
    public String geoname;

    @DatabaseField
    public String region;

    @DatabaseField
    public String street;

    @DatabaseField
    public String address;

    public MLocationDetail() { }

    public static MLocationDetail getById(int aLocationDetailId) {
        return getById(MLocationDetail.class, aLocationDetailId);
    }

    /**
     * Copies each string field as it stands, nulls included. No server id is carried over, so
     * locationDetailId stays 0 until the database assigns one on create.
     */
    public MLocationDetail(final Location taLocation) {
        city = taLocation.city;
        country = taLocation.country;
        displayName = taLocation.displayName;
        geoname = taLocation.geoname;
        region = taLocation.region;
        street = taLocation.street;
        address = taLocation.address;
    }

    @Override
    public Integer getPrimaryKeyValue() {
        return locationDetailId;
    }

    @Override
    protected Class<MLocationDetail> getModelClass() {
        return MLocationDetail.class;
    }

    @Override
    protected MLocationDetail getInstance() {
        return this;
    }
}

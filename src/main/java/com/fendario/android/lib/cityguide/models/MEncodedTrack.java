/*
 * Holds one encoded track in the EncodedTracks table. It is built from the server's EncodedTrack
 * by copying the zoom factor, level count, encoded levels and points, and the elevation-and-time
 * string as they are. Lookups use the locally generated id through getById.
 */
package com.fendario.android.lib.cityguide.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.fendario.android.lib.common.services.thrift.gen.EncodedTrack;

@DatabaseTable(tableName = "EncodedTracks")
public class MEncodedTrack extends Model<MEncodedTrack, Integer> {

    @DatabaseField(generatedId = true)
    public int encodedTrackId;

    @DatabaseField
    public Integer zoomFactor;

    @DatabaseField
    public Integer numLevels;

    @DatabaseField
    public String encodedLevels;

    @DatabaseField
    public String encodedPoints;

    @DatabaseField
    public String elevationAndTime;

    public MEncodedTrack() {}

    public static MEncodedTrack getById(int aEncodedTrackId) {
        return getById(MEncodedTrack.class, aEncodedTrackId);
    }

    /**
     * No server id is copied, so encodedTrackId keeps Java's default 0 until the database assigns
     * one on create.
     */
    public MEncodedTrack(final EncodedTrack aEncodedTrack) {
        zoomFactor = aEncodedTrack.zoomFactor;
        numLevels = aEncodedTrack.numLevels;
        encodedLevels = aEncodedTrack.encodedLevels;
        encodedPoints = aEncodedTrack.encodedPoints;
        elevationAndTime = aEncodedTrack.elevationAndTime;
    }

    @Override
    public Integer getPrimaryKeyValue() {
        return encodedTrackId;
    }

    @Override
    protected Class<MEncodedTrack> getModelClass() {
        return MEncodedTrack.class;
    }

    @Override
    protected MEncodedTrack getInstance() {
        return this;
    }
}

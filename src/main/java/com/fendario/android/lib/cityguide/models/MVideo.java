package com.fendario.android.lib.cityguide.models;

import com.j256.ormlite.table.DatabaseTable;
import com.fendario.android.lib.common.services.thrift.gen.MediaType;
import com.fendario.android.lib.common.services.thrift.gen.Video;

/**
 * Shares the "Medias" table with the other media types; mediaType VIDEO marks these rows.
 */
@DatabaseTable(tableName = "Medias")
public class MVideo extends MMedia {

    /**
     * The server's Video carries no field the app stores, so only the type is set.
     */
    public MVideo(Video video) {
        super();
        mediaType = MediaType.VIDEO.getValue();
    }
}

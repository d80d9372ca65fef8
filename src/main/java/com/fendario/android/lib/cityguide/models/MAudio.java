/*
 * Persists audio items as rows of the shared Medias table, with mediaType set to the audio value
 * by both constructors. The second constructor copies duration, URL, description and title from a
 * server audio record. It converts the source and coordinate only when they are present.
 */
package com.fendario.android.lib.cityguide.models;

import com.j256.ormlite.table.DatabaseTable;
import com.fendario.android.lib.common.services.thrift.gen.Audio;
import com.fendario.android.lib.common.services.thrift.gen.MediaType;

@DatabaseTable(tableName = "Medias")
public class MAudio extends MMedia {

    public MAudio() {
        super();
        mediaType = MediaType.AUDIO.getValue();
    }

    public MAudio(Audio audio) {
        super();
        duration = audio.duration;
        url = audio.mediaUrl;
        description = audio.desc;
        title = audio.title;
        if (audio.source != null) {
            source = audio.source.getValue();
        }
        if (audio.coordinate != null) {
            mCoordinate = new MCoordinate(audio.coordinate);
        }
        mediaType = MediaType.AUDIO.getValue();
    }

    @Override
    protected MAudio getInstance() {
        return this;
    }
}

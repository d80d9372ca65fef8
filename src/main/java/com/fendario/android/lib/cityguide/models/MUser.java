package com.fendario.android.lib.cityguide.models;

import com.j256.ormlite.field.DatabaseField;
import com.fendario.android.lib.common.services.thrift.gen.User;

import java.io.Serializable;

/**
 * A user row of the Users table. The subclasses give userId its prefix ("TA_" or "ET_").
 * Serializable because a picture's author (MMedia.mTAUser) is stored with the cached photo pages.
 */
public abstract class MUser<T> extends Model<T, String> implements Serializable {

    private static final long serialVersionUID = 1L;

    @DatabaseField(id = true)
    public String userId;

    @DatabaseField
    public String username;

    public MUser() {
    }

    public MUser(User aUser) {
        username = aUser.username;
    }

    @Override
    public String getPrimaryKeyValue() {
        return userId;
    }
}

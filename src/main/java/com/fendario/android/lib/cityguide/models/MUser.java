package com.fendario.android.lib.cityguide.models;

import com.j256.ormlite.field.DatabaseField;
import com.fendario.android.lib.common.services.thrift.gen.User;

/**
 * A user row of the Users table. The subclasses give userId its prefix ("TA_" or "ET_").
 */
public abstract class MUser<T> extends Model<T, String> {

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

package com.fendario.android.lib.cityguide.models;

import com.j256.ormlite.table.DatabaseTable;
import com.fendario.android.lib.common.services.thrift.gen.User;

/**
 * User model stored in the Users table.
 */
@DatabaseTable(tableName = "Users")
public class METUser extends MUser<METUser> {

    public METUser() {
        super();
    }

    /**
     * Replaces any userId set by the superclass constructor. For example, objId 42 is stored as
     * "ET_42".
     */
    public METUser(final User aUser) {
        super(aUser);
        // the user id is stored with an "ET_" prefix
        userId = "ET_" + aUser.objId;
    }

    @Override
    protected Class<METUser> getModelClass() {
        return METUser.class;
    }

    @Override
    protected METUser getInstance() {
        return this;
    }
}

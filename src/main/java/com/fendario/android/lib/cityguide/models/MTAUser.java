/*
 * Stores reviewer users in the Users table through MUser, deriving each userId by prefixing the
 * username with "TA_", so "ann" becomes "TA_ann".
 */
package com.fendario.android.lib.cityguide.models;

import com.j256.ormlite.table.DatabaseTable;
import com.fendario.android.lib.common.services.thrift.gen.User;

@DatabaseTable(tableName = "Users")
public class MTAUser extends MUser<MTAUser> {

    public MTAUser() {
    }

    public MTAUser(User aUser) {
        super(aUser);
        userId = "TA_" + aUser.username;
    }

    public MTAUser(String aUserName) {
        userId = "TA_" + aUserName;
        username = aUserName;
    }

    @Override
    protected Class<MTAUser> getModelClass() {
        return MTAUser.class;
    }

    @Override
    protected MTAUser getInstance() {
        return this;
    }

    /**
     * Builds a probe object that carries only the userId and passes it to the instance-based
     * Model.getById overload.
     */
    public static MTAUser getById(String aUserId) {
        MTAUser user = new MTAUser();
        user.userId = aUserId;
        return Model.getById(MTAUser.class, user);
    }
}

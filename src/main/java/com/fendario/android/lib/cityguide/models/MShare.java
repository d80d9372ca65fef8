/*
 * Stores share records in the Shares table, keyed by a generated shareId and tied to an entity by
 * shareEntityType and shareEntityId. The saveOrUpdate methods look for an existing row with the
 * same entity type set, entity id and share type; when one is found they adopt its shareId and
 * call update() in place of save(). The static check methods report whether such a row exists. The
 * fetch methods return rows whose status is PENDING, using ORMLite queries or, for check-ins, a
 * raw join with the checkins table. Each method prints and swallows its errors.
 */
package com.fendario.android.lib.cityguide.models;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;
import com.fendario.android.lib.common.services.thrift.gen.ShareStatusType;
import com.fendario.android.lib.common.services.thrift.gen.ShareType;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = "Shares")
public class MShare extends Model<MShare, Integer> {
    /**
     * The database generates this key, and a new object holds Java's default 0. The saveOrUpdate
     * methods overwrite it with an existing row's id.
     */
    @DatabaseField(generatedId = true)
    public int shareId;
    @DatabaseField
    public String serverResponseId;
    @DatabaseField
    public String publishDate;
    @DatabaseField
    public int shareType;
    @DatabaseField
    public int shareEntityType;
    @DatabaseField
    public int shareEntityId;
    @DatabaseField
    public int status;

    public MShare() {
    }

    public static MShare getById(int aShareId) {
        return Model.getById(MShare.class, aShareId);
    }

    @Override
    protected Class<MShare> getModelClass() {
        return MShare.class;
    }

    @Override
    protected MShare getInstance() {
        return this;
    }

    public void saveOrUpdateMySavesIfExist() {
        try {
            // ORMLite's argument-free and() joins the clause before it with the one after, so the
            // order of calls matters. The query reads (shareEntityType = 2 OR 3) AND shareEntityId
            // = this.shareEntityId AND shareType = this.shareType.
            QueryBuilder<MShare, Integer> sharesQueryBuilder = queryBuilder();
            Where<MShare, Integer> where = sharesQueryBuilder.where();

            // different enabled types
            where.or(where.eq("shareEntityType", 2), where.eq("shareEntityType", 3));

            // make sure the entityid matches
            where.and();
            where.eq("shareEntityId", shareEntityId);

            // different sharetypes
            where.and();
            where.eq("shareType", shareType);

            // pull out the item from the db, id should be unique
            MShare currentShare = fetchFirst(sharesQueryBuilder.prepare());

            // if it exists grab the id and replace otherwise save as normal
            if (currentShare == null) {
                // With no match, this object is inserted as a new row.
                save();
            } else {
                // Copying the found row's key onto this object makes update() target that row,
                // using this object's other field values; e.g. a match with shareId 12 turns this
                // call into an update of row 12.
                shareId = currentShare.shareId;
                update();
            }

        } catch (Exception ex) {
            // Any failure, including an SQLException from the query, is only printed, so the
            // caller cannot tell whether anything was written.
            ex.printStackTrace();
        }
    }

    /**
     * Builds the same (type 2 or 3) AND entity id AND share type query as
     * saveOrUpdateMySavesIfExist, but with a fixed share type constant in place of an instance
     * value. Returns true if any row matches, and false both when none does and when the query
     * throws.
     */
    public static boolean checkSharesForMySaves(int aPointOfInterestId) {
        boolean exists = false;
        try {
            MShare share = new MShare();
            QueryBuilder<MShare, Integer> sharesQueryBuilder = share.queryBuilder();
            Where<MShare, Integer> where = sharesQueryBuilder.where();

            // different enabled types
            where.or(where.eq("shareEntityType", 2), where.eq("shareEntityType", 3));

            // make sure the entityid matches
            where.and();
            where.eq("shareEntityId", aPointOfInterestId);

            // different sharetypes
            where.and();
            where.eq("shareType", ShareType.TRIPADVISOR.getValue());

            // pull out the item from the db, id should be unique
            MShare currentShare = share.fetchFirst(sharesQueryBuilder.prepare());

            exists = currentShare == null? false: true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return exists;
    }

    /**
     * Same check as checkSharesForMySaves, but for entity types 6 or 7 matched against aTourId.
     */
    public static boolean checkSharesForTourSaves(int aTourId) {
        boolean exists = false;
        try {
            MShare share = new MShare();
            QueryBuilder<MShare, Integer> sharesQueryBuilder = share.queryBuilder();
            Where<MShare, Integer> where = sharesQueryBuilder.where();

            // different enabled types
            where.or(where.eq("shareEntityType", 6), where.eq("shareEntityType", 7));

            // make sure the entityid matches
            where.and();
            where.eq("shareEntityId", aTourId);

            // different sharetypes
            where.and();
            where.eq("shareType", ShareType.TRIPADVISOR.getValue());

            // pull out the item from the db, id should be unique
            MShare currentShare = share.fetchFirst(sharesQueryBuilder.prepare());

            exists = currentShare == null? false: true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return exists;
    }

    /**
     * Same upsert as saveOrUpdateMySavesIfExist, but it matches entity type 1 only.
     */
    public void saveOrUpdateCheckInIfExist() {
        try {
            QueryBuilder<MShare, Integer> sharesQueryBuilder = queryBuilder();
            Where<MShare, Integer> where = sharesQueryBuilder.where();

            // different enabled types
            where.eq("shareEntityType", 1);

            // make sure the entityid matches
            where.and();
            where.eq("shareEntityId", shareEntityId);

            // different sharetypes
            where.and();
            where.eq("shareType", shareType);

            // pull out the item from the db, id should be unique

            MShare currentShare = fetchFirst(sharesQueryBuilder.prepare());

            // if it exists grab the id and replace otherwise save as normal
            if (currentShare == null) {
                save();
            } else {
                shareId = currentShare.shareId;
                update();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same upsert, matching entity type 5 only.
     */
    public void saveOrUpdateCustomPOIIfExist() {
        try {
            QueryBuilder<MShare, Integer> sharesQueryBuilder = queryBuilder();
            Where<MShare, Integer> where = sharesQueryBuilder.where();

            // different enabled types
            where.eq("shareEntityType", 5);

            // make sure the entityid matches
            where.and();
            where.eq("shareEntityId", shareEntityId);

            // different sharetypes
            where.and();
            where.eq("shareType", shareType);

            // pull out the item from the db, id should be unique

            MShare currentShare = fetchFirst(sharesQueryBuilder.prepare());

            // if it exists grab the id and replace otherwise save as normal
            if (currentShare == null) {
                save();
            } else {
                shareId = currentShare.shareId;
                update();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The delete is prepared with no WHERE clause, so it targets every row of the Shares table.
     */
    public static void deleteAll() {
        try {
            MShare m = new MShare();
            DeleteBuilder<MShare, Integer> du = m.deleteBuilder();
            m.delete(du.prepare());
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Selects rows of entity type 2, 3, 6 or 7 whose status equals PENDING; ORMLite's or() accepts
     * more than two clauses. Returns null, not an empty list, when an SQLException occurs.
     */
    public static List<MShare> fetchPendingBookmarks() {
        List<MShare> pendingBookmarkShares = null;
        try {
            MShare share = new MShare();
            QueryBuilder<MShare, Integer> sharesQueryBuilder = share.queryBuilder();
            Where<MShare, Integer> where = sharesQueryBuilder.where();

            // different enabled types
            where.or(where.eq("shareEntityType", 2), where.eq("shareEntityType", 3),
                    where.eq("shareEntityType", 6), where.eq("shareEntityType", 7));

            // only pending ones
            where.and();
            where.eq("status", ShareStatusType.PENDING.getValue());

            pendingBookmarkShares = share.fetchAll(sharesQueryBuilder.prepare());
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
        return pendingBookmarkShares;
    }

    /**
     * Returns pending rows for one entity type, ascending by shareType, or null on SQLException.
     */
    public static List<MShare> fetchPendingSharesByShareEntityType(int shareEntityType) {
        List<MShare> pendingShares = null;
        try {
            MShare share = new MShare();
            QueryBuilder<MShare, Integer> sharesQueryBuilder = share.queryBuilder();
            Where<MShare, Integer> where = sharesQueryBuilder.where();
            where.eq("shareEntityType", shareEntityType);
            where.and();
            where.eq("status", ShareStatusType.PENDING.getValue());
            sharesQueryBuilder.orderBy("shareType", true);
            pendingShares = share.fetchAll(sharesQueryBuilder.prepare());
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
        return pendingShares;
    }

    public static List<MShare> fetchPendingSharesForUpdatedCheckins() {
        try {
            List<MShare> shares = new ArrayList<MShare>();
            // The PENDING value is concatenated into the SQL as a number. A row qualifies only
            // when its check-in, matched by shareEntityId = checkInId, has a server id that is
            // neither null nor 0.
            String query = "SELECT s.shareId, s.shareEntityId, s.shareEntityType, s.shareType,s.status FROM shares s, checkins c " +
                    "WHERE s.shareEntityId = c.checkInId and s.shareEntityType = 1 " +
                    "and c.checkInServerId is not null and checkInServerId != 0 " +
                    "and s.status = " + ShareStatusType.PENDING.getValue();

            MShare share = new MShare();
            GenericRawResults<String[]> rawResults = share.queryRaw(query);
            // Each String[] holds the selected columns in SELECT order, from index 0 for shareId
            // to index 4 for status. serverResponseId and publishDate are not selected and stay
            // null.
            for (String[] resultArray : rawResults) {
                MShare share_ = new MShare();
                // new Integer(String) throws NumberFormatException on null or non-numeric text,
                // and the catch below turns that into a null result for the whole call.
                share_.shareId = new Integer(resultArray[0]);
                share_.shareEntityId = new Integer(resultArray[1]);
                share_.shareEntityType = new Integer(resultArray[2]);
                share_.shareType = new Integer(resultArray[3]);
                share_.status = new Integer(resultArray[4]);
                shares.add(share_);
            }
            return shares;
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any failure returns null and drops the rows already read.
            return null;
        }
    }

    @Override
    public Integer getPrimaryKeyValue() {
        return shareId;
    }

}

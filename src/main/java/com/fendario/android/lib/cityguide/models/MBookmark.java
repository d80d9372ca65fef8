/*
 * Keeps a local table of bookmarks, each identified by the pair of an entity type (1 for a
 * location save, 2 for a tour save, 3 treated as a transit stop when listing) and that entity's
 * id, and keeps pending share records in step with them through MShare. Saving or deleting a
 * bookmark first queues a pending TripAdvisor share, plus a Facebook one on save when enabled, and
 * then inserts or removes the bookmark row. A static pass backfills missing TripAdvisor shares for
 * stored bookmarks, and countPendingSaves counts pending ones with raw SQL. getBookmarkList loads
 * every bookmark, splits the ids by type, queries the matching points of interest and tours
 * (optionally inside a bounding box), marks and enriches them, and returns them sorted by ranking.
 */
package com.fendario.android.lib.cityguide.models;

import android.util.Log;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;
import com.fendario.android.lib.common.services.thrift.gen.Save;
import com.fendario.android.lib.common.services.thrift.gen.ShareStatusType;
import com.fendario.android.lib.common.services.thrift.gen.ShareType;
import com.fendario.android.lib.common.services.thrift.gen.TourSave;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.builder.CompareToBuilder;

@DatabaseTable(tableName = "Bookmarks")
public class MBookmark extends Model<MBookmark, Integer> {

    @DatabaseField(generatedId = true)
    public int bookmarkId;

    @DatabaseField
    public int bookmarkServerId;

    /**
     * Holds the bookmarked entity's id (a location id or a tour id), not a type id.
     */
    @DatabaseField
    public int bookmarkEntityTypeId;

    /**
     * 1 for a location save, 2 for a tour save; getBookmarkList also treats 3 as a transit stop.
     */
    @DatabaseField
    public int bookmarkEntityType;

    /**
     * Not a database column, so it is lost on reload; when true, saveAndShareIfNotExist also
     * queues a Facebook share.
     */
    public boolean mIsFBEnabled = false;

    public MBookmark() {
    }

    /**
     * bookmarkEntityType stays 0 here, so callers must set it before saving, looking up or
     * deleting, because those match on the type as well as the id.
     */
    public MBookmark(int aBookmarkEntityTypeId) {
        super();
        this.bookmarkEntityTypeId = aBookmarkEntityTypeId;
    }

    public MBookmark(Save aBookmark)
    {
        this.bookmarkEntityTypeId = aBookmark.locationId;
        this.bookmarkEntityType = 1;
    }

    public MBookmark(TourSave aBookmark)
    {
        this.bookmarkEntityTypeId = aBookmark.tourId;
        this.bookmarkEntityType = 2;

    }

    /**
     * A bookmark counts as existing when both the entity id and the entity type match; if one
     * does, this object takes its id instead of inserting a duplicate.
     */
    public void saveIfNotExist() {
        try {
            QueryBuilder<MBookmark, Integer> QB = this.queryBuilder();
            Where<MBookmark, Integer> where =   QB.where().eq("bookmarkEntityTypeId", this.bookmarkEntityTypeId);
            where.and().eq("bookmarkEntityType", this.bookmarkEntityType);
            MBookmark temp = fetchFirst(QB.prepare());

            if (temp == null) {
                this.save();
            } else {
                this.bookmarkId = temp.bookmarkId;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Share records are written before the bookmark and regardless of whether the bookmark already
     * exists. shareEntityType comes from the caller and uses different numbers than
     * bookmarkEntityType, as setSharesForAllBookmarks shows (tour bookmark 2 maps to share type
     * 6).
     */
    public void saveAndShareIfNotExist(int shareEntityType) {
        MShare tripAdvisorShare = new MShare();
        tripAdvisorShare.shareEntityId = this.bookmarkEntityTypeId;
        tripAdvisorShare.shareEntityType = shareEntityType;
        tripAdvisorShare.shareType = ShareType.TRIPADVISOR.getValue();
        tripAdvisorShare.status = ShareStatusType.PENDING.getValue();
        tripAdvisorShare.saveOrUpdateMySavesIfExist();

        if(mIsFBEnabled) {
            MShare fbShare = new MShare();
            fbShare.shareEntityId = this.bookmarkEntityTypeId;
            fbShare.shareEntityType = shareEntityType;
            fbShare.shareType = ShareType.FACEBOOK.getValue();
            fbShare.status = ShareStatusType.PENDING.getValue();
            fbShare.saveOrUpdateMySavesIfExist();
        }
        saveIfNotExist();
    }

    /**
     * Returns null both when nothing matches and when the query throws.
     */
    public static MBookmark getByEntityTypeAndTypeId(int aBookmarkEntityType, int aBookmarkEntityTypeId) {
        MBookmark bookmark = null;
        try {
            MBookmark bookmarkModel = new MBookmark();
            QueryBuilder<MBookmark, Integer> QB = bookmarkModel.queryBuilder();
            Where<MBookmark, Integer> where =   QB.where().eq("bookmarkEntityTypeId", aBookmarkEntityTypeId);
            where.and().eq("bookmarkEntityType", aBookmarkEntityType);
            bookmark = bookmarkModel.fetchFirst(QB.prepare());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bookmark;
    }


    @Override
    protected Class<MBookmark> getModelClass() {
        return MBookmark.class;
    }

    /**
     * The TripAdvisor share written first carries the same pending status as on save, and no
     * Facebook share is written whatever mIsFBEnabled says. The bookmark delete then matches on
     * entity id and type, and only SQLException is caught here.
     */
    public void delete(int shareEntityType) {
        try {
            MShare tripAdvisorShare = new MShare();
            tripAdvisorShare.shareEntityId = this.bookmarkEntityTypeId;
            tripAdvisorShare.shareEntityType = shareEntityType;
            tripAdvisorShare.shareType = ShareType.TRIPADVISOR.getValue();
            tripAdvisorShare.status = ShareStatusType.PENDING.getValue();
            tripAdvisorShare.saveOrUpdateMySavesIfExist();

            DeleteBuilder<MBookmark, Integer> deleteBuilder = this.deleteBuilder();
            Where<MBookmark, Integer> where =   deleteBuilder.where().eq("bookmarkEntityTypeId", this.bookmarkEntityTypeId);
            where.and().eq("bookmarkEntityType", bookmarkEntityType);
            deleteBuilder.setWhere(where);
            this.delete(deleteBuilder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    /**
     * The delete builder has no where clause, so every bookmark row is removed; share rows are
     * left as they are.
     */
    public static void deleteAll() {
        try {
            MBookmark bookmarkModel = new MBookmark();
            DeleteBuilder<MBookmark, Integer> deleteBuilder = bookmarkModel.deleteBuilder();
            bookmarkModel.delete(deleteBuilder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Integer getPrimaryKeyValue() {
        return bookmarkId;
    }

    public static List<ISortableModelObject> getBookmarkList(){
        return getBookmarkList(null);
    }

    /**
     * Returns -1 when the query fails or yields no row. The raw SQL names the Shares table itself,
     * so the point-of-interest instance only supplies a way to run it, and the counted share
     * entity types are fixed in the string.
     */
    public static long countPendingSaves(){
        long result = -1;
        String  queryString = "SELECT COUNT(*) FROM Shares WHERE shareType="+ ShareType.TRIPADVISOR.getValue() +" and status = "+ ShareStatusType.PENDING.getValue() + " and shareEntityType in ( 3,2,7,6)";
        try {
            MPointOfInterest aPOI = new MPointOfInterest();
            GenericRawResults<String[]> rawResults  = aPOI.queryRaw(queryString);
            Iterator<String[]> itr = rawResults.iterator();
            if(itr.hasNext()){
                String row[] = itr.next();
                // COUNT(*) comes back as text in the first column and is parsed into a number
                // here.
                result = new Long(row[0]);
                System.out.println("Count = "+ result);
            }
            rawResults.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * For each tour bookmark (type 2) without a tour-save share, a pending TripAdvisor share with
     * entity type 6 is written; for each location bookmark (type 1) without a my-saves share, one
     * with entity type 2. Other bookmark types are skipped.
     */
    public static void  setSharesForAllBookmarks() {
        MBookmark bookmarkModel = new MBookmark();
        List<MBookmark> bookmarkList = bookmarkModel.fetchAll();
        try {
            for(MBookmark bookmark : bookmarkList){
                if(bookmark.bookmarkEntityType == 2 && (!MShare.checkSharesForTourSaves(bookmark.bookmarkEntityTypeId))) {
                    MShare tripAdvisorShare = new MShare();
                    tripAdvisorShare.shareEntityId = bookmark.bookmarkEntityTypeId;
                    tripAdvisorShare.shareEntityType = 6;
                    tripAdvisorShare.shareType = ShareType.TRIPADVISOR.getValue();
                    tripAdvisorShare.status = ShareStatusType.PENDING.getValue();
                    tripAdvisorShare.saveOrUpdateMySavesIfExist();
                } else if(bookmark.bookmarkEntityType == 1 &&  (!MShare.checkSharesForMySaves(bookmark.bookmarkEntityTypeId))) {
                    MShare tripAdvisorShare = new MShare();
                    tripAdvisorShare.shareEntityId = bookmark.bookmarkEntityTypeId;
                    tripAdvisorShare.shareEntityType = 2;
                    tripAdvisorShare.shareType = ShareType.TRIPADVISOR.getValue();
                    tripAdvisorShare.status = ShareStatusType.PENDING.getValue();
                    tripAdvisorShare.saveOrUpdateMySavesIfExist();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * bounds is read as [0] northern latitude, [1] eastern longitude, [2] southern latitude, [3]
     * western longitude, all compared strictly. For example, {48.9, 2.4, 48.8, 2.3} keeps rows
     * with 2.3 < longitude < 2.4 and 48.8 < latitude < 48.9; null means no area filter.
     */
    public static List<ISortableModelObject> getBookmarkList(Double[] bounds) {
        long methodStartMS = System.currentTimeMillis();
        List<ISortableModelObject> alResults = new ArrayList<ISortableModelObject>();
        MBookmark bookmarkModel = new MBookmark();
        List<MBookmark> bookmarkList = bookmarkModel.fetchAll();
        ArrayList<String> arrPOIids = new ArrayList<String>();
        ArrayList<String> arrTourids = new ArrayList<String>();
        ArrayList<String> arrTransitStopIds = new ArrayList<String>();

        try {

            // Ids are turned into strings for the IN clauses below.
            for(MBookmark bookmark: bookmarkList) {
                if(bookmark.bookmarkEntityType == 1) {
                    arrPOIids.add(String.valueOf(bookmark.bookmarkEntityTypeId));
                } else if(bookmark.bookmarkEntityType == 2) {
                    arrTourids.add(String.valueOf(bookmark.bookmarkEntityTypeId));
                } else if(bookmark.bookmarkEntityType == 3) {
                    arrTransitStopIds.add(String.valueOf(bookmark.bookmarkEntityTypeId));
                }
            }

            MPointOfInterest poiModel = new MPointOfInterest();
            QueryBuilder<MPointOfInterest, Integer> poiQB = poiModel.queryBuilder();
            Where<MPointOfInterest, Integer> poiWhere = poiQB.where();
            poiWhere.in("pointOfInterestServerId", arrPOIids);
            if (bounds != null) {
                // The argument-less and() joins the IN test to what follows, and the four-argument
                // and() groups the four box tests. The result reads id IN (...) AND (all four
                // bounds).
                poiWhere.and();
                poiWhere.and(poiWhere.gt("longitude", bounds[3]), poiWhere.lt("longitude", bounds[1]), poiWhere.gt("latitude", bounds[2]), poiWhere.lt("latitude", bounds[0]));
            }

            PreparedQuery<MPointOfInterest> poiPreparedQuery = poiQB.prepare();
            List<MPointOfInterest> relatedPOIList = poiModel.query(poiPreparedQuery);
            MPointOfInterest.fetchPOIType(relatedPOIList);
            MPointOfInterest.fetchCheckInForPOIs(relatedPOIList);

            // Every returned row is known to be bookmarked, so the flag is set here instead of
            // being looked up per item.
            for(MPointOfInterest aPoi: relatedPOIList) {
                aPoi.mIsBookmarked = true;
            }

            MPointOfInterest.fetchBookableExperiencesForPOIs(relatedPOIList);

            alResults.addAll(relatedPOIList);

            MTour tourModel = new MTour();
            QueryBuilder<MTour, Integer> tourQB = tourModel.queryBuilder();
            Where<MTour, Integer> tourWhere = tourQB.where();
            // Tours are matched on the tourId column against the ids of type-2 bookmarks, with the
            // same optional box filter as points of interest.
            tourWhere.in("tourId", arrTourids);
            if (bounds != null) {
                tourWhere.and();
                tourWhere.and(tourWhere.gt("longitude", bounds[3]), tourWhere.lt("longitude", bounds[1]), tourWhere.gt("latitude", bounds[2]), tourWhere.lt("latitude", bounds[0]));
            }
            PreparedQuery<MTour> tourPreparedQuery = tourQB.prepare();
            List<MTour> tourList = tourModel.query(tourPreparedQuery);

            for(MTour tour: tourList) {
                tour.mIsBookmarked = true;
            }

            MTour.fetchPictureOverview(tourList);
            alResults.addAll(tourList);

            // Items without a ranking go after all ranked ones, and ranked items are ordered by
            // value. For example, rankings 3, null and 1 end up as 1, 3, null.
            Collections.sort(alResults, new Comparator<ISortableModelObject>() {
                public int compare(ISortableModelObject item1, ISortableModelObject item2) {
                    Integer rank1 = item1.getRanking();
                    Integer rank2 = item2.getRanking();

                    if (rank1 == null && rank2 != null) {
                        return 1;
                    } else if (rank2 == null && rank1 != null) {
                        return -1;
                    } else {
                        return CompareToBuilder.reflectionCompare(rank1, rank2);
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.i("", "getBookmarkList() time = " + (System.currentTimeMillis() - methodStartMS) + " ms");
        return alResults;
    }

    @Override
    protected MBookmark getInstance() {
        return this;
    }
}

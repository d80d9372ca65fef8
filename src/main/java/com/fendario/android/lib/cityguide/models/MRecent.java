/*
 * Keeps one row per viewed point of interest (entity type 1) or tour (entity type 2), with its
 * last log date, the shortest distance seen and per-action counters. Callers log views through
 * logRecentDataAsync, which runs LogRecentDataAsync on a background thread to insert or update the
 * row through getByEntityTypeAndTypeId and setActionIndicatorForRecent. getRecentList turns the
 * newest rows into loaded POI and tour objects. getHaveBeenThere and cleanRecents both weight
 * point-of-interest rows with getHaveBeenThereScore, sorted through getRecentsOrderedByScore.
 * cleanRecents trims the table once it reaches RECENTS_MAX_ROWS.
 */
package com.fendario.android.lib.cityguide.models;

import android.os.AsyncTask;
import android.util.Log;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;
import com.fendario.android.lib.cityguide.CGContext;
import com.fendario.android.lib.cityguide.helpers.CGDistanceHelper;
import com.fendario.android.lib.common.utils.DateUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.builder.CompareToBuilder;

/**
 * Records a recently viewed entity and the actions taken on it.
 */
@DatabaseTable(tableName = "Recents")
public class MRecent extends Model<MRecent, Integer> {

    /**
     * Row count at which cleanRecents starts pruning.
     */
    private static int RECENTS_MAX_ROWS = 400;
    /**
     * Number of top-scoring point-of-interest rows that cleanRecents never deletes, whatever their
     * age.
     */
    private static int RECENTS_MAX_ROWS_BUFFER = 200;
    /**
     * A low-scoring row is deleted only when its log date is more than this many days old.
     */
    private static int RECENTS_DELETE_AFTER_NB_DAYS = 10;

    @DatabaseField(generatedId = true)
    public int recentId;

    /**
     * Server id of the logged entity; which table it refers to depends on recentEntityType.
     */
    @DatabaseField
    public int recentEntityTypeId;

    /**
     * 1 selects a point of interest and 2 a tour in getRecentList; other values are stored but
     * skipped there.
     */
    @DatabaseField
    public int recentEntityType;

    /**
     * Stored as an SQL date string so that datetime(recentLogDate) can order rows in queries.
     */
    @DatabaseField
    public String recentLogDate;

    /**
     * Smallest non-negative distance recorded for this entity; null until an action is logged with
     * a known distance.
     */
    @DatabaseField
    public Integer distance;

    /* ActionIndicators */
    @DatabaseField
    public Integer poiDetailViewCount;

    /**
     * Each counter stays null until its action is first logged, so every reader checks for null
     * before using it.
     */
    @DatabaseField
    public Integer reviewViewCount;

    @DatabaseField
    public Integer mapViewCount;

    @DatabaseField
    public Integer callCount;

    @DatabaseField
    public Integer pointMeThereViewCount;

    @DatabaseField
    public Integer saveCount;

    @DatabaseField
    public Integer bookCount;

    @DatabaseField
    public Integer arrivingCount;

    @DatabaseField
    public Integer checkInCount;

    public MRecent() {
        super();
    }

    public MRecent(int aRecentId) {
        super();
        // The argument is stored as the entity id, not as the generated row id.
        this.recentEntityTypeId = aRecentId;
    }

    /**
     * Returns the first row matching both type and id, or null when none exists or the query
     * throws, so callers cannot tell a failure from a missing row.
     */
    public static MRecent getByEntityTypeAndTypeId(int aRecentEntityType, int aRecentEntityTypeId) {
        MRecent result = null;
        try {
            MRecent rec = new MRecent();
            QueryBuilder<MRecent, Integer> statementBuilder = rec.queryBuilder();
            Where<MRecent, Integer> where = statementBuilder.where();
            where.and(where.eq("recentEntityType", aRecentEntityType), where.eq("recentEntityTypeId", aRecentEntityTypeId));
            result = rec.fetchFirst(statementBuilder.prepare());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Assynchronously logs this recent
     */
    public static void logRecentDataAsync(int aRecentEntityType, int aRecentEntityTypeId) {
        // LogRecentDataAsync is an inner class, so an instance is needed only to create the task;
        // the task does not write to this instance.
        MRecent rec = new MRecent();
        rec.new LogRecentDataAsync().execute(aRecentEntityType, aRecentEntityTypeId);
    }

    /**
     * Assynchronously logs this recent + adds an action Indicator.
     */
    public static void logRecentDataAsync(int aRecentEntityType, int aRecentEntityTypeId, int aActionIndicator) {
        MRecent rec = new MRecent();
        // The third argument selects which counter is bumped; see setActionIndicatorForRecent for
        // the codes.
        rec.new LogRecentDataAsync().execute(aRecentEntityType, aRecentEntityTypeId, aActionIndicator);
    }

    /**
     * Returns up to aNbRows loaded POIs and tours, newest log first, each with its bookmark and
     * its bookable experience or picture overview fetched.
     */
    public static List<ISortableModelObject> getRecentList(long aNbRows) {
        List<ISortableModelObject> result = new ArrayList<>();

        MRecent rec = new MRecent();
        QueryBuilder<MRecent, Integer> statementBuilder = rec.queryBuilder();
        // datetime() turns the stored date string into a value that can be compared, so the order
        // is by time rather than by string order.
        statementBuilder.orderByRaw(" datetime(recentLogDate) desc");
        statementBuilder.limit(aNbRows);

        List<MRecent> recents = null;
        try {
            recents = rec.fetchAll(statementBuilder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }

        try {
            // If the fetch failed, recents is null; the resulting exception is caught below and an
            // empty list is returned.
            for (MRecent recent : recents) {
                // Any exception inside the loop stops it, so the result holds only the entities
                // added before the failure.
                if (recent.recentEntityType == 1) {
                    MPointOfInterest poi = MPointOfInterest.getById(recent.recentEntityTypeId);
                    poi.fetchBookmark();
                    poi.fetchBookableExperience();
                    result.add(poi);
                } else if (recent.recentEntityType == 2) {
                    MTour tour = MTour.getById(recent.recentEntityTypeId);
                    tour.fetchBookmark();
                    tour.fetchPictureOverview();
                    result.add(tour);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Sorts rawRecents in place by score, highest first, then removes rows below minScore when
     * minScore is positive. The same list is returned. Each row's POI is found by matching
     * recentEntityTypeId to pointOfInterestServerId, and its grid count is read from
     * poisUserLocations.
     */
    private static List<MRecent> getRecentsOrderedByScore(int minScore, List<MRecent> rawRecents, final Map<MPointOfInterest, Integer> poisUserLocations) throws Exception {

        // sort recents by score
        final Map<Integer, MPointOfInterest> poisMap = new HashMap<>();
        // Indexes the POIs by server id, so each comparison can find a row's POI without scanning
        // the key set.
        for (MPointOfInterest poi : poisUserLocations.keySet()) {
            poisMap.put(poi.pointOfInterestServerId, poi);
        }

        Collections.sort(rawRecents, new Comparator<MRecent>() {
            @Override
            public int compare(MRecent o1, MRecent o2) {

                MPointOfInterest o1Poi = poisMap.get(o1.recentEntityTypeId);
                MPointOfInterest o2Poi = poisMap.get(o2.recentEntityTypeId);
                int o1Score = o1.getHaveBeenThereScore(o1Poi, poisUserLocations.get(o1Poi));
                int o2Score = o2.getHaveBeenThereScore(o2Poi, poisUserLocations.get(o2Poi));

                // Negating the comparison gives descending order, e.g. scores 27 and 110 put the
                // 110 row first.
                return (CompareToBuilder.reflectionCompare(o1Score, o2Score) * -1);
            }
        });

        // remove recents from list if they have a score below a cretain threashold
        if (minScore > 0) {
            Iterator<MRecent> recentIterator = rawRecents.iterator();
            while (recentIterator.hasNext()) {
                MRecent recent = recentIterator.next();
                MPointOfInterest poi = poisMap.get(recent.recentEntityTypeId);
                if (recent.getHaveBeenThereScore(poi, poisUserLocations.get(poi)) < minScore) {
                    recentIterator.remove();
                }
            }
        }

        return rawRecents;
    }

    /**
     * Returns the POIs of point-of-interest rows that have at least one detail view, highest score
     * first, capped at aNbRows when aNbRows is positive.
     */
    public static List<MPointOfInterest> getHaveBeenThere(int minScore, int aNbRows) {
        List<MPointOfInterest> result = new ArrayList<>();

        List<Integer> poiIds = new ArrayList<>();

        long time = System.currentTimeMillis();

        try {
            MRecent rec = new MRecent();
            QueryBuilder<MRecent, Integer> statementBuilder = rec.queryBuilder();
            Where<MRecent, Integer> where = statementBuilder.where();
            where.and(where.eq("recentEntityType", 1),
                    where.isNotNull("poiDetailViewCount"),
                    where.gt("poiDetailViewCount", new Integer(0)));
            PreparedQuery<MRecent> preparedQuery = statementBuilder.prepare();
            List<MRecent> recents = rec.fetchAll(preparedQuery);

            for (MRecent recent : recents) {
                poiIds.add(recent.recentEntityTypeId);
            }

            List<MPointOfInterest> pois = MPointOfInterest.getPointOfInterests(poiIds);

            // Counts of recorded user locations per POI; a positive count adds 10 to that POI's
            // score.
            Map<MPointOfInterest, Integer> poisUserLocations = CGContext.getInstance().mLocationListener.getUserLocationRecorder().getGridCountForLocation(pois);

            recents = getRecentsOrderedByScore(minScore, recents, poisUserLocations);

            int nbRows = 0;
            // Walks the rows in score order, so the result keeps the ranking while each row is
            // mapped back to its loaded POI.
            for (MRecent recent : recents) {

                // A zero or negative aNbRows means no limit.
                if (aNbRows > 0 && nbRows >= aNbRows) {
                    break;
                }

                // Rows whose POI did not load add nothing and do not count towards the limit.
                for (MPointOfInterest poi : pois) {
                    if (poi.pointOfInterestServerId == recent.recentEntityTypeId) {
                        result.add(poi);
                        nbRows++;
                        break;
                    }
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Logs only how long the lookup took.
        Log.i("", "getRecentList(" + aNbRows + ")  time = " + (System.currentTimeMillis() - time) + "ms");
        return result;
    }

    /**
     * Logs a recent asynchronously, creating it or updating the existing one.
     */
    private class LogRecentDataAsync extends AsyncTask<Integer, Void, Void> {

        @Override
        protected Void doInBackground(Integer... anArgs) {

            try {

                int aRecentEntityType = anArgs[0];
                int aRecentEntityTypeId = anArgs[1];

                int actionIndicator = 0;
                if (anArgs.length > 2 && anArgs[2] != null) {
                    actionIndicator = anArgs[2];
                }

                // -1 means unknown distance; it is replaced only for points of interest that load.
                int distance = -1;
                if (aRecentEntityType == 1) {  // TODO add log for map

                    MPointOfInterest poi = MPointOfInterest.getById(aRecentEntityTypeId);
                    if (poi != null) {
                        distance = CGDistanceHelper.getDistanceBetweenCurrentLocationAndPOI(poi);
                    }
                }

                MRecent recentInDb = MRecent.getByEntityTypeAndTypeId(aRecentEntityType, aRecentEntityTypeId);
                // First log of this entity inserts a new row; later logs update the existing row,
                // so there is one row per entity.
                if (recentInDb == null) {

                    MRecent recent = new MRecent();
                    recent.recentLogDate = DateUtil.longToSqlDateFormat(System.currentTimeMillis());
                    recent.recentEntityType = aRecentEntityType;
                    recent.recentEntityTypeId = aRecentEntityTypeId;

                    if (actionIndicator > 0) {
                        // Distance is recorded only together with an action, so an indicator of 0
                        // never stores a distance.
                        setActionIndicatorForRecent(recent, actionIndicator, distance);
                    }

                    recent.save();

                } else {
                    // Each log moves the row to the front of getRecentList's date order.
                    recentInDb.recentLogDate = DateUtil.longToSqlDateFormat(System.currentTimeMillis());

                    if (actionIndicator > 0) {
                        setActionIndicatorForRecent(recentInDb, actionIndicator, distance);
                    }

                    recentInDb.save();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return null;
        }
    }

    /**
     * Removes recents that have the lowest score and are older than 10 days.
     */
    public static void cleanRecents() throws Exception, OutOfMemoryError {

        long time = System.currentTimeMillis();
        List<MRecent> recentsWithLowScore;

        List<MRecent> recents = null;
        List<Integer> poiIds = new ArrayList<>();
        List<Integer> recentIdsToDelete = new ArrayList<>();

        MRecent r = new MRecent();
        long countRows = r.countOf();

        Log.i("cleanRecents()", "cleanRecents() countRows = " + countRows);

        // Number of rows exceeded
        if (countRows >= RECENTS_MAX_ROWS) {

            MRecent rec = new MRecent();
            QueryBuilder<MRecent, Integer> statementBuilder = rec.queryBuilder();
            statementBuilder.where().eq("recentEntityType", 1);
            recents = rec.fetchAll(statementBuilder.prepare());

            for (MRecent recent : recents) {
                poiIds.add(recent.recentEntityTypeId);
            }

            List<MPointOfInterest> pois = MPointOfInterest.getPointOfInterests(poiIds);

            Map<MPointOfInterest, Integer> poisUserLocations = CGContext.getInstance().mLocationListener.getUserLocationRecorder().getGridCountForLocation(pois);

            recents = getRecentsOrderedByScore(0, recents, poisUserLocations);
            // The POI lists are no longer needed once scores are sorted.
            pois.clear();
            poiIds.clear();

            // Rows past the first RECENTS_MAX_ROWS_BUFFER by score; empty when there are no more
            // rows than the buffer.
            recentsWithLowScore = recents.subList(Math.min(RECENTS_MAX_ROWS_BUFFER, recents.size()), recents.size());

            for (MRecent recentWithLowScore : recentsWithLowScore) {

                Long dateInMilli = DateUtil.sqlDateToMilli(recentWithLowScore.recentLogDate);
                // Rows whose date cannot be parsed, or whose day count is null, are kept.
                if (dateInMilli != null) {
                    Long daysBetween = DateUtil.daysBetween(dateInMilli, System.currentTimeMillis());
                    if (daysBetween != null && daysBetween > RECENTS_DELETE_AFTER_NB_DAYS) {
                        recentIdsToDelete.add(recentWithLowScore.recentId);
                    }
                }
            }

            if (recentIdsToDelete.size() > 0) {

                MRecent recentToDelete = new MRecent();
                DeleteBuilder<MRecent, Integer> deleteBuilder = recentToDelete.deleteBuilder();

                Where<MRecent, Integer> deleteWhere = deleteBuilder.where();
                deleteWhere.in("recentId", recentIdsToDelete);
                recentToDelete.delete(deleteBuilder.prepare());

                Log.i("cleanRecents()", "cleanRecents() Nb recent deleted = " + recentIdsToDelete.size() + "  recents with low scrore = " + recentsWithLowScore.size());
                Log.i("cleanRecents()", "cleanRecents() time = " + (System.currentTimeMillis() - time) + "ms");
            }
        }
    }

    /**
     * Clears every action counter on the point-of-interest row but keeps its date and distance, so
     * it stays in getRecentList but drops out of getHaveBeenThere, which needs poiDetailViewCount
     * > 0.
     */
    public static void resetRecentActionIndicatorForPOI(int poiId) {

        try {
            MRecent recent = MRecent.getByEntityTypeAndTypeId(1, poiId);
            if (recent != null) {

                recent.poiDetailViewCount = null;
                recent.reviewViewCount = null;
                recent.mapViewCount = null;
                recent.callCount = null;
                recent.pointMeThereViewCount = null;
                recent.saveCount = null;
                recent.bookCount = null;
                recent.arrivingCount = null;
                recent.checkInCount = null;
                recent.save();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // TODO refactor out score and inject
    public int getHaveBeenThereScore(MPointOfInterest aPOI, Integer gridLocationCount) {
        int score = 0;

        score += (poiDetailViewCount != null && poiDetailViewCount > 0) ? poiDetailViewCount : 0;
        score += (reviewViewCount != null && reviewViewCount > 0) ? reviewViewCount : 0;
        score += (mapViewCount != null && mapViewCount > 0) ? 2 * mapViewCount : 0;
        score += (callCount != null && callCount > 0) ? 10 : 0;
        score += (pointMeThereViewCount != null && pointMeThereViewCount > 0) ? 10 * pointMeThereViewCount : 0;
        score += (saveCount != null && saveCount > 0) ? 10 : 0;
        score += (bookCount != null && bookCount > 0) ? 10 : 0;

        score += (arrivingCount != null && arrivingCount > 0) ? 100 : 0;
        score += (checkInCount != null && checkInCount > 0) ? 100 : 0;

        score += (gridLocationCount != null && gridLocationCount > 0) ? 10 : 0;

        return score;
    }

    /**
     * Codes: 1 review, 2 map, 3 call, 4 point me there, 5 save, 6 detail view, 7 book, 8 arriving,
     * 9 check in; any other code changes no counter.
     */
    private void setActionIndicatorForRecent(MRecent aRecent, int aActionIndicator, int distance) {

        if (aActionIndicator == 3) {
            aRecent.callCount = aRecent.callCount != null ? aRecent.callCount + 1 : 1;
        } else if (aActionIndicator == 2) {
            aRecent.mapViewCount = aRecent.mapViewCount != null ? aRecent.mapViewCount + 1 : 1;
        } else if (aActionIndicator == 4) {
            aRecent.pointMeThereViewCount = aRecent.pointMeThereViewCount != null ? aRecent.pointMeThereViewCount + 1 : 1;
        } else if (aActionIndicator == 1) {
            aRecent.reviewViewCount = aRecent.reviewViewCount != null ? aRecent.reviewViewCount + 1 : 1;
        } else if (aActionIndicator == 5) {
            // Save is set to 1 rather than incremented; the score treats it only as present or
            // absent.
            aRecent.saveCount = 1;
        } else if (aActionIndicator == 6) {
            aRecent.poiDetailViewCount = aRecent.poiDetailViewCount != null ? aRecent.poiDetailViewCount + 1 : 1;
        } else if (aActionIndicator == 7) {
            aRecent.bookCount = aRecent.bookCount != null ? aRecent.bookCount + 1 : 1;
        } else if (aActionIndicator == 8) {
            aRecent.arrivingCount = aRecent.arrivingCount != null ? aRecent.arrivingCount + 1 : 1;
        } else if (aActionIndicator == 9) {
            aRecent.checkInCount = aRecent.checkInCount != null ? aRecent.checkInCount + 1 : 1;
        }

        // Keeps the smallest known distance, e.g. stored 500 with new 300 gives 300, while a new
        // 800 leaves 500; a -1 never overwrites.
        if (distance > -1 && aRecent.distance == null) {
            aRecent.distance = distance;
        } else if (distance > -1 && (aRecent.distance != null) && (distance < aRecent.distance)) {
            aRecent.distance = distance;
        }
    }

    @Override
    public Integer getPrimaryKeyValue() {
        return recentId;
    }

    @Override
    protected Class<MRecent> getModelClass() {
        return MRecent.class;
    }

    @Override
    protected MRecent getInstance() {
        return this;
    }
}

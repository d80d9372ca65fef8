/*
 * Stores user check-ins in the local "CheckIns" table through ORMLite and links each one to a
 * point of interest, a picture and share records. A row is built either empty or from a server
 * CheckIn, and building from a CheckIn may first create and save a custom point of interest. The
 * save methods then store the row and attach a share keyed by the local checkInId. Transient
 * fields (mPicture, mPointOfInterest, mShares and the image fields) are not columns and are filled
 * only by the fetch methods or by the caller. entityType decides how entityId is read: for
 * SearchEntityType.POI it holds a point-of-interest server id, and for 131072 it holds a local
 * pointOfInterestId.
 */
package com.fendario.android.lib.cityguide.models;

import android.graphics.Bitmap;
import android.util.Log;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;
import com.fendario.android.lib.cityguide.helpers.UserLoginHelper;
import com.fendario.android.lib.common.services.thrift.gen.CheckIn;
import com.fendario.android.lib.common.services.thrift.gen.MediaType;
import com.fendario.android.lib.common.services.thrift.gen.SearchEntityType;
import com.fendario.android.lib.common.services.thrift.gen.ShareStatusType;
import com.fendario.android.lib.common.services.thrift.gen.ShareType;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.builder.CompareToBuilder;

@DatabaseTable(tableName = "CheckIns")
public class MCheckIn extends Model<MCheckIn, Integer> {

    /**
     * Local key generated by the database. Share rows and check-in media point back at it, so a
     * save must set it before those rows are written.
     */
    @DatabaseField(generatedId = true)
    public int checkInId;

    /**
     * Zero means the check-in is not yet known to the server. The pending-count and pending-fetch
     * queries also treat null as not yet sent.
     */
    @DatabaseField
    public int checkInServerId;

    /**
     * Holds the server's actionTime string. List queries order by this column descending, so
     * ordering follows the string's sort order.
     */
    @DatabaseField
    public String date;

    @DatabaseField
    public String comment;

    /**
     * Read together with entityType: it is a point-of-interest server id for POI check-ins and a
     * local pointOfInterestId for type 131072.
     */
    @DatabaseField
    public int entityId;

    @DatabaseField
    public int entityType;

    /**
     * The CheckIn constructor does not set these; custom-place coordinates go onto the created
     * point of interest instead.
     */
    @DatabaseField
    public double latitude;

    @DatabaseField
    public double longitude;

    /**
     * Only the CheckIn constructor sets this, from UserLoginHelper; the no-argument constructor
     * leaves it null.
     */
    @DatabaseField
    public String userId;

    /**
     * Not persisted. It is filled by fetchPicture, fetchPictures or the CheckIn constructor, and
     * written by saveAllOnlyIfNotExists.
     */
    public MMedia mPicture = null;
    public Bitmap mImagePreview = null;
    public File mImageFile = null;
    public MPointOfInterest mPointOfInterest = null;
    /**
     * Not persisted. The no-argument constructor starts it empty, the CheckIn constructor leaves
     * it null, and fetchShares replaces it.
     */
    public List<MShare> mShares = null;

    public MCheckIn() {
        // saveAll appends to this list, so it must be non-null before that call.
        this.mShares = new ArrayList<MShare>();
    }

    /**
     * Copies the server check-in and resolves its place. For a custom location this may write an
     * MLocationDetail and an MPointOfInterest to the database as a side effect.
     */
    public MCheckIn(CheckIn checkIn) {
        this.checkInServerId = checkIn.objId;
        this.comment = checkIn.comment;
        this.date = checkIn.actionTime;
        this.userId = UserLoginHelper.getUserId();

        if (checkIn.pictures != null) {
            // Only the last entry of the pictures list is kept; for example, with three pictures
            // it takes the one at index 2.
            if (checkIn.pictures.size() > 0)
            this.mPicture = new MPicture(checkIn.pictures.get(checkIn.pictures.size()-1));
        }

        if (checkIn.location != null) {
            this.entityId = checkIn.location.locationId;
            // For a known location, entityId is the server locationId, which is later matched
            // against pointOfInterestServerId.
            this.entityType = SearchEntityType.POI.getValue();
        } else {
            // custom point of interest
            this.entityType = 131072;
            // Reuses an existing local custom POI with the same server id, so importing the same
            // location again does not create another row.
            MPointOfInterest customPOI = MPointOfInterest.getCustomPOIByServerId(checkIn.customLocation.objId);
            if (customPOI == null) {
                MPointOfInterest poi = new MPointOfInterest();
                poi.pointOfInterestServerId = checkIn.customLocation.objId;
                poi.pointOfInterestType = 131072;
                // When the custom location has no location block, the POI coordinates stay at 0.0.
                if (checkIn.customLocation.location != null) {
                    poi.latitude = checkIn.customLocation.location.coordinate.latitude;
                    poi.longitude = checkIn.customLocation.location.coordinate.longitude;
                }
                poi.name = checkIn.customLocation.name;
                poi.numReviews = 0;
                System.out.println(poi.name);

                if (checkIn.customLocation.location != null) {
                    if (checkIn.customLocation.location.address != null && checkIn.customLocation.location.address.length() > 0) {
                        MLocationDetail locationDetail = new MLocationDetail();
                        locationDetail.address = checkIn.customLocation.location.address;
                        // Saved before the POI so that the generated locationDetailId can be
                        // stored on it.
                        locationDetail.save();
                        poi.locationDetailId = locationDetail.locationDetailId;
                    }
                }
                // Must run before pointOfInterestId is read, because that generated key is what
                // the check-in stores as entityId.
                poi.save();
                this.entityId = poi.pointOfInterestId;
            } else {
                this.entityId = customPOI.pointOfInterestId;
            }
        }
    }

    public static MCheckIn getById(int id) {
        return Model.getById(MCheckIn.class, id);
    }


    /**
     * Writes this row, then records a PENDING share for it with shareEntityType 1. Any exception
     * is printed and swallowed, so a failed save still returns normally.
     */
    public void saveAndShare() {
        try {

            save();
            MShare tripAdvisorShare = new MShare();

            // Read after save() so it holds the generated key rather than 0.
            tripAdvisorShare.shareEntityId = this.checkInId;
            tripAdvisorShare.status = ShareStatusType.PENDING.getValue();
            tripAdvisorShare.shareType = ShareType.TRIPADVISOR.getValue();
            tripAdvisorShare.shareEntityType = 1;

            tripAdvisorShare.saveOrUpdateCheckInIfExist();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks for a stored row with the same server id or local id and takes over its checkInId. It
     * then saves and adds the same PENDING share as saveAndShare.
     */
    public void saveAllIfNotExists() {
        try {
            QueryBuilder<MCheckIn, Integer> checkInQueryBuilder = this.queryBuilder();

            Where<MCheckIn, Integer> checkInWhere = checkInQueryBuilder.where();

            // A match on either the server id (when set) or the local id counts as the same check-in.
            if (this.checkInServerId != 0) {
                checkInWhere.or(checkInWhere.eq("checkInServerId",this.checkInServerId),checkInWhere.eq("checkInId",this.checkInId));
            } else {
                checkInWhere.eq("checkInId",this.checkInId);
            }

            PreparedQuery<MCheckIn> checkInPreparedQuery = checkInQueryBuilder.prepare();

            MCheckIn checkIn = fetchFirst(checkInPreparedQuery);

            if(checkIn==null){
                this.save();
            }
            else {
                // Adopting the stored key means the following save() uses that row's key rather
                // than this object's. For example, a server copy with checkInServerId 42 that is
                // found as local row 7 is saved with checkInId 7.
                this.checkInId = checkIn.checkInId;
                this.save();
            }

            MShare tripAdvisorShare = new MShare();

            tripAdvisorShare.shareEntityId = this.checkInId;
            tripAdvisorShare.status = ShareStatusType.PENDING.getValue();
            tripAdvisorShare.shareType = ShareType.TRIPADVISOR.getValue();
            tripAdvisorShare.shareEntityType = 1;

            tripAdvisorShare.saveOrUpdateCheckInIfExist();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Does the same lookup and save as saveAllIfNotExists, then also saves the picture under this
     * checkInId. When the flag is set it records a share with status SUCCESS; no PENDING share is
     * added here.
     */
    public void saveAllOnlyIfNotExists(boolean isFacebookShared) {
        try {
            QueryBuilder<MCheckIn, Integer> checkInQueryBuilder = this.queryBuilder();

            Where<MCheckIn, Integer> checkInWhere = checkInQueryBuilder.where();

            // Without a server id only the local key can identify the row, and a new object has
            // checkInId 0 here.
            if (this.checkInServerId != 0) {
                checkInWhere.or(checkInWhere.eq("checkInServerId",this.checkInServerId),checkInWhere.eq("checkInId",this.checkInId));
            } else {
                checkInWhere.eq("checkInId",this.checkInId);
            }

            PreparedQuery<MCheckIn> checkInPreparedQuery = checkInQueryBuilder.prepare();

            MCheckIn checkIn = fetchFirst(checkInPreparedQuery);

            if(checkIn==null){
                this.save();
            }
            else {
                this.checkInId = checkIn.checkInId;
                this.save();
            }

            if (this.mPicture != null) {
                // The picture's entityTypeId is the owning check-in's local key, which is the
                // column fetchPicture and fetchPictures filter on.
                this.mPicture.entityTypeId = this.checkInId;
                Log.i("Checkins", "getting......checkins......"+this.checkInId + " ");
                System.out.println("Still there"+this.mPicture.smallPicture + " " +this.mPicture.largePicture);
                this.mPicture.saveIfNotExists();
            }


            if(isFacebookShared){
                MShare facebookShare = new MShare();

                facebookShare.shareEntityId = this.checkInId;
                facebookShare.status = ShareStatusType.SUCCESS.getValue();
                facebookShare.shareType = ShareType.FACEBOOK.getValue();
                facebookShare.shareEntityType = 1;

                facebookShare.saveOrUpdateCheckInIfExist();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the points of interest that have check-ins, optionally limited to a box, each tagged
     * with a matching check-in and sorted by ranking. bounds is read as [maxLatitude,
     * maxLongitude, minLatitude, minLongitude] with strict comparisons, and null means no limit.
     * On failure the error is printed and the list collected so far, possibly empty, is returned.
     */
    public static List<ISortableModelObject> getListCheckIns(final Double[] bounds) {
        long time = System.currentTimeMillis();
        List<ISortableModelObject> resultList = new ArrayList<ISortableModelObject>();
        try {

            // Two id sets are kept because the two entity types key into different POI columns:
            // server ids for POI, local ids for custom places.
            Set<Integer> poiSet = new HashSet<Integer>();
            Set<Integer> poiIdSet = new HashSet<Integer>();

            List<MCheckIn> checkInList = getListCheckIns();

            for (MCheckIn checkIn : checkInList) {
                if (checkIn.entityType == SearchEntityType.POI.getValue()) {
                    poiSet.add(Integer.valueOf(checkIn.entityId));
                }

                if (checkIn.entityType == 131072) {
                    poiIdSet.add(Integer.valueOf(checkIn.entityId));
                }

            }

            MPointOfInterest poi = new MPointOfInterest();

            QueryBuilder<MPointOfInterest, Integer> poiQueryBuilder = poi.queryBuilder();

            Where<MPointOfInterest, Integer> poiWhere = poiQueryBuilder.where();

            // The first query fetches regular POIs by server id and excludes custom ones.
            poiWhere.in("pointOfInterestServerId", poiSet);
            poiWhere.and();
            poiWhere.ne("pointOfInterestType", 131072);

            if (bounds != null) {
                poiWhere.and();
                // Example: bounds {10, 20, 5, 15} keeps points with 15 < longitude < 20 and 5 <
                // latitude < 10.
                poiWhere.and(poiWhere.gt("longitude", bounds[3]), poiWhere.lt("longitude", bounds[1]), poiWhere.gt("latitude", bounds[2]), poiWhere.lt("latitude", bounds[0]));
            }

            PreparedQuery<MPointOfInterest> poiPreparedQuery = poiQueryBuilder.prepare();

            List<MPointOfInterest> poiList = poi.query(poiPreparedQuery);


            // The same builder is reused; clearing the where resets it for the custom-POI query.
            poiWhere.clear();
            poiWhere.in("pointOfInterestId", poiIdSet);
            poiWhere.and();
            poiWhere.eq("pointOfInterestType", 131072);
            if (bounds != null) {
                poiWhere.and();
                poiWhere.and(poiWhere.gt("longitude", bounds[3]), poiWhere.lt("longitude", bounds[1]), poiWhere.gt("latitude", bounds[2]), poiWhere.lt("latitude", bounds[0]));
            }

            PreparedQuery<MPointOfInterest> customPoiPreparedQuery = poiQueryBuilder.prepare();

            List<MPointOfInterest> customPOIList = poi.query(customPoiPreparedQuery);
            poiList.addAll(customPOIList);
            // Runs on the merged list, so both regular and custom POIs are passed to it.
            MPointOfInterest.fetchPOIType(poiList);
            for (MPointOfInterest pointOfInterest : poiList) {
                // checkInList is ordered by date descending, so the break keeps the first,
                // latest-dated match for each point.
                for (MCheckIn checkIn : checkInList) {
                    if (checkIn.entityType == SearchEntityType.POI.getValue() && checkIn.entityId == pointOfInterest.pointOfInterestServerId) {
                        pointOfInterest.mRecentCheckIn = checkIn;
                        break;
                    }
                    // Custom check-ins are accepted when they match either the server id or the
                    // local id of the point.
                    if (checkIn.entityType == 131072 && (checkIn.entityId == pointOfInterest.pointOfInterestServerId || checkIn.entityId == pointOfInterest.pointOfInterestId)) {
                        pointOfInterest.mRecentCheckIn = checkIn;
                        break;
                    }
                }
            }

            resultList.addAll(poiList);
            // Null rankings sort after all non-null ones, and two non-null rankings are compared
            // through CompareToBuilder.
            Collections.sort(resultList, new Comparator<ISortableModelObject>() {
                @Override
                public int compare(final ISortableModelObject o1, final ISortableModelObject o2) {
                    final Integer o1Ranking = o1.getRanking();
                    final Integer o2Ranking = o2.getRanking();
                    if (o1Ranking == null && o2Ranking != null) {
                        return 1;
                    }
                    if (o2Ranking == null && o1Ranking != null) {
                        return -1;
                    }
                    return CompareToBuilder.reflectionCompare(o1Ranking, o2Ranking);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Logs the elapsed milliseconds and the result size on every call, including failed ones.
        Log.i("", "getListCheckIns(Double[] bounds) time = " + (System.currentTimeMillis() - time) + " ms  resultList.size() = " + resultList.size());
        return resultList;
    }

    /**
     * Returns all stored check-ins, newest date string first, or an empty list on failure.
     */
    public static List<MCheckIn> getListCheckIns() {
        List<MCheckIn> checkInList = new ArrayList<MCheckIn>();
        try {

            MCheckIn checkIn = new MCheckIn();

            QueryBuilder<MCheckIn, Integer> checkInQueryBuilder = checkIn.queryBuilder();

            // false selects descending order.
            checkInQueryBuilder.orderBy("date", false);


            PreparedQuery<MCheckIn> checkInPreparedQuery = checkInQueryBuilder.prepare();

            checkInList = checkIn.fetchAll(checkInPreparedQuery);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return checkInList;
    }

    /**
     * Loads the first stored media row with entityType 7, mediaType PICTURE and entityTypeId equal
     * to this checkInId. On SQLException, mPicture keeps its previous value.
     */
    public void fetchPicture()
    {
        try {
            MPicture picture = new MPicture();

            QueryBuilder<MMedia, Integer> pictureQueryBuilder = picture.queryBuilder();

            Where<MMedia, Integer> pictureWhere = pictureQueryBuilder.where();

            pictureWhere.and(pictureWhere.eq("entityType", (short) 7), pictureWhere.eq("entityTypeId", checkInId), pictureWhere.eq("mediaType", MediaType.PICTURE.getValue()));

            PreparedQuery<MMedia> preparedQuery = pictureQueryBuilder.prepare();
            this.mPicture = picture.fetchFirst(preparedQuery);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Batch version of fetchPicture: a single query covers the whole list instead of one query per
     * check-in. It mutates and returns the same list.
     */
    public static List<MCheckIn> fetchPictures(List<MCheckIn> checkInList)
    {
        try {
            // Keyed by local checkInId. If the list holds two objects with the same id, only the
            // later one receives a picture.
            Map<Integer, MCheckIn> map = new HashMap<Integer, MCheckIn>();
            for (MCheckIn mCheckIn :checkInList) {
                map.put(mCheckIn.checkInId,mCheckIn);
            }

            MPicture picture = new MPicture();
            QueryBuilder<MMedia, Integer> pictureQueryBuilder = picture.queryBuilder();

            Where<MMedia, Integer> pictureWhere = pictureQueryBuilder.where();
            pictureWhere.and(pictureWhere.eq("entityType", (short) 7),
                             pictureWhere.eq("mediaType", MediaType.PICTURE.getValue()),
                             pictureWhere.in("entityTypeId", map.keySet()));

            PreparedQuery<MMedia> preparedQuery = pictureQueryBuilder.prepare();

            List<MMedia> mMediaList = picture.fetchAll(preparedQuery);

            // When several pictures belong to one check-in, the last one returned by the query
            // wins.
            for (MMedia media : mMediaList) {
                MCheckIn mCheckIn = map.get(media.entityTypeId);
                if (mCheckIn != null)
                    mCheckIn.mPicture = media;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return checkInList;
    }

    /**
     * Looks up by pointOfInterestServerId, which matches how POI check-ins store entityId.
     * mPointOfInterest becomes null when nothing matches.
     */
    public void  fetchPointOfInterest()
    {
        try {
            MPointOfInterest poi = new MPointOfInterest();
            QueryBuilder<MPointOfInterest, Integer> poiQueryBuilder = poi.queryBuilder();
            Where<MPointOfInterest, Integer> poiWhere = poiQueryBuilder.where();
            poiWhere.eq("pointOfInterestServerId", entityId);
            PreparedQuery<MPointOfInterest> poiPreparedQuery = poiQueryBuilder.prepare();
            mPointOfInterest = poi.fetchFirst(poiPreparedQuery);

        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Intended for custom check-ins: it matches the local pointOfInterestId together with type
     * 131072.
     */
    public void  fetchCustomPointOfInterest()
    {
        try {
            MPointOfInterest poi = new MPointOfInterest();
            QueryBuilder<MPointOfInterest, Integer> poiQueryBuilder = poi.queryBuilder();
            Where<MPointOfInterest, Integer> poiWhere = poiQueryBuilder.where();
            poiWhere.eq("pointOfInterestId", entityId);
            poiWhere.and();
            poiWhere.eq("pointOfInterestType", 131072);
            PreparedQuery<MPointOfInterest> poiPreparedQuery = poiQueryBuilder.prepare();
            mPointOfInterest = poi.fetchFirst(poiPreparedQuery);
            // If a custom POI has server id 0, its local id is copied into pointOfInterestServerId
            // on this in-memory copy. For example, local id 12 with server id 0 becomes server id
            // 12, so callers reading the server id get a non-zero value.
            if(mPointOfInterest != null && mPointOfInterest.pointOfInterestServerId == 0)
                mPointOfInterest.pointOfInterestServerId = mPointOfInterest.pointOfInterestId;

        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces mShares with every share row whose shareEntityId is this checkInId and whose
     * shareEntityType is 1. On failure, mShares is unchanged.
     */
    public void fetchShares()
    {
        try {
            MShare share = new MShare();
            QueryBuilder<MShare, Integer> shareQueryBuilder = share.queryBuilder();
            Where<MShare, Integer> shareWhere = shareQueryBuilder.where();
            shareWhere.and(shareWhere.eq("shareEntityId", checkInId),
                           shareWhere.eq("shareEntityType", 1));

            PreparedQuery<MShare> preparedQuery = shareQueryBuilder.prepare();
            mShares = share.fetchAll(preparedQuery);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts check-ins not yet sent to the server (server id null or 0) and returns -1 if the
     * query fails.
     */
    public static long countPendingCheckins(){
        long size= -1;
        try {

            String q = "SELECT COUNT(*) FROM Checkins WHERE checkInServerId is null or checkInServerId = 0";

            MPointOfInterest poi = new MPointOfInterest();
            GenericRawResults<String[]> result = poi.queryRaw(q);

            // Only the first row is read, since COUNT(*) yields a single row.
            for ( String[] ss : result ) {
                size = new Long(ss[0]);
                System.out.println("CHeckin push Count = "+size);
                break;
            }
            result.close();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return size;
    }

    /**
     * Counts check-ins already on the server that still have a PENDING share of shareEntityType 1,
     * of the same share type that saveAll creates.
     */
    public static long countPendingUpdatedCheckins(){
        long size= -1;
        try {

            String q = "SELECT COUNT(*) FROM Checkins WHERE checkInServerId != 0 and checkInId in (select shareEntityId from shares where status = " +
                    ShareStatusType.PENDING.getValue() +  " and shareEntityType = 1 and " +
                    "shareType = " + ShareType.TRIPADVISOR.getValue() + ")";

            MPointOfInterest poi = new MPointOfInterest();
            GenericRawResults<String[]> result = poi.queryRaw(q);

            for ( String[] ss : result ) {
                size = new Long(ss[0]);
                System.out.println("update CHeckin push Count = "+size);
                break;
            }
            result.close();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return size;
    }

    /**
     * Counts PENDING share rows with shareEntityType 4 across all entities; it does not read the
     * check-in table.
     */
    public static long countDeletePhotosForCheckins(){
        long size= -1;

        try {

            String q = "SELECT COUNT(*) from shares where status = " + ShareStatusType.PENDING.getValue() + " and shareEntityType = 4";

            MPointOfInterest poi = new MPointOfInterest();
            GenericRawResults<String[]> result = poi.queryRaw(q);

            for ( String[] ss : result ) {
                size = new Long(ss[0]);
                System.out.println("delete CHeckin push Count = "+size);
                break;
            }
            result.close();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return size;
    }


    /**
     * Counts check-ins for one entityId and entityType pair, with both ints concatenated into the
     * SQL. Returns -1 on failure.
     */
    public static long countCheckinsById(int entityId,int entityType){
        long size= -1;
        try {

            String q = "SELECT COUNT(*) FROM Checkins WHERE entityId = "+entityId+" and entityType = "+entityType;

            MPointOfInterest poi = new MPointOfInterest();
            GenericRawResults<String[]> result = poi.queryRaw(q);

            for ( String[] ss : result ) {
                size = new Long(ss[0]);
                System.out.println("CHeckin push Count = "+size);
                break;
            }
            result.close();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return size;
    }

    /**
     * Returns check-ins of the given entityType that are not yet on the server (server id null or
     * 0), or an empty list on failure.
     */
    public static List<MCheckIn> fetchAllPendingCheckInsByEntityType(int entityType){
        List<MCheckIn> checkInList = new ArrayList<MCheckIn>();
        try{
            MCheckIn checkIn = new MCheckIn();
            QueryBuilder<MCheckIn,Integer> checkInQueryBuilder = checkIn.queryBuilder();
            Where<MCheckIn,Integer> checkInWhere = checkInQueryBuilder.where();
            checkInWhere.or(checkInWhere.isNull("checkInServerId"),checkInWhere.eq("checkInServerId",0));
            // The bare and() joins the or(...) group with the following eq, giving (null or 0) AND
            // entityType.
            checkInWhere.and();
            checkInWhere.eq("entityType",entityType);

            PreparedQuery<MCheckIn> checkInPreparedQuery = checkInQueryBuilder.prepare();

            checkInList = checkIn.fetchAll(checkInPreparedQuery);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return checkInList;
    }

    /**
     * Deletes every check-in row, then the check-in media through MMedia. An SQLException in the
     * first step skips the media delete.
     */
    public static void deleteAll() {
        try {
            MCheckIn checkIn = new MCheckIn();
            DeleteBuilder<MCheckIn, Integer> deleteBuilder = checkIn.deleteBuilder();
            checkIn.delete(deleteBuilder.prepare());

            MMedia.deleteCheckinMediasAll();

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets mPointOfInterest on each check-in in the given list, using server ids for POI check-ins
     * and local ids for type 131072. Returns the same list.
     */
    public static List<MCheckIn> fetchPointOfInterests(List<MCheckIn> checkInList)
    {
        try {
            Set<Integer> poiSet = new HashSet<Integer>();
            Set<Integer> customPOISet = new HashSet<Integer>();

            for (MCheckIn checkIn : checkInList) {
                if (checkIn.entityType == SearchEntityType.POI.getValue()) {
                    poiSet.add(Integer.valueOf(checkIn.entityId));
                }
                if (checkIn.entityType == 131072) {
                    customPOISet.add(Integer.valueOf(checkIn.entityId));
                }
            }

            // Skips all queries when no check-in has either entity type, leaving the POI
            // references unchanged.
            if(poiSet.size()!=0 || customPOISet.size()!=0) {

                MPointOfInterest poi = new MPointOfInterest();

                QueryBuilder<MPointOfInterest, Integer> poiQueryBuilder = poi.queryBuilder();

                Where<MPointOfInterest, Integer> poiWhere = poiQueryBuilder.where();

                poiWhere.in("pointOfInterestServerId", poiSet);
                poiWhere.and();
                poiWhere.ne("pointOfInterestType", 131072);

                PreparedQuery<MPointOfInterest> poiPreparedQuery = poiQueryBuilder.prepare();
                List<MPointOfInterest> poiList = poi.fetchAll(poiPreparedQuery);

                poiWhere.clear();

                poiWhere.in("pointOfInterestId", customPOISet);
                poiWhere.and();
                poiWhere.eq("pointOfInterestType", 131072);

                PreparedQuery<MPointOfInterest> customPoiPreparedQuery = poiQueryBuilder.prepare();
                List<MPointOfInterest> customPOIList = poi.fetchAll(customPoiPreparedQuery);
                if (customPOIList != null && customPOIList.size() > 0)
                    poiList.addAll(customPOIList);


                // Unlike getListCheckIns there is no break here. Every check-in is compared with
                // every point, so a later matching point overwrites an earlier one.
                for (MPointOfInterest pointOfInterest : poiList) {
                    for (MCheckIn checkIn : checkInList) {
                        if (checkIn.entityType == SearchEntityType.POI.getValue() && checkIn.entityId == pointOfInterest.pointOfInterestServerId) {
                            checkIn.mPointOfInterest = pointOfInterest;
                        }
                        if (checkIn.entityType == 131072 && checkIn.entityId == pointOfInterest.pointOfInterestId) {
                            checkIn.mPointOfInterest = pointOfInterest;
                        }
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return  checkInList;
    }

    @Override
    public Integer getPrimaryKeyValue() {
        return this.checkInId;
    }

    @Override
    protected Class<MCheckIn> getModelClass() {
        return MCheckIn.class;
    }

    @Override
    protected MCheckIn getInstance() {
        // Returns this object itself, not a copy.
        return this;
    }

    /**
     * Like saveAndShare but without a try block, so save errors propagate to the caller. It also
     * appends the new PENDING share to mShares, which must be non-null.
     */
    public void saveAll(){
        this.save();
        MShare tripAdvisorShare = new MShare();
        tripAdvisorShare.shareEntityId = this.checkInId;
        tripAdvisorShare.status = ShareStatusType.PENDING.getValue();
        tripAdvisorShare.shareType = ShareType.TRIPADVISOR.getValue();
        tripAdvisorShare.shareEntityType = 1;
        tripAdvisorShare.saveOrUpdateCheckInIfExist();
        mShares.add(tripAdvisorShare);
    }

    /**
     * Returns custom-POI check-ins for the given local poiId, newest date first. It returns null,
     * not an empty list, when the query fails.
     */
    public static List<MCheckIn> getAllCheckInsByPOI(int poiId){
        List<MCheckIn> mCheckInList=  null;
        try {
            MCheckIn mCheckIn = new MCheckIn();

            QueryBuilder<MCheckIn, Integer> checkInQueryBuilder = mCheckIn.queryBuilder();

            Where<MCheckIn, Integer> checkInWhere = checkInQueryBuilder.where();

            checkInWhere.eq("entityType", 131072);
            checkInWhere.and();
            checkInWhere.eq("entityId", poiId);

            checkInQueryBuilder.orderBy("date", false);

            checkInQueryBuilder.setWhere(checkInWhere);
            PreparedQuery<MCheckIn> checkInPreparedQuery = checkInQueryBuilder.prepare();
            mCheckInList = mCheckIn.fetchAll(checkInPreparedQuery);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return  mCheckInList;
    }
}

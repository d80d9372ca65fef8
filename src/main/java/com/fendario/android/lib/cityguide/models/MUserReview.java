package com.fendario.android.lib.cityguide.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;
import com.fendario.android.lib.common.constants.UserReviewConst;
import com.fendario.android.lib.common.services.thrift.gen.ReviewStatusType;

import java.util.ArrayList;
import java.util.List;

/**
 * A review written by the user on this device, kept until it is sent. entityType is 0 for a POI
 * (entityTypeId = its server id) and 1 for a tour (entityTypeId = tourId).
 */
@DatabaseTable(tableName = "UserReviews")
public class MUserReview extends Model<MUserReview, Integer> {

    @DatabaseField(generatedId = true)
    public int userReviewId;

    @DatabaseField
    public String title;

    @DatabaseField
    public String text;

    /**
     * Month and year of the visit, e.g. "Mar 2012".
     */
    @DatabaseField
    public String dateOfVisit;

    @DatabaseField
    public String visitType;

    @DatabaseField
    public Short rating;

    /**
     * A ReviewStatusType value.
     */
    @DatabaseField
    public Integer status;

    @DatabaseField
    public int entityType;

    @DatabaseField
    public int entityTypeId;

    /**
     * Date the review was written, e.g. "Mar 05, 2012".
     */
    @DatabaseField
    public String userReviewDate;

    @DatabaseField
    public String userId; // Not foreign

    public MTAUser mUser;

    public boolean mIsFbShareOn = false;

    public MUserReview() {
    }

    /**
     * Number of reviews with the given status; 0 if the count fails.
     */
    public static long countOf(int aStatus) {
        long count = 0;
        try {
            MUserReview review = new MUserReview();
            QueryBuilder<MUserReview, Integer> queryBuilder = review.queryBuilder();
            count = queryBuilder.where().eq("status", aStatus).countOf();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * The POIs and tours that have a draft review, newest draft first, each with its draft in
     * mUserReview. Drafts whose POI or tour is no longer stored are skipped.
     */
    public static List<ISortableModelObject> getUserReviewsDrafts() {
        List<ISortableModelObject> result = new ArrayList<ISortableModelObject>();
        try {
            MUserReview review = new MUserReview();
            QueryBuilder<MUserReview, Integer> queryBuilder = review.queryBuilder();
            queryBuilder.where().eq("status", ReviewStatusType.DRAFT.getValue());
            queryBuilder.orderBy("userReviewId", false);
            for (MUserReview draft : review.fetchAll(queryBuilder.prepare())) {
                if (draft.entityType == UserReviewConst.POI) {
                    MPointOfInterest poi = MPointOfInterest.getById(draft.entityTypeId);
                    if (poi != null) {
                        poi.mUserReview = draft;
                        result.add(poi);
                    }
                } else if (draft.entityType == UserReviewConst.TOUR) {
                    MTour tour = MTour.getById(draft.entityTypeId);
                    if (tour != null) {
                        tour.mUserReview = draft;
                        result.add(tour);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public Integer getPrimaryKeyValue() {
        return userReviewId;
    }

    @Override
    protected Class<MUserReview> getModelClass() {
        return MUserReview.class;
    }

    @Override
    protected MUserReview getInstance() {
        return this;
    }
}

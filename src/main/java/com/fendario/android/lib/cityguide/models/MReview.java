/*
 * Maps a review to a row of the Reviews table and can build one from a service TAReview, wrapping
 * the reviewer's name and member id in an MTAUser kept in mUser. The reviewer is linked only by
 * the userId string: saveUser stores mUser and copies its userId onto the review, and fetchUser
 * reloads mUser from that string.
 */
package com.fendario.android.lib.cityguide.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;
import com.fendario.android.lib.common.services.thrift.gen.TAReview;
import com.fendario.android.lib.common.services.thrift.gen.User;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = "Reviews")
public class MReview extends Model<MReview, Integer> {

    @DatabaseField(id = true)
    public int reviewId;

    @DatabaseField
    public String publishedDate;

    @DatabaseField
    public Short rating;

    @DatabaseField
    public String text;

    @DatabaseField
    public String title;

    @DatabaseField
    public Integer pointOfInterestServerId; // Not foreign

    @DatabaseField
    public String userId; // Not foreign

    public MTAUser mUser;

    public MReview() {
    }

    /**
     * userId stays unset until saveUser runs. The reviewer's id becomes "TA_" plus the username,
     * e.g. username "ann" gives "TA_ann".
     */
    public MReview(TAReview aReview) {
        reviewId = aReview.objId;
        publishedDate = aReview.publishedDate;
        rating = aReview.rating;
        text = aReview.text;
        title = aReview.title;

        User taUser = new User();
        taUser.username = aReview.username;
        taUser.objId = aReview.memberId;
        mUser = new MTAUser(taUser);
    }

    @Override
    protected Class<MReview> getModelClass() {
        return MReview.class;
    }

    @Override
    protected MReview getInstance() {
        return this;
    }

    /**
     * Call this before saving the review so that its row holds the reviewer's userId; with mUser
     * null nothing changes.
     */
    public void saveUser() {
        if (mUser != null) {
            mUser.save();
            userId = mUser.userId;
        }
    }

    public static MReview getById(int id) {
        return Model.getById(MReview.class, id);
    }

    public void fetchUser() {
        mUser = MTAUser.getById(userId);
    }

    /**
     * A limit of 0 or less adds no LIMIT clause. On SQLException an empty list, not null, is
     * returned.
     */
    public static List<MReview> getBypointOfInterestServerId(int aPointOfInterestServerId, int limit) {
        List<MReview> reviews = null;
        try {
            MReview review = new MReview();
            QueryBuilder<MReview, Integer> queryBuilder = review.queryBuilder();
            queryBuilder.where().eq("pointOfInterestServerId", aPointOfInterestServerId);
            // Sorts descending by the stored publishedDate text.
            queryBuilder.orderBy("publishedDate", false);
            if (limit > 0) {
                queryBuilder.limit((long) limit);
            }
            reviews = review.query(queryBuilder.prepare());
        } catch (SQLException ex) {
            ex.printStackTrace();
            reviews = new ArrayList<MReview>();
        }
        return reviews;
    }

    @Override
    public Integer getPrimaryKeyValue() {
        return reviewId;
    }
}

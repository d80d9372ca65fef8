/*
 * Maps a row of the Tours table and loads the related rows a tour screen needs into its non-column
 * fields. Callers get tours by getById or search, then run only the fetch methods they need. Each
 * fetch method runs its own query through the Model base. The static list forms of
 * fetchPictureOverview and fetchBookmarks cover many tours in one query, and the instance forms
 * wrap them or do the same for one tour. Most query failures are printed and leave the fields
 * unchanged. The class also serves as a sortable map item, building its marker on first use.
 */
package com.fendario.android.lib.cityguide.models;

import com.android.lib.map.osm.controller.MapMarker;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;
import com.fendario.android.lib.cityguide.io.SearchFilterIO;
import com.fendario.android.lib.cityguide.map.CGMapMarker;
import com.fendario.android.lib.common.constants.UserReviewConst;
import com.fendario.android.lib.common.services.thrift.gen.MediaType;
import com.fendario.android.lib.common.services.thrift.gen.SearchEntityType;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A self-guided tour, keyed by its server id. Its stops and tracks point back to it by tourId; its
 * overview picture is the Medias row of entity type 2 for it. The m-prefixed fields are not
 * columns; the fetch methods fill them.
 */
@DatabaseTable(tableName = "Tours")
public class MTour extends Model<MTour, Integer> implements ISortableModelObject {

	/**
	 * Also the primary key returned by getPrimaryKeyValue, and the id that media, bookmarks and
	 * reviews match through entityTypeId or bookmarkEntityTypeId.
	 */
	@DatabaseField(id = true)
	public int tourId; // serverId

	@DatabaseField
	public String title;

	/**
	 * HTML text, like tips and copyright.
	 */
	@DatabaseField
	public String overview;

	@DatabaseField
	public Double rating;

	@DatabaseField
	public Integer ratingVotes;

	@DatabaseField
	public Integer ranking;

	/**
	 * An index into R.array.tour_duration; 0 means unknown.
	 */
	@DatabaseField
	public Integer duration;

	/**
	 * Metres.
	 */
	@DatabaseField
	public Double length;

	@DatabaseField
	public Double latitude;

	@DatabaseField
	public Double longitude;

	@DatabaseField
	public String tips;

	@DatabaseField
	public String copyright;

	@DatabaseField
	public Integer partnerId; // Not foreign

	public boolean mIsBookmarked = false;
	public MMedia mPictureOverview;
	public List<MTourStop> mTourStops;
	public List<MTrack> mTracks;
	public List<MPartner> mPartners;
	public MUserReview mUserReview;

	private MapMarker mMapMarker;

	/**
	 * The lists start empty so screens can iterate them before any fetch runs; mPictureOverview
	 * and mUserReview stay null until fetched.
	 */
	public MTour() {
		mTourStops = new ArrayList<MTourStop>();
		mTracks = new ArrayList<MTrack>();
		mPartners = new ArrayList<MPartner>();
	}

	public static MTour getById(int aTourId) {
		return getById(MTour.class, aTourId);
	}

	/**
	 * Tours inside the filter's bounds (when set) whose title starts with the filter's text, or
	 * has a word starting with it. Returns an empty list on failure.
	 */
	public static List<MTour> search(SearchFilterIO searchFilter) {
		List<MTour> tours = new ArrayList<MTour>();
		try {
			MTour tour = new MTour();
			QueryBuilder<MTour, Integer> queryBuilder = tour.queryBuilder();
			Where<MTour, Integer> where = queryBuilder.where();
			// Counts the conditions pushed onto the Where, so the steps below know how to combine
			// them.
			int clauses = 0;

			// The box uses strict comparisons, so a tour lying exactly on an edge is left out.
			if (searchFilter.isSetMaxLat() && searchFilter.isSetMinLat()) {
				where.and(where.gt("longitude", searchFilter.minLon), where.lt("longitude", searchFilter.maxLon),
						where.gt("latitude", searchFilter.minLat), where.lt("latitude", searchFilter.maxLat));
				clauses++;
			}

			if (searchFilter.isSetText() && searchFilter.text.length() > 0) {
				SelectArg startArg = new SelectArg();
				// SelectArg binds the pattern as a value, not as SQL text. For text "Old", the
				// first pattern matches "Old Town" and the second matches "The Old Port".
				startArg.setValue(searchFilter.text + "%");
				SelectArg wordArg = new SelectArg();
				wordArg.setValue("% " + searchFilter.text + "%");
				where.or(where.like("title", startArg), where.like("title", wordArg));
				clauses++;
			}

			// With both conditions set, ORMLite's and(2) joins the last two clauses into one AND.
			if (clauses == 2) {
				where.and(2);
			}
			if (clauses == 0) {
				// With no condition, the empty Where is dropped so every tour is returned.
				queryBuilder.setWhere(null);
			}
			// "ranking is null" is 0 for ranked rows and 1 for unranked ones, so unranked tours
			// sort after all ranked ones, and ranked ones go in ascending order.
			queryBuilder.orderByRaw("(ranking is null), ranking");
			tours = tour.fetchAll(queryBuilder.prepare());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return tours;
	}

	/**
	 * Loads the overview pictures of all given tours in one query. Tours with no picture keep
	 * their current one.
	 */
	public static void fetchPictureOverview(List<MTour> tours) {
		if (tours == null || tours.size() == 0) {
			return;
		}
		// Lets each picture row find its tour directly. If the list holds the same tourId twice,
		// only the last of those tours receives a picture.
		Map<Integer, MTour> tourMap = new HashMap<Integer, MTour>();
		for (MTour tour : tours) {
			tourMap.put(tour.tourId, tour);
		}
		try {
			MMedia media = new MMedia();
			QueryBuilder<MMedia, Integer> queryBuilder = media.queryBuilder();
			Where<MMedia, Integer> where = queryBuilder.where();
			where.and(where.eq("entityType", (short) 2),
					where.eq("mediaType", MediaType.PICTURE.getValue()),
					where.in("entityTypeId", tourMap.keySet()));
			// Ascending mediaId together with the null check below gives each tour its lowest-id
			// picture, unless it already had one.
			queryBuilder.orderBy("mediaId", true);
			for (MMedia picture : media.fetchAll(queryBuilder.prepare())) {
				MTour tour = tourMap.get(picture.entityTypeId);
				if (tour != null && tour.mPictureOverview == null) {
					tour.mPictureOverview = picture;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void fetchPictureOverview() {
		List<MTour> tours = new ArrayList<MTour>();
		tours.add(this);
		fetchPictureOverview(tours);
	}

	/**
	 * Sets mIsBookmarked on the tours that have a tour bookmark (type 2); never resets it.
	 */
	public static void fetchBookmarks(List<MTour> tours) {
		if (tours == null || tours.size() == 0) {
			return;
		}
		try {
			List<Integer> tourIds = new ArrayList<Integer>();
			for (MTour tour : tours) {
				tourIds.add(tour.tourId);
			}
			MBookmark bookmark = new MBookmark();
			QueryBuilder<MBookmark, Integer> queryBuilder = bookmark.queryBuilder();
			Where<MBookmark, Integer> where = queryBuilder.where();
			where.and(where.in("bookmarkEntityTypeId", tourIds), where.eq("bookmarkEntityType", 2));
			List<Integer> bookmarkedIds = new ArrayList<Integer>();
			for (MBookmark row : bookmark.fetchAll(queryBuilder.prepare())) {
				bookmarkedIds.add(row.bookmarkEntityTypeId);
			}
			for (MTour tour : tours) {
				// A bookmark only sets the flag; a tour without one keeps whatever value it had.
				if (bookmarkedIds.contains(tour.tourId)) {
					tour.mIsBookmarked = true;
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void fetchBookmark() {
		if (MBookmark.getByEntityTypeAndTypeId(2, tourId) != null) {
			mIsBookmarked = true;
		}
	}

	public void fetchTracks() {
		mTracks = MTrack.getTracksByTourId(tourId);
	}

	/**
	 * The stops of this tour in position order.
	 */
	public void fetchTourStops() {
		mTourStops = MTourStop.getByTourId(tourId);
		Collections.sort(mTourStops, new Comparator<MTourStop>() {
			@Override
			public int compare(MTourStop o1, MTourStop o2) {
				// Stops without a position sort to the end. Collections.sort is stable, so those
				// stops keep the order the query returned.
				int p1 = o1.position == null ? Integer.MAX_VALUE : o1.position;
				int p2 = o2.position == null ? Integer.MAX_VALUE : o2.position;
				// An explicit comparison is used because p1 - p2 would overflow when one side is
				// Integer.MAX_VALUE.
				return p1 < p2 ? -1 : (p1 == p2 ? 0 : 1);
			}
		});
	}

	public void fetchPartners() {
		// The list is rebuilt on each call, and it holds at most one partner because partnerId is
		// a single column.
		mPartners = new ArrayList<MPartner>();
		if (partnerId != null) {
			MPartner partner = MPartner.getById(partnerId);
			if (partner != null) {
				mPartners.add(partner);
			}
		}
	}

	/**
	 * Loads the newest review the user wrote for this tour, if any.
	 */
	public void fetchUserReview() {
		try {
			MUserReview review = new MUserReview();
			QueryBuilder<MUserReview, Integer> queryBuilder = review.queryBuilder();
			Where<MUserReview, Integer> where = queryBuilder.where();
			where.eq("entityTypeId", tourId);
			where.and();
			where.eq("entityType", UserReviewConst.TOUR);
			// The highest userReviewId is the newest row. With limit 1, fetchFirst returns that
			// row, or null when the tour has no review.
			queryBuilder.orderByRaw("userReviewId desc, status asc");
			queryBuilder.limit(1L);
			mUserReview = review.fetchFirst(queryBuilder.prepare());
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public Integer getPrimaryKeyValue() {
		return tourId;
	}

	@Override
	protected Class<MTour> getModelClass() {
		return MTour.class;
	}

	@Override
	protected MTour getInstance() {
		return this;
	}

	@Override
	public MapMarker getMapMarker() {
		// Created on first request and then reused; setMapMarker can replace it.
		if (mMapMarker == null) {
			mMapMarker = new CGMapMarker(this, 0);
		}
		return mMapMarker;
	}

	@Override
	public void setMapMarker(MapMarker mapMarker) {
		mMapMarker = mapMarker;
	}

	@Override
	public Double getLatutide() {
		return latitude;
	}

	@Override
	public Double getLongitude() {
		return longitude;
	}

	@Override
	public Integer getRanking() {
		return ranking;
	}

	@Override
	public long getSearchEntityType() {
		return SearchEntityType.TOUR.getValue();
	}
}

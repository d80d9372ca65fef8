/*
 * Maps one point of interest to the PointOfInterests table through ORMLite, and links it to
 * reviews, pictures, cuisines, amenities, attraction types, bookmarks, check-ins and bookable
 * experiences that live in their own tables, keyed by pointOfInterestServerId. Objects come either
 * from a server TALocation, which saveAll then writes with its children, or from local queries.
 * The filtered search builds raw SQL from a SearchFilterIO, maps each row to a light object, and
 * then fills related data for the whole list in a few batch queries. Rows whose
 * pointOfInterestType is 131072 are user-made custom POIs, which have their own lookup, save and
 * delete paths.
 */
package com.fendario.android.lib.cityguide.models;

import android.location.Location;
import android.util.Log;

import com.android.lib.map.osm.controller.MapMarker;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;
import com.fendario.android.lib.cityguide.CGContext;
import com.fendario.android.lib.cityguide.constants.PreferenceConst;
import com.fendario.android.lib.cityguide.helpers.CityLocationHelper;
import com.fendario.android.lib.cityguide.io.PriceRangeIO;
import com.fendario.android.lib.cityguide.io.SearchFilterIO;
import com.fendario.android.lib.cityguide.map.CGMapMarker;
import com.fendario.android.lib.common.constants.UserReviewConst;
import com.fendario.android.lib.common.services.thrift.gen.MediaType;
import com.fendario.android.lib.common.services.thrift.gen.SearchEntityType;
import com.fendario.android.lib.common.services.thrift.gen.SortType;
import com.fendario.android.lib.common.services.thrift.gen.TALocation;
import com.fendario.android.lib.common.services.thrift.gen.TAPhoto;
import com.fendario.android.lib.common.services.thrift.gen.TAReview;
import com.fendario.android.lib.common.services.thrift.gen.WikipediaArticle;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.CompareToBuilder;

/**
 * Stored POI row that also carries unsaved related objects and a cached map marker.
 * pointOfInterestServerId, not the generated pointOfInterestId, is the key that every link table
 * and lookup here uses.
 */
@DatabaseTable(tableName = "PointOfInterests")
public class MPointOfInterest extends Model<MPointOfInterest, Integer> implements ISortableModelObject {
	@DatabaseField(generatedId = true)
	public int pointOfInterestId;
	/**
	 * Server-side id. getPrimaryKeyValue returns it, and every join and link row in this class
	 * matches on it.
	 */
	@DatabaseField
	public int pointOfInterestServerId;
	@DatabaseField
	public String description;
	@DatabaseField
	public String name;
	@DatabaseField
	public Integer numReviews;
	@DatabaseField
	public String phoneNumber;
	@DatabaseField
	public Double minPrice;
	@DatabaseField
	public Double maxPrice;
	@DatabaseField
	public Integer ranking;
	@DatabaseField
	public Double rating;
	@DatabaseField
	public String website;
	@DatabaseField
	public String subcategory;
	/**
	 * Bitmask that is tested against SearchEntityType values with & in SQL and in Java; the value
	 * 131072 marks a custom POI.
	 */
	@DatabaseField
	public Integer pointOfInterestType;
	/**
	 * Foreign id of the MLocationDetail row; saveLocationDetail fills it and fetchLocationDetail
	 * reads it.
	 */
	@DatabaseField
	public Integer locationDetailId;
	@DatabaseField
	public Short hotelClass;
	/**
	 * Latitude and longitude stay null when the server sends no coordinate; the name search skips
	 * such rows, and the distance sorts square their difference from the origin.
	 */
	@DatabaseField
	public Double latitude;
	@DatabaseField
	public Double longitude;
	/**
	 * Foreign id of the MRatingHistogram row; saveRatingHistogram fills it and
	 * fetchRatingHistogram reads it.
	 */
	@DatabaseField
	public Integer ratingHistogramId;
	
	
	/**
	 * The fields from here down are not database columns; the constructors and the fetch methods
	 * fill them, and the save methods write them to their own tables.
	 */
	public MLocationDetail mLocationDetail;	
	public List<MReview> mReviews;
	public List<MCuisine> mCuisines;
	public List<MAmenity> mAmenities;
	public List<MAttractionType> mAttractionTypes;
	public List<MMedia> mPictures;
	public MNeighbourhood mNeighbourhood;
	public MRatingHistogram mRatingHistogram;
	public List<MBookableExperience> mBookableExperiences;
	/**
	 * Id of one linked bookable experience, set by fetchBookableExperiencesForPOIs or
	 * fetchBookableExperience; it stays null when the POI has no link.
	 */
	public Integer mBookableId;
	public List<MWikipediaArticle> mWikipediaArticles;
	public MUserReview mUserReview;
	public MCheckIn mRecentCheckIn;
	/**
	 * Only set to true by the bookmark lookups and getSavedPlaces; nothing here resets it to
	 * false.
	 */
	public boolean mIsBookmarked = false;
	
	
	/**
	 * Created on first getMapMarker call and then reused, unless setMapMarker replaces it.
	 */
	private MapMarker mMapMarker;
	
	/**
	 * Empty object, used both as a query handle for ORMLite and as a target that callers fill
	 * column by column; init ensures the lists can be appended to at once.
	 */
	public MPointOfInterest() {
		init();
	}

	/**
	 * Copies the server location into columns and builds child model objects in memory; nothing is
	 * written until saveAll or the separate save methods run.
	 */
	public MPointOfInterest(TALocation taLocation) {
		init();
		
		pointOfInterestServerId = taLocation.locationId;
		description = taLocation.desc;
		name = taLocation.name;
		numReviews = taLocation.numReviews;
		phoneNumber = taLocation.phone;
		minPrice = taLocation.minPrice;
		maxPrice = taLocation.maxPrice;
		// Ranking stays null unless it is positive, so a server value of 0 sorts after every
		// ranked row under the RANKING order "(p.ranking is null), p.ranking".
		if(taLocation.ranking > 0)
			ranking = taLocation.ranking;
		rating = taLocation.rating;
		website = taLocation.website;
		subcategory = taLocation.subcategory;
        // The type is reset to 0 here; 0 has no bit in common with any mask, so the row matches
        // none of the type filters until it gets another type.
        pointOfInterestType = 0;
		
		// Both the location detail and the coordinates need a non-null location; the coordinates
		// also need a non-null coordinate, else latitude and longitude stay null.
		if(taLocation.location != null){
			mLocationDetail = new MLocationDetail(taLocation.location);
			if(taLocation.location.coordinate != null){
				latitude = taLocation.location.coordinate.latitude;
				longitude = taLocation.location.coordinate.longitude;
			}
		}
		
		if(taLocation.histogram != null)
			mRatingHistogram = new MRatingHistogram(taLocation.histogram);
			
		// The reviews, photos and articles below are appended to the lists that init created; a
		// null list from the server just leaves the list empty.
		List<TAReview> reviews = taLocation.getReviews();
		if(reviews != null)
		for(TAReview taReview : reviews){
			mReviews.add(new MReview(taReview));
		}

		List<TAPhoto> photos = taLocation.getPhotos();
		if(photos != null)
		for(TAPhoto taPhoto : photos){
			// Photos become MPicture objects held as MMedia, which savePictures writes with entity
			// type 4.
			mPictures.add(new MPicture(taPhoto));
		}

		Integer neighborhoodId = taLocation.getNeighborhoodId();
		// Looks up a locally stored neighbourhood by id and replaces the empty default from init.
		if(neighborhoodId != null)
			mNeighbourhood = MNeighbourhood.getById(neighborhoodId);

		List<WikipediaArticle> wikipediaArticles = taLocation.getWikipediaArticles();
		if(wikipediaArticles != null)
		for(WikipediaArticle article : wikipediaArticles){
			mWikipediaArticles.add(new MWikipediaArticle(article));
		}		
	}
	
	/**
	 * Gives each list a fresh empty instance so the constructor and the fetch methods can append
	 * without null checks. mNeighbourhood is also non-null by default, so the null check in
	 * saveNeighbourhood passes unless this field is replaced.
	 */
	private void init() {
		mReviews = new ArrayList<MReview>();
		mCuisines = new ArrayList<MCuisine>();
		mAmenities = new ArrayList<MAmenity>();
		mAttractionTypes = new ArrayList<MAttractionType>();
		mPictures = new ArrayList<MMedia>();
		mNeighbourhood = new MNeighbourhood();
		mBookableExperiences = new ArrayList<MBookableExperience>();
		mWikipediaArticles = new ArrayList<MWikipediaArticle>();
	}

	/*
	 * Save Methods
	 */
	public void saveLocationDetail() {
		if(mLocationDetail != null) {
			mLocationDetail.save();
			locationDetailId = mLocationDetail.locationDetailId;
		}
	}

	public void savePictures() {
		for(MMedia pic : mPictures) {
			// Stores each picture under entity type 4 and the server id; fetchPictures queries
			// with the same pair, so the two must stay in step.
			pic.save(4, pointOfInterestServerId);
		}
	}

	public void saveReviews() {
		for(MReview review : mReviews) {
			// Stamps the parent server id on each review and saves the review's user first, then
			// the review itself.
			review.pointOfInterestServerId = pointOfInterestServerId;
			review.saveUser();
			review.save();
		}
	}

	public void saveRatingHistogram() {
		// Same pattern as the location detail: save the child, then copy its generated id into
		// this row's foreign key column.
		if(mRatingHistogram != null){
			mRatingHistogram.save();
			ratingHistogramId = mRatingHistogram.ratingHistogramId;
		}
	}

	public void saveNeighbourhood() {
		// Writes a link row instead of a column, and only if an equal link does not already exist,
		// so repeat saves do not duplicate it.
		if(mNeighbourhood != null) {
			MPointOfInterestNeighbourhood poiNeighbourhood = new MPointOfInterestNeighbourhood();
			poiNeighbourhood.neighbourhoodId = mNeighbourhood.neighbourhoodId;
			poiNeighbourhood.pointOfInterestServerId = pointOfInterestServerId;
			poiNeighbourhood.savePointOfInterestNeighbourhoodIfNotExist();
		}
	}

	public void saveBookableExperiences() {
		if(mBookableExperiences != null && mBookableExperiences.size() > 0) {
			// Each experience is saved only if missing, then a POI–experience link is added only
			// if missing; repeat saves of the same POI keep one link per pair.
			for(MBookableExperience bookableExperience:mBookableExperiences) {				
				// Checking if bookable exists in database, and then save
				bookableExperience.saveIfNotExist();									
				MPointOfInterestBookableExperience poiBookableExperience = new MPointOfInterestBookableExperience();
				poiBookableExperience.bookableId = bookableExperience.bookableId;
				poiBookableExperience.pointOfInterestServerId = pointOfInterestServerId;
				poiBookableExperience.savePointOfInterestBookableExperienceIfNotExist();
			}
		}
	}

	public void saveWikipediaArticles() {
		// Articles are tied to the POI through the server id they are stamped with, and are saved
		// one by one.
		if(mWikipediaArticles.size() > 0) {
			for(MWikipediaArticle wikipediaArticle:mWikipediaArticles) {
				wikipediaArticle.pointOfInterestServerId = pointOfInterestServerId;
				wikipediaArticle.save();
			}
		}
	}

	/**
	 * Order matters: the location detail and the histogram must be saved before save() so that
	 * their generated ids land in this row, while the child tables only need
	 * pointOfInterestServerId, which is already known from the server.
	 */
	public void saveAll() {
		saveLocationDetail();
		saveRatingHistogram();
		save();
		saveReviews();
		savePictures();
		saveNeighbourhood();
		saveBookableExperiences();
		saveWikipediaArticles();
	}

	/*
	 * Get Methods 
	 */
	public static MPointOfInterest getById(int pointOfInterestServerId) {
		return getByServerId(pointOfInterestServerId);
	}
	
    /**
     * Runs the filtered search and returns light objects. Only the columns of the SELECT are set,
     * and cuisines, amenities, attraction types, bookmark, bookable id and latest check-in are
     * then added in batch queries. Any exception is printed and ends the method with the list as
     * built so far, which can be empty or partly filled.
     */
    public static List<MPointOfInterest> search(SearchFilterIO searchFilter) {
    	List<MPointOfInterest> pois = new ArrayList<MPointOfInterest>();

    	long searchTypes = searchFilter.getSearchEntityType();
    	// Returns early with an empty list when the type is NONE or has none of the seven tested
    	// bits, so no SQL is built for a filter that could match nothing useful.
    	if(searchFilter.searchEntityType == SearchEntityType.NONE.getValue() 
    			|| ((searchTypes & SearchEntityType.RESTAURANT.getValue()) != SearchEntityType.RESTAURANT.getValue() 
    					&& (searchTypes & SearchEntityType.SHOPPING.getValue()) != SearchEntityType.SHOPPING.getValue() 
    					&& (searchTypes & SearchEntityType.NIGHTLIFE.getValue()) != SearchEntityType.NIGHTLIFE.getValue() 
    					&& (searchTypes & SearchEntityType.ATTRACTION.getValue()) != SearchEntityType.ATTRACTION.getValue() 
    					&& (searchTypes & SearchEntityType.HOTEL.getValue()) != SearchEntityType.HOTEL.getValue() 
    					&& (searchTypes & SearchEntityType.BOOKABLE_ATTRACTION.getValue()) != SearchEntityType.BOOKABLE_ATTRACTION.getValue() 
    					&& (searchTypes & 0x10000L) != 0x10000L)) {
    		return pois;
    	}
    	    	
    	long time = Calendar.getInstance().getTimeInMillis();
    	
    	// A distance sort needs an origin. When the filter has lat and lon both at 0, the last
    	// known device location is used, and with no fix the sort falls back to RANKING. Both
    	// paths change the caller's filter object.
    	if(searchFilter.sortDescriptor.type != SortType.RANKING
    			 && searchFilter.lat == 0 && searchFilter.lon == 0) {
    		Location myLocation = CGContext.getInstance().mLocationListener.getLastKnownLocation();
    		if(myLocation != null) {
    			searchFilter.lat = myLocation.getLatitude();
    			searchFilter.lon = myLocation.getLongitude();
    		}
    		else {
    			searchFilter.sortDescriptor.setType(SortType.RANKING);
    		}
    	}
    	
        try {
		    String sql = getSQLSearch(searchFilter);
			Log.i("SQL SEARCH", "sql: " + sql);
        	// The DataType list tells ORMLite how to convert each selected column in the typed
        	// Object[] rows; the casts below depend on this order.
        	GenericRawResults<Object[]> result = new MPointOfInterest().queryRaw(
        			sql, DataType.INTEGER, DataType.STRING, DataType.INTEGER, DataType.DOUBLE, DataType.DOUBLE, DataType.DOUBLE, DataType.INTEGER, DataType.DOUBLE, DataType.DOUBLE);
        	
        	// get access to all the results in the iterator
			List<Object[]> stringResults = result.getResults();
			for (Object[] column : stringResults) {
				MPointOfInterest pointOfInterest = new MPointOfInterest();
				pointOfInterest.pointOfInterestServerId = (Integer) column[0];
				pointOfInterest.name = (String) column[1];
				pointOfInterest.ranking = (Integer) column[2];
				pointOfInterest.rating = (Double) column[3];
				pointOfInterest.minPrice = (Double) column[4];
				pointOfInterest.maxPrice = (Double) column[5];
				pointOfInterest.pointOfInterestType = (Integer) column[6];
				pointOfInterest.latitude = (Double) column[7];
				pointOfInterest.longitude = (Double) column[8];
				// numReviews is read from the tenth column and parsed; a null or non-numeric value
				// throws, which sends the method to the catch and skips the batch fetches.
				pointOfInterest.numReviews = Integer.parseInt((String) column[9]);
				
				pois.add(pointOfInterest);
			}
			
        	if (result != null) {
        		result.close();
        	}
			
        	long time2 = System.currentTimeMillis();
        	// The batch fetches run after all rows are mapped, because each one builds a single IN
        	// list from the whole result; fetchPOIType also needs pointOfInterestType, set above.
        	fetchPOIType(pois);
			Log.i("search", "List<MPointOfInterest> fetchPOIType time = " + (System.currentTimeMillis()-time2) + "ms" + " pois size = "+pois.size());
		
			time2 = System.currentTimeMillis();
        	fetchBookmarkForPOIs(pois);
			Log.i("search", "List<MPointOfInterest> fetchBookmarkForPOIs time = " + (System.currentTimeMillis()-time2) + "ms");

			time2 = System.currentTimeMillis();
        	fetchBookableExperiencesForPOIs(pois);
			Log.i("search", "List<MPointOfInterest> fetchBookableExperiencesForPOIs time = " + (System.currentTimeMillis()-time2) + "ms");

			time2 = System.currentTimeMillis();
        	fetchCheckInForPOIs(pois);
			Log.i("search", "List<MPointOfInterest> fetchCheckInForPOIs time = " + (System.currentTimeMillis()-time2) + "ms");
        	
		} catch (Exception e) {
			e.printStackTrace();
		}

		Log.i("search", "List<MPointOfInterest> total search time = " + (System.currentTimeMillis()-time) + "ms");
		
        return pois;
    }
    
	/**
	 * Puts the query together as SELECT, FROM with optional joins, a WHERE that always starts with
	 * the type mask and has each extra clause ANDed on, then GROUP BY, ORDER BY and LIMIT. Numbers
	 * are inlined as text; only the name text is escaped.
	 */
	public static String getSQLSearch(SearchFilterIO searchFilter) {
		String sqlSelect = "SELECT p.pointOfInterestServerId, p.name, p.ranking as ranking, p.rating, p.minPrice, p.maxPrice, p.pointOfInterestType, p.latitude, p.longitude, p.numReviews ";
		String sqlFrom = " FROM PointOfInterests AS p";
		String sqlWhereBBox = "";
		String sqlWhereTextSearch="";
		String sqlWhereMisc = "";
		List<String> wheres = new ArrayList<String>(); 
		
		// The box uses strict inequalities on all four edges but is added only when both latitude
		// bounds are set; the longitude bounds are read as they are.
		if(searchFilter.isSetMaxLat() && searchFilter.isSetMinLat()) {
			sqlWhereBBox = "(p.longitude > " + searchFilter.minLon + " AND p.longitude < " + searchFilter.maxLon
								+ " AND p.latitude > " + searchFilter.minLat + " AND p.latitude < " + searchFilter.maxLat +")";
			wheres.add(sqlWhereBBox);
		}
		
		String ameniyIds = new String();
		String cuisineIds = new String();
		String attractionTypeIds = new String();
		String attractionCategoryIds = new String();
		
		// Cuisine ids are gathered only when the filter has the full RESTAURANT value and at least
		// one cuisine chosen; an empty string later means no cuisine join.
		if((searchFilter.searchEntityType & SearchEntityType.RESTAURANT.getValue()) == SearchEntityType.RESTAURANT.getValue()
				&& searchFilter.mRestaurantCuisines.size()>0) {
			cuisineIds += StringUtils.join(MCuisine.getCuisineIds(searchFilter.mRestaurantCuisines), ",");
		}
		
		if((searchFilter.searchEntityType & SearchEntityType.HOTEL.getValue()) == SearchEntityType.HOTEL.getValue()
				&& searchFilter.mHotelAmenities.size()>0) {
			ameniyIds += StringUtils.join(MAmenity.getAmenitieIds(searchFilter.mHotelAmenities), ",");
		}
		
		// THINGS_TO_DO is tested for any shared bit, not the full value. Chosen attraction types
		// win over categories, so categories are used only when no type is selected.
		if((searchFilter.searchEntityType & SearchEntityType.THINGS_TO_DO.getValue()) != 0) {
			if(searchFilter.mAttractionTypes.size() > 0) {
				attractionTypeIds += StringUtils.join(MAttractionType.getAttractionTypeIds(searchFilter.mAttractionTypes), ",");
			}
			else if (searchFilter.mAttractionCategories.size() > 0) {
				attractionCategoryIds += StringUtils.join(MAttractionTypeCategory.getAttractionTypeCategoryIds(searchFilter.mAttractionCategories), ",");
			}
		}

		if(searchFilter.isSetText() && searchFilter.text.length() > 0) {
			// escapeSql doubles single quotes. The two LIKE patterns match names that start with
			// the text or that have a word starting with it after a space: "bar" matches "Bar
			// Roma" and "The bar" but not "Sandbar".
			String textEscaped = StringEscapeUtils.escapeSql(searchFilter.text);

			sqlWhereTextSearch = "(p.name LIKE '" + textEscaped + "%' OR p.name LIKE '% "+textEscaped+"%')";
			wheres.add(sqlWhereTextSearch);
		}

		String sqlOrderBy = new String();
		if(searchFilter.isSetSortDescriptor()) {
			if(searchFilter.sortDescriptor.type == SortType.BEST_FIT) {
				 // Squared distance in degrees, with no square root because only the order counts.
				 // Example: origin lat 10, lon 20 and a row at 11, 22 give 1 + 4 = 5.
				 sqlOrderBy += "((" + searchFilter.lat + " - p.latitude) * (" + searchFilter.lat + " - p.latitude)) "
						 + "+ ((" + searchFilter.lon + " - p.longitude) * (" + searchFilter.lon + " - p.longitude))";
			}
			else if(searchFilter.sortDescriptor.type == SortType.RANKING) {
				// "(p.ranking is null)" is 0 for ranked rows and 1 for unranked ones, so unranked
				// rows come last and ranked ones follow in ascending order.
				sqlOrderBy += "(p.ranking is null), p.ranking";
			}
		}
		
		// Price filtering needs both bounds set and non-zero; -1 is still allowed through and is
		// read below as an open end.
		if(searchFilter.locationFilter.isSetMinPrice() && searchFilter.locationFilter.isSetMaxPrice() 
				&& searchFilter.locationFilter.minPrice != 0 && searchFilter.locationFilter.maxPrice != 0) {

			if((searchFilter.searchEntityType & SearchEntityType.RESTAURANT.getValue()) == SearchEntityType.RESTAURANT.getValue()) {
				sqlSelect += ",(minPrice + maxPrice)/2 avg ";
								
				List<PriceRangeIO> priceRangeSelectionList = searchFilter.mRestaurantPriceRangeSelectionList;
				
				List<String> priceRangeWhereCondition = new ArrayList<String>();
				
				// When every preset range is selected, no price clause is added. Otherwise each
				// range becomes one ORed clause on the avg column, where -1 means no bound on that
				// side; a range of 10 to 20 gives "(avg >= 10 AND avg > 0 AND avg <= 20 )". The
				// "avg > 0" part drops rows with no price.
				if(priceRangeSelectionList.size() == PreferenceConst.RESTAURANT_PRICE_RANGE.length) {
					//all selected ... ignore this condition. 
				} else {
					for (int i=0; i<priceRangeSelectionList.size(); i++){
						if(priceRangeSelectionList.get(i).mLowerBound!=-1 && priceRangeSelectionList.get(i).mUpperBound!=-1){
							priceRangeWhereCondition.add("(avg >= " + priceRangeSelectionList.get(i).mLowerBound 
									+ " AND avg > 0 AND avg <= " + priceRangeSelectionList.get(i).mUpperBound + " )");
						} else if(priceRangeSelectionList.get(i).mLowerBound==-1){
							priceRangeWhereCondition.add("(avg > 0 AND avg <= " + priceRangeSelectionList.get(i).mUpperBound + " )");
						} else if(priceRangeSelectionList.get(i).mUpperBound==-1){
							priceRangeWhereCondition.add("(avg > 0 AND avg >= " + priceRangeSelectionList.get(i).mLowerBound + " )");
						}
					}
					
					String whereString = "(" + StringUtils.join(priceRangeWhereCondition," OR ") + " )";
					wheres.add(whereString);
				}
			}
			else if((searchFilter.searchEntityType & SearchEntityType.HOTEL.getValue()) == SearchEntityType.HOTEL.getValue()) {
				// For hotels only an open-ended range adds a clause: minPrice -1 caps minPrice at
				// maxPrice, and maxPrice -1 needs maxPrice above minPrice. Two real bounds add no
				// price clause.
				if(searchFilter.locationFilter.minPrice == -1) {
					sqlWhereMisc = "(minPrice <= " + searchFilter.locationFilter.maxPrice + " AND minPrice > 0)";
					wheres.add(sqlWhereMisc);
				}
				else if (searchFilter.locationFilter.maxPrice == -1) {
					sqlWhereMisc = "( maxPrice > " + searchFilter.locationFilter.minPrice + " AND maxPrice > 0 )";
					wheres.add(sqlWhereMisc);
				}
			}
			
		}

		// Hotel class filters by exact match and only when the class is positive and the full
		// HOTEL value is in the mask.
		if(searchFilter.locationFilter.isSetHotelClass() && searchFilter.locationFilter.hotelClass > 0
				&& (searchFilter.searchEntityType & SearchEntityType.HOTEL.getValue()) == SearchEntityType.HOTEL.getValue()) {
			sqlWhereMisc = "( hotelClass = " + (int) searchFilter.locationFilter.hotelClass + " )";
			wheres.add(sqlWhereMisc);
		}

		
		// An inner join with the neighbourhood id in its ON clause keeps only POIs linked to that
		// neighbourhood.
		if(searchFilter.mNeighbourhood != null) {
			sqlFrom += " INNER JOIN PointOfInterestsNeighbourhoods ON "
					+ "(PointOfInterestsNeighbourhoods.pointOfInterestServerId=p.pointOfInterestServerId AND PointOfInterestsNeighbourhoods.neighbourhoodId ="
					+ searchFilter.mNeighbourhood.neighbourhoodId + ")";
		}

		StringBuffer getSqlStatement = new StringBuffer();
		getSqlStatement.append(sqlSelect+sqlFrom);
		
		// At most one category join is added, checked in the order things to do, restaurant,
		// hotel. A mask with both restaurant and hotel bits gets only the cuisine join.
		if((searchFilter.searchEntityType & SearchEntityType.THINGS_TO_DO.getValue()) != 0) {
			getSqlStatement.append(getSqlJoinForAttractions(attractionTypeIds, attractionCategoryIds));
		}
		else if((searchFilter.searchEntityType & SearchEntityType.RESTAURANT.getValue()) == SearchEntityType.RESTAURANT.getValue()) {
			getSqlStatement.append(getCuisinesJoinForRestaurants(cuisineIds));
		}
		else if((searchFilter.searchEntityType & SearchEntityType.HOTEL.getValue()) == SearchEntityType.HOTEL.getValue()) {
			getSqlStatement.append(getAmenitiesJoinForHotels(ameniyIds));
		}

		getSqlStatement.append(" WHERE ");
		
		// The type clause is always present, so every extra clause can be added after a plain "
		// AND ".
		getSqlStatement.append("(p.pointOfInterestType & " + searchFilter.searchEntityType + " ) != 0 ");
		
		if(wheres.size()>0)
			getSqlStatement.append(" AND ");
		
		int i=0;
		for(String where : wheres){
			getSqlStatement.append(where);
			
			if(i+1<wheres.size()){
				getSqlStatement.append(" AND ");
			}
			
			i++;
		}
		// Joins to link tables can return one row per matching cuisine, amenity or type; grouping
		// by server id folds these back into one row per POI.
		getSqlStatement.append(" GROUP BY p.pointOfInterestServerId");
		getSqlStatement.append(" ORDER BY " + sqlOrderBy);
		// batchSize caps the result count and is inlined as it is.
		getSqlStatement.append(" LIMIT " + searchFilter.batchSize);

		return getSqlStatement.toString();
	}

	

	/**
	 * With no ids the join is left out, so restaurants are not filtered by cuisine.
	 */
	private static String getCuisinesJoinForRestaurants(String cuisineIds){
		return (cuisineIds.length()> 0 ? 
				" INNER JOIN PointOfInterestsCuisines ON "
						+"(PointOfInterestsCuisines.pointOfInterestServerId=p.pointOfInterestServerId AND PointOfInterestsCuisines.cuisineId IN (" + cuisineIds + "))"
						: "");
	}

	private static String getAmenitiesJoinForHotels(String ameniyIds){
		return (ameniyIds.length()> 0 ? 
				" INNER JOIN PointOfInterestsAmenities ON "
						+"(PointOfInterestsAmenities.pointOfInterestServerId=p.pointOfInterestServerId AND PointOfInterestsAmenities.amenityId IN (" + ameniyIds + "))"
						: "");
	}
	
	/**
	 * Both joins share one ON clause, whose closing parenthesis is added by whichever id branch
	 * applies. With neither ids set the method returns an empty string and no attraction join is
	 * made.
	 */
	private static String getSqlJoinForAttractions(String attractionTypeIds, String attractionCategoryIds){
		String sqlJoinString = " INNER JOIN PointOfInterestsAttractionTypes ON (PointOfInterestsAttractionTypes.pointOfInterestServerId=p.pointOfInterestServerId) "
				+ "INNER JOIN AttractionTypes ON (AttractionTypes.attractionTypeId=PointOfInterestsAttractionTypes.attractionTypeId ";

		if (attractionTypeIds.length() > 0) {
			sqlJoinString += " AND AttractionTypes.attractionTypeId IN (" + attractionTypeIds + "))";
		}
		else if(attractionCategoryIds.length() > 0) {
			sqlJoinString += " AND AttractionTypes.attractionTypeCategoryId IN (" + attractionCategoryIds + "))";
		}
		else {
			return "";
		}
		
		return sqlJoinString;
	}
	
	/**
	 * Loads every POI that has a bookmark of entity type 1, in the order the database returns it.
	 * Each one is marked as bookmarked and then gets its own type and bookable queries, so the
	 * number of queries grows with the number of saved places. Errors are printed and return the
	 * rows collected so far.
	 */
	public static List<ISortableModelObject> getSavedPlaces() {
		List<ISortableModelObject> pois = new ArrayList<ISortableModelObject>();
		try {
			String sqlSelect = "SELECT p.pointOfInterestServerId, p.name, p.ranking, p.rating, p.minPrice, p.maxPrice, p.pointOfInterestType, p.latitude, p.longitude, p.numReviews ";
			String sqlFrom = " FROM PointOfInterests AS p";
			
			StringBuffer sqlSavedPlaces = new StringBuffer();
			sqlSavedPlaces.append(sqlSelect + sqlFrom);
			sqlSavedPlaces.append(" INNER JOIN Bookmarks ON (Bookmarks.bookmarkEntityTypeId=p.pointOfInterestServerId and Bookmarks.bookmarkEntityType = 1)");
			sqlSavedPlaces.append(" GROUP BY p.pointOfInterestServerId");
			
			GenericRawResults<Object[]> result = new MPointOfInterest().queryRaw(
					sqlSavedPlaces.toString(), DataType.INTEGER, DataType.STRING, DataType.INTEGER, DataType.DOUBLE, DataType.DOUBLE, DataType.DOUBLE, DataType.INTEGER, DataType.DOUBLE, DataType.DOUBLE);
			
			// get access to all the results in the iterator
			List<Object[]> stringResults = result.getResults();
			for (Object[] column : stringResults) {
				MPointOfInterest pointOfInterest = new MPointOfInterest();
				pointOfInterest.pointOfInterestServerId = (Integer) column[0];
				pointOfInterest.name = (String) column[1];
				pointOfInterest.ranking = (Integer) column[2];
				pointOfInterest.rating = (Double) column[3];
				pointOfInterest.minPrice = (Double) column[4];
				pointOfInterest.maxPrice = (Double) column[5];
				pointOfInterest.pointOfInterestType = (Integer) column[6];
				pointOfInterest.latitude = (Double) column[7];
				pointOfInterest.longitude = (Double) column[8];
				pointOfInterest.numReviews = Integer.parseInt((String) column[9]);
				pointOfInterest.mIsBookmarked = true;
				pointOfInterest.fetchPOIType();
				pointOfInterest.fetchBookableExperience();
				pois.add(pointOfInterest);
			}
			
			if (result != null)
				result.close();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return pois;
	}

	/**
	 * Replaces mPictures with the stored picture-type media under entity type 4 and this server
	 * id. If the query fails, the old list stays as it was.
	 */
	public void fetchPictures() {
		try {
			MPicture picture = new MPicture();
			QueryBuilder<MMedia, Integer> queryBuilder = picture.queryBuilder();
			Where<MMedia, Integer> where = queryBuilder.where();
			where.and(
					where.eq("entityType", (short) 4),
					where.eq("entityTypeId", pointOfInterestServerId),
					where.eq("mediaType", MediaType.PICTURE.getValue())
					);
			mPictures = picture.query(queryBuilder.prepare());
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Compares with == against the whole type value, so a POI whose mask has any other bit set is
	 * not returned. pointOfInterestType must be non-null.
	 */
	public static List<MPointOfInterest> getPOIByType(List<MPointOfInterest> pois, SearchEntityType poiType) {
		List<MPointOfInterest> poisResult = new ArrayList<MPointOfInterest>();
		for(MPointOfInterest poi : pois) {
			if(poiType.getValue() == poi.pointOfInterestType.intValue()) {
				poisResult.add(poi);
			}
		}
		return poisResult;
	}
		
	/**
	 * Name search for the picker. It leaves out custom POIs (type 131072) and rows without
	 * coordinates, and matches a name prefix or a word prefix through bound SelectArg values. Only
	 * the selected columns are filled, and a null poiName matches every row with coordinates.
	 */
	public static List<MPointOfInterest> search(String poiName, int limit, boolean sortByDistance) {
		List<MPointOfInterest> poiList = new ArrayList<MPointOfInterest>();
		try {
			long time = System.currentTimeMillis();
			MPointOfInterest p = new MPointOfInterest();
		    QueryBuilder<MPointOfInterest, Integer> queryBuilder = p.queryBuilder();
		    queryBuilder.selectColumns("pointOfInterestId", "pointOfInterestServerId", "name", "pointOfInterestType", "locationDetailId", "latitude", "longitude");
		    Where<MPointOfInterest, Integer> where = queryBuilder.where();		  
		    // 131072 is the type of custom POIs
		    where.ne("pointOfInterestType", 131072);
		    where.and();
		    
		    if(null != poiName) {
			    SelectArg selectArg1 = new SelectArg();
			    selectArg1.setValue(poiName + "%");
			    SelectArg selectArg2 = new SelectArg();
			    selectArg2.setValue("% " + poiName + "%");
			    where.and(where.isNotNull("longitude"), where.isNotNull("latitude"),
			    		  where.or(where.like("name", selectArg1), where.like("name", selectArg2)));
		    } else {
			    where.and(where.isNotNull("longitude"), where.isNotNull("latitude"));
		    }
		    
		    // The distance order needs three things: the caller asks for it, a last known fix
		    // exists, and CityLocationHelper reports the user inside the city. Otherwise no ORDER
		    // BY is set and the order is whatever the database returns.
		    if(sortByDistance) {
		    	Location currentLocation = CGContext.getInstance().mLocationListener.getLastKnownLocation();
		    	if(null != currentLocation) {
		    		// if user is within the city boundary - the sort by distance option will work
		    		if(CityLocationHelper.isUserLocationInCity()) {
		    			// this query will return locations/pois by distance
				    	String sqlOrderBy = "((" + currentLocation.getLatitude() + " - latitude) * (" + currentLocation.getLatitude() + " - latitude)) " 
						 				  + "+ ((" + currentLocation.getLongitude() + " - longitude) * (" + currentLocation.getLongitude() + " - longitude)) asc";
				    	queryBuilder.orderByRaw(sqlOrderBy);		    			
		    		}	    		
		    	}
		    }
		    
		    // The limit is applied in SQL, so it takes effect after the distance sort when there
		    // is one.
		    queryBuilder.limit(new Long(limit));		    
		    poiList = p.fetchAll(queryBuilder.prepare());		    
		    fetchPOIType(poiList);
		    
		    Log.i("","search(String poiName, int limit)  time = "+ (System.currentTimeMillis() - time) + " ms  sql = " + queryBuilder.prepareStatementString() +"  poi list = "+ poiList);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return poiList;
	}
	
	/**
	 * Fills cuisines, amenities and attraction types for a whole list with one raw query per kind
	 * rather than one per POI. A POI goes into each id list whose bits it has, so one POI can get
	 * several kinds. Results are appended to the existing lists, so calling twice on the same
	 * objects adds the entries twice.
	 */
	public static void fetchPOIType(List<MPointOfInterest> pois) {

        try {
	        if(pois != null && pois.size() != 0){
	        	
	        	StringBuffer amenitiesInClause = new StringBuffer();
	        	StringBuffer thingsToDoInClause = new StringBuffer();
	        	StringBuffer restaurantsInClause = new StringBuffer();

	        	// Example: POI 5 is a restaurant and POI 7 a hotel, which gives "5," and "7,"; the
	        	// trailing comma is removed below, leaving "5" and "7" for the IN clauses.
	        	for(MPointOfInterest poi : pois){
	        		if((poi.pointOfInterestType & SearchEntityType.RESTAURANT.getValue()) ==  SearchEntityType.RESTAURANT.getValue())
	        			restaurantsInClause.append(poi.pointOfInterestServerId + ",");
	        		if((poi.pointOfInterestType & SearchEntityType.HOTEL.getValue()) ==  SearchEntityType.HOTEL.getValue())
	        			amenitiesInClause.append(poi.pointOfInterestServerId + ",");
	        		if((poi.pointOfInterestType & SearchEntityType.THINGS_TO_DO.getValue()) != 0)
	        			thingsToDoInClause.append(poi.pointOfInterestServerId + ",");
	        	}
	        	if(restaurantsInClause.lastIndexOf(",") !=-1)
	        		restaurantsInClause.deleteCharAt(restaurantsInClause.lastIndexOf(","));
	        	if(amenitiesInClause.lastIndexOf(",") !=-1)
	        		amenitiesInClause.deleteCharAt(amenitiesInClause.lastIndexOf(","));
	        	if(thingsToDoInClause.lastIndexOf(",") !=-1)
	        		thingsToDoInClause.deleteCharAt(thingsToDoInClause.lastIndexOf(","));

	        	GenericRawResults<String[]> rawCuisineResults = null;
	        	GenericRawResults<String[]> amenitiesResults = null;
	        	GenericRawResults<String[]> thingsToDoResults = null;

	        	if(restaurantsInClause.length()>0){
	        		String sqlCuisines = "SELECT a.pointOfInterestServerId, name, b.cuisineid FROM pointofinterestscuisines a, cuisines b WHERE b.cuisineid= a.cuisineid " + 
	        				" AND a.pointOfInterestServerId in ("+restaurantsInClause.toString()+") ORDER BY a.pointOfInterestServerId asc";
	        		rawCuisineResults = new MCuisine().queryRaw(sqlCuisines);
	        		List<String[]> cuisines = rawCuisineResults.getResults();
	        		// Each result row creates a new MCuisine. The inner loop attaches it to every
	        		// POI with that server id, comparing int with Integer, which unboxes to a
	        		// value compare.
	        		for(int i = 0; (cuisines != null) && i < cuisines.size(); i++)
	        		{			        			
	        			MCuisine cuisine = new MCuisine();
	        			cuisine.cuisineId = new Integer(cuisines.get(i)[2]);
	        			cuisine.name = cuisines.get(i)[1];
	        			
	        			Integer cuisinePoiId = new Integer(cuisines.get(i)[0]);
	        			for(MPointOfInterest pointOfInterest:pois){
		        			if(pointOfInterest.pointOfInterestServerId == cuisinePoiId)
		        				pointOfInterest.mCuisines.add(cuisine);
	        			}
			            
	        		}

	        	}

	        	if(amenitiesInClause.length()>0){
		        	String sqlAmenities = "SELECT a.pointOfInterestServerId, name, a.amenityid FROM pointofinterestsamenities a, amenities b WHERE b.amenityid= a.amenityid " + 
							" and a.pointOfInterestServerId in ("+amenitiesInClause.toString()+") ORDER BY a.pointOfInterestServerId asc";
		            amenitiesResults = new MAmenity().queryRaw(sqlAmenities);
		            List<String[]> amenities = amenitiesResults.getResults();
		            for(int i = 0; (amenities!=null) && i < amenities.size(); i++)
		            {
		    			MAmenity amenity = new MAmenity();
		    			amenity.amenityId = new Integer(amenities.get(i)[2]);
		    			amenity.name = amenities.get(i)[1];
		    			
		    			Integer amenityPoiId = new Integer(amenities.get(i)[0]);
		    			for(MPointOfInterest pointOfInterest:pois){
		    				if(pointOfInterest.pointOfInterestServerId == amenityPoiId)
		    					pointOfInterest.mAmenities.add(amenity);
		    			}
    					
		            }	        		
	        	}

	        	if(thingsToDoInClause.length()>0){
		            String sqlThingsToDo = "SELECT a.pointOfInterestServerId, b.name, b.attractiontypeid, b.attractionTypeCategoryId FROM pointofinterestsattractiontypes a, attractiontypes b WHERE b.attractiontypeid= a.attractiontypeid " + 
							" AND a.pointOfInterestServerId in ("+thingsToDoInClause.toString()+") ORDER BY a.pointOfInterestServerId asc";
		            thingsToDoResults = new MAttractionType().queryRaw(sqlThingsToDo);
		            List<String[]> thingsToDo = thingsToDoResults.getResults();
		            for(int i = 0; (thingsToDo!=null) && i < thingsToDo.size(); i++)
		            {
		    			MAttractionType attractionType = new MAttractionType();
		    			attractionType.attractionTypeId = new Integer(thingsToDo.get(i)[2]);
		    			// Column 3 is the category id; parsing it with new Integer throws on a
		    			// null value, which aborts the whole method through the catch.
		    			attractionType.attractionTypeCategoryId = new Integer(thingsToDo.get(i)[3]);
		    			attractionType.name = thingsToDo.get(i)[1];
		    			
		    			Integer thingsToDoPoiId = new Integer(thingsToDo.get(i)[0]);
		    			for(MPointOfInterest pointOfInterest:pois){
		    				if(pointOfInterest.pointOfInterestServerId == thingsToDoPoiId)
		    					pointOfInterest.mAttractionTypes.add(attractionType);
		    			}
		            }       		

	        	}
	            
	            // The raw results are closed only after all three kinds are processed; a failure
	            // earlier goes straight to the catch.
	            if(rawCuisineResults!=null) 	       rawCuisineResults.close();
	            if(amenitiesResults!=null) 		   amenitiesResults.close();
	            if(thingsToDoResults!=null)        thingsToDoResults.close();

	        }
        } catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Sets mIsBookmarked when a bookmark of entity type 1 exists for this server id; when none
	 * exists the flag is left unchanged.
	 */
	public void fetchBookmark() {
		MBookmark bookmark;
		try {
			bookmark = new MBookmark();
			QueryBuilder<MBookmark, Integer> statementBuilder = bookmark.queryBuilder();
			Where<MBookmark, Integer> where = statementBuilder.where();
			where.and(
					where.eq("bookmarkEntityTypeId",pointOfInterestServerId),
					where.eq("bookmarkEntityType",1)
					);
					
			statementBuilder.setWhere(where);
			
			MBookmark fetchedBookmark = bookmark.fetchFirst(statementBuilder.prepare());
			if(fetchedBookmark != null)
				mIsBookmarked = true;
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Looks up the bookmarks of every POI in one IN query, then uses the map only as a set of
	 * bookmarked server ids to flag matching POIs.
	 */
	public static void fetchBookmarkForPOIs(List<MPointOfInterest> pois) {
		try {
			ArrayList<Integer> bookmarkInList = new ArrayList<Integer>();
			for(MPointOfInterest poi : pois) {
				bookmarkInList.add(poi.pointOfInterestServerId);
			}
			MBookmark bookmark = new MBookmark();
			QueryBuilder<MBookmark, Integer> queryBuilder = bookmark.queryBuilder();
			Where<MBookmark, Integer> where = queryBuilder.where();
			where.in("bookmarkEntityTypeId",bookmarkInList);
			where.and();
			where.eq("bookmarkEntityType", 1);
			queryBuilder.setWhere(where);
			List<MBookmark> resultList = bookmark.fetchAll(queryBuilder.prepare());
			HashMap<Integer, Integer> bookmarkMap = new HashMap<Integer, Integer>();
			for(MBookmark bookmarkRow : resultList) {
				bookmarkMap.put(bookmarkRow.bookmarkEntityTypeId, bookmarkRow.bookmarkEntityTypeId);
			}
			for(MPointOfInterest poi : pois) {
				// poi is bookmarked
				if(bookmarkMap.containsKey(poi.pointOfInterestServerId)) {
					poi.mIsBookmarked = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Newest check-ins come first because of the descending date order, so the first one seen for
	 * each POI is its latest. POIs that already hold a check-in keep it.
	 */
	public static void fetchCheckInForPOIs(List<MPointOfInterest> pois) {

        try {
        	Map<Integer, MPointOfInterest> poiMap = new HashMap<Integer, MPointOfInterest>();
        	
        	for(MPointOfInterest poi : pois){
        		poiMap.put(poi.pointOfInterestServerId, poi);
        	}
        	
        	MCheckIn checkIn = new MCheckIn();
        	QueryBuilder<MCheckIn, Integer> queryBuilder = checkIn.queryBuilder();
			Where<MCheckIn, Integer> where = queryBuilder.where();			
			where.in("entityId", poiMap.keySet());
			where.and();
			where.eq("entityType", SearchEntityType.POI.getValue());
			queryBuilder.orderBy("date", false);
			queryBuilder.setWhere(where);
			        	
        	List<MCheckIn> resultList = checkIn.fetchAll(queryBuilder.prepare());
        	
        	for(MCheckIn c : resultList){
        		MPointOfInterest p = poiMap.get(c.entityId); 
        		if((p != null) && p.mRecentCheckIn == null)
        			p.mRecentCheckIn = c;
        	}
        	
        } catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Loads the detail rows of all POIs in one IN query and matches them back by locationDetailId;
	 * POIs with a null id are not queried and keep their current detail.
	 */
	public static void fetchLocationDetailForPOIs(List<MPointOfInterest> pois) {
		try {
			ArrayList<Integer> locationDetailIds = new ArrayList<Integer>();
			for(MPointOfInterest poi:pois) {
				if(poi.locationDetailId != null) {
					locationDetailIds.add(poi.locationDetailId);
				}
			}
			MLocationDetail l = new MLocationDetail();
			QueryBuilder<MLocationDetail, Integer> queryBuilder = l.queryBuilder();
			Where<MLocationDetail, Integer> where = queryBuilder.where();
			where.in("locationDetailId",locationDetailIds);
			List<MLocationDetail> resultList = l.fetchAll(queryBuilder.prepare());
			HashMap<Integer, MLocationDetail> locationDetailMap = new HashMap<Integer, MLocationDetail>();
			for(MLocationDetail locationDetailRow : resultList) {
				locationDetailMap.put(locationDetailRow.locationDetailId, locationDetailRow);
			}
			for(MPointOfInterest poi : pois) {
				if(locationDetailMap.containsKey(poi.locationDetailId)) {
					poi.mLocationDetail = locationDetailMap.get(poi.locationDetailId);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * When one POI has several bookable links, the last row read sets mBookableId, since later map
	 * puts overwrite earlier ones.
	 */
	public static void fetchBookableExperiencesForPOIs(List<MPointOfInterest> pois) {
		try {
			if(pois == null || pois.size() == 0){
				return ;
			}
			ArrayList<Integer> bookableInList = new ArrayList<Integer>();
			for(MPointOfInterest poi:pois) {
				bookableInList.add(poi.pointOfInterestServerId);
			}
			MPointOfInterestBookableExperience poiBookable = new MPointOfInterestBookableExperience();
			QueryBuilder<MPointOfInterestBookableExperience, Integer> queryBuilder = poiBookable.queryBuilder();
			Where<MPointOfInterestBookableExperience, Integer> where = queryBuilder.where();
			where.in("pointOfInterestServerId", bookableInList);
			queryBuilder.setWhere(where);
			List<MPointOfInterestBookableExperience> resultList = poiBookable.fetchAll(queryBuilder.prepare());
			HashMap<Integer, Integer> bookableMap = new HashMap<Integer, Integer>();
			for(MPointOfInterestBookableExperience bookableRow : resultList) {
				bookableMap.put(bookableRow.pointOfInterestServerId, bookableRow.bookableId);
			}
			for(MPointOfInterest poi : pois) {
				if(bookableMap.containsKey(poi.pointOfInterestServerId)) {
					poi.mBookableId = bookableMap.get(poi.pointOfInterestServerId);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Appends each linked experience by id and sets mBookableId to the first one in the list.
	 * Repeat calls add the same experiences to mBookableExperiences again.
	 */
	public void fetchBookableExperience() {
		try {
			MPointOfInterestBookableExperience bookable = new MPointOfInterestBookableExperience();
			QueryBuilder<MPointOfInterestBookableExperience, Integer> queryBuilder = bookable.queryBuilder();
			Where<MPointOfInterestBookableExperience, Integer> where = queryBuilder.where();
			where.in("pointOfInterestServerId", pointOfInterestServerId);
			queryBuilder.setWhere(where);
			List<MPointOfInterestBookableExperience> resultList = bookable.fetchAll(queryBuilder.prepare());

			for(int i = 0; i < resultList.size(); i++) {	
				/* get the bookable object for each linked bookable id */
				mBookableExperiences.add(MBookableExperience.getById(resultList.get(i).bookableId));
				mBookableId = (mBookableExperiences.get(0).bookableId);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Single-POI version of the batch fetch. Only one kind is loaded, checked in the order
	 * restaurant, hotel, things to do, and the chosen list is replaced, not appended to. Only
	 * names, plus category ids for attraction types, are filled; the id fields stay unset.
	 */
	public void fetchPOIType() {
		try {
			GenericRawResults<String[]> rawResults;
		    
			MAmenity mAmenity = new MAmenity();
			MAttractionType mAttraction = new MAttractionType();
			MCuisine mCuisine = new MCuisine();
			
		    if ((pointOfInterestType & SearchEntityType.RESTAURANT.getValue()) == SearchEntityType.RESTAURANT.getValue()) {
		    	rawResults = 
		    		mCuisine.queryRaw("select b.name from pointofinterestscuisines a, cuisines b where b.cuisineid= a.cuisineid "
		    				+ " and a.pointOfInterestServerId=?", pointOfInterestServerId + "");
			    mCuisines = new ArrayList<MCuisine>();
			    
			    for (String[] resultArray : rawResults) {
			    	MCuisine cuisine = new MCuisine();
			    	cuisine.name = resultArray[0];
			        mCuisines.add(cuisine);
			    }
			    if (rawResults != null)
			    	rawResults.close();
			} else if ((pointOfInterestType & SearchEntityType.HOTEL.getValue()) == SearchEntityType.HOTEL.getValue()) {
				GenericRawResults<String[]> mAmenitiesResults = 
		    		mAmenity.queryRaw("select b.name from pointofinterestsamenities a, amenities b where b.amenityid= a.amenityid "
		    				+ " and a.pointOfInterestServerId=?", pointOfInterestServerId + "");
			    mAmenities = new ArrayList<MAmenity>();
			    
			    for (String[] resultArray : mAmenitiesResults) {
					MAmenity amenity = new MAmenity();
			    	amenity.name = resultArray[0];
			        mAmenities.add(amenity);
			    }
			    if (mAmenitiesResults != null)
			    	mAmenitiesResults.close();
			} else if ((pointOfInterestType & SearchEntityType.THINGS_TO_DO.getValue()) !=0) {
				GenericRawResults<String[]> mAttractionsResults = 
		    		mAttraction.queryRaw("select b.name,b.attractionTypeCategoryId from pointofinterestsattractiontypes a, attractiontypes b where b.attractiontypeid= a.attractiontypeid "
		    				+ " and a.pointOfInterestServerId=?", pointOfInterestServerId + "");
			    mAttractionTypes = new ArrayList<MAttractionType>();

			    for (String[] resultArray : mAttractionsResults) {
					MAttractionType attractionType = new MAttractionType();
					attractionType.name = resultArray[0];
					attractionType.attractionTypeCategoryId = Integer.parseInt(resultArray[1]);
			        mAttractionTypes.add(attractionType);
			    }
			    if (mAttractionsResults != null)
			    	mAttractionsResults.close();
			}
        } catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Loads the given server ids in one query and sorts the rows into the order of the input list,
	 * so ids [30, 10, 20] come back as 30, 10, 20. Duplicate ids sort by their first position, and
	 * ids not found are simply missing.
	 */
	public static List<MPointOfInterest> getPointOfInterests(final List<Integer> pointOfInterestServerIds) {
		List<MPointOfInterest> resultList = new ArrayList<MPointOfInterest>();
		try {
			MPointOfInterest poi = new MPointOfInterest();
			QueryBuilder<MPointOfInterest, Integer> queryBuilder = poi.queryBuilder();
			queryBuilder.where().in("pointOfInterestServerId", pointOfInterestServerIds);
			resultList = poi.fetchAll(queryBuilder.prepare());
			Collections.sort(resultList, new Comparator<MPointOfInterest>() {
				@Override
				public int compare(MPointOfInterest o1, MPointOfInterest o2) {
					int o1Pos = pointOfInterestServerIds.indexOf(o1.pointOfInterestServerId);
					int o2Pos = pointOfInterestServerIds.indexOf(o2.pointOfInterestServerId);
					
					return o1Pos == 0 && o2Pos > 0 ? -1 : 
						   o2Pos == 0 && o1Pos > 0 ? 1 :
							   CompareToBuilder.reflectionCompare(o1Pos, o2Pos);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultList;
	}
	
	/**
	 * Runs only when the foreign id is set; otherwise mLocationDetail stays as it was.
	 */
	public void fetchLocationDetail() {
		if(locationDetailId != null)
			mLocationDetail = MLocationDetail.getById(locationDetailId);
	}
	
	/**
	 * Passes 0 as the limit to the limited form.
	 */
	public void fetchReviews() {
		fetchReviews(0);
	}

	public void fetchReviews(int limit) {
		// Replaces the in-memory reviews with the stored ones for this server id.
		mReviews = MReview.getBypointOfInterestServerId(pointOfInterestServerId, limit);		
	}
	
	public void fetchWikipediaArticles() {
		fetchWikipediaArticles(0);
	}

	public void fetchWikipediaArticles(int limit) {
		// Replaces the in-memory articles with the stored ones for this server id.
		mWikipediaArticles = MWikipediaArticle.getBypointOfInterestServerId(pointOfInterestServerId, limit);		
	}

	public void fetchRatingHistogram(){
		if(ratingHistogramId != null)
			mRatingHistogram = MRatingHistogram.getById(ratingHistogramId);
	}
	
	/**
	 * Counts the rows that share any bit with the given type. It returns -1 for a null type, for a
	 * failed query, or when no row comes back.
	 */
	public static long countOf(SearchEntityType searchEntityType) {
		long count = -1;
		if(searchEntityType != null) {
				try {
					String sql = "SELECT COUNT(*) FROM pointOfInterests WHERE (pointOfInterestType & " + searchEntityType.getValue() + ") != 0";
					MPointOfInterest poi = new MPointOfInterest();
					GenericRawResults<String[]> results = poi.queryRaw(sql);
					
					for (String[] resultArray : results) {
						count = new Long(resultArray[0]);
						System.out.println("Count = " + count);
						break;
					}
					
					results.close();
				} catch(Exception e) {
					e.printStackTrace();
				}
		}
		
		return count;
	}

	@Override
	public Integer getPrimaryKeyValue() {
		// Returns the server id rather than the generated pointOfInterestId.
		return pointOfInterestServerId;
	}

	@Override
	protected Class<MPointOfInterest> getModelClass() {
		return MPointOfInterest.class;
	}

	/**
	 * Gives the base Model this object to work on.
	 */
	@Override
	protected MPointOfInterest getInstance() {
		return this;
	}

	@Override
	public MapMarker getMapMarker() {
		// The marker is built once, with this POI and 0, and then cached.
		if(this.mMapMarker == null) {
			this.mMapMarker = new CGMapMarker(this, 0);
		}
		
		return this.mMapMarker;
	}
	
	@Override
	public void setMapMarker(MapMarker mapMarker) {
		this.mMapMarker = mapMarker;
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
    	return this.ranking;
	}
	
	/**
	 * Custom POIs report 131072; all others report the generic POI type, whatever their category
	 * bits.
	 */
	@Override
	public long getSearchEntityType() {
		return this.pointOfInterestType.intValue() == 131072 ? 131072L : SearchEntityType.POI.getValue();
	}

    /**
     * Loads the newest user review for this POI, ordered by highest userReviewId and then by
     * status ascending, and sets null when there is none.
     */
    public void fetchUserReview() {
	    try {
		    MUserReview review = new MUserReview();
            QueryBuilder<MUserReview, Integer> queryBuilder = review.queryBuilder();
		    Where<MUserReview, Integer> where = queryBuilder.where();
            where.eq("entityTypeId",pointOfInterestServerId);
            where.and();
            where.eq("entityType", UserReviewConst.POI);
            queryBuilder.orderByRaw("userReviewId desc, status asc");
            queryBuilder.limit(new Long(1));
            mUserReview = review.fetchFirst(queryBuilder.prepare());

        } catch (SQLException e) {
		    e.printStackTrace();
	    }
    }

	public void fetchRecentCheckIn() {
		try {
			MCheckIn rec = new MCheckIn();
			QueryBuilder<MCheckIn, Integer> statementBuilder = rec.queryBuilder();
		    Where<MCheckIn, Integer> where = statementBuilder.where();
		    
		    // Custom POIs record check-ins under the local pointOfInterestId and type 131072,
		    // other POIs under the server id and the POI type. pointOfInterestType must be set,
		    // since the unboxing is outside the SQLException catch.
		    if(pointOfInterestType.intValue() == 131072L) {
			    where.eq("entityId",pointOfInterestId);
			    where.and();
			    where.eq("entityType", 131072L);		    	
		    }
		    else {
			    where.eq("entityId",pointOfInterestServerId);
			    where.and();
			    where.eq("entityType", SearchEntityType.POI.getValue());		    	
		    }
		    
		    // Descending date order, so fetchFirst returns the latest check-in.
		    statementBuilder.orderBy("date", false);
		    System.out.println(statementBuilder.prepare().toString());
		    mRecentCheckIn = rec.fetchFirst(statementBuilder.prepare());
			
		} catch(SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Exact match on the name after StringUtils.capitalize upper-cases its first letter ("rome"
	 * becomes "Rome"). Matches are ordered by squared distance from lat and lon. The result is
	 * null, not an empty list, if the query fails.
	 */
	public static List<MPointOfInterest> getPOIByName(String name, double lat, double lon) {
		List<MPointOfInterest> list = null;
		try {
			MPointOfInterest poi = new MPointOfInterest();
		    QueryBuilder<MPointOfInterest, Integer> queryBuilder = poi.queryBuilder();
		    Where<MPointOfInterest, Integer> where = queryBuilder.where();
		    where.eq("name", StringUtils.capitalize(name));
		    
			String sqlOrderBy = "((" + lat + " - latitude) * (" + lat + " - latitude)) " 
	 				  + "+ ((" + lon + " - longitude) * (" + lon + " - longitude)) asc";
			queryBuilder.orderByRaw(sqlOrderBy);
			
		    System.out.println(queryBuilder.prepare().getStatement());

			list = poi.fetchAll(queryBuilder.prepare());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return list;
	}


    /**
     * Saves this custom POI only when no custom row with the same server id exists. When one
     * exists, its generated pointOfInterestId is copied here, so lookups keyed on that id, such as
     * custom check-ins, find the stored row.
     */
    public void saveCustomPOIIfNotExist() {
	    try {
		    QueryBuilder<MPointOfInterest, Integer> statementBuilder = this.queryBuilder();
		    Where<MPointOfInterest, Integer> where = statementBuilder.where();
		    where.eq("pointOfInterestServerId",pointOfInterestServerId);
		    where.and();
		    where.eq("pointOfInterestType", 131072);

		    MPointOfInterest poi = this.fetchFirst(statementBuilder.prepare());
		    if(poi == null) {
			    save();
		    }
		    else {
		    	this.pointOfInterestId = poi.pointOfInterestId;
		    }
	    } catch (Exception e) {
		    e.printStackTrace();
	    }
    }

	/**
	 * Returns the first custom row with this server id, or null when none is found or the query
	 * fails.
	 */
	public static MPointOfInterest getCustomPOIByServerId(int pointOfInterestServerId) {
	    MPointOfInterest interest = null;
	    try {
		    MPointOfInterest poi = new MPointOfInterest();
		    QueryBuilder<MPointOfInterest, Integer> statementBuilder = poi.queryBuilder();
		    Where<MPointOfInterest, Integer> where = statementBuilder.where();
		    where.eq("pointOfInterestServerId",pointOfInterestServerId);
		    where.and();
		    where.eq("pointOfInterestType", 131072);

		    interest = poi.fetchFirst(statementBuilder.prepare());
	    } catch(Exception e) {
		    e.printStackTrace();
	    }
	    return interest;
    }

	/**
	 * Unlike the custom lookups, this does not filter by type, so any row with the server id can
	 * be returned.
	 */
	public static MPointOfInterest getByServerId(int pointOfInterestServerId) {
		MPointOfInterest interest = null;
		try {
			MPointOfInterest poi = new MPointOfInterest();
			QueryBuilder<MPointOfInterest, Integer> statementBuilder = poi.queryBuilder();
		    Where<MPointOfInterest, Integer> where = statementBuilder.where();
		    where.eq("pointOfInterestServerId",pointOfInterestServerId);
		    interest = poi.fetchFirst(statementBuilder.prepare());
		} catch(Exception e) {
			e.printStackTrace();
		}		
		return interest;
	}
	
    /**
     * Looks up a custom POI by its local generated id, which custom POIs are keyed on.
     */
    public static MPointOfInterest getCustomPOIById(int pointOfInterestId) {
	    MPointOfInterest interest = null;
	    try {
		    MPointOfInterest poi = new MPointOfInterest();
		    QueryBuilder<MPointOfInterest, Integer> statementBuilder = poi.queryBuilder();
		    Where<MPointOfInterest, Integer> where = statementBuilder.where();
		    where.eq("pointOfInterestId",pointOfInterestId);
		    where.and();
		    where.eq("pointOfInterestType", 131072);

		    interest = poi.fetchFirst(statementBuilder.prepare());
	    } catch(Exception e) {
		    e.printStackTrace();
	    }
	    return interest;
    }

	/**
	 * Deletes every custom POI together with its location detail row. Only SQLException is caught
	 * here.
	 */
	public static void deleteAllCustomPOIs() {
		try {
			MPointOfInterest poi = new MPointOfInterest();
			QueryBuilder<MPointOfInterest, Integer> statementBuilder = poi.queryBuilder();
		    Where<MPointOfInterest, Integer> where = statementBuilder.where();
		    where.eq("pointOfInterestType", 131072);
			
		    List<MPointOfInterest> pois = poi.fetchAll(statementBuilder.prepare());
		    
		    for(MPointOfInterest pointOfInterest : pois){
		    	if(pointOfInterest.locationDetailId != null){
		    		MLocationDetail.getById(pointOfInterest.locationDetailId).delete();
		    	}
		    	pointOfInterest.delete();
		    }
		} catch (SQLException e) {
			e.printStackTrace();
		}	
	}
	
}

/*
 * Maps rows of the TransitStops table to stop objects that can be sorted in search results and
 * drawn as map markers. Stops come from a web-service object through the second constructor, or
 * from raw SQL in search and getSavedStations, which read five columns in a fixed order into new
 * instances. A loaded stop can then pull its lines through fetchTransitLines, which joins
 * TransitStopsLines, and its bookmark state through fetchBookmark. That flag must be set before
 * getMapMarker first runs, because the marker is built once and cached. Errors in the query
 * methods are printed, and an empty or partial result is returned.
 */
package com.fendario.android.lib.cityguide.models;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.location.Location;
import android.util.Log;

import com.android.lib.map.osm.GeoPoint;
import com.android.lib.map.osm.controller.IMapMarker;
import com.android.lib.map.osm.controller.MapMarker;
import com.android.lib.map.osm.overlay.OsmOverlayItem;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;
import com.fendario.android.lib.cityguide.CGContext;
import com.fendario.android.lib.cityguide.R;
import com.fendario.android.lib.cityguide.helpers.CityLocationHelper;
import com.fendario.android.lib.cityguide.io.SearchFilterIO;
import com.fendario.android.lib.common.services.thrift.gen.TransitStop;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;

@DatabaseTable(tableName = "TransitStops")
public class MTransitStop extends Model<MTransitStop, Integer> implements ISortableModelObject, IMapMarker {

	@DatabaseField(id = true)
	public int stopId;

	@DatabaseField
	public String name;

	@DatabaseField
	public Double latitude;

	@DatabaseField
	public Double longitude;

	@DatabaseField
	public String localName;

	/**
	 * Lines serving this stop; empty until fetchTransitLines runs, and each call appends to
	 * whatever the list already holds.
	 */
	public List<MTransitLine> mTransitLines;
	public int mMoreLinesCount;
	public Bitmap mLinesImage;

	/**
	 * Set by fetchBookmark or getSavedStations; read only when getMapMarker first builds the
	 * marker.
	 */
	public boolean mIsBookmarked;

	/**
	 * Shared by both constructors so mTransitLines is never null when fetchTransitLines appends to
	 * it.
	 */
	private void init() {
		mTransitLines = new ArrayList<MTransitLine>();
	}

	public MTransitStop() {
		init();
	}

	/**
	 * Copies the service stop's id, names and coordinate; a null coordinate throws a
	 * NullPointerException here.
	 */
	public MTransitStop(TransitStop wsTransitStop) {
		init();
		this.stopId = wsTransitStop.objId;
		this.name = wsTransitStop.name;
		this.latitude = wsTransitStop.coordinate.getLatitude();
		this.longitude = wsTransitStop.coordinate.getLongitude();
		this.localName = wsTransitStop.localName;
	}

	@Override
	public Double getLatutide() {
		return this.latitude;
	}

	@Override
	public Double getLongitude() {
		return this.longitude;
	}

	@Override
	public Integer getRanking() {
		return null;
	}

	/**
	 * Constant type code that tells stops apart from other searchable models, e.g. trip ideas
	 * return 16384.
	 */
	@Override
	public long getSearchEntityType() {
		return 256L;
	}

	@Override
	public Integer getPrimaryKeyValue() {
		return this.stopId;
	}

	/**
	 * Builds one SELECT over TransitStops from the filter and runs it raw. With bBox given, only
	 * stops strictly inside the box are kept and no ORDER BY is added; otherwise the ordering is
	 * chosen from the filter point or the user's location. A non-empty filter text adds a name
	 * match. When isRetreiveLines is true, each stop runs its own lines query, so there is one
	 * extra query per result. A limit of 0 means no LIMIT clause.
	 */
	public static List<ISortableModelObject> search(SearchFilterIO searchFilter, boolean isRetreiveLines, int limit,
			Double[] bBox) {
		long start = java.util.Calendar.getInstance().getTimeInMillis();
		List<ISortableModelObject> transitStopModelObjects = new ArrayList<ISortableModelObject>();
		try {
			String sqlSelect = "SELECT t.stopId, t.name, t.latitude, t.longitude, t.localName ";
			String sqlFrom = " FROM TransitStops AS t";
			List<String> sqlWhereList = new ArrayList<String>();
			String sqlOrderBy = new String();

			// sql limit BBox
			if (bBox != null) {
				// bBox is read as {maxLat, maxLon, minLat, minLon}: longitude must lie between
				// bBox[3] and bBox[1], and latitude between bBox[2] and bBox[0]. The bounds are
				// strict, so stops exactly on an edge are dropped.
				String sqlWhereBBox = "(t.longitude > " + bBox[3] + " AND t.longitude < " + bBox[1]
						+ " AND t.latitude > " + bBox[2] + " AND t.latitude < " + bBox[0] + ")";
				sqlWhereList.add(sqlWhereBBox);
			} else {
				// A filter point of exactly (0, 0) means none was given. The user's last known
				// location is then used if they are in the city, and it is written back into
				// searchFilter, so the caller's filter now carries that point. If they are in the
				// city but no location is known, no ordering is added.
				if (searchFilter.lat == 0d && searchFilter.lon == 0d) {
					// sql Distance
					if (CityLocationHelper.isUserLocationInCity()) {
						Location myLocation = CGContext.getInstance().mLocationListener.getLastKnownLocation();

						if (myLocation != null) {
							searchFilter.lat = myLocation.getLatitude();
							searchFilter.lon = myLocation.getLongitude();

							// Orders by squared distance in degrees, treating a degree of
							// longitude like a degree of latitude, with no square root needed in
							// SQL. For example, from (48.0, 2.0) a stop at (48.1, 2.0) scores 0.01
							// and one at (48.0, 2.3) scores 0.09, so the first comes earlier.
							sqlOrderBy += "((" + searchFilter.lat + " - t.latitude) * (" + searchFilter.lat
									+ " - t.latitude)) ";
							sqlOrderBy += "+ ((" + searchFilter.lon + " - t.longitude) * (" + searchFilter.lon
									+ " - t.longitude)) asc";
						}
					} else {
						sqlOrderBy += " t.name asc";
					}
				} else if (searchFilter.lat != 0d && searchFilter.lon != 0d) {
					sqlOrderBy += "((" + searchFilter.lat + " - t.latitude) * (" + searchFilter.lat
							+ " - t.latitude)) ";
					sqlOrderBy += "+ ((" + searchFilter.lon + " - t.longitude) * (" + searchFilter.lon
							+ " - t.longitude)) asc";
				}
			}
			if (searchFilter.isSetText() && searchFilter.text.length() > 0) {
				// escapeSql doubles single quotes so the text fits inside the quoted LIKE literal.
				String textEscaped = StringEscapeUtils.escapeSql(searchFilter.text);
				// The first pattern matches names that start with the text; the second matches a
				// word after a space. For example, 'Gare' matches both 'Gare du Nord' and 'La
				// Gare'.
				String sqlWhereTextSearch = "(t.name LIKE '" + textEscaped + "%' OR t.name LIKE '% " + textEscaped
						+ "%')";
				sqlWhereList.add(sqlWhereTextSearch);
			}

			/**
			 * SQL request generate
			 */
			String sql = sqlSelect + sqlFrom;
			// Joins the conditions with AND; the pre-incremented counter leaves out the separator
			// after the last one, so two conditions give 'A AND B'.
			if (sqlWhereList.size() > 0) {
				sql += " WHERE ";
				int i = 0;
				for (String currentSqlWhere : sqlWhereList) {
					sql += currentSqlWhere;
					if (++i < sqlWhereList.size()) {
						sql += " AND ";
					}
				}
			}

			if (sqlOrderBy.length() > 0) {
				sql += " ORDER BY " + sqlOrderBy;
			}
			if (limit != 0) {
				sql += " LIMIT " + limit;
			}

			Log.i("SQL SEARCH", "sql: " + sql);

			// The DataType list must follow the SELECT column order, because each row array is
			// read by position below.
			GenericRawResults<Object[]> rawResults = new MTransitStop().queryRaw(sql, DataType.INTEGER,
					DataType.STRING, DataType.DOUBLE, DataType.DOUBLE, DataType.STRING);
			List<Object[]> stringResults = rawResults.getResults();

			for (Object[] resultColumns : stringResults) {
				int i = 0;

				MTransitStop transitStop = new MTransitStop();
				transitStop.stopId = (Integer) resultColumns[i++];
				transitStop.name = (String) resultColumns[i++];
				transitStop.latitude = (Double) resultColumns[i++];
				transitStop.longitude = (Double) resultColumns[i++];
				transitStop.localName = (String) resultColumns[i++];
				if (isRetreiveLines) {
					transitStop.fetchTransitLines();
				}

				transitStopModelObjects.add(transitStop);
			}

			Log.i("search", "Retreiving transitStops time = "
					+ (System.currentTimeMillis() - start) + "ms" + " stops size = " + transitStopModelObjects.size());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return transitStopModelObjects;
	}

	/**
	 * Cached marker, built lazily by getMapMarker or replaced through setMapMarker.
	 */
	private MapMarker mMapMarker;

	@Override
	public MapMarker getMapMarker() {
		// Built only on the first call: later changes to mIsBookmarked, name or coordinates do not
		// reach the cached marker.
		if (mMapMarker == null) {
			CGContext appContext = CGContext.getInstance();
			Resources res = appContext.mContext.getResources();

			mMapMarker = new MapMarker();
			mMapMarker.setDrawableFocused(res.getDrawable(R.drawable.map_marker_metro_selected));
			mMapMarker.setDrawableBound(OsmOverlayItem.BOUND_CENTER);
			mMapMarker.setDrawableFocusedBound(OsmOverlayItem.BOUND_CENTER);

			if (mIsBookmarked) {
				mMapMarker.setDrawable(res.getDrawable(R.drawable.map_marker_metro_favorite));
			} else {
				mMapMarker.setDrawable(res.getDrawable(R.drawable.map_marker_metro));
			}

			try {
				// GeoPoint takes microdegrees, so a latitude of 48.5 becomes 48500000. A null
				// latitude or longitude throws on unboxing, and the catch then places the marker
				// at (0, 0).
				mMapMarker.setCoordinate(new GeoPoint((int) (latitude * 1e6), (int) (longitude * 1e6)));
			} catch (Exception e) {
				mMapMarker.setCoordinate(new GeoPoint(0, 0));
				e.printStackTrace();
			}

			mMapMarker.setTitle(this.name);
			mMapMarker.setMinor(true);
		}
		return mMapMarker;
	}

	/**
	 * Loads the lines serving this stop through the TransitStopsLines join table and appends them
	 * to mTransitLines. stopId is concatenated into the join condition, so it must be set before
	 * the call.
	 */
	public void fetchTransitLines() {
		long start = java.util.Calendar.getInstance().getTimeInMillis();
		try {
			String sqlSelect = "SELECT t.lineId, t.name, t.localName, t.color, t.icon ";
			String sqlFrom = " FROM TransitLines AS t";
			String sql = sqlSelect + sqlFrom;

			sql += " INNER JOIN TransitStopsLines ON (TransitStopsLines.lineId=t.lineId and TransitStopsLines.stopId = "
					+ this.stopId + ")";

			Log.i("SQL SEARCH", "sql: " + sql);

			// Column types follow the SELECT order, and the icon column is read as raw bytes.
			GenericRawResults<Object[]> rawResults = new MTransitStop().queryRaw(sql, DataType.INTEGER,
					DataType.STRING, DataType.STRING, DataType.STRING, DataType.BYTE_ARRAY);
			List<Object[]> stringResults = rawResults.getResults();

			for (Object[] resultColumns : stringResults) {
				int i = 0;
				MTransitLine transitLine = new MTransitLine();
				transitLine.lineId = (Integer) resultColumns[i++];
				transitLine.name = (String) resultColumns[i++];
				transitLine.localName = (String) resultColumns[i++];
				transitLine.color = (String) resultColumns[i++];
				
				byte[] dbIcon = (byte[]) resultColumns[i];
				// A null icon leaves the line's icon field untouched.
				if (dbIcon!=null) {
					transitLine.icon = dbIcon;
				}

				mTransitLines.add(transitLine);
			}

			Log.i("search", "Retreiving transitStops time = "
					+ (System.currentTimeMillis() - start) + "ms" + " stops size = " + mTransitLines.size());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected Class<MTransitStop> getModelClass() {
		return MTransitStop.class;
	}

	/**
	 * Looks up a Bookmarks row whose entity type is 3 and whose entity id is this stop's id, the
	 * same pair getSavedStations joins on. It only ever sets mIsBookmarked to true; a missing row
	 * leaves the flag as it was.
	 */
	public void fetchBookmark() {
		try {
			/**
			 * Fetch the bookmark of this station
			 */
			final MBookmark bookmark = new MBookmark();
			QueryBuilder<MBookmark, Integer> statementBuilder = bookmark.queryBuilder();
			Where<MBookmark, Integer> where = statementBuilder.where();
			where.and(where.eq("bookmarkEntityTypeId", stopId),
					where.eq("bookmarkEntityType", 3));
			statementBuilder.setWhere(where);
			MBookmark fetchedBookmark = bookmark.fetchFirst(statementBuilder.prepare());

			if (fetchedBookmark != null) {
				mIsBookmarked = true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected MTransitStop getInstance() {
		return this;
	}

	/**
	 * Returns true only when no row with this stopId was found and save() was called. An existing
	 * row is left unchanged, and a query error also returns false.
	 */
	public boolean saveIfNotExists() {
		try {
			final QueryBuilder<MTransitStop, Integer> stationBuilder = queryBuilder();
			final Where<MTransitStop, Integer> stationWhere = stationBuilder.where();
			stationWhere.eq("stopId", stopId);
			MTransitStop model = fetchFirst(stationBuilder.prepare());
			if (model == null) {
				save();
				return true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}

	/*
	 * IMapMarker interface
	 */
	@Override
	public void setMapMarker(MapMarker mapMarker) {
		mMapMarker = mapMarker;
	}

	public static MTransitStop getById(int stationId) {
		return Model.getById(MTransitStop.class, stationId);
	}

	/**
	 * Runs an SQL IN over stopIds; on error it returns an empty list. Results come in database
	 * order, not necessarily the order of stopIds.
	 */
	public static List<MTransitStop> getTransitStops(List<Integer> stopIds) {
		List<MTransitStop> resultList = new ArrayList<MTransitStop>();

		try {
			MTransitStop transitStop = new MTransitStop();
			QueryBuilder<MTransitStop, Integer> queryBuilder = transitStop.queryBuilder();
			Where<MTransitStop, Integer> where = queryBuilder.where();
			where.in("stopId", stopIds);

			resultList = transitStop.fetchAll(queryBuilder.prepare());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return resultList;
	}

	/**
	 * Builder-based search: the prefix pattern is a subset of the contains pattern, so any name
	 * containing the text matches. Each stop found loads its lines. limit is passed to the builder
	 * as given, with no special case for 0.
	 */
	public static List<ISortableModelObject> search(String text, int limit) {
		List<ISortableModelObject> transitStopModelObjects = new ArrayList<ISortableModelObject>();
		try {
			MTransitStop transitStop = new MTransitStop();
			QueryBuilder<MTransitStop, Integer> queryBuilder = transitStop.queryBuilder();
			Where<MTransitStop, Integer> where = queryBuilder.where();
			final String textEscaped = StringEscapeUtils.escapeSql(text);

			where.or(where.like("name", textEscaped + "%"), where.like(
					"name", "%" + textEscaped + "%"));
			queryBuilder.limit(Long.valueOf(limit));

			List<MTransitStop> tmpTransitStops = transitStop.fetchAll(queryBuilder.prepare());
			for (MTransitStop tmpTransit : tmpTransitStops) {
				tmpTransit.fetchTransitLines();

				transitStopModelObjects.add(tmpTransit);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return transitStopModelObjects;
	}

	/**
	 * Returns every stop that has a bookmark of entity type 3, with its lines loaded and
	 * mIsBookmarked set, so getMapMarker uses the favourite drawable. Because of the inner join, a
	 * stop with several matching bookmark rows appears once per row.
	 */
	public static List<ISortableModelObject> getSavedStations() {
		List<ISortableModelObject> savedStations = new ArrayList<ISortableModelObject>();
		try {

			String sqlSelect = "SELECT t.stopId, t.name, t.latitude, t.longitude, t.localName ";
			String sqlFrom = " FROM TransitStops AS t";
			String sql = sqlSelect + sqlFrom;
			sql += " INNER JOIN Bookmarks ON (Bookmarks.bookmarkEntityTypeId=t.stopId and Bookmarks.bookmarkEntityType = 3) ";
			GenericRawResults<Object[]> rawResults = new MTransitStop().queryRaw(sql, DataType.INTEGER,
					DataType.STRING, DataType.DOUBLE, DataType.DOUBLE, DataType.STRING);
			List<Object[]> stringResults = rawResults.getResults();
			for (Object[] resultColumns : stringResults) {
				int i = 0;
				MTransitStop model = new MTransitStop();
				model.stopId = (Integer) resultColumns[i++];
				model.name = (String) resultColumns[i++];
				model.latitude = (Double) resultColumns[i++];
				model.longitude = (Double) resultColumns[i++];
				model.localName = (String) resultColumns[i++];
				model.fetchTransitLines();
				model.mIsBookmarked = true;

				savedStations.add(model);
			}
			if(rawResults!=null) {
				rawResults.close();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return savedStations;
	}
}

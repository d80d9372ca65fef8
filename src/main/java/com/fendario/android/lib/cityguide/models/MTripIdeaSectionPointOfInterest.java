package com.fendario.android.lib.cityguide.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

/**
 * Links a trip idea section to a POI, by the POI's server id, at a position in the section.
 */
@DatabaseTable(tableName = "TripIdeaSectionsPointOfInterests")
public class MTripIdeaSectionPointOfInterest extends Model<MTripIdeaSectionPointOfInterest, Integer> {

	@DatabaseField(generatedId = true)
	public int tripIdeaSectionPointOfInterestId;

	@DatabaseField
	public Integer tripIdeaSectionId;

	@DatabaseField
	public Integer pointOfInterestServerId; // Not foreign

	@DatabaseField
	public Integer position;

	public MTripIdeaSectionPointOfInterest() {
	}

	public MTripIdeaSectionPointOfInterest(int tripIdeaSectionId, Integer pointOfInterestServerId, int position) {
		this.tripIdeaSectionId = tripIdeaSectionId;
		this.pointOfInterestServerId = pointOfInterestServerId;
		this.position = position;
	}

	/**
	 * The section and POI pair is the key. On a match the stored id is adopted and nothing is
	 * written. Errors are printed and swallowed.
	 */
	public void saveIfNotExist() {
		try {
			QueryBuilder<MTripIdeaSectionPointOfInterest, Integer> queryBuilder = queryBuilder();
			Where<MTripIdeaSectionPointOfInterest, Integer> where = queryBuilder.where();
			where.and(where.eq("tripIdeaSectionId", tripIdeaSectionId),
					where.eq("pointOfInterestServerId", pointOfInterestServerId));
			MTripIdeaSectionPointOfInterest existing = fetchFirst(queryBuilder.prepare());
			if (existing == null) {
				save();
			} else {
				tripIdeaSectionPointOfInterestId = existing.tripIdeaSectionPointOfInterestId;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The POIs of one section, by position ascending. Links to POIs not in the database are
	 * skipped. Returns an empty list on failure.
	 */
	public static List<MPointOfInterest> getPointOfInterests(int tripIdeaSectionId) {
		List<Integer> poiIds = new ArrayList<Integer>();
		try {
			MTripIdeaSectionPointOfInterest model = new MTripIdeaSectionPointOfInterest();
			QueryBuilder<MTripIdeaSectionPointOfInterest, Integer> queryBuilder = model.queryBuilder();
			queryBuilder.where().eq("tripIdeaSectionId", tripIdeaSectionId);
			queryBuilder.orderBy("position", true);
			for (MTripIdeaSectionPointOfInterest link : model.fetchAll(queryBuilder.prepare())) {
				poiIds.add(link.pointOfInterestServerId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return getPointOfInterests(poiIds);
	}

	/**
	 * The POIs of every trip idea section, each once.
	 */
	public static List<MPointOfInterest> getPointOfInterestsForAllTripIdeas() {
		List<Integer> poiIds = new ArrayList<Integer>();
		for (MTripIdeaSectionPointOfInterest link : new MTripIdeaSectionPointOfInterest().fetchAll()) {
			if (!poiIds.contains(link.pointOfInterestServerId)) {
				poiIds.add(link.pointOfInterestServerId);
			}
		}
		return getPointOfInterests(poiIds);
	}

	private static List<MPointOfInterest> getPointOfInterests(List<Integer> poiIds) {
		if (poiIds.size() == 0) {
			return new ArrayList<MPointOfInterest>();
		}
		return MPointOfInterest.getPointOfInterests(poiIds);
	}

	@Override
	public Integer getPrimaryKeyValue() {
		return tripIdeaSectionPointOfInterestId;
	}

	@Override
	protected Class<MTripIdeaSectionPointOfInterest> getModelClass() {
		return MTripIdeaSectionPointOfInterest.class;
	}

	@Override
	protected MTripIdeaSectionPointOfInterest getInstance() {
		return this;
	}
}

/*
 * Represents one section of a trip idea in TripIdeaSections, tied to its idea by tripIdeaId and
 * ordered by position. When built from a service section, it also creates links to its points of
 * interest, and saveAll writes the section row and then each link. Sections for an idea are read
 * back sorted by position, and fetchPointOfInterests loads the linked points of interest
 * separately.
 */
package com.fendario.android.lib.cityguide.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;
import com.fendario.android.lib.common.services.thrift.gen.TATripIdeaSection;

import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = "TripIdeaSections")
public class MTripIdeaSection extends Model<MTripIdeaSection, Integer> {

	@DatabaseField(id = true)
	public int tripIdeaSectionId;

	@DatabaseField
	public Integer tripIdeaId;

	@DatabaseField
	public String title;

	@DatabaseField
	public Integer position;

	public List<MTripIdeaSectionPointOfInterest> mTripIdeaSectionPointOfInterest;
	public List<MPointOfInterest> mPointOfInterests;

	public MTripIdeaSection() {
		init();
	}

	public MTripIdeaSection(TATripIdeaSection taTripIdeaSection, int tripIdeaId, int position) {
		init();
		this.tripIdeaSectionId = taTripIdeaSection.objId;
		this.title = taTripIdeaSection.title;
		this.tripIdeaId = tripIdeaId;
		this.position = position;

		// Null ids are skipped without using up a position, so positions stay contiguous: ids [5,
		// null, 9] give links at positions 0 and 1.
		int cpt = 0;
		for (Integer poiId : taTripIdeaSection.locationIds) {
			if (poiId != null) {
				MTripIdeaSectionPointOfInterest ms = new MTripIdeaSectionPointOfInterest(tripIdeaSectionId,
						poiId, cpt);
				mTripIdeaSectionPointOfInterest.add(ms);
				cpt++;
			}
		}
	}

	/**
	 * Saves the section row first, then each link built by the constructor. A section loaded from
	 * the database has an empty link list, so only its row is written.
	 */
	public void saveAll() {
		save();
		for (MTripIdeaSectionPointOfInterest ms : mTripIdeaSectionPointOfInterest) {
			ms.saveIfNotExist();
		}
	}

	/**
	 * Both lists start empty so callers can iterate them before any fetch.
	 */
	private void init() {
		mPointOfInterests = new ArrayList<MPointOfInterest>();
		mTripIdeaSectionPointOfInterest = new ArrayList<MTripIdeaSectionPointOfInterest>();
	}

	public void fetchPointOfInterests() {
		mPointOfInterests = MTripIdeaSectionPointOfInterest.getPointOfInterests(tripIdeaSectionId);
	}

	@Override
	public Integer getPrimaryKeyValue() {
		return this.tripIdeaSectionId;
	}

	/**
	 * A null id returns an empty list without querying, and a query error also yields an empty
	 * list. Results are in ascending position, the order the sections had in the service list.
	 */
	public static List<MTripIdeaSection> getTripIdeaSections(final Integer tripIdeaId) {
		List<MTripIdeaSection> tripIdeaSections = new ArrayList<MTripIdeaSection>();
		if (tripIdeaId == null) {
			return tripIdeaSections;
		}
		try {
			MTripIdeaSection model = new MTripIdeaSection();
			QueryBuilder<MTripIdeaSection, Integer> queryBuilder = model.queryBuilder();
			queryBuilder.where().eq("tripIdeaId", tripIdeaId);
			queryBuilder.orderBy("position", true);
			tripIdeaSections = model.fetchAll(queryBuilder.prepare());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return tripIdeaSections;
	}

	@Override
	protected Class<MTripIdeaSection> getModelClass() {
		return MTripIdeaSection.class;
	}

	@Override
	protected MTripIdeaSection getInstance() {
		return this;
	}
}

/*
 * Represents a trip idea stored in TripIdeas, built either from a service object or from the
 * database. The service constructor also builds the idea's overview picture and its sections,
 * numbering the sections in list order. saveAll writes the picture first so its mediaId can be
 * stored on the idea, then each section, then the idea row. Loaded ideas get their sections
 * through fetchTripIdeaSections and their pictures in bulk through fetchPictureOverview. Ideas
 * appear in sorted results ranked by position, with no coordinates or map marker.
 */
package com.fendario.android.lib.cityguide.models;

import com.android.lib.map.osm.controller.MapMarker;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;
import com.fendario.android.lib.common.services.thrift.gen.MediaType;
import com.fendario.android.lib.common.services.thrift.gen.TATripIdea;
import com.fendario.android.lib.common.services.thrift.gen.TATripIdeaSection;

import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = "TripIdeas")
public class MTripIdea extends Model<MTripIdea, Integer> implements ISortableModelObject {

	@DatabaseField(id = true)
	public int tripIdeaId;
	
	@DatabaseField
	public String title;

	@DatabaseField
	public String overview;

	@DatabaseField
	public Integer position;

	@DatabaseField
	public Integer mediaId;

	public MMedia mPictureOverview;
	
	public List<MTripIdeaSection> mTripIdeaSections;

	public MTripIdea() {
		init();
	}

	public MTripIdea(TATripIdea wsTATripIdea, int pos) {
		init();
		this.tripIdeaId = wsTATripIdea.objId;
		this.title = wsTATripIdea.title;
		this.overview = wsTATripIdea.overview;
		this.position = pos;

		// A picture is created only for a non-empty photo URL; the thumbnail URL is copied as is,
		// even when null.
		if (wsTATripIdea.photoUrl != null && wsTATripIdea.photoUrl.length() > 0) {
			mPictureOverview = new MPicture();
			mPictureOverview.largePicture = wsTATripIdea.photoUrl;
			mPictureOverview.smallPicture = wsTATripIdea.thumbnailUrl;
		}

		// cpt gives each section its 0-based position, so the third section gets 2.
		int cpt = 0;
		for (TATripIdeaSection taTripIdeaSection : wsTATripIdea.sections) {
			MTripIdeaSection ms = new MTripIdeaSection(taTripIdeaSection, tripIdeaId, cpt);
			mTripIdeaSections.add(ms);
			cpt++;
		}
	}

	private void init() {
		mTripIdeaSections = new ArrayList<MTripIdeaSection>();
	}

	public static MTripIdea getById(int tripIdeaId) {
		return getById(MTripIdea.class, tripIdeaId);
	}

	/**
	 * Order matters: the picture must be saved before save() so the mediaId it produces is written
	 * with the idea row. Entity type 6 here is the same one fetchPictureOverview filters on.
	 */
	public void saveAll() {
		if (mPictureOverview != null) {
			mPictureOverview.save(6, tripIdeaId);
			mediaId = mPictureOverview.mediaId;
		}
		for (MTripIdeaSection ms : mTripIdeaSections) {
			ms.saveAll();
		}
		save();
	}

	/**
	 * Replaces any sections built by the constructor with the rows stored for this id, in position
	 * order.
	 */
	public void fetchTripIdeaSections() {
		mTripIdeaSections = MTripIdeaSection.getTripIdeaSections(tripIdeaId);
	}

	@Override
	public Integer getPrimaryKeyValue() {
		return this.tripIdeaId;
	}
	
	@Override
	protected Class<MTripIdea> getModelClass() {
		return MTripIdea.class;
	}

	@Override
	protected MTripIdea getInstance() {
		return this;
	}

	@Override
	public MapMarker getMapMarker() {
		return null;
	}
	
	@Override
	public Double getLatutide() {
		return null;
	}

	@Override
	public Double getLongitude() {
		return null;
	}

	@Override
	public Integer getRanking() {
		return position;
	}

	@Override
	public long getSearchEntityType() {
		return 16384L;
	}
	
	/**
	 * Loads all picture media for the given ideas in one query instead of one query per idea. It
	 * then gives each idea the first media whose entityTypeId equals its id. Each matched media is
	 * removed so later ideas scan fewer entries; an idea with no match keeps its current picture.
	 */
	public static void fetchPictureOverview(List<MTripIdea> tripIdeas){
		List<Integer> tripIdeasIds = new ArrayList<Integer>();
		
		for (MTripIdea tripIdea : tripIdeas) {
			tripIdeasIds.add(tripIdea.tripIdeaId);
		}
		
		try {
			final MMedia mediaModel = new MMedia();
			final QueryBuilder<MMedia, Integer> mediaBuilder = mediaModel.queryBuilder();
			final Where<MMedia, Integer> mediaWhere = mediaBuilder.where();
			mediaWhere.and(
				mediaWhere.eq("entityType", (short) 6),
				mediaWhere.eq("mediaType", MediaType.PICTURE.getValue()),
				mediaWhere.in("entityTypeId", tripIdeasIds));
			final List<MMedia> medias = mediaModel.fetchAll(mediaBuilder.prepare());
			
			for (MTripIdea tripIdea : tripIdeas) {
				for (MMedia media : medias) {
					if (media.entityTypeId == tripIdea.tripIdeaId) {
						tripIdea.mPictureOverview = media;
						// Safe because the loop is left right after the removal
						medias.remove(media);
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setMapMarker(MapMarker mapMarker) {}
}

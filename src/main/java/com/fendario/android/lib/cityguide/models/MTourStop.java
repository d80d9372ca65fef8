/*
 * Maps a tour stop received as a Thrift TourStop onto a TourStops row and onto a map marker. The
 * Thrift constructor copies the plain fields and builds unsaved child objects: a point of
 * interest, picture, video and audio media, and a stop type. savePoi, saveTourStopType and
 * saveMedias then store those children and copy the resulting ids into this stop's columns.
 * Loading runs the other way: getByTourId reads the stops of one tour, and fetchPictures attaches
 * their stored pictures with a single query. getMapMarker hands the stored coordinate to the map
 * layer.
 */
package com.fendario.android.lib.cityguide.models;

import android.graphics.drawable.BitmapDrawable;

import com.android.lib.map.osm.GeoPoint;
import com.android.lib.map.osm.controller.IMapMarker;
import com.android.lib.map.osm.controller.MapMarker;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;
import com.fendario.android.lib.common.services.thrift.gen.Media;
import com.fendario.android.lib.common.services.thrift.gen.MediaType;
import com.fendario.android.lib.common.services.thrift.gen.TourStop;

import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = "TourStops")
public class MTourStop extends Model<MTourStop, Integer> implements IMapMarker {

  public static final String TOUR_ID_FIELD = "tourId";
  public static final String COORDINATE_ID_FIELD = "coordinateId";
  @DatabaseField(id = true)
  public int tourStopId; // serverId
  @DatabaseField
  public Integer stopLevel;
  @DatabaseField
  public String overview;
  @DatabaseField
  public String title;
  @DatabaseField
  public Integer pointOfInterestServerId; //serverId
  @DatabaseField
  public Integer tourId;
  @DatabaseField
  public Integer tourStopTypeId; // stopType
  @DatabaseField
  public Integer position;
  @DatabaseField
  public Double latitude;
  @DatabaseField
  public Double longitude;

  public MPointOfInterest mPointOfInterest;

  /**
   * Not a table column. It is filled from the Thrift media list by the constructor or from the
   * database by fetchPictures, and init creates it empty so both can append to it.
   */
  public List<MMedia> mMedias;
  public MTourStopType mTourStopType;
  public BitmapDrawable mSliderMarkerFocused;
  public BitmapDrawable mSliderBeforeMarker;
  public BitmapDrawable mSliderAfterMarker;

  public MTourStop() {
    init();
  }

  /**
   * Media whose type is none of PICTURE, VIDEO or AUDIO are dropped. Level, coordinate, location
   * and type stay null when the Thrift object lacks them.
   */
  public MTourStop(TourStop aTourStop) {
    init();
    this.tourStopId = aTourStop.objId;
    if (aTourStop.level != null) {
      this.stopLevel = aTourStop.level.getValue();
    }
    this.overview = aTourStop.overview;
    this.title = aTourStop.title;
    if (aTourStop.coordinate != null) {
      this.latitude = aTourStop.coordinate.latitude;
      this.longitude = aTourStop.coordinate.longitude;
    }

    if (aTourStop.taLocation != null) {
      this.mPointOfInterest = new MPointOfInterest(aTourStop.taLocation);
    }

    if (aTourStop.media != null) {
      for (Media iMedia : aTourStop.media) {
        if (iMedia.type == MediaType.PICTURE) {
          mMedias.add(new MPicture(iMedia.picture));
        }
        else if (iMedia.type == MediaType.VIDEO) {
          mMedias.add(new MVideo(iMedia.video));
        }
        else if (iMedia.type == MediaType.AUDIO) {
          mMedias.add(new MAudio(iMedia.audio));
        }
      }
    }

    if (aTourStop.type != null) {
      this.mTourStopType = new MTourStopType(aTourStop.type);
    }
  }

  private void init() {
    mMedias = new ArrayList<MMedia>();
  }

  public void savePoi() {
    if (this.mPointOfInterest != null) {
      // Looks the point of interest up by server id so a shared one is stored only once. Either
      // way only the local pointOfInterestServerId column changes, and it reaches the row only
      // when this stop is saved afterwards.
      MPointOfInterest poiDoesExist = MPointOfInterest.getById(this.mPointOfInterest.pointOfInterestServerId);
      if (poiDoesExist == null) {
        this.mPointOfInterest.saveAll();
        this.pointOfInterestServerId = this.mPointOfInterest.pointOfInterestServerId;
      }
      else {
        this.pointOfInterestServerId = poiDoesExist.pointOfInterestServerId;
      }
    }
  }


  public void saveMedias() {
    // Each media item stores its coordinate first and is then saved keyed to this stop's
    // tourStopId, which is the value fetchPictures later matches on.
    for (MMedia mMedia : this.mMedias) {
      mMedia.saveCoordinate();
      // 3 is the tour stop entity type
      mMedia.save(3, this.tourStopId);
    }
  }

  public void saveTourStopType() {
    if (this.mTourStopType != null) {
      // saveIfNotExist may replace the type's id with the id of an existing row of the same name,
      // so the id is read only after that call returns.
      this.mTourStopType.saveIfNotExist();
      this.tourStopTypeId = this.mTourStopType.tourStopTypeId;
    }
  }

  public static List<MTourStop> getByTourId(int tourId) {
    List<MTourStop> list = new ArrayList<MTourStop>();
    // Any query failure is printed and yields an empty list rather than an exception.
    try {
      MTourStop itsModel = new MTourStop();
      QueryBuilder<MTourStop, Integer> userQueryBuilder = itsModel.queryBuilder();
      Where<MTourStop, Integer> where = userQueryBuilder.where();
      where.eq(TOUR_ID_FIELD, tourId);
      list = itsModel.fetchAll(userQueryBuilder.prepare());
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return list;
  }

  public static void fetchPictures(List<MTourStop> tourStopList) {
    // Loads pictures for every given stop with one IN query instead of one query per stop. Each
    // picture is appended to the stop whose tourStopId equals its entityTypeId, after any entries
    // already there. Ordering by entityTypeId and then mediaId keeps each stop's pictures in
    // mediaId order.
    ArrayList<Integer> ids = new ArrayList<Integer>();
    try {
      for (int i = 0; i < tourStopList.size(); i++) {
        ids.add(tourStopList.get(i).tourStopId);
      }
      MMedia itsModel = new MMedia();
      QueryBuilder<MMedia, Integer> userQueryBuilder = itsModel.queryBuilder();
      Where<MMedia, Integer> where = userQueryBuilder.where();
      where.and(
          where.eq("mediaType", MediaType.PICTURE.getValue()),
          where.eq("entityType", (short) 3),
          where.in("entityTypeId", ids)
      );
      userQueryBuilder.orderByRaw("entityTypeId,mediaId asc");
      List<MMedia> tmstList = itsModel.query(userQueryBuilder.prepare());
      for (MMedia mMedia : tmstList) {
        for (MTourStop mTourStop : tourStopList) {
          if (mMedia.entityType.intValue() == 3 &&
              mMedia.entityTypeId.intValue() == mTourStop.tourStopId) {
            mTourStop.mMedias.add(mMedia);
            break;
          }
        }
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public Integer getPrimaryKeyValue() {
    return this.tourStopId;
  }

  @Override
  protected Class<MTourStop> getModelClass() {
    return MTourStop.class;
  }

  @Override
  protected MTourStop getInstance(){
    return this;
  }

  private MapMarker mMapMarker;

  @Override
  public MapMarker getMapMarker() {
    // The marker and its coordinate are built once, but the title is reset on every call.
    // Coordinates become integer microdegrees: 48.8566 times 1E6 gives 48856600, with any fraction
    // truncated. A null latitude or longitude throws while unboxing, and the marker is then placed
    // at 0,0.
    if ( mMapMarker == null ) {
      mMapMarker = new MapMarker();
      try{
        mMapMarker.setCoordinate(new GeoPoint((int) (this.latitude * 1E6), (int) (this.longitude * 1E6)));
      } catch (Exception e){
        mMapMarker.setCoordinate(new GeoPoint(0,0));
      }
    }
    mMapMarker.setTitle(title);
    return mMapMarker;
  }
}

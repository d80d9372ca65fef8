/*
 * Stores one tour track and turns it into a drawable map track. The Thrift constructor keeps the
 * encoded polyline as an unsaved MEncodedTrack; saveEncodedTrack stores it and links its id, and
 * fetchEncodedTrack reloads it by that id. getTrack decodes the polyline into GeoPoints.
 * getMapTrack builds a MapTrack once from those points, with start and end markers and a fixed
 * stroke paint. deleteTracks removes each track together with its encoded row.
 */
package com.fendario.android.lib.cityguide.models;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

import com.android.lib.map.osm.GeoPoint;
import com.android.lib.map.osm.controller.IMapTrack;
import com.android.lib.map.osm.controller.MapMarker;
import com.android.lib.map.osm.controller.MapTrack;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;
import com.fendario.android.lib.cityguide.helpers.DrawableHelper;
import com.fendario.android.lib.common.services.thrift.gen.Track;
import com.fendario.android.lib.common.utils.PolylineUtil;

import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = "Tracks")
public class MTrack extends Model<MTrack, Integer> implements IMapTrack {

  public static final String TOUR_ID_FIELD = "tourId";
  public static final String TRACK_SEGMENT_ID_FIELD = "trackSegmentId";
  @DatabaseField(id = true)
  public int trackId;  // ServerId
  @DatabaseField
  public Double length;
  @DatabaseField
  public String hexColor;
  @DatabaseField
  public Integer encodedTrackId;
  @DatabaseField
  public Integer tourId;
  @DatabaseField
  public Integer position;

  /**
   * Cache for getTrack. init starts it as an empty list, so getTrack can test its size instead of
   * checking for null.
   */
  private List<GeoPoint> mDecodedPolylineTrack;
  public MEncodedTrack mEncodedTrack;

  public MTrack() {
    init();
  }

  public MTrack(Track aTrack) {
    init();
    this.trackId = aTrack.objId; // serverId
    this.hexColor = aTrack.color;
    this.length = aTrack.length;

    if (aTrack.encodedTrack != null) {
      this.mEncodedTrack = new MEncodedTrack(aTrack.encodedTrack);
    }
  }

  private void init() {
    mDecodedPolylineTrack = new ArrayList<GeoPoint>();
  }

  public void saveEncodedTrack() {
    // Copies the encoded track's id into encodedTrackId after saving it. That column reaches the
    // Tracks row only when this track is saved afterwards.
    if (this.mEncodedTrack != null) {
      this.mEncodedTrack.save();
      this.encodedTrackId = this.mEncodedTrack.encodedTrackId;
    }
  }

  public void fetchEncodedTrack() {
    // Replaces any attached encoded track, so a null encodedTrackId clears mEncodedTrack.
    this.mEncodedTrack = this.encodedTrackId == null ? null : MEncodedTrack.getById(this.encodedTrackId);
  }

  @Override
  public Integer getPrimaryKeyValue() {
    return this.trackId;
  }

  @Override
  protected Class<MTrack> getModelClass() {
    return MTrack.class;
  }

  @Override
  protected MTrack getInstance(){
    return this;
  }

  public static void deleteTracks(List<MTrack> trackList) {
    for (MTrack mTrack : trackList) {
      // Reloads the encoded track from encodedTrackId, so the linked encoded row is deleted even
      // when the list came from getTracksByTourId with no encoded tracks attached.
      mTrack.fetchEncodedTrack();
      if (mTrack.mEncodedTrack != null) {
        mTrack.mEncodedTrack.delete();
      }
      mTrack.delete();
    }
  }

  /**
   * A non-empty decoded list is cached. An empty or missing encoded string returns an empty list
   * and retries the decoding on the next call. Without an encoded track attached or stored under
   * encodedTrackId, an empty list is returned.
   */
  public List<GeoPoint> getTrack() {
    if (this.mDecodedPolylineTrack.size()>0){
      return this.mDecodedPolylineTrack;
    }
    if (mEncodedTrack == null) {
      this.fetchEncodedTrack();
    }
    if (mEncodedTrack != null && mEncodedTrack.encodedPoints != null
        && mEncodedTrack.encodedPoints.length() > 0) {
      this.mDecodedPolylineTrack = PolylineUtil.decodePoly(mEncodedTrack.encodedPoints);
    }
    return this.mDecodedPolylineTrack;
  }

  public static List<MTrack> getTracksByTourId(int tourId) {
    // Any query failure is printed and yields an empty list.
    List<MTrack> list = new ArrayList<MTrack>();
    try {
      MTrack itsModel = new MTrack();
      QueryBuilder<MTrack, Integer> userQueryBuilder = itsModel.queryBuilder();
      Where<MTrack, Integer> where = userQueryBuilder.where();
      where.eq(TOUR_ID_FIELD, tourId);
      list = itsModel.fetchAll(userQueryBuilder.prepare());
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return list;
  }

  private void setStartMarker() {
    // Builds a non-clickable start marker at the first decoded point; on an empty track the marker
    // gets no coordinate. Here getMapTrack returns the instance still being built, because
    // mMapTrack is assigned before this method runs.
    if (this.getMapTrack().getStartMarker() == null) {
      Drawable startMarker = DrawableHelper.getStartDrawableMarkerForTourTrack();
      MapMarker trackStartMarker = new MapMarker();
      trackStartMarker.setClickable(false);
      trackStartMarker.setDrawable(startMarker);
      GeoPoint firstPoint = null;
      for (GeoPoint geoPoint : this.getTrack()) {
        firstPoint = geoPoint;
        break;
      }
      if (firstPoint != null) {
        trackStartMarker.setCoordinate(firstPoint);
      }
      this.getMapTrack().setStartMarker(trackStartMarker);
    }
  }

  private void setEndMarker() {
    if (this.getMapTrack().getEndMarker() == null) {
      Drawable endMarker = DrawableHelper.getEndDrawableMarkerForTourTrack();
      MapMarker trackEndMarker = new MapMarker();
      trackEndMarker.setClickable(false);
      trackEndMarker.setDrawable(endMarker);
      GeoPoint lastPoint = null;
      // Walks the whole list to reach its last point, so a single-point track puts the start and
      // end markers on the same point.
      for (GeoPoint geoPoint : this.getTrack()) {
        lastPoint = geoPoint;
      }
      if (lastPoint != null) {
        trackEndMarker.setCoordinate(lastPoint);
      }
      this.getMapTrack().setEndMarker(trackEndMarker);
    }
  }

  private MapTrack mMapTrack;

  @Override
  public MapTrack getMapTrack() {
    // mMapTrack is assigned before setEndMarker and setStartMarker run because both call
    // getMapTrack again; assigning it later would recurse without end.
    if (mMapTrack == null) {
      mMapTrack = new MapTrack();
      setEndMarker();
      setStartMarker();
      mMapTrack.setTrack(this.getTrack());

      // The stroke uses a fixed colour literal, a width of 5 pixels, round joins and caps, and
      // anti-aliasing. hexColor is not used here.
      Paint paint = new Paint();
      paint.setColor(Color.parseColor("#0A9D05"));
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeJoin(Paint.Join.ROUND);
      paint.setStrokeCap(Paint.Cap.ROUND);
      paint.setStrokeWidth(5);
      paint.setDither(false);
      paint.setAntiAlias(true);

      this.mMapTrack.setPaint(paint);
    }

    return mMapTrack;
  }
}

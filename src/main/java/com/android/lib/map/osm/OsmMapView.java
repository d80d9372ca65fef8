package com.android.lib.map.osm;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.util.Log;
import android.util.LruCache;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.android.lib.map.osm.controller.IMapInteractionListener;
import com.android.lib.map.osm.controller.IMapMarker;
import com.android.lib.map.osm.controller.IMapPolygon;
import com.android.lib.map.osm.controller.IMapTrack;
import com.android.lib.map.osm.controller.MapMarker;
import com.android.lib.map.osm.controller.MapPolygon;
import com.android.lib.map.osm.controller.MapTrack;
import com.android.lib.map.osm.helpers.OsmDatabaseHelper;
import com.android.lib.map.osm.models.OsmModel;
import com.android.lib.map.osm.overlay.OsmOverlay;

import java.util.ArrayList;
import java.util.List;

/**
 * Offline map: draws the tiles of OsmModel.mDbHelper around its centre at its zoom level, then the
 * polygons, tracks, markers and the user location; pans on drag, zooms on pinch and double tap,
 * and reports taps, long presses, pans and zoom changes to its IMapInteractionListener.
 */
public class OsmMapView extends View {

	private static final String TAG = "OsmMapView";

	private static final int TILE_CACHE_SIZE = 100;
	private static final float LOCATION_RADIUS_DIP = 7;
	private static final float HEADING_LENGTH_DIP = 24;

	/**
	 * Settings of a new map view.
	 */
	public static class OsmMapViewBuilder {

		private Bitmap mMapTileUnavailableBitmap;

		/**
		 * @param bitmap drawn in place of a tile the database lacks
		 */
		public void setMapTileUnavailableBitmap(Bitmap bitmap) {
			mMapTileUnavailableBitmap = bitmap;
		}
	}

	private IMapInteractionListener mListener;
	private Bitmap mMapTileUnavailableBitmap;

	private double mCenterLatitude = 0;
	private double mCenterLongitude = 0;
	private int mZoomLevel = 0;
	private int mMinZoomLevel = 0;

	private OsmOverlay mMarkersOverlay;
	private List<IMapTrack> mTracks = new ArrayList<IMapTrack>();
	private List<IMapPolygon> mPolygons = new ArrayList<IMapPolygon>();

	private Location mLocation;
	private float mLocationHeading = Float.NaN;
	private Paint mLocationPaint;
	private float mDensity;

	/**
	 * Decoded tiles by zoom, x and y; a tile the database lacks is kept as the unavailable bitmap.
	 */
	private LruCache<Long, Bitmap> mTileCache = new LruCache<Long, Bitmap>(TILE_CACHE_SIZE);
	private OsmDatabaseHelper mTileDbHelper;
	private RectF mTileRect = new RectF();

	private GestureDetector mGestureDetector;
	private ScaleGestureDetector mScaleGestureDetector;
	private boolean mIsPanning = false;
	private float mScaleFactor = 1f;

	public OsmMapView(Context context, OsmMapViewBuilder builder, IMapInteractionListener listener) {
		super(context);
		mListener = listener;
		mMapTileUnavailableBitmap = builder.mMapTileUnavailableBitmap;
		mMarkersOverlay = new OsmOverlay(this, null);
		mGestureDetector = new GestureDetector(context, new MapGestureListener());
		mScaleGestureDetector = new ScaleGestureDetector(context, new MapScaleListener());
		mDensity = context.getResources().getDisplayMetrics().density;
		mLocationPaint = new Paint();
		mLocationPaint.setColor(Color.rgb(0x1E, 0x6F, 0xD9));
		mLocationPaint.setStrokeWidth(3 * mDensity);
		mLocationPaint.setAntiAlias(true);
	}

	public IMapInteractionListener getMapIntereractionListener() {
		return mListener;
	}

	/* **************** CENTER AND ZOOM **************** */

	public GeoPoint getCenter() {
		return new GeoPoint((int) (mCenterLatitude * 1E6), (int) (mCenterLongitude * 1E6));
	}

	public void setCenter(GeoPoint center) {
		setCenter(center.getLatitudeE6() / 1E6, center.getLongitudeE6() / 1E6);
	}

	public void setCenter(double latitude, double longitude) {
		mCenterLatitude = latitude;
		mCenterLongitude = longitude;
		invalidate();
	}

	/**
	 * Puts the point at the centre of the area width x height px at the top left of the view.
	 */
	public void setCenter(double latitude, double longitude, int width, int height) {
		double x = Projection.longitudeToPixelX(longitude, mZoomLevel) + (getWidth() - width) / 2.0;
		double y = Projection.latitudeToPixelY(latitude, mZoomLevel) + (getHeight() - height) / 2.0;
		setCenterPixel(x, y);
	}

	/**
	 * Centres the map on the middle of the box.
	 */
	public void setCenter(double maxLatitude, double maxLongitude, double minLatitude, double minLongitude) {
		setCenter((maxLatitude + minLatitude) / 2.0, (maxLongitude + minLongitude) / 2.0);
	}

	public int getZoomLevel() {
		return mZoomLevel;
	}

	/**
	 * Sets the zoom level within the min and max levels; the centre stays.
	 */
	public void setZoom(int zoomLevel) {
		int newZoomLevel = Math.max(mMinZoomLevel, Math.min(Projection.MAX_ZOOM_LEVEL, zoomLevel));
		if (newZoomLevel != mZoomLevel) {
			mZoomLevel = newZoomLevel;
			invalidate();
			mListener.onMapZoomChanged(mZoomLevel);
		}
	}

	/**
	 * Sets the highest zoom level at which the box fits in width x height px.
	 */
	public void setZoom(double maxLatitude, double maxLongitude, double minLatitude, double minLongitude, int width,
			int height) {
		setZoom(Projection.getZoomLevelFromBox(maxLatitude, maxLongitude, minLatitude, minLongitude, width, height));
	}

	public void zoomInOneLevel() {
		setZoom(mZoomLevel + 1);
	}

	public void zoomOutOneLevel() {
		setZoom(mZoomLevel - 1);
	}

	public int getMinZoomLevel() {
		return mMinZoomLevel;
	}

	/**
	 * A current zoom level below the new minimum is raised to it.
	 */
	public void setMinZoomLevel(int minZoomLevel) {
		mMinZoomLevel = minZoomLevel;
		setZoom(mZoomLevel);
	}

	public int getMaxZoomLevel() {
		return Projection.MAX_ZOOM_LEVEL;
	}

	/**
	 * Moves the map content by dx, dy px.
	 */
	public void translate(int dx, int dy) {
		setCenterPixel(getCenterPixelX() - dx, getCenterPixelY() - dy);
	}

	/**
	 * @return {max latitude, max longitude, min latitude, min longitude} of the markers and track
	 *         points, or null when there are none
	 */
	public Double[] getBBoxForTracksAndMarkers() {
		List<GeoPoint> points = new ArrayList<GeoPoint>();
		for (IMapMarker marker : mMarkersOverlay.getOverlayItems()) {
			points.add(marker.getMapMarker().getCoordinate());
		}
		for (IMapTrack track : mTracks) {
			points.addAll(track.getMapTrack().getTrack());
		}
		return getBBox(points);
	}

	/**
	 * @return false when there is no marker or track to show
	 */
	public boolean setCenterAndZoomOnTracksAndMarkers() {
		Double[] box = getBBoxForTracksAndMarkers();
		if (box == null) {
			return false;
		}
		setCenterAndZoomOnBox(box);
		return true;
	}

	public void setCenterAndZoomOnMarkers(List<? extends IMapMarker> markers) {
		List<GeoPoint> points = new ArrayList<GeoPoint>();
		for (IMapMarker marker : markers) {
			points.add(marker.getMapMarker().getCoordinate());
		}
		Double[] box = getBBox(points);
		if (box != null) {
			setCenterAndZoomOnBox(box);
		}
	}

	public void setCenterAndZoomOnPolygons() {
		List<GeoPoint> points = new ArrayList<GeoPoint>();
		for (IMapPolygon polygon : mPolygons) {
			points.addAll(polygon.getMapPolygon().getPolygon());
		}
		Double[] box = getBBox(points);
		if (box != null) {
			setCenterAndZoomOnBox(box);
		}
	}

	/**
	 * @return the latitude span of an area width x height px around the centre, in micro-degrees
	 */
	public int getLatitudeSpanE6(int width, int height) {
		double top = Projection.pixelYToLatitude(getCenterPixelY() - height / 2.0, mZoomLevel);
		double bottom = Projection.pixelYToLatitude(getCenterPixelY() + height / 2.0, mZoomLevel);
		return (int) ((top - bottom) * 1E6);
	}

	/**
	 * @return the longitude span of an area width x height px, in micro-degrees
	 */
	public int getLongitudeSpanE6(int width, int height) {
		return (int) (width / Projection.getMapSize(mZoomLevel) * 360.0 * 1E6);
	}

	/* **************** PROJECTION **************** */

	/**
	 * @return the position of the point in the view, in px
	 */
	public Point geopointToPixelProjection(GeoPoint geoPoint) {
		double x = Projection.longitudeToPixelX(geoPoint.getLongitudeE6() / 1E6, mZoomLevel) - getCenterPixelX();
		double y = Projection.latitudeToPixelY(geoPoint.getLatitudeE6() / 1E6, mZoomLevel) - getCenterPixelY();
		return new Point((int) Math.round(x + getWidth() / 2.0), (int) Math.round(y + getHeight() / 2.0));
	}

	/**
	 * @return the point shown at x, y px in the view
	 */
	public GeoPoint pixelToGeoPointProjection(int x, int y) {
		double latitude = Projection.pixelYToLatitude(getCenterPixelY() - getHeight() / 2.0 + y, mZoomLevel);
		double longitude = Projection.pixelXToLongitude(getCenterPixelX() - getWidth() / 2.0 + x, mZoomLevel);
		return new GeoPoint((int) (latitude * 1E6), (int) (longitude * 1E6));
	}

	/* **************** CONTENT **************** */

	public void addMarker(IMapMarker marker) {
		mMarkersOverlay.addOverlayItem(marker);
		invalidate();
	}

	public void addMarkers(List<? extends IMapMarker> markers) {
		mMarkersOverlay.addOverlayItems(markers);
		invalidate();
	}

	public List<IMapMarker> getMarkers() {
		return mMarkersOverlay.getOverlayItems();
	}

	public void removeMarker(IMapMarker marker) {
		mMarkersOverlay.removeOverlayItem(marker);
		invalidate();
	}

	public void removeMarkers(List<? extends IMapMarker> markers) {
		mMarkersOverlay.removeOverlayItems(markers);
		invalidate();
	}

	public void removeMarkers() {
		mMarkersOverlay.removeOverlayItems();
		invalidate();
	}

	public void addTracks(List<? extends IMapTrack> tracks) {
		mTracks.addAll(tracks);
		invalidate();
	}

	public void addPolygon(IMapPolygon polygon) {
		mPolygons.add(polygon);
		invalidate();
	}

	public void removePolygons() {
		mPolygons.clear();
		invalidate();
	}

	/**
	 * Shows the user location as a dot; null hides it.
	 */
	public void setLocation(Location location) {
		mLocation = location;
		invalidate();
	}

	/**
	 * @param heading degrees clockwise from north, drawn as a line from the location dot
	 */
	public void setLocationHeading(float heading) {
		mLocationHeading = heading;
	}

	/**
	 * Drops the markers, tracks, polygons, location and cached tiles.
	 */
	public void clear() {
		mMarkersOverlay.removeOverlayItems();
		mTracks.clear();
		mPolygons.clear();
		mLocation = null;
		mTileCache.evictAll();
		invalidate();
	}

	/* **************** DRAWING **************** */

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		canvas.save();
		// While a pinch goes on, the map is scaled around the view centre until the zoom level
		// changes at its end.
		canvas.scale(mScaleFactor, mScaleFactor, getWidth() / 2f, getHeight() / 2f);
		drawTiles(canvas);
		drawPolygons(canvas);
		drawTracks(canvas);
		mMarkersOverlay.draw(canvas, this);
		drawLocation(canvas);
		canvas.restore();

		mListener.onMapDraw(canvas);
	}

	private void drawTiles(Canvas canvas) {
		int tileCount = 1 << mZoomLevel;
		double left = getCenterPixelX() - getWidth() / 2.0;
		double top = getCenterPixelY() - getHeight() / 2.0;
		int firstX = (int) Math.floor(left / Projection.TILE_SIZE);
		int lastX = (int) Math.floor((left + getWidth()) / Projection.TILE_SIZE);
		int firstY = Math.max(0, (int) Math.floor(top / Projection.TILE_SIZE));
		int lastY = Math.min(tileCount - 1, (int) Math.floor((top + getHeight()) / Projection.TILE_SIZE));

		for (int x = firstX; x <= lastX; x++) {
			for (int y = firstY; y <= lastY; y++) {
				// x wraps around the date line
				Bitmap tile = getTile((x % tileCount + tileCount) % tileCount, y);
				if (tile != null) {
					float tileLeft = (float) (x * Projection.TILE_SIZE - left);
					float tileTop = (float) (y * Projection.TILE_SIZE - top);
					mTileRect.set(tileLeft, tileTop, tileLeft + Projection.TILE_SIZE, tileTop + Projection.TILE_SIZE);
					canvas.drawBitmap(tile, null, mTileRect, null);
				}
			}
		}
	}

	private Bitmap getTile(int x, int y) {
		// Another tile database may have been opened since the last drawing.
		OsmDatabaseHelper dbHelper = OsmModel.mDbHelper;
		if (dbHelper != mTileDbHelper) {
			mTileCache.evictAll();
			mTileDbHelper = dbHelper;
		}

		long key = ((long) mZoomLevel << 48) | ((long) x << 24) | y;
		Bitmap tile = mTileCache.get(key);
		if (tile == null) {
			tile = loadTile(dbHelper, x, y);
			if (tile == null) {
				tile = mMapTileUnavailableBitmap;
			}
			if (tile != null) {
				mTileCache.put(key, tile);
			}
		}
		return tile;
	}

	private Bitmap loadTile(OsmDatabaseHelper dbHelper, int x, int y) {
		if (dbHelper == null || !dbHelper.isOpen()) {
			return null;
		}
		try {
			byte[] image = dbHelper.getTile(mZoomLevel, x, y);
			if (image != null) {
				return BitmapFactory.decodeByteArray(image, 0, image.length);
			}
		} catch (Exception e) {
			Log.e(TAG, "Cannot read tile " + mZoomLevel + "/" + x + "/" + y, e);
		}
		return null;
	}

	private void drawPolygons(Canvas canvas) {
		for (IMapPolygon polygon : mPolygons) {
			MapPolygon mapPolygon = polygon.getMapPolygon();
			Path path = getPath(mapPolygon.getPolygon());
			path.close();
			canvas.drawPath(path, mapPolygon.getPaint());
			canvas.drawPath(path, mapPolygon.getPaintStroke());
		}
	}

	private void drawTracks(Canvas canvas) {
		for (IMapTrack track : mTracks) {
			MapTrack mapTrack = track.getMapTrack();
			canvas.drawPath(getPath(mapTrack.getTrack()), mapTrack.getPaint());
			drawMapMarker(canvas, mapTrack.getStartMarker());
			drawMapMarker(canvas, mapTrack.getEndMarker());
		}
	}

	/**
	 * Draws a marker that is not in the markers overlay, anchored by its bound.
	 */
	private void drawMapMarker(Canvas canvas, MapMarker marker) {
		if (marker == null || marker.getCoordinate() == null || marker.getDrawable() == null) {
			return;
		}
		Drawable drawable = marker.getDrawable();
		Point p = geopointToPixelProjection(marker.getCoordinate());
		int width = drawable.getIntrinsicWidth();
		int height = drawable.getIntrinsicHeight();
		int top = marker.getDrawableBound() == MapMarker.BOUND_CENTER ? p.y - height / 2 : p.y - height;
		drawable.setBounds(p.x - width / 2, top, p.x - width / 2 + width, top + height);
		drawable.draw(canvas);
	}

	private void drawLocation(Canvas canvas) {
		if (mLocation == null) {
			return;
		}
		Point p = geopointToPixelProjection(new GeoPoint((int) (mLocation.getLatitude() * 1E6),
				(int) (mLocation.getLongitude() * 1E6)));
		if (!Float.isNaN(mLocationHeading)) {
			double radians = Math.toRadians(mLocationHeading);
			float length = HEADING_LENGTH_DIP * mDensity;
			canvas.drawLine(p.x, p.y, p.x + (float) Math.sin(radians) * length, p.y - (float) Math.cos(radians) * length,
					mLocationPaint);
		}
		canvas.drawCircle(p.x, p.y, LOCATION_RADIUS_DIP * mDensity, mLocationPaint);
	}

	private Path getPath(List<GeoPoint> points) {
		Path path = new Path();
		boolean first = true;
		for (GeoPoint point : points) {
			Point p = geopointToPixelProjection(point);
			if (first) {
				path.moveTo(p.x, p.y);
				first = false;
			} else {
				path.lineTo(p.x, p.y);
			}
		}
		return path;
	}

	/* **************** TOUCH **************** */

	/**
	 * The listener sees each event first; when it takes one, the map does not pan or zoom on it.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mListener.onMapTouchEvent(event)) {
			return true;
		}
		mScaleGestureDetector.onTouchEvent(event);
		mGestureDetector.onTouchEvent(event);

		int action = event.getAction() & MotionEvent.ACTION_MASK;
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && mIsPanning) {
			mIsPanning = false;
			mListener.onMapStopPanning();
		}
		return true;
	}

	private class MapGestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			mIsPanning = true;
			setCenterPixel(getCenterPixelX() + distanceX, getCenterPixelY() + distanceY);
			return true;
		}

		/**
		 * A tap goes to the markers first; a tap on no marker is a tap on the map.
		 */
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			if (!mMarkersOverlay.onSingleTap(e, OsmMapView.this)) {
				mListener.onMapSingleTapConfirmed(e);
			}
			invalidate();
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			zoomInOneLevel();
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			mListener.onMapLongPress(e);
		}
	}

	private class MapScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			mScaleFactor *= detector.getScaleFactor();
			invalidate();
			return true;
		}

		/**
		 * Each doubling of the pinch zooms in one level, each halving zooms out one.
		 */
		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			int levels = (int) Math.round(Math.log(mScaleFactor) / Math.log(2));
			mScaleFactor = 1f;
			invalidate();
			setZoom(mZoomLevel + levels);
		}
	}

	/* **************** HELPERS **************** */

	private double getCenterPixelX() {
		return Projection.longitudeToPixelX(mCenterLongitude, mZoomLevel);
	}

	private double getCenterPixelY() {
		return Projection.latitudeToPixelY(mCenterLatitude, mZoomLevel);
	}

	private void setCenterPixel(double x, double y) {
		double mapSize = Projection.getMapSize(mZoomLevel);
		mCenterLongitude = Projection.pixelXToLongitude(((x % mapSize) + mapSize) % mapSize, mZoomLevel);
		mCenterLatitude = Projection.pixelYToLatitude(Math.max(0, Math.min(mapSize, y)), mZoomLevel);
		invalidate();
	}

	private void setCenterAndZoomOnBox(Double[] box) {
		setZoom(box[0], box[1], box[2], box[3], getWidth(), getHeight());
		setCenter(box[0], box[1], box[2], box[3]);
	}

	/**
	 * @return {max latitude, max longitude, min latitude, min longitude} in degrees, or null when
	 *         no point has a coordinate
	 */
	private static Double[] getBBox(List<GeoPoint> points) {
		Double[] box = null;
		for (GeoPoint point : points) {
			if (point == null) {
				continue;
			}
			double latitude = point.getLatitudeE6() / 1E6;
			double longitude = point.getLongitudeE6() / 1E6;
			if (box == null) {
				box = new Double[] { latitude, longitude, latitude, longitude };
			} else {
				box[0] = Math.max(box[0], latitude);
				box[1] = Math.max(box[1], longitude);
				box[2] = Math.min(box[2], latitude);
				box[3] = Math.min(box[3], longitude);
			}
		}
		return box;
	}
}

package com.android.lib.map.osm.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import com.android.lib.map.osm.GeoPoint;
import com.android.lib.map.osm.OsmMapView;
import com.android.lib.map.osm.OsmOverlayListener;
import com.android.lib.map.osm.controller.IMapMarker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A convenience implementation of an {@link Overlay} that manages a list of
 * {@link OsmOverlayItem}s in an OpenStreetMap Geo-Map.
 *
 * It wraps the putting, drawing and focusing of its {@link OsmOverlayItem}s.
 *
 *
 * @param <Item>
 *            The type of {@link OsmOverlayItem} in this
 *            {@link OsmItemizedOverlay}.
 */
public abstract class OsmItemizedOverlay<Item extends OsmOverlayItem> extends
		OsmOverlayListener {

	/**
	 * Lookup from marker to its item; subclasses must keep it in step with mOverlayItems.
	 */
	protected Map<IMapMarker, OsmOverlayItem> mMarkersItems;

	/**
	 * Drawing order: later items are painted over earlier ones, and sortItems rebuilds this list.
	 */
	protected List<OsmOverlayItem> mOverlayItems;

	/**
	 * the default Marker if no marker is set to the {@link OsmOverlayItem}
	 */
	protected Drawable mDrawable;

	protected OsmMapView mOsmMapView;

	/**
	 * @param defaultMarker
	 *            the default Marker if no marker is set to the
	 *            {@link OsmOverlayItem}
	 *
	 * @see OsmOverlayItem
	 */
	public OsmItemizedOverlay(OsmMapView mapView, Drawable defaultMarker) {
		this.mDrawable = defaultMarker;
		this.mOsmMapView = mapView;
		mOverlayItems = new ArrayList<OsmOverlayItem>();
		mMarkersItems = new HashMap<IMapMarker, OsmOverlayItem>();
	}

	/**
	 * Method is called by the android framework (onDraw) and draws the
	 * overlay-items on the canvas
	 *
	 * @param canvas
	 * @param view
	 */
	@Override
	public void draw(Canvas canvas, View view) {

		super.draw(canvas, view);

		// If several items are focused, only the last one in the list is kept and drawn.
		OsmOverlayItem selectedItem = null;

		for (OsmOverlayItem item : mOverlayItems) {

			GeoPoint g = item.getCoordinate();
			Point p = mOsmMapView.geopointToPixelProjection(g);

			// if the item is not focused then it will be drawn
			if (!item.isFocused()) {
				if (item.getMarker() != null) {
					// Markers must be BitmapDrawables; any other Drawable type throws
					// ClassCastException here.
					Bitmap bitmap = ((BitmapDrawable) item.getMarker()).getBitmap();
					// Adjust the bounds of the marker
					setBoundForBitmap(item, bitmap, p);
					canvas.drawBitmap(bitmap, p.x, p.y, null);
				} else if (mDrawable != null) {
					Bitmap bitmap = ((BitmapDrawable) mDrawable).getBitmap();
					// Adjust the bounds of the marker
					setBoundForBitmap(item, bitmap, p);
					canvas.drawBitmap(bitmap, p.x, p.y, null);
				}

			} else {
				// Get the item focused to draw it after all others
				selectedItem = item;
			}
		}

		// Drawn after the loop so the focused marker lies on top of all others.
		if (selectedItem != null) {
			// All other overlay items have been drawn, now we draw
			// the focused marker
			drawMarker(view.getContext(), canvas, selectedItem);
		}
	}

	/**
	 * Method draws the OverlayItem marker on the canvas
	 *
	 * @param context
	 * @param canvas
	 * @param selectedItem
	 *            the {@link OsmOverlayItem} to be drawn
	 */
	private void drawMarker(Context context, Canvas canvas, OsmOverlayItem selectedItem) {
		GeoPoint g = selectedItem.getCoordinate();
		Point p = mOsmMapView.geopointToPixelProjection(g);
		Bitmap bitmap = ((BitmapDrawable) selectedItem.getMarker()).getBitmap();

		setBoundForBitmap(selectedItem, bitmap, p);

		canvas.drawBitmap(bitmap, p.x, p.y, null);
	}

	/**
	 * Shifts p to the top-left drawing position of the bitmap, according to
	 * the bound of the item.
	 */
	private void setBoundForBitmap(OsmOverlayItem item, Bitmap bitmap, Point p){
		// For a 32x48 bitmap, BOUND_CENTER shifts p by (16, 24); any other bound shifts it by (16,
		// 48), so the bottom centre sits on the coordinate.
		if(item.getBound() == OsmOverlayItem.BOUND_CENTER){
			p.x -= bitmap.getWidth() / 2;
			p.y -= bitmap.getHeight() / 2;
		}else{
			p.x -= bitmap.getWidth() / 2;
			p.y -= bitmap.getHeight();
		}
	}

	/**
	 * Method is called by the Android framework when a single tap is made on
	 * the device. All {@link OsmOverlayItem}'s are checked, if the user taps on
	 * a {@link OsmOverlayItem}
	 *
	 * @param event
	 * 			the motion-event on the device
	 * @param view
	 * 			the OsmMapView
	 */
	@Override
	public boolean onSingleTap(MotionEvent event, View view) {
		super.onSingleTap(event, view);

		// contains the tapped overlay items
		// that could be markers on the same coordinate
		Map<OsmOverlayItem, Integer> tappedItems = new HashMap<OsmOverlayItem, Integer>();

		// The hit box must match the geometry used by setBoundForBitmap, or taps miss what is
		// drawn.
		for (OsmOverlayItem item : mOverlayItems) {

			GeoPoint itemCoord = item.getCoordinate();
			Point itemPoint = mOsmMapView.geopointToPixelProjection(itemCoord);

			// width and height of the item-marker
			int itemWidth = 0;
			int itemHeight = 0;
			// The item size comes from the focused drawable while the item is focused.
			if (item.getMarker() != null) {
				itemWidth = item.getItemWidth();
				itemHeight = item.getItemHeight();
			} else if (mDrawable != null) {
				itemWidth = mDrawable.getIntrinsicWidth();
				itemHeight = mDrawable.getIntrinsicHeight();
			}

			// if item-marker has a width 0 or height 0 then the item will be ignored
			if(itemWidth == 0 || itemHeight == 0) {
				continue;
			}

			int XboundaryMax = (itemPoint.x + (itemWidth / 2));
			int XboundaryMin = (itemPoint.x - (itemWidth / 2));

			int YboundaryMax;
			int YboundaryMin;
			if(item.getBound() == OsmOverlayItem.BOUND_CENTER){
				YboundaryMax = (itemPoint.y + (itemHeight / 2));
				YboundaryMin = (itemPoint.y - (itemHeight / 2));
			}else{
				YboundaryMax = itemPoint.y;
				YboundaryMin = itemPoint.y - itemHeight;
			}

			// Edges count as hits.
			if ((event.getX() <= XboundaryMax && event.getX() >= XboundaryMin)
					&& (event.getY() <= YboundaryMax && event.getY() >= YboundaryMin)) {

				// The score is the area between the tap and the nearest corner, so it grows
				// towards the centre. For a 40x40 box with its minimum at (0, 0) and a tap at (10,
				// 5), left=10 and top=5, giving 50. On an exact centre line no branch matches and
				// the score stays 0.
				int result = 0;
				float left = event.getX() - XboundaryMin;
				float right = XboundaryMax - event.getX();
				float top = event.getY() - YboundaryMin;
				float bottom = YboundaryMax - event.getY();

				// left-top
				if (left < right && top < bottom) {
					result = (int) (left * top);
				}
				// right-bottom
				if (right < left && bottom < top) {
					result = (int) (right * bottom);
				}
				// right-top
				if (right < left && top < bottom) {
					result = (int) (right * top);
				}
				// left-bottom
				if (left < right && bottom < top) {
					result = (int) (left * bottom);
				}
				tappedItems.put(item, result);
			}
		}

		// returns true if one marker is tapped and false if no marker is tapped
		boolean result = false;
		if (tappedItems.size() == 0) {
			result = false;
		} else if (tappedItems.size() == 1) {
			// Only one hit, so no ranking is needed.
			for (OsmOverlayItem marker : tappedItems.keySet()) {
				onTap(marker);
				return true;
			}
		} else {

			// if more than one marker was tapped then the markers will be
			// sorted on the size from the tapping-rectangle
			Map<OsmOverlayItem, Integer> tappedItemSorted = sortByValue(tappedItems, false);

			// retrieves the marker with the largest tapping rectangle
			for (OsmOverlayItem marker : tappedItemSorted.keySet()) {
				onTap(marker);
				result = true;
				break;
			}
		}

		return result;
	}

	/**
	 * The sort is stable and the LinkedHashMap keeps the sorted order for iteration.
	 */
	private static <K, V extends Comparable<? super V>> Map<K, V> sortByValue(Map<K, V> map, final boolean sortASC) {
		List<Map.Entry<K, V>> list = new LinkedList<Map.Entry<K, V>>(map.entrySet());
		Collections.sort(list, new Comparator<Map.Entry<K, V>>() {
			@Override
			public int compare(Map.Entry<K, V> o1, Map.Entry<K, V> o2) {
				if (sortASC) {
					return (o1.getValue()).compareTo(o2.getValue());
				} else {
					return (o1.getValue()).compareTo(o2.getValue()) * (-1);
				}
			}
		});

		Map<K, V> result = new LinkedHashMap<K, V>();
		for (Map.Entry<K, V> entry : list) {
			result.put(entry.getKey(), entry.getValue());
		}
		return result;
	}

	/**
	 * Called at most once per single tap, with the chosen item.
	 */
	protected abstract void onTap(OsmOverlayItem item);

	/**
	 * Reorders the {@link OsmOverlayItem}'s for drawing: all minor items come
	 * first, then all major items. Within each group the items are sorted by
	 * descending latitude, so items further south are drawn later and lay
	 * over the items further north.
	 */
	protected void sortItems() {

		// Null items and items without a coordinate are dropped from mOverlayItems here, but they
		// stay in mMarkersItems.
		List<OsmOverlayItem> minorItemOverlays = new ArrayList<OsmOverlayItem>();
		List<OsmOverlayItem> majorItemOverlays = new ArrayList<OsmOverlayItem>();

		for (int i = 0; i < mOverlayItems.size(); i++) {

			OsmOverlayItem item = mOverlayItems.get(i);

			if (item != null) {
				GeoPoint itemCoord = item.getCoordinate();
				if (itemCoord != null) {
					// Uses the minor flag taken when the item was built.
					if (!mOverlayItems.get(i).mIsMinor) {
						majorItemOverlays.add(item);
					} else {
						minorItemOverlays.add(item);
					}
				}
			}
		}

		// Because the latitude goes from 90 to -90 we want that all minor markers goes first
		Collections.sort(minorItemOverlays, new Comparator<OsmOverlayItem>(){
		    public int compare(OsmOverlayItem o1, OsmOverlayItem o2) {
		    	int o1Lat = o1.getCoordinate().getLatitudeE6();
		    	int o2Lat = o2.getCoordinate().getLatitudeE6();
		    	// Descending latitude: an item at 48000000 comes before one at 47000000, so the
		    	// southern item is drawn on top.
		    	return o1Lat > o2Lat ? -1 : (o1Lat == o2Lat ? 0 : 1);
		    }
		});
		// Larger latitudes first, so markers further south are drawn on top
		Collections.sort(majorItemOverlays, new Comparator<OsmOverlayItem>(){
		    public int compare(OsmOverlayItem o1, OsmOverlayItem o2) {
		    	int o1Lat = o1.getCoordinate().getLatitudeE6();
		    	int o2Lat = o2.getCoordinate().getLatitudeE6();
		    	return o1Lat > o2Lat ? -1 : (o1Lat == o2Lat ? 0 : 1);
		    }
		});

		// The list is rebuilt in place, so existing references to mOverlayItems see the new order.
		mOverlayItems.clear();

		for (OsmOverlayItem item : minorItemOverlays) {
			mOverlayItems.add(item);
		}

		for (OsmOverlayItem item : majorItemOverlays) {
			mOverlayItems.add(item);
		}
	}
}

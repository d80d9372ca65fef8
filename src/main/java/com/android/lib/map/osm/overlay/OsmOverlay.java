package com.android.lib.map.osm.overlay;

import android.graphics.drawable.Drawable;

import com.android.lib.map.osm.OsmMapView;
import com.android.lib.map.osm.controller.IMapInteractionListener;
import com.android.lib.map.osm.controller.IMapMarker;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A convenience implementation of an {@link Overlay} that manages a list of
 * {@link OsmOverlayItem}s in an OpenStreetMap Geo-Map.
 *
 * It wraps the putting, drawing and focusing of its {@link OsmOverlayItem}s.
 *
 *
 */
public class OsmOverlay extends OsmItemizedOverlay<OsmOverlayItem> {

	/**
	 * @param defaultMarker
	 *            the default Marker if no marker is set to the {@link OsmOverlayItem}
	 *
	 * @see OsmOverlayItem
	 */
	public OsmOverlay(OsmMapView mapView, Drawable defaultMarker) {
		super(mapView, defaultMarker);
	}

	/**
	 * A marker added twice replaces its map entry, but the earlier item stays in the draw list.
	 */
	public void addOverlayItems(List<? extends IMapMarker> markers){
		for(IMapMarker marker : markers){
			OsmOverlayItem item = new OsmOverlayItem(marker);
			mMarkersItems.put(marker, item);
			mOverlayItems.add(item);
		}
		// The list is sorted once, after the whole batch has been added.
		sortItems();
	}

	public void addOverlayItem(IMapMarker mapMarker) {
		OsmOverlayItem item = new OsmOverlayItem(mapMarker);
		mMarkersItems.put(mapMarker, item);
		mOverlayItems.add(item);
		sortItems();
	}

	public void removeOverlayItems() {
		mOverlayItems.clear();
		mMarkersItems.clear();
	}

	public void removeOverlayItem(IMapMarker markerToRemove) {
		// Items are matched by identity. A marker that is not in the map yields null and removes
		// nothing.
		OsmOverlayItem itemToRemove = mMarkersItems.get(markerToRemove);
		mMarkersItems.remove(markerToRemove);

		Iterator<OsmOverlayItem> it = mOverlayItems.iterator();
		while (it.hasNext()) {
			OsmOverlayItem item = it.next();
			if (itemToRemove == item) {
				it.remove();
			}
		}
	}

	public void removeOverlayItems(List<? extends IMapMarker> markersToRemove) {

		List<OsmOverlayItem> itemsToRemove = new ArrayList<OsmOverlayItem>();

		for(IMapMarker marker : markersToRemove){
			OsmOverlayItem item = mMarkersItems.get(marker);
			itemsToRemove.add(item);
			mMarkersItems.remove(marker);
		}

		Iterator<OsmOverlayItem> it = mOverlayItems.iterator();
		while (it.hasNext()) {
			OsmOverlayItem item = it.next();
			if (itemsToRemove.contains(item)) {
				it.remove();
			}
		}
	}

	/**
	 * The order follows the HashMap, not the drawing order.
	 */
	public List<IMapMarker> getOverlayItems(){
		List<IMapMarker> markers = new ArrayList<IMapMarker>();
		for (Map.Entry<IMapMarker, OsmOverlayItem> entry : mMarkersItems.entrySet()) {
			markers.add(entry.getKey());
		}
		return markers;
	}

	@Override
	protected void onTap(OsmOverlayItem itemTapped) {
		// A missing listener or a throwing callback is printed and ignored.
		try {
			IMapInteractionListener mapListener = mOsmMapView.getMapIntereractionListener();
			// because itemTapped is the OverlayItem we search now
			// the corresponding key-value (the marker of the OverlayItem)
			for (Map.Entry<IMapMarker, OsmOverlayItem> entry : mMarkersItems.entrySet()) {
				OsmOverlayItem item = entry.getValue();
				if(item == itemTapped){
					// A non-clickable item still wins the tap, so onSingleTap returns true without
					// notifying the listener.
					if(item.mIsClickable){
						IMapMarker marker = entry.getKey();
						mapListener.onMapMarkerTap(marker);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

/*
 * Exposes a MapMarker; OsmOverlayItem reads its drawables, bounds, coordinate and flags.
 */
package com.android.lib.map.osm.controller;

public interface IMapMarker {

	public MapMarker getMapMarker();
}

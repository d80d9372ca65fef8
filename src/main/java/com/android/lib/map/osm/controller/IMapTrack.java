/*
 * Lets an object supply the MapTrack that represents it.
 */
package com.android.lib.map.osm.controller;

public interface IMapTrack {

	public MapTrack getMapTrack();
}

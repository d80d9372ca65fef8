/*
 * Lets an object supply the MapPolygon that represents it.
 */
package com.android.lib.map.osm.controller;

public interface IMapPolygon {
	
	public MapPolygon getMapPolygon();
}

package com.fendario.android.lib.cityguide.models;

import com.android.lib.map.osm.controller.IMapMarker;
import com.android.lib.map.osm.controller.MapMarker;

/**
 * A model object that can be sorted in a list by distance or ranking etc
 * Additionally it can used for MapMarkers
 * 
 */
public interface ISortableModelObject extends IMapMarker {
    
    Integer getPrimaryKeyValue();
    
    /**
     * Boxed types, so an implementation can return null for a missing value.
     */
    Double getLatutide();
    
    Double getLongitude();
    
    Integer getRanking();
    
    void setMapMarker(MapMarker marker);
    
    long getSearchEntityType();
}

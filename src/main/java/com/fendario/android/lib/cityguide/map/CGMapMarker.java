/*
 * Builds a map marker from a sortable model object and chooses how to set it up by its runtime
 * type: point of interest, tour or transit stop. Each path records the list position and assigns
 * marker drawables. It then converts latitude and longitude from degrees to integer microdegrees
 * for a GeoPoint and sets the title. For points of interest and tours, the drawable depends on
 * whether the shared search filter has more than one point of interest selected, and that filter
 * is read at construction time.
 */
package com.fendario.android.lib.cityguide.map;

import android.content.res.Resources;

import com.android.lib.map.osm.GeoPoint;
import com.android.lib.map.osm.controller.MapMarker;
import com.fendario.android.lib.cityguide.CGContext;
import com.fendario.android.lib.cityguide.R;
import com.fendario.android.lib.cityguide.helpers.DrawableHelper;
import com.fendario.android.lib.cityguide.helpers.SearchContextHelper;
import com.fendario.android.lib.cityguide.models.ISortableModelObject;
import com.fendario.android.lib.cityguide.models.MPointOfInterest;
import com.fendario.android.lib.cityguide.models.MTour;
import com.fendario.android.lib.cityguide.models.MTransitStop;

public class CGMapMarker extends MapMarker {

    public CGMapMarker() {
        super();
    }

    /**
     * An object of any other type takes none of the three branches, so position, coordinate, title
     * and drawables stay as the superclass left them.
     */
    public CGMapMarker(ISortableModelObject object, int position) {
        if (object instanceof MPointOfInterest) {
            MPointOfInterest poi = (MPointOfInterest) object;
            initPOIMarker(poi, position);
        } else if (object instanceof MTour) {
            MTour tour = (MTour) object;
            initTourMarker(tour, position);
        } else if (object instanceof MTransitStop) {
            MTransitStop stop = (MTransitStop) object;
            initTransitMarker(stop, position);
        }
    }

    private void initTourMarker(MTour tour, int position) {
        Resources resources = CGContext.getInstance().mContext.getResources();
        setPosition(position);
        setDrawableFocused(resources.getDrawable(R.drawable.map_marker_tour_selected));
        DrawableHelper.setDrawableMarkerForTour(tour, this,
                SearchContextHelper.getInstance().mSearchFilter.isMoreThanOnePOISelected());
        try {
            // Degrees are multiplied by 1E06 and truncated to int, so 48.858370 becomes 48858370.
            // A null latitude or longitude throws when unboxed, and the catch then places the
            // marker at 0,0.
            setCoordinate(new GeoPoint((int) (tour.latitude.doubleValue() * 1E06),
                    (int) (tour.longitude.doubleValue() * 1E06)));
        } catch (Exception e) {
            setCoordinate(new GeoPoint(0, 0));
            e.printStackTrace();
        }
        setTitle(tour.title);
    }

    private void initPOIMarker(MPointOfInterest poi, int position) {
        // No focused drawable is set on this path, unlike the tour and transit paths.
        setPosition(position);
        DrawableHelper.setDrawableMarkerForPoi(poi, this,
                SearchContextHelper.getInstance().mSearchFilter.isMoreThanOnePOISelected());
        try {
            setCoordinate(new GeoPoint((int) (poi.latitude.doubleValue() * 1E06),
                    (int) (poi.longitude.doubleValue() * 1E06)));
        } catch (Exception e) {
            setCoordinate(new GeoPoint(0, 0));
            e.printStackTrace();
        }
        setTitle(poi.name);
    }

    private void initTransitMarker(MTransitStop stop, int position) {
        Resources resources = CGContext.getInstance().mContext.getResources();
        setPosition(position);
        setDrawableFocused(resources.getDrawable(R.drawable.map_marker_metro_selected));
        DrawableHelper.setTransitMarker(stop, 14);
        try {
            setCoordinate(new GeoPoint((int) (stop.latitude.doubleValue() * 1E06),
                    (int) (stop.longitude.doubleValue() * 1E06)));
        } catch (Exception e) {
            setCoordinate(new GeoPoint(0, 0));
            e.printStackTrace();
        }
        setTitle(stop.name);
    }

}

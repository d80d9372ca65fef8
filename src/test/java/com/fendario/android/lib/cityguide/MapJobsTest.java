/*
 * Robolectric tests that drive the city guide's map screens through the AppDriver helpers: the
 * search map with its layers popup and redo-search button, a place's own map with the metro
 * toggle, the point-me-there compass, the incorrect-location report flow (online and queued
 * offline) and the settings location spoofer. Drawing is checked by rendering a view into the
 * Drawn canvas, which records marker anchors, tile sample colours, shapes and rotations instead of
 * painting pixels. Positions are compared against pixel(), a Web Mercator projection computed here
 * independently of the map's own. A click on one screen is followed by AppDriver.open or
 * AppDriver.next on that screen to reach what it started, and activity results are handed back
 * with receiveResult before the caller is restarted. Most steps end in settle() or
 * AppDriver.idle() so that posted work and background searches finish before anything is asserted.
 */
package com.fendario.android.lib.cityguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.lib.map.osm.OsmMapView;
import com.android.lib.map.osm.controller.IMapMarker;
import com.fendario.android.apps.cityguide.tokyo.AppDriver;
import com.fendario.android.lib.cityguide.activities.LocationSpooferMapActivity;
import com.fendario.android.lib.cityguide.activities.POICompassActivity;
import com.fendario.android.lib.cityguide.activities.POIDetailActivity;
import com.fendario.android.lib.cityguide.activities.POIDetailMapActivity;
import com.fendario.android.lib.cityguide.activities.ReportIncorrectLocationMapActivity;
import com.fendario.android.lib.cityguide.activities.SearchMapActivity;
import com.fendario.android.lib.cityguide.activities.TransitDetailActivity;
import com.fendario.android.lib.cityguide.helpers.SearchContextHelper;
import com.fendario.android.lib.cityguide.models.MBookmark;
import com.fendario.android.lib.cityguide.models.MPointOfInterest;
import com.fendario.android.lib.cityguide.models.MTour;
import com.fendario.android.lib.cityguide.models.MTransitStop;
import com.fendario.android.stubs.StubServers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/**
 * The city map, a place on the map, the compass, reporting a wrong location and the location
 * spoofer, on the light map DB.
 */
@RunWith(RobolectricTestRunner.class)
public class MapJobsTest {

    /**
     * Shinjuku is the user's starting fix in most tests and lies close to the guide's places; the
     * Osaka fix is far from all of them, which redoSearchAndLayers and locationSpoofer rely on.
     */
    private static final double SHINJUKU_LAT = 35.6900, SHINJUKU_LON = 139.7000;
    private static final double OSAKA_LAT = 34.6937, OSAKA_LON = 135.5023;
    /**
     * Colour that exploreCityMap expects every drawn tile to have at its sample pixel (8, 8),
     * compared as the int that Bitmap.getPixel returns.
     */
    private static final int LAND = 0xFFF2EFE9;

    /** What a map or the compass draws: marker anchors, tile colours, the location dot and heading, rotations. */
    private static class Drawn extends Canvas {
        /**
         * Each entry is "x,y" of a drawn bitmap's bottom centre, rounded, which is where a pin's
         * point sits, so it can be compared with pixel() and the map's projection.
         */
        final List<String> markers = new ArrayList<String>();
        /**
         * One sample colour per bitmap drawn through the src/dst overload; the tests treat these
         * as map tiles, so the list's size is the tile count.
         */
        final List<Integer> tiles = new ArrayList<Integer>();
        /**
         * Kept in draw order as "dot x,y", "line x,y to x,y" or "path", so an assertion on the
         * whole list also checks which shape came first.
         */
        final List<String> shapes = new ArrayList<String>();
        /**
         * Angles passed to rotate(float), in call order; turn() reads only the first.
         */
        final List<Float> rotations = new ArrayList<Float>();

        /**
         * None of the overrides call super, so nothing is painted and only these records are kept.
         */
        @Override
        public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
            // Worked example: a 20×30 bitmap drawn at (100, 50) is recorded as "110,80", its
            // bottom centre.
            markers.add(Math.round(left + bitmap.getWidth() / 2f) + "," + Math.round(top + bitmap.getHeight()));
        }

        @Override
        public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
            // Only one pixel is sampled; a bitmap drawn through the left/top overload goes to
            // markers instead and is never sampled.
            tiles.add(bitmap.getPixel(8, 8));
        }

        @Override
        public void drawCircle(float x, float y, float radius, Paint paint) {
            shapes.add("dot " + Math.round(x) + "," + Math.round(y));
        }

        @Override
        public void drawLine(float x, float y, float toX, float toY, Paint paint) {
            shapes.add("line " + Math.round(x) + "," + Math.round(y) + " to " + Math.round(toX) + "," + Math.round(toY));
        }

        @Override
        public void drawPath(Path path, Paint paint) {
            shapes.add("path");
        }

        @Override
        public void rotate(float degrees) {
            // The canvas is not really rotated; the angle is only recorded.
            rotations.add(degrees);
        }
    }

    private static Drawn draw(View view) {
        // A fresh canvas on each call, so records from separate draws never mix.
        Drawn canvas = new Drawn();
        view.draw(canvas);
        return canvas;
    }

    /** The compass arrow's turn, in degrees (a turn of 0 leaves the canvas unrotated). */
    private static float turn(View dial) {
        List<Float> rotations = draw(dial).rotations;
        // A dial that never calls rotate reads as 0 instead of failing on an empty list.
        return rotations.isEmpty() ? 0 : rotations.get(0);
    }

    /** Where Web Mercator (256 px tiles) puts the point on the map view, from its centre and zoom. */
    private static Point pixel(OsmMapView view, double lat, double lon) {
        // World width in pixels at this zoom, 256 × 2^zoom: at zoom 15 that is 256 × 32768 =
        // 8,388,608.
        double size = 256.0 * (1 << view.getZoomLevel());
        double centreLat = view.getCenter().getLatitudeE6() / 1E6, centreLon = view.getCenter().getLongitudeE6() / 1E6;
        // Longitude is linear: at zoom 15, a point 0.0005° east of centre is 0.0005 / 360 ×
        // 8,388,608 ≈ 11.65 px right of it.
        double x = (lon - centreLon) / 360 * size;
        // Centre minus point, because screen y grows southward: a point north of centre has a
        // larger Mercator y and so gets a negative (upward) offset.
        double y = (mercator(centreLat) - mercator(lat)) / (2 * Math.PI) * size;
        // Offsets are added to the view's centre and rounded to whole pixels, matching the
        // rounding of the recorded marker anchors.
        return new Point((int) Math.round(view.getWidth() / 2.0 + x), (int) Math.round(view.getHeight() / 2.0 + y));
    }

    private static double mercator(double lat) {
        // Mercator y in radians, ln(tan(π/4 + φ/2)); it is 0 at the equator and grows without
        // bound toward the poles.
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2));
    }

    private static OsmMapView mapView(ActivityController<?> screen) {
        // On each map screen the map view is the first child of the mapLayout container.
        return (OsmMapView) ((ViewGroup) screen.get().findViewById(R.id.mapLayout)).getChildAt(0);
    }

    /** Lets the map's delayed refresh (after a zoom) and its searches finish. */
    private static void settle() throws Exception {
        // A real sleep rather than looper time, so work timed by the wall clock becomes due before
        // the looper is drained.
        Thread.sleep(300);
        AppDriver.idle();
        // Polls the shared search flag until the search ends; the final idle then runs whatever
        // the finished search posted.
        AppDriver.idleUntil(() -> !SearchContextHelper.getInstance().mIsSearching);
        AppDriver.idle();
    }

    private static void touch(View view, int action, long down, float x, float y) {
        // Every event of one gesture shares its down time; the event time is now and the meta
        // state is 0.
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    private static void tap(View view, float x, float y) {
        long down = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, down, x, y);
        touch(view, MotionEvent.ACTION_UP, down, x, y);
        // Advancing the main looper past the double-tap timeout lets a detector that waits to rule
        // out a second tap deliver the single tap before the caller asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 50));
    }

    private static void drag(View view, float x, float y, float dx, float dy) {
        long down = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, down, x, y);
        // Four evenly spaced moves: a drag with dy 20 moves by +5, +10, +15 and +20 before the up
        // at the end point.
        for (int i = 1; i <= 4; i++) {
            touch(view, MotionEvent.ACTION_MOVE, down, x + dx * i / 4, y + dy * i / 4);
        }
        touch(view, MotionEvent.ACTION_UP, down, x + dx, y + dy);
        AppDriver.idle();
    }

    /** The device's orientation sensor, as Robolectric's sensor manager offers it. */
    private static Sensor orientationSensor() {
        // Registered with the shadow sensor manager so that a screen asking for a TYPE_ORIENTATION
        // sensor finds one; pointMeThereCompass removes it again to reach the no-sensor path.
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE)).addSensor(sensor);
        return sensor;
    }

    /** A heading (azimuth, degrees from north) from the orientation sensor to its listeners. */
    private static void heading(Sensor sensor, float azimuth) {
        // Only values[0], the azimuth, is set; the other two values are 0.
        shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE))
                .sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                        .setValues(new float[] { azimuth, 0, 0 }).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
        // Idling runs whatever the listeners post before the caller draws or reads the result.
        AppDriver.idle();
    }

    /** Opens the map's layers popup, taps the rows named, presses OK; returns every row's name. */
    private static List<String> layers(ActivityController<?> map, String... names) throws Exception {
        // The layers popup is taken to be the latest alert dialog shown, so nothing else may open
        // a dialog between the click and this read.
        map.get().findViewById(R.id.overlayController).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ListView list = dialog.getListView();
        List<String> rows = new ArrayList<String>();
        // Each row is built straight from the adapter rather than read from the ListView's
        // children, so every row is listed even if the list has not been laid out.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.title)).getText().toString());
            if (Arrays.asList(names).contains(rows.get(i))) {
                // A named row is clicked whatever its current state: redoSearchAndLayers names
                // Restaurants again and then expects no restaurant on the map, so the click flips
                // a layer rather than only turning it on.
                row.findViewById(R.id.mainLayout).performClick();
            }
        }
        // The neutral button closes the popup, and settle() lets the searches of the new layers
        // finish before the caller reads markers.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        settle();
        return rows;
    }

    private static IMapMarker marker(OsmMapView view, String name) {
        for (IMapMarker marker : view.getMarkers()) {
            // The name comes from whichever model the marker is: a place's name, a stop's name,
            // otherwise a tour's title; a marker of any other type fails this cast with
            // ClassCastException rather than AssertionError.
            if (name.equals(marker instanceof MPointOfInterest ? ((MPointOfInterest) marker).name
                    : marker instanceof MTransitStop ? ((MTransitStop) marker).name : ((MTour) marker).title)) {
                return marker;
            }
        }
        // Thrown when no marker matches, so a call with its result unused still works as an
        // assertion that the marker is shown.
        throw new AssertionError(name + " not on the map");
    }

    private static Point at(OsmMapView view, IMapMarker marker) {
        // Uses the map's own projection, unlike pixel(), so comparing the two checks the view
        // against independent arithmetic.
        return view.geopointToPixelProjection(marker.getMapMarker().getCoordinate());
    }

    private static void clickCallout(AdapterView<?> gallery) {
        // Clicks the item the gallery has selected, which the marker tap chose; the callout shown
        // is that item.
        gallery.performItemClick(gallery.getSelectedView(), gallery.getSelectedItemPosition(), gallery.getSelectedItemId());
        AppDriver.idle();
    }

    // ---------------------------------------------------------------------------------------------
    // Explore the city map
    // ---------------------------------------------------------------------------------------------

    /**
     * Home's map button opens the city map on the user (tiles of the light map DB, the user's dot
     * and heading); the layers popup shows the restaurants, each at its projected position over the
     * whole city; a tap on a marker opens its callout, a tap on the callout the place.
     */
    @Test
    public void exploreCityMap() throws Exception {
        // Added before any screen starts, so the sensor is already there when the map looks for
        // one.
        Sensor compass = orientationSensor();
        AppDriver.gps(SHINJUKU_LAT, SHINJUKU_LON);
        ActivityController<Activity> home = AppDriver.home();
        home.get().findViewById(R.id.mapButton).performClick();
        ActivityController<Activity> map = AppDriver.open(home);
        assertEquals(SearchMapActivity.class, map.get().getClass());
        // Window focus is given by hand before settling for the first search.
        map.windowFocusChanged(true);
        settle();
        OsmMapView view = mapView(map);
        assertEquals(15, view.getZoomLevel());
        // No layer is on yet, so the map opens with no markers at all.
        assertTrue(view.getMarkers().isEmpty());

        // the next fix and the sensor's heading (east): the dot stands on the fix, the line points east
        AppDriver.gps(35.6905, 139.7005);
        // An azimuth of 90 is due east, so the heading line below changes only in x.
        heading(compass, 90);
        Drawn drawn = draw(view);
        assertEquals(6, drawn.tiles.size());
        assertTrue(drawn.tiles.stream().allMatch(colour -> colour == LAND));
        Point user = pixel(view, 35.6905, 139.7005);
        // The heading line runs 24 px east from the dot and is drawn before it; both start at the
        // projected fix, so the dot follows the new fix rather than the starting one.
        assertEquals(Arrays.asList("line " + user.x + "," + user.y + " to " + (user.x + 24) + "," + user.y,
                "dot " + user.x + "," + user.y), drawn.shapes);

        // the layers popup offers each layer; Restaurants on, then the whole city (my-location button)
        assertEquals(Arrays.asList("Saved places", "Check-ins", "Metro stations", "Restaurants", "Hotels", "Attractions",
                "Free self-guided tours", "Nightlife", "Shopping", "Tickets & tours"), layers(map, "Restaurants"));
        // The button widens the view from zoom 15 to zoom 11 so that the nine restaurants are all
        // inside it.
        map.get().findViewById(R.id.currentLocationButton).performClick();
        settle();
        assertEquals(11, view.getZoomLevel());
        assertEquals(Arrays.asList("Showing 9 Restaurants within the map view"), AppDriver.texts(map.get(), R.id.searchfilterLayout));
        TreeSet<String> names = new TreeSet<String>();
        TreeSet<String> projected = new TreeSet<String>();
        // Each restaurant's expected pixel is projected independently; TreeSets make the
        // comparison ignore draw order, though two markers on the same pixel would count once.
        for (IMapMarker marker : view.getMarkers()) {
            MPointOfInterest restaurant = (MPointOfInterest) marker;
            names.add(restaurant.name);
            Point p = pixel(view, restaurant.latitude, restaurant.longitude);
            projected.add(p.x + "," + p.y);
        }
        assertEquals(new TreeSet<String>(Arrays.asList("Birdland Ginza", "Daikokuya Tempura", "Gonpachi Nishi-Azabu",
                "Ichiran Shibuya", "Kanda Matsuya", "L'Atelier de Joel Robuchon", "Sukiyabashi Jiro Honten",
                "Tsunahachi Shinjuku", "Ueno Yabu Soba")), names);
        // Equal sets mean every restaurant was drawn with its pin's point exactly on its projected
        // pixel.
        assertEquals(projected, new TreeSet<String>(draw(view).markers));

        // a tap beside the markers shows nothing; a tap on Tsunahachi's pin opens its callout
        AdapterView<?> gallery = (AdapterView<?>) map.get().findViewById(R.id.gallery);
        // (20, 200) holds no marker at this zoom, so the tap must leave the callout hidden.
        tap(view, 20, 200);
        assertEquals(View.GONE, gallery.getVisibility());
        Point pin = at(view, marker(view, "Tsunahachi Shinjuku"));
        // Ten pixels above the anchor, inside the pin image that rises over its point.
        tap(view, pin.x, pin.y - 10);
        assertEquals(View.VISIBLE, gallery.getVisibility());
        assertEquals("Tsunahachi Shinjuku", AppDriver.visibleTexts(gallery.getSelectedView()).get(0));
        clickCallout(gallery);
        Intent detail = AppDriver.next(map.get());
        assertEquals(POIDetailActivity.class.getName(), detail.getComponent().getClassName());
        // 2003 is the id the other tests also expect for this place.
        assertEquals(2003, detail.getIntExtra("poi_id", 0));
    }

    /**
     * From the list of a neighbourhood: its outline is drawn; panned out of it, "Redo search" drops
     * the neighbourhood; the other layers (saved, metro, tours, tickets) show their markers.
     */
    @Test
    public void redoSearchAndLayers() throws Exception {
        AppDriver.gps(OSAKA_LAT, OSAKA_LON);
        ActivityController<Activity> home = AppDriver.home();
        // Saved before any map screen opens, so the Saved places layer later finds this hotel
        // marked as bookmarked.
        MBookmark saved = new MBookmark(); // Park Hyatt saved before, as its Save button does
        saved.bookmarkEntityType = 1;
        saved.bookmarkEntityTypeId = 1001;
        saved.saveAndShareIfNotExist(2);
        // Restaurants filtered to the Ginza neighbourhood, then its list, then that list's Map.
        ActivityController<Activity> overlay = AppDriver.open(home, "Restaurants");
        AppDriver.click(overlay.get(), "By Neighborhood...");
        AppDriver.neighbourhood("Ginza");
        overlay.get().findViewById(R.id.goButton).performClick();
        ActivityController<Activity> list = AppDriver.open(overlay);
        settle();
        ActivityController<Activity> map = AppDriver.open(list, "Map");
        map.windowFocusChanged(true);
        settle();
        OsmMapView view = mapView(map);
        assertEquals(Arrays.asList("Showing 2 Restaurants in Ginza"), AppDriver.texts(map.get(), R.id.searchfilterLayout));
        // Two paths while Ginza is the filter; once the redo search drops the neighbourhood the
        // shape list is empty, so both paths belong to its outline.
        assertEquals(Arrays.asList("path", "path"), draw(view).shapes);

        // a small pan stays; one north out of Ginza finds none there and offers to search again
        View redo = map.get().findViewById(R.id.redoSearchButtonLayout);
        // A 20 px drag keeps the view over Ginza, so the redo button stays hidden.
        drag(view, 160, 100, 0, 20);
        settle();
        assertEquals(View.GONE, redo.getVisibility());
        // A 340 px drag downward moves the map's content down and brings ground to the north into
        // view, leaving Ginza.
        drag(view, 160, 30, 0, 340);
        settle();
        assertEquals(Arrays.asList("Showing 0 Restaurants in Ginza"), AppDriver.texts(map.get(), R.id.searchfilterLayout));
        assertEquals(Arrays.asList("Redo search in this area"), AppDriver.visibleTexts(redo));
        map.get().findViewById(R.id.redoSearchButton).performClick();
        settle();
        // The redo search clears the neighbourhood from the shared search filter, which turns the
        // count line from "in Ginza" to "within the map view".
        assertNull(SearchContextHelper.getInstance().mSearchFilter.mNeighbourhood);
        assertEquals(View.GONE, redo.getVisibility());
        assertEquals(Arrays.asList("Showing 1 Restaurant within the map view"), AppDriver.texts(map.get(), R.id.searchfilterLayout));
        assertTrue(draw(view).shapes.isEmpty());
        // marker() throws when the name is missing, so this checks that the one restaurant now
        // shown is Kanda Matsuya.
        marker(view, "Kanda Matsuya");

        // the other layers over the whole city (away from Tokyo the my-location button shows it all)
        layers(map, "Restaurants", "Saved places", "Metro stations", "Free self-guided tours", "Tickets & tours");
        map.get().findViewById(R.id.currentLocationButton).performClick();
        settle();
        TreeSet<String> kinds = new TreeSet<String>();
        for (IMapMarker marker : view.getMarkers()) {
            // Any point of interest that isn't bookmarked is counted as "ticket"; the assertFalse
            // below checks that the restaurant seen before is not among them.
            kinds.add(marker instanceof MTransitStop ? "station" : marker instanceof MTour ? "tour"
                    : ((MPointOfInterest) marker).mIsBookmarked ? "saved " + ((MPointOfInterest) marker).name : "ticket");
        }
        assertEquals(new TreeSet<String>(Arrays.asList("saved Park Hyatt Tokyo", "station", "ticket", "tour")), kinds);
        assertFalse(view.getMarkers().stream().anyMatch(m -> m instanceof MPointOfInterest
                && ((MPointOfInterest) m).name.equals("Kanda Matsuya")));

        // a station's callout opens the station (tapped a little off its centre, as a finger does)
        Point station = at(view, marker(view, "Shinjuku"));
        tap(view, station.x + 2, station.y + 2);
        AdapterView<?> gallery = (AdapterView<?>) map.get().findViewById(R.id.gallery);
        assertEquals("Shinjuku", AppDriver.visibleTexts(gallery.getSelectedView()).get(0));
        clickCallout(gallery);
        assertEquals(TransitDetailActivity.class.getName(), AppDriver.next(map.get()).getComponent().getClassName());
    }

    // ---------------------------------------------------------------------------------------------
    // A place on the map, with metro and directions
    // ---------------------------------------------------------------------------------------------

    /** The place's Map: centred on its pin with the distance; the metro toggle, a station's callout, directions, compass. */
    @Test
    public void placeOnMapWithMetroAndDirections() throws Exception {
        // Only a sensor needs to exist here; no heading is sent in this test.
        orientationSensor();
        AppDriver.gps(SHINJUKU_LAT, SHINJUKU_LON);
        ActivityController<Activity> detail = AppDriver.place(AppDriver.home(), "Restaurants", "Tsunahachi Shinjuku");
        detail.get().findViewById(R.id.mapLayout).performClick();
        ActivityController<Activity> map = AppDriver.open(detail);
        assertEquals(POIDetailMapActivity.class, map.get().getClass());
        map.windowFocusChanged(true);
        AppDriver.idle();
        OsmMapView view = mapView(map);
        // 1322 ft is the imperial default; pointMeThereCompass switches to metric and sees 403 m
        // for the same trip (403 × 3.281 ≈ 1322).
        assertEquals(Arrays.asList("Tsunahachi Shinjuku", "Metro stations", "1322 ft. away",
                "3-31-8 Shinjuku, Shinjuku, Tokyo, Japan"), AppDriver.texts(map.get()));
        Point pin = pixel(view, 35.6916, 139.704);
        // The place's pin is projected onto the exact centre, so the map is centred on the place.
        assertEquals(new Point(view.getWidth() / 2, view.getHeight() / 2), pin);
        assertEquals(Arrays.asList(pin.x + "," + pin.y), draw(view).markers);

        // metro on: the stations around; a station's callout, then a tap on the map brings the place back
        map.get().findViewById(R.id.metroOverlayController).performClick();
        // Stations load after the toggle; the wait ends once more than the place's own pin is
        // shown, and 13 is that pin plus twelve stations.
        AppDriver.idleUntil(() -> view.getMarkers().size() > 1);
        assertEquals(13, view.getMarkers().size());
        Point station = at(view, marker(view, "Shinjuku"));
        assertEquals(pixel(view, ((MTransitStop) marker(view, "Shinjuku")).latitude,
                ((MTransitStop) marker(view, "Shinjuku")).longitude), station);
        tap(view, station.x + 2, station.y + 2);
        // While a station's callout is open, the proximity line is hidden.
        assertEquals(Arrays.asList("Shinjuku", "新宿", "Distance to Tsunahachi Shinjuku", "0.2 mi"), AppDriver.texts(map.get(), R.id.callOutLayout));
        assertEquals(View.GONE, map.get().findViewById(R.id.proximity).getVisibility());
        // A tap on empty map at (20, 20) closes the station's callout and brings back the place's
        // address.
        tap(view, 20, 20);
        assertEquals(Arrays.asList("3-31-8 Shinjuku, Shinjuku, Tokyo, Japan"), AppDriver.texts(map.get(), R.id.callOutLayout));
        map.get().findViewById(R.id.metroOverlayController).performClick();
        // Turning the metro off leaves only the place's pin.
        assertEquals(1, view.getMarkers().size());

        // directions hand over from here to the place; the header opens the compass, the callout the place
        map.get().findViewById(R.id.getDirectionButton).performClick();
        Intent directions = AppDriver.next(map.get());
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        // saddr is the user's fix printed as doubles, so 35.6900 appears as 35.69; daddr is the
        // place.
        assertEquals("http://maps.google.com/maps?saddr=35.69,139.7&daddr=35.6916,139.704", directions.getDataString());
        map.get().findViewById(R.id.rightButton).performClick();
        Intent compass = AppDriver.next(map.get());
        assertEquals(POICompassActivity.class.getName(), compass.getComponent().getClassName());
        assertEquals(2003, compass.getIntExtra("poi_id", 0));
        ((ViewGroup) map.get().findViewById(R.id.callOutLayout)).getChildAt(0).performClick();
        assertEquals(2003, AppDriver.next(map.get()).getIntExtra("poi_id", 0));

        // the place's "Display on map" under its nearby stations opens the map with the metro on
        map.pause().stop().destroy();
        detail.restart().resume();
        detail.get().findViewById(R.id.viewStationsOnMap).performClick();
        map = AppDriver.open(detail);
        map.windowFocusChanged(true);
        OsmMapView stations = mapView(map);
        // Thirteen markers without pressing the toggle show that this entry starts with the metro
        // layer on.
        AppDriver.idleUntil(() -> stations.getMarkers().size() == 13);
        assertTrue(((android.widget.ToggleButton) map.get().findViewById(R.id.metroOverlayController)).isChecked());
    }

    // ---------------------------------------------------------------------------------------------
    // Point me there: the compass
    // ---------------------------------------------------------------------------------------------

    /** Point me there, in metric: the arrow turns by the bearing less the heading, the distance follows the user; no sensor, no compass. */
    @Test
    public void pointMeThereCompass() throws Exception {
        Sensor sensor = orientationSensor();
        AppDriver.gps(SHINJUKU_LAT, SHINJUKU_LON);
        ActivityController<Activity> home = AppDriver.home();
        ActivityController<Activity> settings = AppDriver.open(home, "Settings / Sign in");
        // One press switches from the default imperial units to metric, which gives the metres
        // asserted below.
        settings.get().findViewById(R.id.unitToggleButton).performClick();
        // Stopping settings lets the new unit be in effect when the next screens start.
        settings.pause().stop();

        ActivityController<Activity> detail = AppDriver.place(AppDriver.home(), "Restaurants", "Tsunahachi Shinjuku");
        ActivityController<Activity> compass = AppDriver.open(detail, "Point me there");
        assertEquals(POICompassActivity.class, compass.get().getClass());
        assertEquals(Arrays.asList("Tsunahachi Shinjuku", "312 reviews", "$$,", "403 m"), AppDriver.texts(compass.get(), R.id.calloutLayout));
        View dial = compass.get().findViewById(R.id.mycompassview);
        // With no heading sent yet the heading is taken as 0, so the turn is the bearing itself,
        // 63.9°.
        assertEquals(63.9f, turn(dial), 0.1f); // the place lies east-north-east

        heading(sensor, 30);
        // A heading of 30° turns the arrow by 63.9 − 30 = 33.9°.
        assertEquals(33.9f, turn(dial), 0.1f);
        // 0.0014° of latitude is about 155 m, and the longitude now matches the place's, so the
        // place lies due south.
        AppDriver.gps(35.6930, 139.7040); // now 155 m north of it
        // Due south is a bearing of 180°; less the 30° heading that gives 150°.
        assertEquals(150f, turn(dial), 0.1f);
        assertEquals(Arrays.asList("Tsunahachi Shinjuku", "312 reviews", "$$,", "155 m"), AppDriver.texts(compass.get(), R.id.calloutLayout));

        compass.get().findViewById(R.id.pointMeThereDirectionButton).performClick();
        // The start address is now the latest fix, not the fix the screen opened with.
        assertEquals("http://maps.google.com/maps?saddr=35.693,139.704&daddr=35.6916,139.704",
                AppDriver.next(compass.get()).getDataString());
        compass.get().findViewById(R.id.rightButton).performClick();
        assertEquals(POIDetailMapActivity.class.getName(), AppDriver.next(compass.get()).getComponent().getClassName());

        // without an orientation sensor there is no compass
        SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // The same intent is started again with no sensor; the screen finishes at once and shows a
        // toast.
        shadowOf(manager).removeSensor(sensor);
        Activity none = AppDriver.start(compass.get().getIntent()).get();
        assertTrue(none.isFinishing());
        assertEquals("No Orientation Sensor Available", ShadowToast.getTextOfLatestToast());
    }

    // ---------------------------------------------------------------------------------------------
    // Report an incorrect location
    // ---------------------------------------------------------------------------------------------

    /** The reports the API stand-in received since (it runs once for all the tests). */
    private static List<String> sent(int before) {
        List<String> reports = StubServers.getApiService().getReports();
        // Entries from index before onward, i.e. those added since the caller read the size.
        return reports.subList(before, reports.size());
    }

    /** Taps the place's wrong-location row and answers the dialog; its result goes back to the place. */
    private static void reportWrongLocation(ActivityController<Activity> detail, String answer) throws Exception {
        detail.get().findViewById(R.id.wrongLocationLayout).performClick();
        // peek leaves the intent queued, so AppDriver.open can still take it; it is also kept to
        // hand the dialog's result back below.
        Intent request = shadowOf(detail.get()).peekNextStartedActivity();
        ActivityController<Activity> dialog = AppDriver.open(detail);
        assertEquals(Arrays.asList("Map location", "Do you know where this place really is?", "Yes", "No", "Cancel"),
                AppDriver.texts(dialog.get()));
        AppDriver.click(dialog.get(), answer);
        // The dialog's result is passed back by hand, and restarting the place lets it act on that
        // result.
        shadowOf(detail.get()).receiveResult(request, shadowOf(dialog.get()).getResultCode(), shadowOf(dialog.get()).getResultIntent());
        detail.restart().resume();
        AppDriver.idle();
    }

    /** The pin map the place opens after "Yes", laid out. */
    private static ActivityController<Activity> pinMap(ActivityController<Activity> detail) throws Exception {
        ActivityController<Activity> map = AppDriver.open(detail);
        assertEquals(ReportIncorrectLocationMapActivity.class, map.get().getClass());
        // Focus is given so the pin map lays out before its markers are read.
        map.windowFocusChanged(true);
        AppDriver.idle();
        return map;
    }

    /** Done on the pin map; its result goes back to the place, which shows its thanks. */
    private static List<String> done(ActivityController<Activity> map, ActivityController<Activity> detail, Intent request) throws Exception {
        AppDriver.click(map.get(), "Done");
        assertTrue(map.get().isFinishing());
        // Only the result code goes back; no data intent is passed.
        shadowOf(detail.get()).receiveResult(request, shadowOf(map.get()).getResultCode(), null);
        detail.restart().resume();
        // The thanks screen is whatever the place starts next after getting the result.
        return AppDriver.texts(AppDriver.open(detail).get());
    }

    /** Cancel sends nothing; Yes opens the pin map, where a long press lifts the pin and a drag moves it; Done sends it. */
    @Test
    public void reportIncorrectLocation() throws Exception {
        StubServers.start();
        AppDriver.gps(SHINJUKU_LAT, SHINJUKU_LON);
        ActivityController<Activity> detail = AppDriver.place(AppDriver.home(), "Restaurants", "Tsunahachi Shinjuku");
        // Counted after the place is open, so only reports made by this test are compared.
        int before = StubServers.getApiService().getReports().size();
        reportWrongLocation(detail, "Cancel");
        // Cancel leaves nothing started.
        assertNull(AppDriver.next(detail.get()));

        reportWrongLocation(detail, "Yes");
        Intent request = shadowOf(detail.get()).peekNextStartedActivity();
        // The pin map is started with the place's id.
        assertEquals(2003, request.getIntExtra("poi_id", 0));
        ActivityController<Activity> map = pinMap(detail);
        assertEquals(Arrays.asList("Map location", "Done", "I am here now",
                "Tap and hold the map to lift the pin, then drag it to where the place is."),
                AppDriver.texts(map.get()));
        OsmMapView view = mapView(map);
        IMapMarker pin = marker(view, "Tsunahachi Shinjuku");
        Point start = at(view, pin);
        assertEquals(pixel(view, 35.6916, 139.704), start);

        long down = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, down, start.x, start.y);
        // Holding past the long-press timeout, plus 200 ms of looper time, lifts the pin.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
        // The hint is hidden once the pin is lifted.
        assertEquals(View.GONE, map.get().findViewById(R.id.tapHoldMessage).getVisibility());
        assertEquals(new Point(start.x, start.y - 96), at(view, pin)); // lifted over the finger
        // Two moves and an up, a total of (80, 60) from where the finger went down.
        touch(view, MotionEvent.ACTION_MOVE, down, start.x + 40, start.y + 30);
        touch(view, MotionEvent.ACTION_MOVE, down, start.x + 80, start.y + 60);
        touch(view, MotionEvent.ACTION_UP, down, start.x + 80, start.y + 60);
        AppDriver.idle();
        Point dropped = at(view, pin);
        assertEquals(start.x + 80, dropped.x);
        // Allows 1 px either way for rounding when the pin is dropped.
        assertEquals(start.y + 60 - 57, dropped.y, 1); // where the lifted pin's point was

        // Built from the pin's final coordinate, so the check doesn't depend on how the drop
        // rounds to a position.
        String stored = "location 2003 of guide 1 at " + pin.getMapMarker().getCoordinate().getLatitudeE6() / 1e6 + ","
                + pin.getMapMarker().getCoordinate().getLongitudeE6() / 1e6;
        assertEquals(Arrays.asList("Thank you", "Thanks! We will check the location of this place.", "OK"),
                done(map, detail, request));
        // Reports are sent in the background, so the test waits for the count to grow before
        // comparing.
        AppDriver.idleUntil(() -> StubServers.getApiService().getReports().size() > before);
        assertEquals(Arrays.asList(stored), sent(before));
    }

    /**
     * Offline, reports wait in a file, one per place (the last one made), and go at the next start
     * that is online: "No" first (no position), then "I am at this place" moves the pin to the user.
     */
    @Test
    public void wrongLocationQueuedOfflineUntilNextStart() throws Exception {
        StubServers.start();
        AppDriver.gps(SHINJUKU_LAT, SHINJUKU_LON);
        ActivityController<Activity> detail = AppDriver.place(AppDriver.home(), "Restaurants", "Tsunahachi Shinjuku");
        int before = StubServers.getApiService().getReports().size();
        // Offline before answering, so the report cannot go out and is written to the queue file
        // instead.
        AppDriver.online(false);
        // "No" opens no pin map; the place goes straight to its thanks.
        reportWrongLocation(detail, "No");
        assertEquals(Arrays.asList("Thank you", "Thanks! Your report will be sent when you are back online.", "OK"),
                AppDriver.texts(AppDriver.open(detail).get()));
        File queue = new File(RuntimeEnvironment.getApplication().getFilesDir(), "report_wrong_locations");
        assertTrue(queue.exists());

        reportWrongLocation(detail, "Yes");
        Intent request = shadowOf(detail.get()).peekNextStartedActivity();
        ActivityController<Activity> map = pinMap(detail);
        AppDriver.click(map.get(), "I am here now");
        // The confirmation prompt's intent is kept to hand its result back to the map.
        Intent ask = shadowOf(map.get()).peekNextStartedActivity();
        ActivityController<Activity> prompt = AppDriver.open(map);
        assertEquals(Arrays.asList("I am here now", "Are you at Tsunahachi Shinjuku now?", "Yes", "No"),
                AppDriver.texts(prompt.get()));
        AppDriver.click(prompt.get(), "Yes");
        // The prompt's Yes goes back to the map, which moves the pin to the user once resumed.
        shadowOf(map.get()).receiveResult(ask, shadowOf(prompt.get()).getResultCode(), null);
        map.restart().resume();
        // Two seconds of looper time let the pin's move finish before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        OsmMapView view = mapView(map);
        // The pin now sits on the user's fix, not on the place's stored position.
        assertEquals(pixel(view, SHINJUKU_LAT, SHINJUKU_LON), at(view, marker(view, "Tsunahachi Shinjuku")));
        assertEquals(Arrays.asList("Thank you", "Thanks! Your report will be sent when you are back online.", "OK"),
                done(map, detail, request));

        // A start while still offline must keep the file and send nothing.
        AppDriver.launch(); // still offline: kept
        Thread.sleep(200);
        assertTrue(queue.exists());
        assertTrue(sent(before).isEmpty());

        AppDriver.online(true);
        AppDriver.launch();
        // The file is removed once its reports are sent, so its absence marks the send as done.
        AppDriver.idleUntil(() -> !queue.exists());
        List<String> reports = sent(before);
        // Two reports were made ("No" without a position, then "Yes" with the pin on the user),
        // yet only one is sent, and it holds the user's position, so the later report took the
        // earlier one's place.
        assertEquals(1, reports.size());
        // The prefix is stripped and the rest split on the comma into latitude and longitude.
        String[] at = reports.get(0).replace("location 2003 of guide 1 at ", "").split(",");
        assertEquals(SHINJUKU_LAT, Double.parseDouble(at[0]), 1e-4);
        assertEquals(SHINJUKU_LON, Double.parseDouble(at[1]), 1e-4);
    }

    // ---------------------------------------------------------------------------------------------
    // The debug location spoofer
    // ---------------------------------------------------------------------------------------------

    /** Three long presses on the Settings title show the spoofer; a tap on its map sets where the app thinks the user is. */
    @Test
    public void locationSpoofer() throws Exception {
        AppDriver.gps(OSAKA_LAT, OSAKA_LON);
        ActivityController<Activity> home = AppDriver.home();
        ActivityController<Activity> settings = AppDriver.open(home, "Settings / Sign in");
        View title = settings.get().findViewById(R.id.header_layout);
        View panel = settings.get().findViewById(R.id.spoofLocationLayout);
        // Two long presses leave the panel hidden; the third shows it.
        title.performLongClick();
        title.performLongClick();
        assertEquals(View.GONE, panel.getVisibility());
        title.performLongClick();
        assertEquals(Arrays.asList("No location set", "Location spoofer"), AppDriver.visibleTexts(panel));

        settings.get().findViewById(R.id.setSpoofLocationButton).performClick();
        // Kept to return the spoofer map's result to settings after the back press.
        Intent request = shadowOf(settings.get()).peekNextStartedActivity();
        ActivityController<Activity> map = AppDriver.open(settings);
        assertEquals(LocationSpooferMapActivity.class, map.get().getClass());
        map.windowFocusChanged(true);
        OsmMapView view = mapView(map);
        Point sensoji = pixel(view, 35.7148, 139.7967);
        tap(view, sensoji.x, sensoji.y);
        // The dot is drawn exactly on the tapped pixel.
        assertTrue(draw(view).shapes.contains("dot " + sensoji.x + "," + sensoji.y));
        android.location.Location spoofed = CGContext.getInstance().mLocationListener.getLastKnownLocation();
        // The 0.0005° tolerance allows for the tap landing on a whole pixel.
        assertEquals(35.7148, spoofed.getLatitude(), 0.0005);
        assertEquals(139.7967, spoofed.getLongitude(), 0.0005);

        map.get().onBackPressed();
        // The result is handed back by hand; the panel then shows the spoofed position as the two
        // doubles joined by ", ".
        shadowOf(settings.get()).receiveResult(request, shadowOf(map.get()).getResultCode(), null);
        assertEquals(Arrays.asList(spoofed.getLatitude() + ", " + spoofed.getLongitude(), "Location spoofer"),
                AppDriver.visibleTexts(panel));

        // a real fix far away changes nothing: "Best nearby" is offered, with distances from Senso-ji
        settings.pause().stop();
        home.restart().resume();
        // A real fix far from the spoofed point, sent after the spoof is set.
        AppDriver.gps(OSAKA_LAT, OSAKA_LON);
        ActivityController<Activity> overlay = AppDriver.open(home, "Restaurants");
        assertEquals(View.GONE, overlay.get().findViewById(R.id.disableBestNearBy).getVisibility());
        AppDriver.click(overlay.get(), "Best nearby");
        assertEquals(View.VISIBLE, overlay.get().findViewById(R.id.bestNearbyCheckIcon).getVisibility());
        overlay.get().findViewById(R.id.goButton).performClick();
        ActivityController<Activity> list = AppDriver.open(overlay);
        final ListActivity rows = (ListActivity) list.get();
        // The list fills after a search, so the test waits for at least one row.
        AppDriver.idleUntil(() -> rows.getListAdapter() != null && rows.getListAdapter().getCount() > 0);
        List<String> first = AppDriver.visibleTexts(rows.getListAdapter().getView(0, null, rows.getListView()));
        assertEquals("Daikokuya Tempura", first.get(0));
        // The distance is from the spoofed point, not from the Osaka fix; the row's texts become
        // the failure message if this fails.
        assertTrue(first.toString(), first.get(first.size() - 1).endsWith("0.2 mi"));
    }
}

/*
 * Robolectric tests that walk the itineraries list, a self-guided tour's map screen, the decoding
 * of a tour's tracks, a trip idea and the "learn about the city" pages through AppDriver. The map
 * checks read what OsmMapView does: color samples a marker's bitmap to see a stop's state,
 * drawnPaths records the bounds of each path drawn, and projected gives the bounds that a track's
 * points should cover on screen. Distances and directions depend on the GPS fix that each test
 * sets before it opens the list.
 */
package com.fendario.android.lib.cityguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Gallery;
import android.widget.ToggleButton;

import com.android.lib.map.osm.GeoPoint;
import com.android.lib.map.osm.OsmMapView;
import com.android.lib.map.osm.controller.IMapMarker;
import com.fendario.android.apps.cityguide.tokyo.AppDriver;
import com.fendario.android.lib.cityguide.activities.CustomDialogActivity;
import com.fendario.android.lib.cityguide.activities.LoginFacebookActivity;
import com.fendario.android.lib.cityguide.helpers.UserLoginHelper;
import com.fendario.android.lib.cityguide.models.MBookmark;
import com.fendario.android.lib.cityguide.models.MTourStop;
import com.fendario.android.lib.cityguide.models.MTrack;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Itineraries, a self-guided tour on the map, a trip idea, learn about the city. */
@RunWith(RobolectricTestRunner.class)
public class ToursJobsTest {

    /** Home's "Suggested itineraries" row. */
    private static ActivityController<Activity> itineraries() throws Exception {
        // Opens the itineraries list from the Home that AppDriver.home returns.
        ActivityController<Activity> home = AppDriver.home();
        return AppDriver.open(home, "Suggested itineraries");
    }

    @Test
    public void browseItineraries() throws Exception {
        // The GPS fix is set before the list opens, so the distances shown ("577 ft", "3.2 mi")
        // are measured from this point.
        AppDriver.gps(35.7100, 139.7950);
        ActivityController<Activity> tours = itineraries();
        assertEquals(Arrays.asList("Free self-guided tours",
                "577 ft Asakusa and Ueno on Foot 12 ratings #1 of 2 self-guided tours 2 to 3 hours",
                "3.2 mi Ginza to Tokyo Station Stroll 5 ratings #2 of 2 self-guided tours 1 to 2 hours",
                "Trip ideas", "One day in old Tokyo", "A Tokyo food crawl"), AppDriver.rows(tours.get()));
        // Row 0 is the "Free self-guided tours" header, so row 2 is the second tour and row 5,
        // after the "Trip ideas" header, is the second idea.
        AppDriver.tapRow(tours.get(), 2);
        assertEquals(7002, AppDriver.next(tours.get()).getIntExtra("tour_id", 0));
        AppDriver.tapRow(tours.get(), 5);
        assertEquals(8002, AppDriver.next(tours.get()).getIntExtra("intent_trip_idea_id", 0));
    }

    /** The colour at the top of a marker's drawable, where the stop's number is not drawn. */
    private static int color(IMapMarker marker) {
        Bitmap bitmap = ((BitmapDrawable) marker.getMapMarker().getDrawable()).getBitmap();
        // Samples the middle column three pixels from the top, above the stop number, so only the
        // marker's colour is read.
        return bitmap.getPixel(bitmap.getWidth() / 2, 3);
    }

    private static IMapMarker marker(OsmMapView view, String stop) {
        for (IMapMarker marker : view.getMarkers()) {
            // Each marker on the view is cast to MTourStop and matched by title; a stop that isn't
            // found fails the test with its name.
            if (((MTourStop) marker).title.equals(stop)) {
                return marker;
            }
        }
        throw new AssertionError(stop);
    }

    /** The bounds of each path the map draws (the tour's tracks). */
    private static List<RectF> drawnPaths(OsmMapView view) {
        final List<RectF> paths = new ArrayList<RectF>();
        // Only drawPath is overridden, so the list holds the bounds of each path in the order
        // drawn; computeBounds with true gives the path's exact extent.
        view.draw(new Canvas() {
            @Override
            public void drawPath(Path path, Paint paint) {
                RectF bounds = new RectF();
                path.computeBounds(bounds, true);
                paths.add(bounds);
            }
        });
        return paths;
    }

    /** The bounds of the points as the map projects them. */
    private static RectF projected(OsmMapView view, List<GeoPoint> points) {
        // The first point makes a rectangle of zero size, and union grows it with each later
        // point; an empty list returns null.
        RectF bounds = null;
        for (GeoPoint point : points) {
            Point p = view.geopointToPixelProjection(point);
            if (bounds == null) {
                bounds = new RectF(p.x, p.y, p.x, p.y);
            }
            bounds.union(p.x, p.y);
        }
        return bounds;
    }

    @Test
    public void selfGuidedTourOnMap() throws Exception {
        AppDriver.gps(35.7100, 139.7950);
        ActivityController<Activity> tours = itineraries();
        AppDriver.tapRow(tours.get(), 1);
        final ActivityController<Activity> map = AppDriver.open(tours);
        map.windowFocusChanged(true);
        // the tour's info
        assertEquals(Arrays.asList("Asakusa and Ueno on Foot", "6 stops, 2.0 mi long", "2 to 3 hours", "by Tokyo Walks Press",
                "A walk from the old temple town of Asakusa, past the kitchen-supply shops of Kappabashi, to the park and museums of Ueno.",
                "Tips\n\nStart early to see Senso-ji before the crowds. The museum is closed on Mondays.", "© Tokyo Walks Press"),
                AppDriver.visibleTexts(map.get().findViewById(R.id.tourStopCalloutLayout)));

        // the route: each track drawn through its decoded points, the whole tour above the stops drawer
        OsmMapView view = (OsmMapView) ((ViewGroup) map.get().findViewById(R.id.mapLayout)).getChildAt(0);
        List<MTrack> tracks = MTrack.getTracksByTourId(7001);
        // Two paths are drawn, the first and second tracks in that order, each covering exactly
        // its points' projected bounds.
        assertEquals(Arrays.asList(projected(view, tracks.get(0).getTrack()), projected(view, tracks.get(1).getTrack())), drawnPaths(view));
        // The visible map is the view's height less the stops drawer, and the second track lies
        // wholly inside it.
        int mapHeight = view.getHeight() - map.get().findViewById(R.id.tourStopsSlidingDrawer).getHeight();
        assertTrue(new RectF(0, 0, view.getWidth(), mapHeight).contains(projected(view, tracks.get(1).getTrack())));
        assertEquals(6, view.getMarkers().size());

        // the stops gallery: Tour start, the six stops, End of tour
        Gallery gallery = (Gallery) map.get().findViewById(R.id.tourGallery);
        // Eight cards: the start card, six stops and the end card.
        assertEquals(8, gallery.getCount());
        // Position 0 is the start card, so position 2 is the second stop.
        assertEquals(Arrays.asList("Nakamise Shopping Street", "0.2 mi away"), AppDriver.visibleTexts(gallery.getAdapter().getView(2, null, gallery)));
        // The first stop's colour is taken before the selection moves past it.
        int before = color(marker(view, "Kaminarimon Gate"));
        gallery.setSelection(2);
        AppDriver.idleUntil(() -> AppDriver.visibleTexts(map.get().findViewById(R.id.tourStopCalloutLayout)).contains("Nakamise Shopping Street"));
        assertEquals(Arrays.asList("Nakamise Shopping Street", "Stalls selling rice crackers, sweets and souvenirs line the path to the temple."),
                AppDriver.visibleTexts(map.get().findViewById(R.id.tourStopCalloutLayout)));
        assertTrue(marker(view, "Nakamise Shopping Street").getMapMarker().isFocused());
        // the stop passed is drawn as done, the stops ahead as before
        assertTrue(color(marker(view, "Kaminarimon Gate")) != before);
        assertEquals(before, color(marker(view, "Senso-ji Main Hall")));
        // a tap on a stop's marker brings its card to the middle of the gallery
        Point senso = view.geopointToPixelProjection(marker(view, "Senso-ji Main Hall").getMapMarker().getCoordinate());
        long now = SystemClock.uptimeMillis();
        // The tap lands 8 px above the marker's coordinate, with down and up 50 ms apart.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, senso.x, senso.y - 8, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, senso.x, senso.y - 8, 0));
        // Time is run past the double-tap timeout, so the tap counts as a single tap before the
        // selection is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 100));
        // The tapped stop's card is at position 3.
        assertEquals(3, gallery.getSelectedItemPosition());

        // directions to the start, save
        View start = gallery.getAdapter().getView(0, null, gallery);
        start.findViewById(R.id.tourStopDirectionButton).performClick();
        Intent directions = AppDriver.next(map.get());
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        // The source is the GPS fix set above, written as 35.71,139.795, and the destination is
        // the tour's start.
        assertEquals("http://maps.google.com/maps?saddr=35.71,139.795&daddr=35.7111,139.7964", directions.getDataString());
        start.findViewById(R.id.tourStopSaveButton).performClick();
        assertEquals("Saved", ((ToggleButton) start.findViewById(R.id.tourStopSaveButton)).getText().toString());
        // The tour is bookmarked under entity type 2 and its id 7001.
        assertTrue(MBookmark.getByEntityTypeAndTypeId(2, 7001) != null);

        // check in at the stop: signed out, the sign-in prompt first; a cancelled sign-in opens no check-in
        map.get().findViewById(R.id.checkInButtonLayout).performClick();
        Intent signIn = AppDriver.next(map.get());
        assertEquals(CustomDialogActivity.class.getName(), signIn.getComponent().getClassName());
        shadowOf(map.get()).receiveResult(signIn, Activity.RESULT_OK, null);
        Intent login = AppDriver.next(map.get());
        assertEquals(LoginFacebookActivity.class.getName(), login.getComponent().getClassName());
        shadowOf(map.get()).receiveResult(login, Activity.RESULT_CANCELED, null);
        // A cancelled login starts no check-in screen.
        assertEquals(null, AppDriver.next(map.get()));
        map.get().findViewById(R.id.checkInButtonLayout).performClick();
        // The second try answers the prompt at once, and the login is stored before the login
        // result, so the check-in opens.
        shadowOf(map.get()).receiveResult(AppDriver.next(map.get()), Activity.RESULT_OK, null);
        login = AppDriver.next(map.get());
        UserLoginHelper.login(RuntimeEnvironment.getApplication(), "token-kenji", 3600, new JSONObject("{\"id\":5001,\"username\":\"kenji_t\"}"));
        shadowOf(map.get()).receiveResult(login, Activity.RESULT_OK, null);
        Intent checkIn = AppDriver.next(map.get());
        // The check-in is for place 3001, and its screen names that place.
        assertEquals(3001, checkIn.getIntExtra("INTENT_POI_ID", 0));
        assertTrue(AppDriver.texts(AppDriver.start(checkIn).get()).contains("Check in at Senso-ji Temple"));

        // back: the tours list marks the tour saved
        map.get().onBackPressed();
        // Hands the map's result back to the tours list, as the framework would do when the map
        // screen closes.
        shadowOf(tours.get()).receiveResult(map.get().getIntent(), shadowOf(map.get()).getResultCode(), shadowOf(map.get()).getResultIntent());
        // Row 1 is the first tour, which now shows its bookmark icon.
        View row = ((ListActivity) tours.get()).getListAdapter().getView(1, null, ((ListActivity) tours.get()).getListView());
        assertEquals(View.VISIBLE, row.findViewById(R.id.bookmark).getVisibility());
    }

    @Test
    public void tourTrackDecoding() throws Exception {
        AppDriver.launch();
        MTrack track = MTrack.getTracksByTourId(7001).get(0);
        // E6 values are degrees times a million, so a latitude of 35.7111 reads as 35711100.
        assertEquals("35711100,139796400 35712500,139796500 35714800,139796700 35714500,139792500 35713500,139788000", e6(track.getTrack()));
        // the start and end markers on its first and last points
        assertEquals("35711100,139796400", e6(Arrays.asList(track.getMapTrack().getStartMarker().getCoordinate())));
        assertEquals("35713500,139788000", e6(Arrays.asList(track.getMapTrack().getEndMarker().getCoordinate())));
    }

    /**
     * Each point is written as "latE6,lonE6", with points joined by spaces.
     */
    private static String e6(List<GeoPoint> points) {
        List<String> texts = new ArrayList<String>();
        for (GeoPoint point : points) {
            texts.add(point.getLatitudeE6() + "," + point.getLongitudeE6());
        }
        return String.join(" ", texts);
    }

    @Test
    public void tripIdea() throws Exception {
        AppDriver.gps(35.7100, 139.7950);
        ActivityController<Activity> tours = itineraries();
        // Row 4 is the first trip idea, after the "Trip ideas" header at row 3.
        AppDriver.tapRow(tours.get(), 4);
        ActivityController<Activity> idea = AppDriver.open(tours);
        // the photos are not saved yet: each place says so
        assertEquals(Arrays.asList("One day in old Tokyo", "One day in old Tokyo",
                "Temples, markets and museums in the east of the city, all within walking distance.",
                "Morning in Asakusa", "Senso-ji Temple", "Nakamise Shopping Street", "Daikokuya Tempura",
                "Afternoon in Ueno", "Ueno Park", "Tokyo National Museum", "Ameya-Yokocho Market"),
                withoutNoPhotoNotes(AppDriver.texts(idea.get())));

        ActivityController<Activity> places = AppDriver.open(idea, "Ueno Park");
        // Ueno Park is the fourth of six places; moving the gallery on by one shows the fifth.
        assertEquals(Arrays.asList("4 of 6 Places", "Ueno Park", "Type: Parks", "Overview",
                "Wide public park with museums, a zoo, a pond and many cherry trees."),
                AppDriver.texts(places.get()));
        Gallery gallery = (Gallery) places.get().findViewById(R.id.gallery);
        gallery.setSelection(gallery.getSelectedItemPosition() + 1);
        AppDriver.idle();
        assertEquals(Arrays.asList("5 of 6 Places"), AppDriver.visibleTexts(places.get().findViewById(R.id.header)));
        gallery.getSelectedView().findViewById(R.id.poiInfoLayout).performClick();
        ActivityController<Activity> poi = AppDriver.open(places);
        // The info tap opens the place screen for poi 3005.
        assertEquals(3005, poi.get().getIntent().getIntExtra("poi_id", 0));
        assertEquals(Arrays.asList("Tokyo National Museum"), AppDriver.visibleTexts(poi.get().findViewById(R.id.header)));
    }

    private static List<String> withoutNoPhotoNotes(List<String> texts) {
        List<String> kept = new ArrayList<String>(texts);
        // removeAll drops every copy of the note, not only the first.
        kept.removeAll(Arrays.asList("No photo saved for this place yet."));
        return kept;
    }

    @Test
    public void learnAboutTheCity() throws Exception {
        ActivityController<Activity> home = AppDriver.home();
        ActivityController<Activity> learn = AppDriver.open(home, "Background information");
        assertEquals(Arrays.asList("Learn about the city"), AppDriver.visibleTexts(learn.get().findViewById(R.id.header)));
        assertEquals(Arrays.asList("History", "Neighbourhoods", "Getting around", "Money and tipping"), AppDriver.rows(learn.get()));
        // Row 2 is "Getting around", counted from 0 with no header row.
        AppDriver.tapRow(learn.get(), 2);
        ActivityController<Activity> page = AppDriver.open(learn);
        assertEquals(Arrays.asList("Getting around"), AppDriver.texts(page.get()));
        WebView web = (WebView) page.get().findViewById(R.id.webview);
        // The page body is loaded through loadDataWithBaseURL, and the shadow returns the last
        // data that was loaded.
        assertEquals("<p>Trains and subways reach almost everywhere. A rechargeable IC card works on all lines and in many shops.</p>",
                shadowOf(web).getLastLoadDataWithBaseURL().data);
    }
}

/*
 * Robolectric tests that drive the city guide through AppDriver and check the metro screens. Each
 * test first sets a GPS fix, because every distance in the rows is measured from it. It then opens
 * the stations list, either from Home or by starting TransitListActivity with a bare Intent. Each
 * click is followed by AppDriver.open on the screen that was clicked, and that call supplies the
 * next screen's controller. rows and row read the list through its adapter rather than through the
 * views on screen, so they see every station, not only the ones scrolled into view.
 */
package com.fendario.android.lib.cityguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;

import com.android.lib.map.osm.OsmMapView;
import com.fendario.android.apps.cityguide.tokyo.AppDriver;
import com.fendario.android.lib.cityguide.activities.TransitListActivity;
import com.fendario.android.lib.cityguide.models.MTransitStop;
import com.fendario.android.lib.cityguide.views.HeaderView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;

/** Metro stations nearby and by name, a station, its map and directions. */
@RunWith(RobolectricTestRunner.class)
public class MetroJobsTest {

    /** The stations the list shows, its search done (the list is set on the list view itself, not the screen). */
    private static List<String> rows(ActivityController<?> screen) throws Exception {
        // The controller must hold a ListActivity, otherwise the cast throws ClassCastException.
        final ListActivity list = (ListActivity) screen.get();
        // The adapter count is final only once the loading view is gone from the layout or no
        // longer visible, so rows waits for that before it counts.
        AppDriver.idleUntil(() -> list.findViewById(R.id.loading) == null
                || list.findViewById(R.id.loading).getVisibility() != View.VISIBLE);
        // Each entry joins a row's visible texts with single spaces, e.g. name, native name and
        // distance give "Shinjuku 新宿 230 ft".
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getListView().getAdapter().getCount(); i++) {
            rows.add(String.join(" ", AppDriver.visibleTexts(row(screen, i))));
        }
        return rows;
    }

    private static View row(ActivityController<?> screen, int position) {
        ListActivity list = (ListActivity) screen.get();
        // A null convertView makes the adapter build a new row on every call, so each call gives a
        // separate view; clicks on it reach whatever listeners getView attaches.
        return list.getListView().getAdapter().getView(position, null, list.getListView());
    }

    private static int linesImageWidth(View row) {
        // The drawable must be a BitmapDrawable for this cast to work; the returned width is in
        // bitmap pixels.
        return ((BitmapDrawable) ((ImageView) row.findViewById(R.id.transitLinesImageView)).getDrawable()).getBitmap().getWidth();
    }

    /** Home's "Metro stations" row: the stations list, in the city's transit mode. */
    private static ActivityController<Activity> metroStations() throws Exception {
        // Starts the app at Home, then taps the row whose label is "Metro stations".
        ActivityController<Activity> home = AppDriver.home();
        return AppDriver.open(home, "Metro stations");
    }

    @Test
    public void metroStationsNearbyAndSearch() throws Exception {
        // The fix has to be set before the list opens, because the list's first search uses it.
        AppDriver.gps(35.6900, 139.7000);
        ActivityController<Activity> list = metroStations();
        List<String> rows = rows(list);
        // Rows are sorted nearest first; short distances are shown in feet and longer ones in
        // miles with one decimal.
        assertEquals(Arrays.asList("Shinjuku 新宿 230 ft", "Omotesando 表参道 1.8 mi", "Shibuya 渋谷 2.2 mi", "Roppongi 六本木 2.5 mi"),
                rows.subList(0, 4));
        // The twelfth row, at 5.7 mi, shows that this list from Home is not cut off at the 5-mile
        // limit that the directly started list applies.
        assertEquals("Asakusa 浅草 5.7 mi", rows.get(11));
        // the lines' icons side by side: Shinjuku's three make a wider picture than Omotesando's one
        assertTrue(linesImageWidth(row(list, 0)) > linesImageWidth(row(list, 1)));

        // the static metro map
        list.get().findViewById(R.id.staticMapLayout).performClick();
        ActivityController<Activity> metroMap = AppDriver.open(list);
        assertEquals(Arrays.asList("Subway map"), AppDriver.visibleTexts(AppDriver.header(metroMap.get())));
        WebView web = (WebView) metroMap.get().findViewById(R.id.webview);
        assertEquals("file:///android_asset/metro_map.png", shadowOf(web).getLastLoadedUrl());
        assertTrue(metroMap.get().getAssets().open("metro_map.png").read() >= 0);

        // The list is brought back to the foreground after the map screen, before its row is
        // clicked.
        list.restart().resume();
        row(list, 0).findViewById(R.id.transitMainLayout).performClick();
        // 106 is the station id in the stub data for Shinjuku, the first row.
        assertEquals(106, AppDriver.next(list.get()).getIntExtra("INTENT_TRANSIT_ID", 0));
    }

    @Test
    public void nearbyStationsListMapAndSearch() throws Exception {
        // launch runs the app's start-up, because this test starts the list directly instead of
        // through Home.
        AppDriver.gps(35.7100, 139.7950);
        AppDriver.launch();
        // no screen of the app opens this list: it starts as TransitMapActivity starts it
        ActivityController<Activity> list = AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), TransitListActivity.class));
        // the 10 nearest, less those farther than 5 miles (Omotesando, 5.7 mi)
        assertEquals(Arrays.asList("Asakusa 浅草 841 ft", "Ueno 上野 1.0 mi", "Ueno-okachimachi 上野御徒町 1.2 mi",
                "Akihabara 秋葉原 1.5 mi", "Tokyo 東京 2.5 mi", "Ginza 銀座 3.1 mi", "Tsukiji 築地 3.2 mi",
                "Daimon 大門 4.3 mi", "Roppongi 六本木 4.8 mi"), rows(list));
        // farther than 300 m: searched again from the new place
        AppDriver.gps(35.6580, 139.7020);
        // The new fix lies roughly 10 km from the first, well past the 300 m threshold, so the
        // list searches again; the wait ends once Shibuya heads the list.
        AppDriver.idleUntil(() -> rows(list).get(0).startsWith("Shibuya"));
        assertEquals(Arrays.asList("Shibuya 渋谷 118 ft", "Omotesando 表参道 0.8 mi", "Roppongi 六本木 1.7 mi"), rows(list).subList(0, 3));

        AppDriver.header(list.get()).getRightButton().performClick();
        final ActivityController<Activity> map = AppDriver.open(list);
        // Window focus is given to the map screen as a device would give it, before the test waits
        // for markers to appear.
        map.windowFocusChanged(true);
        final OsmMapView view = (OsmMapView) ((ViewGroup) map.get().findViewById(R.id.mapLayout)).getChildAt(0);
        AppDriver.idleUntil(() -> view.getMarkers().size() > 0);
        // Stop 101 is the first marker; markers are MTransitStop objects, so the cast reads its
        // stopId.
        assertEquals(101, ((MTransitStop) view.getMarkers().get(0)).stopId);
        // back to the list: the stations in the map's area
        AppDriver.header(map.get()).getRightButton().performClick();
        // The list opened from the map holds only the stations inside the map's area, which here
        // is one.
        assertEquals(Arrays.asList("Shibuya 渋谷 118 ft"), rows(AppDriver.open(map)));

        // The map comes back to the foreground after the list, before its header is used again.
        map.restart().resume();
        AppDriver.header(map.get()).getEditText().performClick();
        final ActivityController<Activity> search = AppDriver.open(map);
        EditText box = ((HeaderView) search.get().findViewById(R.id.headerLayout_ref)).getEditText();
        box.setText("Kyoto");
        // With no match for "Kyoto", the no-result layout becomes visible; the wait ends on that
        // change.
        AppDriver.idleUntil(() -> search.get().findViewById(R.id.noResultLayout).getVisibility() == View.VISIBLE);
        assertEquals(Arrays.asList("Place not found"), AppDriver.visibleTexts(search.get().findViewById(R.id.noResultLayout)));
        box.setText("Ueno");
        AppDriver.idleUntil(() -> ((ListActivity) search.get()).getListAdapter().getCount() > 0);
        // Distances are still measured from the Shibuya fix; the rows are not in distance order
        // (5.6 before 5.3).
        assertEquals(Arrays.asList("Ueno 上野 5.6 mi", "Ueno-okachimachi 上野御徒町 5.3 mi"), rows(search));
        // Once results exist, the no-result layout is GONE again.
        assertEquals(View.GONE, search.get().findViewById(R.id.noResultLayout).getVisibility());
        AppDriver.tapRow(search.get(), 0);
        // Tapping the first result, Ueno, starts the next screen with station id 104.
        assertEquals(104, AppDriver.next(search.get()).getIntExtra("INTENT_TRANSIT_ID", 0));
    }

    @Test
    public void nearbyStationsOnlyInTheCity() throws Exception {
        // A fix outside the city makes the list show only its header and an explanation, with no
        // rows.
        AppDriver.gps(34.6937, 135.5023);
        AppDriver.launch();
        ActivityController<Activity> list = AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), TransitListActivity.class));
        assertEquals(Arrays.asList("Nearby stations", "You are not in the city, so nearby stations cannot be shown."),
                AppDriver.texts(list.get()));
    }

    @Test
    public void metroStationDetailAndDirections() throws Exception {
        // Adds an orientation sensor to the shadow SensorManager for the compass screen that
        // "Point me there" opens.
        shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
        AppDriver.gps(35.7100, 139.7950);
        ActivityController<Activity> list = metroStations();
        assertEquals("Ueno 上野 1.0 mi", rows(list).get(1));
        row(list, 1).findViewById(R.id.transitMainLayout).performClick();
        ActivityController<Activity> detail = AppDriver.open(list);
        // The texts run in layout order: header, names, distance, buttons, then each line's name
        // in English and Japanese.
        assertEquals(Arrays.asList("Ueno", "Ueno", "上野", "1.0 mi away", "Map", "Point me there", "Ginza Line", "銀座線",
                "Hibiya Line", "日比谷線", "Yamanote Line", "山手線"), AppDriver.texts(detail.get()));
        ViewGroup lines = (ViewGroup) detail.get().findViewById(R.id.subwayLines);
        for (int i = 0; i < lines.getChildCount(); i++) {
            ImageView icon = (ImageView) lines.getChildAt(i).findViewById(R.id.transitLineIcon);
            // Each line icon is 16 px wide, one icon per line row.
            assertEquals(16, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
        }
        // The detail screen updates its proximity text from the new fix while it stays open.
        AppDriver.gps(35.7114, 139.7790);
        assertEquals(Arrays.asList("593 ft away"), AppDriver.visibleTexts(detail.get().findViewById(R.id.proximity)));

        detail.get().findViewById(R.id.pointMeThereButton).performClick();
        ActivityController<Activity> compass = AppDriver.open(detail);
        assertTrue(AppDriver.texts(compass.get()).containsAll(Arrays.asList("Ueno", "上野", "593 ft")));
        // The detail screen is brought back to the foreground after the compass, before its map
        // button is used.
        detail.restart().resume();

        detail.get().findViewById(R.id.mapButton).performClick();
        ActivityController<Activity> map = AppDriver.open(detail);
        map.windowFocusChanged(true);
        OsmMapView view = (OsmMapView) ((ViewGroup) map.get().findViewById(R.id.mapLayout)).getChildAt(0);
        // The map's balloon writes "593 ft. away" with a period, while the bar below it writes
        // "593 ft".
        assertEquals(Arrays.asList("Ueno", "593 ft. away", "Ueno", "上野", "593 ft"), AppDriver.texts(map.get()));
        // E6 values are degrees times one million: 35.7114 gives 35711400 and 139.777 gives
        // 139777000, so the map is centred on the station, not on the user at 139.779.
        assertEquals(35711400, view.getCenter().getLatitudeE6());
        assertEquals(139777000, view.getCenter().getLongitudeE6());
        assertTrue(view.getMarkers().get(0).getMapMarker().isFocused());
        map.get().findViewById(R.id.getDirectionButton).performClick();
        Intent directions = AppDriver.next(map.get());
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        // saddr is the user's fix and daddr is the station; the longitude 139.7790 prints as
        // 139.779 because Java's double-to-string drops the trailing zero.
        assertEquals("http://maps.google.com/maps?saddr=35.7114,139.779&daddr=35.7114,139.777", directions.getDataString());
        AppDriver.header(map.get()).getRightButton().performClick();
        // The map's header button passes the station as "transit_stop_id", a different extra key
        // from the list's INTENT_TRANSIT_ID.
        assertEquals(104, AppDriver.next(map.get()).getIntExtra("transit_stop_id", 0));
    }
}

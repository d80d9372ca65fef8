package com.fendario.android.lib.cityguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.fendario.android.apps.cityguide.tokyo.AppDriver;
import com.fendario.android.lib.cityguide.activities.BookmarkListActivity;
import com.fendario.android.lib.cityguide.activities.BookmarkMapActivity;
import com.fendario.android.lib.cityguide.activities.InstantSearchActivity;
import com.fendario.android.lib.cityguide.activities.POIDetailActivity;
import com.fendario.android.lib.cityguide.activities.SearchListActivity;
import com.fendario.android.lib.cityguide.helpers.SearchContextHelper;
import com.fendario.android.lib.cityguide.models.ISortableModelObject;
import com.fendario.android.lib.cityguide.models.MBookmark;
import com.fendario.android.lib.cityguide.models.MNeighbourhood;
import com.fendario.android.lib.cityguide.models.MPointOfInterest;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Issue 14: browse a category (J09), filter it (J10), instant search (J12), tickets and tours
 * (J13) and My Saves (J26), run from Home on the shipped Tokyo data.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseAndSearchJobsTest {

    /** Home, as the app opens it once this version has run before (APP_VERSION stored). */
    private static ActivityController<Activity> home() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("APP_VERSION", "1.0").commit();
        Activity splash = AppDriver.launch();
        ActivityController<Activity> home = AppDriver.start(AppDriver.next(splash));
        while (AppDriver.next(splash) != null) {
            // the prompts Home opens at its start are left unanswered
        }
        return home;
    }

    /** A GPS fix, delivered as the location manager hands it to CGLocationListenerHelper. */
    private static void gps(double lat, double lon, float accuracy) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(accuracy);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        location.setTime(SystemClock.elapsedRealtime());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(manager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View withText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Clicks the view showing the text, or the row holding it. */
    private static void click(ActivityController<?> screen, String text) {
        View view = withText(screen.get().getWindow().getDecorView(), text);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> texts(ActivityController<?> screen, int id) {
        return AppDriver.visibleTexts(screen.get().findViewById(id));
    }

    /** Opens the screen the one under it started; the one under it stops, as the system does. */
    private static ActivityController<Activity> open(ActivityController<?> under) throws Exception {
        Intent intent = AppDriver.next(under.get());
        under.pause().stop();
        return AppDriver.start(intent);
    }

    /** Closes the top screen and hands its result to the one under it, when that one asked for it. */
    private static void back(ActivityController<?> top, ActivityController<?> under, boolean forResult) {
        top.get().finish();
        top.pause().stop().destroy();
        ShadowActivity closed = shadowOf(top.get());
        if (forResult) {
            shadowOf(under.get()).receiveResult(top.get().getIntent(), closed.getResultCode(), closed.getResultIntent());
        }
        under.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list's rows, each as the texts it shows, once its search has finished. */
    private static List<String> rows(ActivityController<?> screen) throws Exception {
        final ListActivity list = (ListActivity) screen.get();
        AppDriver.idleUntil(() -> list.findViewById(R.id.loading) == null
                || list.findViewById(R.id.loading).getVisibility() != View.VISIBLE);
        List<String> rows = new ArrayList<String>();
        ListAdapter adapter = list.getListAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            rows.add(String.join(" ", AppDriver.visibleTexts(adapter.getView(i, null, list.getListView()))));
        }
        return rows;
    }

    /** Taps the list row whose text starts with the given text. */
    private static Intent tapRow(ActivityController<?> screen, String text) throws Exception {
        List<String> rows = rows(screen);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).startsWith(text)) {
                shadowOf(((ListActivity) screen.get()).getListView()).performItemClick(i);
                shadowOf(Looper.getMainLooper()).idle();
                return shadowOf(screen.get()).peekNextStartedActivity();
            }
        }
        throw new AssertionError(text + " not in " + rows);
    }

    /** Home's Explore row, then Go on the location overlay. */
    private static ActivityController<Activity> browse(ActivityController<Activity> home, String row) throws Exception {
        click(home, row);
        ActivityController<Activity> overlay = open(home);
        overlay.get().findViewById(R.id.goButton).performClick();
        return open(overlay);
    }

    private static List<String> names(List<String> rows) {
        List<String> names = new ArrayList<String>();
        for (String row : rows) {
            names.add(row.replaceAll(" \\d+ reviews.*", ""));
        }
        return names;
    }

    private static final double SHINJUKU_LAT = 35.6900, SHINJUKU_LON = 139.7000;

    @Test
    public void browseCategoryList_J09() throws Exception {
        gps(SHINJUKU_LAT, SHINJUKU_LON, 20);
        ActivityController<Activity> home = home();
        click(home, "Restaurants");
        ActivityController<Activity> overlay = open(home);
        assertTrue(AppDriver.visibleTexts(overlay.get().findViewById(R.id.locationFilterView))
                .containsAll(Arrays.asList("Restaurants", "Best nearby", "best in Tokyo", "By Neighborhood...", "Search")));
        assertEquals(View.VISIBLE, overlay.get().findViewById(R.id.bestNearbyCheckIcon).getVisibility());

        overlay.get().findViewById(R.id.goButton).performClick();
        ActivityController<Activity> list = open(overlay);
        List<String> rows = rows(list);
        assertEquals(9, rows.size());
        assertEquals("Tsunahachi Shinjuku 312 reviews #3 of 9 Restaurants in  Tokyo $$, 0.3 mi", rows.get(0));
        assertEquals("Sukiyabashi Jiro Honten 276 reviews #1 of 9 Restaurants in  Tokyo $$$$, 3.8 mi", rows.get(2));
        ListActivity listScreen = (ListActivity) list.get();
        assertNotNull(listScreen.getListAdapter().getView(0, null, listScreen.getListView()).findViewById(R.id.rating).getBackground());
        assertEquals(Arrays.asList("Showing 9 Restaurants nearby"), texts(list, R.id.searchfilterLayout));

        // under 300 m, or a fix less accurate than 100 m, keeps the list; a good fix farther off searches again
        SearchContextHelper search = SearchContextHelper.getInstance();
        gps(SHINJUKU_LAT + 0.0015, SHINJUKU_LON, 20);
        gps(35.7125, 139.7955, 150);
        assertEquals(SHINJUKU_LAT, search.mSearchFilter.lat, 1e-9);
        gps(35.7120, 139.7960, 20);
        rows = rows(list);
        assertEquals(35.7120, search.mSearchFilter.lat, 1e-9);
        assertEquals("Daikokuya Tempura 311 reviews #6 of 9 Restaurants in  Tokyo $$, 253 ft", rows.get(0));

        Intent detail = tapRow(list, "Daikokuya Tempura");
        assertEquals(POIDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(2006, detail.getIntExtra("poi_id", 0));
    }

    /** Outside the city only "best in Tokyo" (by ranking) and neighbourhoods are offered; the choice is kept. */
    @Test
    public void locationScopes_J09() throws Exception {
        gps(34.6937, 135.5023, 20);
        ActivityController<Activity> home = home();
        click(home, "Restaurants");
        ActivityController<Activity> overlay = open(home);
        assertEquals(View.VISIBLE, overlay.get().findViewById(R.id.disableBestNearBy).getVisibility());
        assertTrue(texts(overlay, R.id.locationFilterLayout).contains("Available when in Tokyo"));
        assertEquals(View.VISIBLE, overlay.get().findViewById(R.id.bestInCityCheckIcon).getVisibility());

        click(overlay, "By Neighborhood...");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter neighbourhoods = dialog.getListView().getAdapter();
        assertEquals(7, neighbourhoods.getCount());
        for (int i = 0; i < neighbourhoods.getCount(); i++) {
            if ("Ginza".equals(((MNeighbourhood) neighbourhoods.getItem(i)).name)) {
                shadowOf(dialog.getListView()).performItemClick(i);
            }
        }
        assertEquals("Ginza", ((TextView) overlay.get().findViewById(R.id.neighborhoodText)).getText().toString());
        overlay.get().findViewById(R.id.goButton).performClick();
        ActivityController<Activity> list = open(overlay);
        assertEquals(Arrays.asList("Sukiyabashi Jiro Honten 276 reviews #1 of 9 Restaurants in  Tokyo $$$$",
                "Birdland Ginza 196 reviews #4 of 9 Restaurants in  Tokyo $$$$"), rows(list));
        assertEquals(Arrays.asList("Showing 2 Restaurants in Ginza"), texts(list, R.id.searchfilterLayout));
        back(list, home, false);

        // the neighbourhood chosen is offered again; "best in Tokyo" lists the city by ranking
        click(home, "Restaurants");
        overlay = open(home);
        assertEquals(View.VISIBLE, overlay.get().findViewById(R.id.neighborhoodCheckIcon).getVisibility());
        click(overlay, "best in Tokyo");
        overlay.get().findViewById(R.id.goButton).performClick();
        list = open(overlay);
        assertEquals(Arrays.asList("Sukiyabashi Jiro Honten", "Ichiran Shibuya", "Tsunahachi Shinjuku", "Birdland Ginza",
                "Kanda Matsuya", "Daikokuya Tempura", "L'Atelier de Joel Robuchon", "Gonpachi Nishi-Azabu", "Ueno Yabu Soba"),
                names(rows(list)));
        assertEquals(Arrays.asList("Showing 9 Restaurants in Tokyo"), texts(list, R.id.searchfilterLayout));
    }

    /** The list under the map shows the map's area, and the filter screen offers "Current map view" checked. */
    @Test
    public void currentMapViewScope_J09() throws Exception {
        gps(SHINJUKU_LAT, SHINJUKU_LON, 20);
        ActivityController<Activity> home = home();
        ActivityController<Activity> list = browse(home, "Hotels");
        assertEquals(7, rows(list).size());
        click(list, "Map");
        ActivityController<Activity> map = open(list);
        map.windowFocusChanged(true);
        final SearchContextHelper search = SearchContextHelper.getInstance();
        AppDriver.idleUntil(() -> search.mSearchFilter.isSetMaxLat() && !search.mIsSearching);
        click(map, "List");
        ActivityController<Activity> mapList = open(map);
        assertEquals(7, rows(mapList).size());
        assertEquals(Arrays.asList("Showing 7 Hotels within the map view"), texts(mapList, R.id.searchfilterLayout));

        click(mapList, "Filter");
        ActivityController<Activity> filter = open(mapList);
        assertTrue(texts(filter, R.id.locationFilterLayout).contains("Current map view"));
        assertEquals(View.VISIBLE, filter.get().findViewById(R.id.currentMapViewCheckIcon).getVisibility());
        click(filter, "best in Tokyo");
        click(filter, "OK");
        back(filter, mapList, true);
        assertEquals(7, rows(mapList).size());
        assertEquals(Arrays.asList("Showing 7 Hotels in Tokyo"), texts(mapList, R.id.searchfilterLayout));
    }

    /** Ranking order puts unranked places last; distance order is nearest first. */
    @Test
    public void rankingAndDistanceOrder() throws Exception {
        AppDriver.launch();
        List<ISortableModelObject> places = new ArrayList<ISortableModelObject>();
        for (int id : new int[] { 6004, 3003, 2009, 1001, 3001 }) {
            places.add(MPointOfInterest.getById(id));
        }
        SearchContextHelper.sortSortableModelObjectByRanking(places);
        List<String> byRanking = new ArrayList<String>();
        for (ISortableModelObject place : places) {
            byRanking.add(((MPointOfInterest) place).name + " " + place.getRanking());
        }
        assertEquals(Arrays.asList("Park Hyatt Tokyo 1", "Senso-ji Temple 1", "Tokyo Skytree 3", "Ueno Yabu Soba 9",
                "Tokyo Free Walking Tour null"), byRanking);

        SearchContextHelper.sortSortableModelObjectByDistance(places, 35.7148, 139.7967); // at Senso-ji's gate
        List<String> byDistance = new ArrayList<String>();
        for (ISortableModelObject place : places) {
            byDistance.add(((MPointOfInterest) place).name);
        }
        assertEquals(Arrays.asList("Tokyo Skytree", "Ueno Yabu Soba", "Tokyo Free Walking Tour", "Park Hyatt Tokyo",
                "Senso-ji Temple"), byDistance);
    }

    @Test
    public void filterResults_J10() throws Exception {
        ActivityController<Activity> home = home();
        ActivityController<Activity> list = browse(home, "Restaurants");
        assertEquals(9, rows(list).size());

        click(list, "Filter");
        ActivityController<Activity> filter = open(list);
        pickCuisines(filter, "Japanese", "Soba");
        assertEquals("Japanese, Soba", ((TextView) filter.get().findViewById(R.id.cuisinesSelector)).getText().toString());
        click(filter, "$$");
        click(filter, "OK");
        back(filter, list, true);
        assertEquals(Arrays.asList("Ichiran Shibuya", "Tsunahachi Shinjuku", "Kanda Matsuya", "Daikokuya Tempura", "Ueno Yabu Soba"),
                names(rows(list)));
        assertEquals(Arrays.asList("Showing 5 Restaurants in Tokyo", "Japanese, Soba, $$"), texts(list, R.id.searchfilterLayout));

        // a cuisine no restaurant serves: the no-result view
        click(list, "Filter");
        filter = open(list);
        pickCuisines(filter, "All cuisines", "Vegetarian");
        click(filter, "OK");
        back(filter, list, true);
        assertEquals(0, rows(list).size());
        assertEquals(Arrays.asList("No results found nearby.", "Try a wider area or change the filter."), texts(list, R.id.noResultLayout));
        assertEquals(Arrays.asList("Showing 0 Restaurants in Tokyo", "Vegetarian, $$"), texts(list, R.id.searchfilterLayout));
    }

    /** Through SearchFilterListSelectorActivity: taps the named rows, then Done. */
    private static void pickCuisines(ActivityController<Activity> filter, String... names) throws Exception {
        filter.get().findViewById(R.id.cuisinesSelector).performClick();
        pickInSelector(filter, names);
    }

    private static void pickInSelector(ActivityController<Activity> filter, String... names) throws Exception {
        ActivityController<Activity> selector = open(filter);
        ListActivity list = (ListActivity) selector.get();
        for (String name : names) {
            for (int i = 0; i < list.getListAdapter().getCount(); i++) {
                if (name.equals(list.getListAdapter().getItem(i))) {
                    shadowOf(list.getListView()).performItemClick(i);
                }
            }
        }
        click(selector, "Done");
        back(selector, filter, false);
    }

    /** Hotel price, class and amenities together; attraction categories (any of them); a nightlife type. */
    @Test
    public void filterCombinations_J10() throws Exception {
        ActivityController<Activity> home = home();
        ActivityController<Activity> hotels = browse(home, "Hotels");
        click(hotels, "Filter");
        ActivityController<Activity> filter = open(hotels);
        ((Spinner) filter.get().findViewById(R.id.hotelPriceRangeSelector)).setSelection(2);
        ((Spinner) filter.get().findViewById(R.id.hotelStarSelector)).setSelection(3);
        shadowOf(Looper.getMainLooper()).idle();
        filter.get().findViewById(R.id.amenitiesSelector).performClick();
        pickInSelector(filter, "Free Wi-Fi");
        click(filter, "OK");
        back(filter, hotels, true);
        assertEquals(Arrays.asList("Hotel Gracery Shinjuku", "Richmond Hotel Asakusa"), names(rows(hotels)));
        assertEquals(Arrays.asList("Showing 2 Hotels in Tokyo", "Free Wi-Fi, Under $200, 3 stars"), texts(hotels, R.id.searchfilterLayout));
        back(hotels, home, false);

        ActivityController<Activity> attractions = browse(home, "Attractions");
        assertEquals(10, rows(attractions).size());
        click(attractions, "Filter");
        filter = open(attractions);
        click(filter, "Museums");
        click(filter, "Nature & Parks");
        click(filter, "OK");
        back(filter, attractions, true);
        assertEquals(Arrays.asList("Tokyo National Museum", "Mori Art Museum", "Shinjuku Gyoen National Garden", "Ueno Park",
                "Imperial Palace East Gardens"), names(rows(attractions)));
        back(attractions, home, false);

        ActivityController<Activity> nightlife = browse(home, "Nightlife");
        assertEquals(3, rows(nightlife).size());
        click(nightlife, "Filter");
        filter = open(nightlife);
        click(filter, "Karaoke Bars");
        click(filter, "OK");
        back(filter, nightlife, true);
        assertEquals(Arrays.asList("Karaoke Kan Shibuya"), names(rows(nightlife)));
        assertEquals(Arrays.asList("Showing 1 Things to do in Tokyo", "Karaoke Bars"), texts(nightlife, R.id.searchfilterLayout));
    }

    @Test
    public void instantSearch_J12() throws Exception {
        ActivityController<Activity> home = home();
        home.get().findViewById(R.id.searchButton).performClick();
        ActivityController<Activity> search = open(home);
        assertEquals(0, rows(search).size());

        type(search, "sus", "Sushi See all Sushi Restaurants");
        type(search, "zzz");
        type(search, "senso", "Senso-ji Temple");
        Intent detail = tapRow(search, "Senso-ji Temple");
        assertEquals(POIDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(3001, detail.getIntExtra("poi_id", 0));
        assertTrue(search.get().isFinishing());
        back(search, home, false);

        // the place picked is a recent search; a cuisine opens the list filtered by it
        home.get().findViewById(R.id.searchButton).performClick();
        search = open(home);
        assertEquals(Arrays.asList("Senso-ji Temple"), rows(search));
        assertEquals(View.VISIBLE, search.get().findViewById(R.id.recentlyViewedPlacesTextViewHeader).getVisibility());
        type(search, "Sushi", "Sushi See all Sushi Restaurants");
        Intent intent = tapRow(search, "Sushi");
        assertEquals(SearchListActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<Activity> list = open(search);
        assertEquals(Arrays.asList("Sukiyabashi Jiro Honten"), names(rows(list)));
        assertEquals(Arrays.asList("Showing 1 Restaurant in Tokyo", "Sushi, Any price"), texts(list, R.id.searchfilterLayout));
    }

    /**
     * Types into the search box and waits for the type-ahead to show these rows. The screen's search
     * thread takes a keystroke only while it waits, as a typist's pause would let it.
     */
    private static void type(final ActivityController<Activity> search, String text, String... expected) throws Exception {
        Field field = InstantSearchActivity.class.getDeclaredField("mSearchThread");
        field.setAccessible(true);
        final Thread thread = (Thread) field.get(search.get());
        AppDriver.idleUntil(() -> thread.getState() == Thread.State.WAITING);
        ((TextView) search.get().findViewById(R.id.searchEditText)).setText(text);
        AppDriver.idleUntil(() -> rows(search).equals(Arrays.asList(expected)));
    }

    @Test
    public void ticketsAndToursList_J13() throws Exception {
        ActivityController<Activity> home = home();
        click(home, "Tickets & tours");
        Intent intent = AppDriver.next(home.get());
        assertTrue(!intent.getBooleanExtra(SearchListActivity.INTENT_SHOW_LOCATION_FILTER_VIEW, false));
        ActivityController<Activity> list = AppDriver.start(intent);
        List<String> rows = rows(list);
        assertEquals(Arrays.asList("Tsukiji Outer Market Food Walk", "Asakusa Rickshaw Ride", "Tokyo Skytree",
                "Shinjuku Night Walking Tour"), names(rows));
        assertEquals("Tsukiji Outer Market Food Walk 191 reviews #1 of 3 Bookable Tours in  Tokyo --", rows.get(0));
        assertEquals(Arrays.asList("Showing 4 Tickets & tours in Tokyo"), texts(list, R.id.searchfilterLayout));
        assertEquals(6002, tapRow(list, "Asakusa Rickshaw Ride").getIntExtra("poi_id", 0));
    }

    @Test
    public void mySaves_J26() throws Exception {
        ActivityController<Activity> home = home();
        click(home, "My Saves");
        ActivityController<Activity> saves = open(home);
        assertEquals(0, rows(saves).size());
        assertEquals(Arrays.asList("No saved places yet", "Tap Save on a place or a tour to keep it here."),
                texts(saves, R.id.noResultLayoutSaves));
        back(saves, home, false);

        // save a place on its detail screen: the list row shows the saved badge
        ActivityController<Activity> list = browse(home, "Restaurants");
        tapRow(list, "Ichiran Shibuya");
        ActivityController<Activity> detail = open(list);
        detail.get().findViewById(R.id.saveLayout).performClick();
        assertEquals(Arrays.asList("Saved"), texts(detail, R.id.saveLayout));
        back(detail, list, true);
        ListActivity listView = (ListActivity) list.get();
        assertEquals(View.VISIBLE, listView.getListAdapter().getView(1, null, listView.getListView()).findViewById(R.id.poiBookmark).getVisibility());
        back(list, home, false);
        // and a tour, as the tour map's save button does
        MBookmark tour = new MBookmark();
        tour.bookmarkEntityType = 2;
        tour.bookmarkEntityTypeId = 7002;
        tour.saveAndShareIfNotExist(6);

        click(home, "My Saves");
        saves = open(home);
        List<String> rows = rows(saves);
        assertEquals(2, rows.size());
        assertTrue(rows.get(0).startsWith("Ichiran Shibuya 692 reviews #2 of 9 Restaurants"));
        assertTrue(rows.get(1).contains("Ginza to Tokyo Station Stroll"));
        assertEquals(Arrays.asList("Showing Saved places in Tokyo"), texts(saves, R.id.searchfilterLayout));

        // the menu's My Saves: unsaving on the detail screen removes the row
        saves.get().getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, Menu.FIRST + 3, 0);
        assertEquals(BookmarkListActivity.class.getName(), shadowOf(saves.get()).peekNextStartedActivity().getComponent().getClassName());
        ActivityController<Activity> bookmarks = open(saves);
        assertEquals(2, rows(bookmarks).size());
        tapRow(bookmarks, "Ichiran Shibuya");
        detail = open(bookmarks);
        detail.get().findViewById(R.id.saveLayout).performClick();
        assertEquals(Arrays.asList("Save"), texts(detail, R.id.saveLayout));
        back(detail, bookmarks, true);
        rows = rows(bookmarks);
        assertEquals(1, rows.size());
        assertTrue(rows.get(0).contains("Ginza to Tokyo Station Stroll"));
        assertEquals(1, MBookmark.getBookmarkList().size());

        click(bookmarks, "Map");
        ActivityController<Activity> map = open(bookmarks);
        assertEquals(BookmarkMapActivity.class, map.get().getClass());
        assertTrue(AppDriver.visibleTexts(map.get().findViewById(R.id.header)).containsAll(Arrays.asList("My Saves", "List")));
        back(map, bookmarks, false);
        back(bookmarks, saves, false);
        back(saves, home, false);
        click(home, "My Saves");
        saves = open(home);
        assertEquals(1, rows(saves).size());
    }
}

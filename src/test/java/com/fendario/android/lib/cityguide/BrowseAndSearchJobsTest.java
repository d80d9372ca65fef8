/*
 * Robolectric tests that drive the city-guide screens the way a user would and check what each
 * screen shows. Each test starts from Home, fed by AppDriver GPS fixes, except the sort test,
 * which uses AppDriver.launch. It taps views or labelled items, then calls AppDriver.open or
 * AppDriver.start to build the activity that was started. Row and header texts are read back and
 * compared with fixed strings. The tests read the SearchContextHelper singleton directly (its
 * mSearchFilter and mIsSearching) to see whether a search ran and where it was centred. Navigation
 * back passes the controller to leave and the one to return to.
 */
package com.fendario.android.lib.cityguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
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
import com.fendario.android.lib.cityguide.models.MPointOfInterest;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Browse a category, filter it, instant search, tickets and tours
 * and My Saves, run from Home on the shipped Tokyo data.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseAndSearchJobsTest {

    /**
     * Cuts each row at the first " <digits> reviews" and drops everything after it, leaving the
     * place name. For example, "Tsunahachi Shinjuku 312 reviews #3 of 9 ..." becomes "Tsunahachi
     * Shinjuku". A row without that pattern is kept whole, and the output keeps the input order.
     */
    private static List<String> names(List<String> rows) {
        List<String> names = new ArrayList<String>();
        for (String row : rows) {
            names.add(row.replaceAll(" \\d+ reviews.*", ""));
        }
        return names;
    }

    /**
     * A Shinjuku point inside the city. It makes "Best nearby" available, and the relocation
     * checks below measure moves from it.
     */
    private static final double SHINJUKU_LAT = 35.6900, SHINJUKU_LON = 139.7000;

    @Test
    public void browseCategoryList() throws Exception {
        // The fix is given before Home is created, so the first nearby search already has a
        // position and the rows show distances.
        AppDriver.gps(SHINJUKU_LAT, SHINJUKU_LON);
        ActivityController<Activity> home = AppDriver.home();
        ActivityController<Activity> overlay = AppDriver.open(home, "Restaurants");
        assertTrue(AppDriver.texts(overlay.get(), R.id.locationFilterView)
                .containsAll(Arrays.asList("Restaurants", "Best nearby", "best in Tokyo", "By Neighborhood...", "Search")));
        // Inside the city, "Best nearby" is the scope that comes checked.
        assertEquals(View.VISIBLE, overlay.get().findViewById(R.id.bestNearbyCheckIcon).getVisibility());

        overlay.get().findViewById(R.id.goButton).performClick();
        // Clicking Go only starts the list screen; open(overlay) builds that started activity so
        // its rows can be read.
        ActivityController<Activity> list = AppDriver.open(overlay);
        List<String> rows = AppDriver.rows(list.get());
        // The nearby list is ordered by distance rather than rank: the 0.3 mi place is first and
        // the #1-ranked place, 3.8 mi away, is third.
        assertEquals(9, rows.size());
        assertEquals("Tsunahachi Shinjuku 312 reviews #3 of 9 Restaurants in  Tokyo $$, 0.3 mi", rows.get(0));
        assertEquals("Sukiyabashi Jiro Honten 276 reviews #1 of 9 Restaurants in  Tokyo $$$$, 3.8 mi", rows.get(2));
        ListActivity listScreen = (ListActivity) list.get();
        // A non-null background on the rating view shows the row's rating image was set when the
        // adapter built the row.
        assertNotNull(listScreen.getListAdapter().getView(0, null, listScreen.getListView()).findViewById(R.id.rating).getBackground());
        assertEquals(Arrays.asList("Showing 9 Restaurants nearby"), AppDriver.texts(list.get(), R.id.searchfilterLayout));

        // under 300 m, or a fix less accurate than 100 m, keeps the list; a good fix farther off searches again
        SearchContextHelper search = SearchContextHelper.getInstance();
        // 0.0015 degrees of latitude is about 0.0015 × 111 km ≈ 167 m, under the 300 m threshold,
        // so the filter keeps its centre.
        AppDriver.gps(SHINJUKU_LAT + 0.0015, SHINJUKU_LON);
        // This point is about 2.5 km north and 8.6 km east, roughly 9 km away, but the third
        // argument of 150 is worse than the 100 m limit, so it is ignored too.
        AppDriver.gps(35.7125, 139.7955, 150);
        // The latitude still equals SHINJUKU_LAT, which proves that neither of the last two fixes
        // moved the search.
        assertEquals(SHINJUKU_LAT, search.mSearchFilter.lat, 1e-9);
        // The same distance again, without the 150 accuracy argument; this fix is taken and the
        // search reruns around it.
        AppDriver.gps(35.7120, 139.7960);
        rows = AppDriver.rows(list.get());
        assertEquals(35.7120, search.mSearchFilter.lat, 1e-9);
        // The nearest row is now a different restaurant, and its short distance is shown in feet
        // rather than miles.
        assertEquals("Daikokuya Tempura 311 reviews #6 of 9 Restaurants in  Tokyo $$, 253 ft", rows.get(0));

        // tapRow returns the intent the row starts; the detail screen gets the place through the
        // "poi_id" extra, which is 2006 here.
        Intent detail = AppDriver.tapRow(list.get(), "Daikokuya Tempura");
        assertEquals(POIDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(2006, detail.getIntExtra("poi_id", 0));
    }

    /** Outside the city only "best in Tokyo" (by ranking) and neighbourhoods are offered; the choice is kept. */
    @Test
    public void locationScopes() throws Exception {
        // A fix far outside Tokyo, used to check which location scopes are offered there.
        AppDriver.gps(34.6937, 135.5023);
        ActivityController<Activity> home = AppDriver.home();
        ActivityController<Activity> overlay = AppDriver.open(home, "Restaurants");
        // The nearby option is shown disabled with an explanation, and "best in Tokyo" becomes the
        // checked scope instead.
        assertEquals(View.VISIBLE, overlay.get().findViewById(R.id.disableBestNearBy).getVisibility());
        assertTrue(AppDriver.texts(overlay.get(), R.id.locationFilterLayout).contains("Available when in Tokyo"));
        assertEquals(View.VISIBLE, overlay.get().findViewById(R.id.bestInCityCheckIcon).getVisibility());

        AppDriver.click(overlay.get(), "By Neighborhood...");
        // The neighbourhood picker is an alert dialog with 7 entries, read from the latest dialog
        // Robolectric recorded.
        assertEquals(7, ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount());
        AppDriver.neighbourhood("Ginza");
        assertEquals("Ginza", ((TextView) overlay.get().findViewById(R.id.neighborhoodText)).getText().toString());
        overlay.get().findViewById(R.id.goButton).performClick();
        ActivityController<Activity> list = AppDriver.open(overlay);
        // Only the two Ginza restaurants remain. The rows carry no distance suffix because no
        // in-city position is used.
        assertEquals(Arrays.asList("Sukiyabashi Jiro Honten 276 reviews #1 of 9 Restaurants in  Tokyo $$$$",
                "Birdland Ginza 196 reviews #4 of 9 Restaurants in  Tokyo $$$$"), AppDriver.rows(list.get()));
        assertEquals(Arrays.asList("Showing 2 Restaurants in Ginza"), AppDriver.texts(list.get(), R.id.searchfilterLayout));
        // Returns to Home so the next overlay opens fresh and shows what was kept from the earlier
        // choice.
        AppDriver.back(list, home);

        // the neighbourhood chosen is offered again; "best in Tokyo" lists the city by ranking
        overlay = AppDriver.open(home, "Restaurants");
        // On a second open the neighbourhood check icon is visible, so the Ginza choice outlived
        // the list screen.
        assertEquals(View.VISIBLE, overlay.get().findViewById(R.id.neighborhoodCheckIcon).getVisibility());
        AppDriver.click(overlay.get(), "best in Tokyo");
        overlay.get().findViewById(R.id.goButton).performClick();
        list = AppDriver.open(overlay);
        // City-wide results come in ranking order, #1 first; the ranks match the row texts seen
        // elsewhere (#1, #3, #4, #6).
        assertEquals(Arrays.asList("Sukiyabashi Jiro Honten", "Ichiran Shibuya", "Tsunahachi Shinjuku", "Birdland Ginza",
                "Kanda Matsuya", "Daikokuya Tempura", "L'Atelier de Joel Robuchon", "Gonpachi Nishi-Azabu", "Ueno Yabu Soba"),
                names(AppDriver.rows(list.get())));
        assertEquals(Arrays.asList("Showing 9 Restaurants in Tokyo"), AppDriver.texts(list.get(), R.id.searchfilterLayout));
    }

    /** The list under the map shows the map's area, and the filter screen offers "Current map view" checked. */
    @Test
    public void currentMapViewScope() throws Exception {
        AppDriver.gps(SHINJUKU_LAT, SHINJUKU_LON);
        ActivityController<Activity> home = AppDriver.home();
        // AppDriver.list opens the category straight into its result list, here 7 hotels around
        // the Shinjuku fix.
        ActivityController<Activity> list = AppDriver.list(home, "Hotels");
        assertEquals(7, AppDriver.rows(list.get()).size());
        ActivityController<Activity> map = AppDriver.open(list, "Map");
        // The map is told its window has focus. The test then idles until the filter holds map
        // bounds (isSetMaxLat) and no search is still running, so the list below reads settled
        // results.
        map.windowFocusChanged(true);
        final SearchContextHelper search = SearchContextHelper.getInstance();
        AppDriver.idleUntil(() -> search.mSearchFilter.isSetMaxLat() && !search.mIsSearching);
        ActivityController<Activity> mapList = AppDriver.open(map, "List");
        assertEquals(7, AppDriver.rows(mapList.get()).size());
        // Opened from the map, the list uses the map area as its scope, and the header says so.
        assertEquals(Arrays.asList("Showing 7 Hotels within the map view"), AppDriver.texts(mapList.get(), R.id.searchfilterLayout));

        ActivityController<Activity> filter = AppDriver.open(mapList, "Filter");
        assertTrue(AppDriver.texts(filter.get(), R.id.locationFilterLayout).contains("Current map view"));
        // The filter screen lists "Current map view" as a scope and shows it checked, since that
        // is the active scope.
        assertEquals(View.VISIBLE, filter.get().findViewById(R.id.currentMapViewCheckIcon).getVisibility());
        AppDriver.click(filter.get(), "best in Tokyo");
        AppDriver.click(filter.get(), "OK");
        AppDriver.back(filter, mapList);
        assertEquals(7, AppDriver.rows(mapList.get()).size());
        // Switching to "best in Tokyo" changes the scope line in the header, while the count stays
        // at 7 hotels.
        assertEquals(Arrays.asList("Showing 7 Hotels in Tokyo"), AppDriver.texts(mapList.get(), R.id.searchfilterLayout));
    }

    /** Ranking order puts unranked places last; distance order is nearest first. */
    @Test
    public void rankingAndDistanceOrder() throws Exception {
        // The app is started without opening Home, so MPointOfInterest.getById can look the places
        // up.
        AppDriver.launch();
        List<ISortableModelObject> places = new ArrayList<ISortableModelObject>();
        for (int id : new int[] { 6004, 3003, 2009, 1001, 3001 }) {
            places.add(MPointOfInterest.getById(id));
        }
        // Sorts the list in place by ranking ascending; a place with a null ranking ends up last.
        // The two places ranked 1 come out in the order asserted below.
        SearchContextHelper.sortSortableModelObjectByRanking(places);
        List<String> byRanking = new ArrayList<String>();
        for (ISortableModelObject place : places) {
            byRanking.add(((MPointOfInterest) place).name + " " + place.getRanking());
        }
        assertEquals(Arrays.asList("Park Hyatt Tokyo 1", "Senso-ji Temple 1", "Tokyo Skytree 3", "Ueno Yabu Soba 9",
                "Tokyo Free Walking Tour null"), byRanking);

        // Re-sorts the same list in place, now by distance from the given point, so its starting
        // order is the ranking order from above.
        SearchContextHelper.sortSortableModelObjectByDistance(places, 35.7148, 139.7967); // at Senso-ji's gate
        List<String> byDistance = new ArrayList<String>();
        for (ISortableModelObject place : places) {
            byDistance.add(((MPointOfInterest) place).name);
        }
        assertEquals(Arrays.asList("Tokyo Skytree", "Ueno Yabu Soba", "Tokyo Free Walking Tour", "Park Hyatt Tokyo",
                "Senso-ji Temple"), byDistance);
    }

    @Test
    public void filterResults() throws Exception {
        // No GPS fix is given here, and the headers below show the results scoped to the whole
        // city.
        ActivityController<Activity> home = AppDriver.home();
        ActivityController<Activity> list = AppDriver.list(home, "Restaurants");
        assertEquals(9, AppDriver.rows(list.get()).size());

        ActivityController<Activity> filter = AppDriver.open(list, "Filter");
        pickCuisines(filter, "Japanese", "Soba");
        assertEquals("Japanese, Soba", ((TextView) filter.get().findViewById(R.id.cuisinesSelector)).getText().toString());
        // "$$" is a price toggle on the filter screen, added on top of the two cuisines.
        AppDriver.click(filter.get(), "$$");
        AppDriver.click(filter.get(), "OK");
        AppDriver.back(filter, list);
        assertEquals(Arrays.asList("Ichiran Shibuya", "Tsunahachi Shinjuku", "Kanda Matsuya", "Daikokuya Tempura", "Ueno Yabu Soba"),
                names(AppDriver.rows(list.get())));
        // The second header line sums up the filter: the cuisines first, then the price.
        assertEquals(Arrays.asList("Showing 5 Restaurants in Tokyo", "Japanese, Soba, $$"), AppDriver.texts(list.get(), R.id.searchfilterLayout));

        // a cuisine no restaurant serves: the no-result view
        filter = AppDriver.open(list, "Filter");
        // "All cuisines" is tapped before "Vegetarian", and the header then lists only
        // "Vegetarian", so the earlier cuisines are gone. The "$$" price from the previous filter
        // is kept, as the header below shows.
        pickCuisines(filter, "All cuisines", "Vegetarian");
        AppDriver.click(filter.get(), "OK");
        AppDriver.back(filter, list);
        assertEquals(0, AppDriver.rows(list.get()).size());
        // With zero rows, the no-result layout shows its two messages, and the header still shows
        // a count of 0.
        assertEquals(Arrays.asList("No results found nearby.", "Try a wider area or change the filter."), AppDriver.texts(list.get(), R.id.noResultLayout));
        assertEquals(Arrays.asList("Showing 0 Restaurants in Tokyo", "Vegetarian, $$"), AppDriver.texts(list.get(), R.id.searchfilterLayout));
    }

    /** Through SearchFilterListSelectorActivity: taps the named rows, then Done. */
    private static void pickCuisines(ActivityController<Activity> filter, String... names) throws Exception {
        // Tapping the cuisines field starts the list selector; pickInSelector builds it and makes
        // the choices.
        filter.get().findViewById(R.id.cuisinesSelector).performClick();
        pickInSelector(filter, names);
    }

    /**
     * Taps every adapter row whose item equals each name, in the order the names are given. A name
     * with no matching item is skipped without failing. "Done" is clicked and the screen closed,
     * so the choices are back on the filter screen before the caller continues.
     */
    private static void pickInSelector(ActivityController<Activity> filter, String... names) throws Exception {
        ActivityController<Activity> selector = AppDriver.open(filter);
        ListActivity list = (ListActivity) selector.get();
        for (String name : names) {
            for (int i = 0; i < list.getListAdapter().getCount(); i++) {
                if (name.equals(list.getListAdapter().getItem(i))) {
                    shadowOf(list.getListView()).performItemClick(i);
                }
            }
        }
        AppDriver.click(selector.get(), "Done");
        AppDriver.back(selector, filter);
    }

    /** Hotel price, class and amenities together; attraction categories (any of them); a nightlife type. */
    @Test
    public void filterCombinations() throws Exception {
        ActivityController<Activity> home = AppDriver.home();
        ActivityController<Activity> hotels = AppDriver.list(home, "Hotels");
        ActivityController<Activity> filter = AppDriver.open(hotels, "Filter");
        ((Spinner) filter.get().findViewById(R.id.hotelPriceRangeSelector)).setSelection(2);
        ((Spinner) filter.get().findViewById(R.id.hotelStarSelector)).setSelection(3);
        // Runs pending main-looper work so the spinners' selections take effect before the
        // amenities selector opens.
        AppDriver.idle();
        filter.get().findViewById(R.id.amenitiesSelector).performClick();
        pickInSelector(filter, "Free high-speed internet");
        AppDriver.click(filter.get(), "OK");
        AppDriver.back(filter, hotels);
        assertEquals(Arrays.asList("Hotel Gracery Shinjuku", "Richmond Hotel Asakusa"), names(AppDriver.rows(hotels.get())));
        // The hotel summary lists amenities first, then price band, then star class.
        assertEquals(Arrays.asList("Showing 2 Hotels in Tokyo", "Free high-speed internet, Under $200, 3 stars"), AppDriver.texts(hotels.get(), R.id.searchfilterLayout));
        AppDriver.back(hotels, home);

        ActivityController<Activity> attractions = AppDriver.list(home, "Attractions");
        assertEquals(10, AppDriver.rows(attractions.get()).size());
        filter = AppDriver.open(attractions, "Filter");
        AppDriver.click(filter.get(), "Museums");
        AppDriver.click(filter.get(), "Nature & Parks");
        AppDriver.click(filter.get(), "OK");
        AppDriver.back(filter, attractions);
        // Two attraction categories give the places in either one, five in all.
        assertEquals(Arrays.asList("Tokyo National Museum", "Mori Art Museum", "Shinjuku Gyoen National Garden", "Ueno Park",
                "Imperial Palace East Gardens"), names(AppDriver.rows(attractions.get())));
        AppDriver.back(attractions, home);

        ActivityController<Activity> nightlife = AppDriver.list(home, "Nightlife");
        assertEquals(3, AppDriver.rows(nightlife.get()).size());
        filter = AppDriver.open(nightlife, "Filter");
        AppDriver.click(filter.get(), "Karaoke Bars");
        AppDriver.click(filter.get(), "OK");
        AppDriver.back(filter, nightlife);
        assertEquals(Arrays.asList("Karaoke Kan Shibuya"), names(AppDriver.rows(nightlife.get())));
        // The nightlife list's header counts "Things to do" rather than "Nightlife".
        assertEquals(Arrays.asList("Showing 1 Things to do in Tokyo", "Karaoke Bars"), AppDriver.texts(nightlife.get(), R.id.searchfilterLayout));
    }

    @Test
    public void instantSearch() throws Exception {
        ActivityController<Activity> home = AppDriver.home();
        home.get().findViewById(R.id.searchButton).performClick();
        ActivityController<Activity> search = AppDriver.open(home);
        // An empty search screen shows no rows before anything has been picked.
        assertEquals(0, AppDriver.rows(search.get()).size());

        type(search, "sus", "Sushi See all Sushi Restaurants");
        // With no expected rows, type waits until the list is empty, so "zzz" must clear the
        // earlier suggestions.
        type(search, "zzz");
        type(search, "senso", "Senso-ji Temple");
        Intent detail = AppDriver.tapRow(search.get(), "Senso-ji Temple");
        assertEquals(POIDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(3001, detail.getIntExtra("poi_id", 0));
        // Picking a result starts the detail screen and also finishes the search screen.
        assertTrue(search.get().isFinishing());
        AppDriver.back(search, home);

        // the place picked is a recent search; a cuisine opens the list filtered by it
        home.get().findViewById(R.id.searchButton).performClick();
        search = AppDriver.open(home);
        // On the next open, the place picked earlier is listed under the recently viewed header.
        assertEquals(Arrays.asList("Senso-ji Temple"), AppDriver.rows(search.get()));
        assertEquals(View.VISIBLE, search.get().findViewById(R.id.recentlyViewedPlacesTextViewHeader).getVisibility());
        type(search, "Sushi", "Sushi See all Sushi Restaurants");
        Intent intent = AppDriver.tapRow(search.get(), "Sushi");
        assertEquals(SearchListActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<Activity> list = AppDriver.open(search);
        // A cuisine suggestion opens the result list filtered to that cuisine, and the header adds
        // "Any price" as the price part.
        assertEquals(Arrays.asList("Sukiyabashi Jiro Honten"), names(AppDriver.rows(list.get())));
        assertEquals(Arrays.asList("Showing 1 Restaurant in Tokyo", "Sushi, Any price"), AppDriver.texts(list.get(), R.id.searchfilterLayout));
    }

    /**
     * Types into the search box and waits for the type-ahead to show these rows. The screen's search
     * thread takes a keystroke only while it waits, as a typist's pause would let it.
     */
    private static void type(final ActivityController<Activity> search, String text, String... expected) throws Exception {
        // mSearchThread is private, so reflection is used to reach the thread the screen runs its
        // searches on.
        Field field = InstantSearchActivity.class.getDeclaredField("mSearchThread");
        field.setAccessible(true);
        final Thread thread = (Thread) field.get(search.get());
        // Waits until the thread is blocked in WAITING, so the new text is not set while it is
        // still busy with the previous query.
        AppDriver.idleUntil(() -> thread.getState() == Thread.State.WAITING);
        ((TextView) search.get().findViewById(R.id.searchEditText)).setText(text);
        // Polls with idling until the rows equal the expected list exactly; an empty expectation
        // means no rows at all.
        AppDriver.idleUntil(() -> AppDriver.rows(search.get()).equals(Arrays.asList(expected)));
    }

    @Test
    public void ticketsAndToursList() throws Exception {
        ActivityController<Activity> home = AppDriver.home();
        AppDriver.click(home.get(), "Tickets & tours");
        Intent intent = AppDriver.next(home.get());
        // The tickets list is started without the location filter view; an absent extra defaults
        // to false here.
        assertTrue(!intent.getBooleanExtra(SearchListActivity.INTENT_SHOW_LOCATION_FILTER_VIEW, false));
        ActivityController<Activity> list = AppDriver.start(intent);
        List<String> rows = AppDriver.rows(list.get());
        assertEquals(Arrays.asList("Tsukiji Outer Market Food Walk", "Asakusa Rickshaw Ride", "Tokyo Skytree",
                "Shinjuku Night Walking Tour"), names(rows));
        // Tour rows end in "--" where restaurants show a price level, and they carry no distance.
        assertEquals("Tsukiji Outer Market Food Walk 191 reviews #1 of 3 Bookable Tours in  Tokyo --", rows.get(0));
        assertEquals(Arrays.asList("Showing 4 Tickets & tours in Tokyo"), AppDriver.texts(list.get(), R.id.searchfilterLayout));
        // Tapping a tour row starts the detail screen with that place's id in "poi_id".
        assertEquals(6002, AppDriver.tapRow(list.get(), "Asakusa Rickshaw Ride").getIntExtra("poi_id", 0));
    }

    @Test
    public void mySaves() throws Exception {
        ActivityController<Activity> home = AppDriver.home();
        ActivityController<Activity> saves = AppDriver.open(home, "My Saves");
        // Before anything is saved, My Saves shows no rows and the two-line empty message.
        assertEquals(0, AppDriver.rows(saves.get()).size());
        assertEquals(Arrays.asList("No saved places yet", "Tap Save on a place or a tour to keep it here."),
                AppDriver.texts(saves.get(), R.id.noResultLayoutSaves));
        AppDriver.back(saves, home);

        // save a place on its detail screen: the list row shows the saved badge
        ActivityController<Activity> list = AppDriver.list(home, "Restaurants");
        // Opens Ichiran Shibuya's detail from the list; the next line builds that started screen.
        AppDriver.tapRow(list.get(), "Ichiran Shibuya");
        ActivityController<Activity> detail = AppDriver.open(list);
        detail.get().findViewById(R.id.saveLayout).performClick();
        // After tapping, the save control's text turns to "Saved".
        assertEquals(Arrays.asList("Saved"), AppDriver.texts(detail.get(), R.id.saveLayout));
        AppDriver.back(detail, list);
        ListActivity listView = (ListActivity) list.get();
        // Back in the list, row 1 is Ichiran Shibuya (second in ranking order), and its bookmark
        // badge is now visible.
        assertEquals(View.VISIBLE, listView.getListAdapter().getView(1, null, listView.getListView()).findViewById(R.id.poiBookmark).getVisibility());
        AppDriver.back(list, home);
        // and a tour, as the tour map's save button does
        MBookmark tour = new MBookmark();
        // bookmarkEntityType 2 marks a tour, and 7002 is that tour's id; saveAndShareIfNotExist
        // stores it the way the tour map's save button is described as doing.
        tour.bookmarkEntityType = 2;
        tour.bookmarkEntityTypeId = 7002;
        tour.saveAndShareIfNotExist(6);

        saves = AppDriver.open(home, "My Saves");
        List<String> rows = AppDriver.rows(saves.get());
        // Both bookmarks are listed, the place first and then the tour.
        assertEquals(2, rows.size());
        assertTrue(rows.get(0).startsWith("Ichiran Shibuya 692 reviews #2 of 9 Restaurants"));
        assertTrue(rows.get(1).contains("Ginza to Tokyo Station Stroll"));
        assertEquals(Arrays.asList("Showing Saved places in Tokyo"), AppDriver.texts(saves.get(), R.id.searchfilterLayout));

        // the menu's My Saves: unsaving on the detail screen removes the row
        saves.get().getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, Menu.FIRST + 3, 0);
        assertEquals(BookmarkListActivity.class.getName(), shadowOf(saves.get()).peekNextStartedActivity().getComponent().getClassName());
        ActivityController<Activity> bookmarks = AppDriver.open(saves);
        assertEquals(2, AppDriver.rows(bookmarks.get()).size());
        AppDriver.tapRow(bookmarks.get(), "Ichiran Shibuya");
        detail = AppDriver.open(bookmarks);
        detail.get().findViewById(R.id.saveLayout).performClick();
        // A second tap on the save control unsaves the place, and its label goes back to "Save".
        assertEquals(Arrays.asList("Save"), AppDriver.texts(detail.get(), R.id.saveLayout));
        AppDriver.back(detail, bookmarks);
        rows = AppDriver.rows(bookmarks.get());
        assertEquals(1, rows.size());
        assertTrue(rows.get(0).contains("Ginza to Tokyo Station Stroll"));
        // The stored bookmark list agrees with the screen: only the tour is left.
        assertEquals(1, MBookmark.getBookmarkList().size());

        ActivityController<Activity> map = AppDriver.open(bookmarks, "Map");
        assertEquals(BookmarkMapActivity.class, map.get().getClass());
        // The map view of My Saves keeps a header with the "My Saves" title and a "List" button to
        // switch back.
        assertTrue(AppDriver.visibleTexts(map.get().findViewById(R.id.header)).containsAll(Arrays.asList("My Saves", "List")));
        AppDriver.back(map, bookmarks);
        AppDriver.back(bookmarks, saves);
        AppDriver.back(saves, home);
        saves = AppDriver.open(home, "My Saves");
        // Reopening My Saves from Home shows the single remaining bookmark, so the unsave carried
        // over to a new screen.
        assertEquals(1, AppDriver.rows(saves.get()).size());
    }
}

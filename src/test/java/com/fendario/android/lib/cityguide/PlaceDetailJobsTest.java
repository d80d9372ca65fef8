/*
 * Robolectric tests of a place's screens against stub servers that are started before each test.
 * openPlace walks the app from Home to a category list, taps the place's row and waits for the
 * detail screen to fill in its nearby metro stations. It also keeps that list in mList so that
 * savePlace can later hand the detail's result back to it. For screens started for a result,
 * AppDriver.started gives the Intent, AppDriver.start runs it, and back returns the result to the
 * screen that asked. Local records are checked through MRecent, MBookmark and MShare, and what
 * reached the server through StubServers.getApiService(). mSignIn must be set before openPlace or
 * home is called, because home reads it.
 */
package com.fendario.android.lib.cityguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateFormat;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fendario.android.apps.cityguide.tokyo.AppDriver;
import com.fendario.android.lib.cityguide.activities.CheckInActivity;
import com.fendario.android.lib.cityguide.activities.CheckRateActivity;
import com.fendario.android.lib.cityguide.activities.CustomDialogActivity;
import com.fendario.android.lib.cityguide.activities.OverviewActivity;
import com.fendario.android.lib.cityguide.activities.POIAddressCardActivity;
import com.fendario.android.lib.cityguide.activities.POIDetailActivity;
import com.fendario.android.lib.cityguide.activities.POIDetailMapActivity;
import com.fendario.android.lib.cityguide.activities.POIPhotoGalleryActivity;
import com.fendario.android.lib.cityguide.activities.POIPhotoGridActivity;
import com.fendario.android.lib.cityguide.activities.ReviewListActivity;
import com.fendario.android.lib.cityguide.activities.TourListActivity;
import com.fendario.android.lib.cityguide.activities.TourMapActivity;
import com.fendario.android.lib.cityguide.activities.WebViewActivity;
import com.fendario.android.lib.cityguide.activities.WriteReviewActivity;
import com.fendario.android.lib.cityguide.models.MBookmark;
import com.fendario.android.lib.cityguide.models.MRecent;
import com.fendario.android.lib.cityguide.models.MShare;
import com.fendario.android.lib.cityguide.models.MTour;
import com.fendario.android.lib.common.activities.CalendarActivity;
import com.fendario.android.lib.common.services.thrift.gen.ShareStatusType;
import com.fendario.android.stubs.StubServers;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowToast;

/** A place's screens: detail, overview, address card, photos, reviews, booking, saving. */
@RunWith(RobolectricTestRunner.class)
public class PlaceDetailJobsTest {

    /**
     * Set again by each openPlace call, so after two calls in one test it holds the second
     * category's list.
     */
    private ActivityController<Activity> mList;
    /** Whether openPlace signs kenji_t in once Home is open. */
    private boolean mSignIn;

    @Before
    public void startServers() {
        StubServers.start();
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static String header(Activity activity) {
        // Reads the header title text, e.g. the gallery's "1 of 24" position.
        return ((TextView) activity.findViewById(R.id.headerTitle)).getText().toString();
    }

    /** Hands the result of the screen on top back to the screen that asked for it. */
    private static void back(Activity top, Activity under, Intent request) {
        // Robolectric uses the request Intent to find the request code that under started the
        // screen with. It then delivers the result code and Intent that top set as its result.
        // idle lets the work posted in response run before the test checks anything.
        shadowOf(under).receiveResult(request, shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
        AppDriver.idle();
    }

    /** Home, the app opened from its start; kenji_t signed in if mSignIn. */
    private ActivityController<Activity> home() throws Exception {
        ActivityController<Activity> home = AppDriver.home();
        // mSignIn is read only here, so a test that needs a signed-in user sets it before its
        // first openPlace.
        if (mSignIn) {
            AppDriver.signInKenji();
        }
        return home;
    }

    /** The app from its start: Home, the category's list, the place's row. */
    private POIDetailActivity openPlace(String category, String name) throws Exception {
        mList = AppDriver.list(home(), category);
        AppDriver.tapRow(mList.get(), name);
        POIDetailActivity detail = AppDriver.opened(POIDetailActivity.class);
        // Nearby stations are filled in after the screen opens, so the test waits until the group
        // has at least one child before reading the screen.
        AppDriver.idleUntil(() -> ((ViewGroup) detail.findViewById(R.id.nearbyMetroStations)).getChildCount() > 0);
        return detail;
    }

    @Test
    public void viewPlaceDetail() throws Exception {
        POIDetailActivity detail = openPlace("Restaurants", "Sukiyabashi Jiro Honten");
        List<String> shown = AppDriver.texts(detail);
        for (String text : new String[] { "$$$$", "Sushi, Japanese", "276 reviews", "#1", "of 9 restaurants in Tokyo",
                "Reserve", "Excellent", "220", "Terrible", "2", "\u201cOnce in a lifetime\u201d", "Jun 16, 2012, foodie_sam",
                "\u201cFast and strict\u201d", "Jul 19, 2012, travelling_anna", "Ginza" }) {
            // Each text is checked on its own, and on failure the message lists every text the
            // screen shows.
            assertTrue(text + " in " + shown, shown.contains(text));
        }
        // The visit is stored in MRecent after the screen opens, so the test waits for exactly one
        // record.
        AppDriver.idleUntil(() -> new MRecent().fetchAll().size() == 1);
        MRecent recent = new MRecent().fetchAll().get(0);
        // 2001 is this place's id in the stub data; it reappears as the bookmark id and the
        // server-side save in savePlace.
        assertEquals(2001, (int) recent.recentEntityTypeId);
        assertEquals(1, (int) recent.poiDetailViewCount);
    }

    /** A hotel shows its price, stars and amenities; a place without reviews stored invites the first one. */
    @Test
    public void hotelAndPlaceWithoutReviews() throws Exception {
        POIDetailActivity hotel = openPlace("Hotels", "Park Hyatt Tokyo");
        List<String> shown = AppDriver.texts(hotel);
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("$450+", "Hotel class \u2605\u2605\u2605\u2605\u2605",
                "of 7 hotels in Tokyo", "No metro stations nearby.")));
        assertEquals(View.VISIBLE, hotel.findViewById(R.id.amenitiesLayout).getVisibility());
        assertEquals(View.VISIBLE, hotel.findViewById(R.id.bookableButtonLayout).getVisibility());

        // A second openPlace in the same test starts again from Home and replaces mList with the
        // Attractions list.
        POIDetailActivity tower = openPlace("Attractions", "Tokyo Tower");
        assertTrue(AppDriver.texts(tower).contains("Observation Decks & Towers, Points of Interest & Landmarks"));
        // Without stored reviews, the rating and ranking block and the histogram are GONE and no
        // review rows are added, but the write-review prompt is shown.
        assertEquals(View.GONE, tower.findViewById(R.id.ratingRankingLayout).getVisibility());
        assertEquals(View.GONE, tower.findViewById(R.id.histogramList).getVisibility());
        assertEquals(0, ((ViewGroup) tower.findViewById(R.id.reviews)).getChildCount());
        assertEquals(View.VISIBLE, tower.findViewById(R.id.writeReviewLayout).getVisibility());
    }

    /** Signed in and within 152 m of the place, the check-in prompt slides up; farther away it does not. */
    @Test
    public void checkInPromptNearThePlace() throws Exception {
        mSignIn = true;
        AppDriver.gps(35.6900, 139.7000);
        POIDetailActivity far = openPlace("Attractions", "Shinjuku Gyoen National Garden");
        assertEquals(View.GONE, far.findViewById(R.id.checkInPopupLayout).getVisibility());
        AppDriver.gps(35.6852, 139.7085);
        POIDetailActivity near = openPlace("Attractions", "Shinjuku Gyoen National Garden");
        // The second fix is close enough to the garden, and the user is signed in, so the prompt
        // is VISIBLE.
        assertEquals(View.VISIBLE, near.findViewById(R.id.checkInPopupLayout).getVisibility());
        AppDriver.click(near, R.id.checkInPopupButtonLayout);
        // The prompt's button starts check-in with the place id 3007.
        assertEquals(3007, AppDriver.started(CheckInActivity.class).getIntExtra("INTENT_POI_ID", 0));
    }

    @Test
    public void readOverviewAndWikipedia() throws Exception {
        POIDetailActivity detail = openPlace("Attractions", "Senso-ji Temple");
        AppDriver.click(detail, R.id.overviewLayout);
        Activity overview = AppDriver.opened(OverviewActivity.class);
        assertTrue(AppDriver.texts(overview).contains("Senso-ji is an ancient Buddhist temple in Asakusa. Founded in the 7th century,"
                + " it is the oldest temple in Tokyo."));
        AppDriver.click(overview, R.id.readMoreButton);
        Activity page = AppDriver.opened(WebViewActivity.class);
        // Read more opens the article in the app's own WebView from the stub server.
        assertEquals("http://127.0.0.1:8765/wiki/Senso-ji", shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());

        AppDriver.click(overview, R.id.wrongWikipediaArticleLayout);
        // The report is sent only after the dialog is answered with this button label.
        AppDriver.answer(overview, "Report incorrect overview");
        assertTrue(AppDriver.texts(AppDriver.opened(CustomDialogActivity.class)).contains("Thanks! We will check this article."));
        // The report reaches the server after the dialog, so the test waits for the line that
        // names the article and the guide.
        AppDriver.idleUntil(() -> StubServers.getApiService().getReports().contains("wikipedia 3001 of guide 1"));
    }

    /** Offline, Read more is refused and the report waits in a file until a start with a connection sends it. */
    @Test
    public void wrongArticleReportedOffline() throws Exception {
        POIDetailActivity detail = openPlace("Attractions", "Meiji Jingu");
        AppDriver.click(detail, R.id.overviewLayout);
        Activity overview = AppDriver.opened(OverviewActivity.class);
        AppDriver.online(false);
        AppDriver.click(overview, R.id.readMoreButton);
        // Offline, Read more starts no screen.
        assertNull(AppDriver.started(WebViewActivity.class));
        AppDriver.click(overview, R.id.wrongWikipediaArticleLayout);
        AppDriver.answer(overview, "Report incorrect overview");
        // Offline, the report is written to this queue file in the app's files directory instead
        // of being sent.
        File queue = new File(app().getFilesDir(), "report_wrong_wikipedia_articles");
        assertTrue(queue.exists());
        assertFalse(StubServers.getApiService().getReports().contains("wikipedia 3002 of guide 1"));

        AppDriver.online(true);
        // Back online, a new launch sends the queued report and then deletes the file; the test
        // waits for each in turn.
        AppDriver.launch();
        AppDriver.idleUntil(() -> StubServers.getApiService().getReports().contains("wikipedia 3002 of guide 1"));
        AppDriver.idleUntil(() -> !queue.exists());
    }

    /** The dial Intent, the website in the app's browser, and turned sideways the large card for a driver. */
    @Test
    public void addressCardCallWebsite() throws Exception {
        POIDetailActivity detail = openPlace("Restaurants", "L'Atelier de Joel Robuchon");
        AppDriver.click(detail, R.id.info);
        // The card is started as a separate Intent so that the same request can be started again
        // later in landscape.
        Intent request = AppDriver.started(POIAddressCardActivity.class);
        Activity card = AppDriver.start(request).get();
        assertTrue(AppDriver.texts(card).containsAll(Arrays.asList("6-10-1 Roppongi, Minato, Tokyo, Japan", "+81 3-5772-7500",
                "http://127.0.0.1")));
        AppDriver.click(card, R.id.phone);
        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        // The phone tap uses ACTION_VIEW with a tel: URI that keeps the number's spaces.
        assertEquals("tel:+81 3-5772-7500", dial.getData().toString());
        AppDriver.click(card, R.id.website);
        Activity site = AppDriver.opened(WebViewActivity.class);
        assertEquals("http://127.0.0.1:8765/web/2007", shadowOf((WebView) site.findViewById(R.id.webview)).getLastLoadedUrl());
        // Tapping the phone counts as a call in the place's MRecent record, which is written after
        // the tap, hence the wait.
        AppDriver.idleUntil(() -> new MRecent().fetchAll().get(0).callCount != null);

        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        // The display rotation and the "+land" qualifier both have to change for the card to load
        // its landscape layout.
        RuntimeEnvironment.setQualifiers("+land");
        Activity large = AppDriver.start(request).get();
        assertEquals(Arrays.asList("L'Atelier de Joel Robuchon", "6-10-1 Roppongi, Minato, Tokyo, Japan"), AppDriver.texts(large));
        TextView name = (TextView) large.findViewById(R.id.name);
        // The landscape name is expected at 50 scaled pixels, i.e. 50 times scaledDensity in px,
        // within half a pixel.
        assertEquals(50 * large.getResources().getDisplayMetrics().scaledDensity, name.getTextSize(), 0.5f);
    }

    /** A place with neither phone nor website shows the address alone; its tap opens the map. */
    @Test
    public void addressCardWithoutPhoneOrWebsite() throws Exception {
        POIDetailActivity detail = openPlace("Attractions", "Ueno Park");
        // Tapping the name also opens the address card.
        AppDriver.click(detail, R.id.name);
        Activity card = AppDriver.opened(POIAddressCardActivity.class);
        assertEquals(View.GONE, card.findViewById(R.id.phone).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.website).getVisibility());
        // With no phone or website shown, the address tap starts the place's map with poi_id 3008.
        AppDriver.click(card, R.id.address);
        assertEquals(3008, AppDriver.started(POIDetailMapActivity.class).getIntExtra("poi_id", 0));
    }

    @Test
    public void browsePlacePhotos() throws Exception {
        POIDetailActivity detail = openPlace("Attractions", "Meiji Jingu");
        AppDriver.click(detail, R.id.photo);
        final Intent request = AppDriver.started(POIPhotoGalleryActivity.class);
        final ActivityController<POIPhotoGalleryActivity> gallery = AppDriver.start(request);
        // The header shows the position as "n of total" once the photo list has loaded.
        AppDriver.idleUntil(() -> header(gallery.get()).equals("1 of 24"));
        assertTrue(AppDriver.texts(gallery.get()).contains("Meiji Jingu"));
        // The loaded photo list is cached to poi_photos/photos_3002, which the offline start at
        // the end relies on.
        assertTrue(new File(CGContext.getInstance().mStorageManager.getFileDir(), "poi_photos/photos_3002").exists());

        AppDriver.click(gallery.get(), R.id.leftButton);
        Activity grid = AppDriver.opened(POIPhotoGridActivity.class);
        assertEquals("24 Photos", header(grid));
        final GridView cells = (GridView) grid.findViewById(R.id.gridview);
        // Selecting item 20 scrolls the grid to its end; the following waits let the remaining
        // cells and the cached photo files appear.
        cells.setSelection(20); // scrolled to the end
        AppDriver.idle();
        AppDriver.idleUntil(() -> cells.getAdapter().getCount() == 24);
        AppDriver.idleUntil(() -> CGContext.getInstance().mStorageManager.mMediaPOIPhotos.list().length > 0);
        cells.performItemClick(null, 22, 22);
        Intent chosen = AppDriver.started(POIPhotoGalleryActivity.class);
        // The picked photo's Intent carries FLAG_ACTIVITY_REORDER_TO_FRONT, so the test delivers
        // it to the running gallery through newIntent instead of starting a new one.
        assertTrue((chosen.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        gallery.newIntent(chosen);
        // Grid position 22 counts from zero, while the header counts from one, so it reads "23 of
        // 24".
        assertEquals("23 of 24", header(gallery.get()));
        assertTrue(AppDriver.texts(gallery.get()).contains("Shrine path 22"));

        AppDriver.online(false);
        // Offline, a fresh gallery reads the cached list and still shows 24 photos.
        final ActivityController<POIPhotoGalleryActivity> cached = AppDriver.start(request);
        AppDriver.idleUntil(() -> header(cached.get()).equals("1 of 24"));
    }

    /** The server holds no photos of the place: its own picture alone, and offline with nothing cached a notice. */
    @Test
    public void placeWithoutTravellerPhotos() throws Exception {
        POIDetailActivity detail = openPlace("Attractions", "Tokyo Tower");
        AppDriver.click(detail, R.id.photo);
        Intent request = AppDriver.started(POIPhotoGalleryActivity.class);
        ActivityController<POIPhotoGalleryActivity> gallery = AppDriver.start(request);
        // The empty page gives no view change to wait for, so the test sleeps 300 ms to let the
        // server answer and then idles.
        Thread.sleep(300); // the server's empty page
        AppDriver.idle();
        // With no traveller photos, only the place's own picture is shown, hence "1 of 1".
        assertEquals("1 of 1", header(gallery.get()));
        // An empty answer writes no cache file for place 3004.
        assertFalse(new File(CGContext.getInstance().mStorageManager.getFileDir(), "poi_photos/photos_3004").exists());
        AppDriver.online(false);
        AppDriver.start(request);
        // Offline with nothing cached, the gallery only shows a toast; the test waits until one
        // appears.
        AppDriver.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app().getString(R.string.photo_gallery_offline_msg), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void readReviewsWithDraftPinned() throws Exception {
        POIDetailActivity detail = openPlace("Attractions", "Senso-ji Temple");
        AppDriver.click(detail, R.id.writeReviewButton);
        Intent write = AppDriver.started(WriteReviewActivity.class);
        Activity editor = AppDriver.start(write).get();
        ((TextView) editor.findViewById(R.id.title)).setText("Go at dawn");
        ((TextView) editor.findViewById(R.id.description)).setText("Quiet halls before the shops open.");
        AppDriver.click(editor, R.id.saveAsDraftButton);
        // The draft is kept only after the confirmation dialog is answered with "OK".
        AppDriver.answer(editor, "OK");
        // The editor's result must reach the detail screen before the draft appears among its
        // reviews.
        back(editor, detail, write);
        // The draft is the first review row, with its title wrapped in curly quotes.
        assertEquals("\u201cGo at dawn\u201d", ((TextView) ((ViewGroup) detail.findViewById(R.id.reviews)).getChildAt(0)
                .findViewById(R.id.title)).getText().toString());

        AppDriver.click(detail, R.id.ratingRankingLayout);
        ListActivity reviews = AppDriver.opened(ReviewListActivity.class);
        ListView list = reviews.getListView();
        // Row 0 of the review list holds the user's own draft, pinned above the other reviews; the
        // pinned view is that row's first child.
        View pinned = ((ViewGroup) list.getAdapter().getView(0, null, list)).getChildAt(0);
        assertTrue(AppDriver.visibleTexts(pinned).toString(), AppDriver.visibleTexts(pinned).contains("\u201cGo at dawn\u201d"));
        // Four rows: the pinned draft and three reviews, starting with "Lanterns at night" in row
        // 1.
        assertEquals(4, list.getAdapter().getCount());
        assertTrue(AppDriver.visibleTexts(list.getAdapter().getView(1, null, list)).contains("\u201cLanterns at night\u201d"));
        // With a review of one's own in the list, the write-review button is GONE.
        assertEquals(View.GONE, reviews.findViewById(R.id.writeReviewButtonLayout).getVisibility());
        pinned.performClick();
        // The pinned draft opens the editor on that review, so its id is positive.
        assertTrue(AppDriver.started(WriteReviewActivity.class).getIntExtra("INTENT_REVIEW_ID", 0) > 0);
    }

    /** A review's row opens the list at that review; without a review of one's own, the list offers to write one. */
    @Test
    public void readReviewFromItsRow() throws Exception {
        POIDetailActivity detail = openPlace("Restaurants", "Ichiran Shibuya");
        ((ViewGroup) detail.findViewById(R.id.reviews)).getChildAt(1).performClick();
        Intent request = AppDriver.started(ReviewListActivity.class);
        // 700007 is the id of the tapped review, passed as "review_id".
        assertEquals(700007, request.getIntExtra("review_id", 0));
        ListActivity reviews = AppDriver.<ListActivity>start(request).get();
        assertTrue(AppDriver.texts(reviews).contains("\u201cRamen at 3am\u201d"));
        // The list opens scrolled to that review, so the first visible row is past row 0.
        assertTrue(reviews.getListView().getFirstVisiblePosition() > 0);
        AppDriver.click(reviews, R.id.writeReviewButton);
        assertEquals(2002, AppDriver.started(WriteReviewActivity.class).getIntExtra("INTENT_POI_ID", 0));
    }

    /** Picks the day in the calendar screen the rate screen opened for the button, and hands it back. */
    private static Activity pickDay(Activity rates, int button, int months, String day) throws Exception {
        AppDriver.click(rates, button);
        Intent request = AppDriver.started(CalendarActivity.class);
        Activity calendar = AppDriver.start(request).get();
        // A positive months presses next and a negative one presses previous, abs(months) times;
        // zero stays on the month the calendar opened on.
        for (int i = 0; i < Math.abs(months); i++) {
            AppDriver.click(calendar, months > 0 ? R.id.next : R.id.previous);
        }
        GridView days = (GridView) calendar.findViewById(R.id.gridview);
        for (int i = 0; i < days.getAdapter().getCount(); i++) {
            // Every grid item equal to day is clicked, not only the first one.
            if (day.equals(days.getAdapter().getItem(i))) {
                days.performItemClick(days.getAdapter().getView(i, null, days), i, i);
            }
        }
        // The calendar's result is handed to the rate screen, which updates its date; the calendar
        // is returned to the caller.
        back(calendar, rates, request);
        return calendar;
    }

    @Test
    public void checkHotelRates() throws Exception {
        POIDetailActivity hotel = openPlace("Hotels", "Park Hyatt Tokyo");
        AppDriver.click(hotel, R.id.bookableButton);
        Activity rates = AppDriver.opened(CheckRateActivity.class);
        // The expected check-in is the 20th of next month, the same day pickDay picks with months
        // 1 and "20".
        Calendar in = Calendar.getInstance();
        in.add(Calendar.MONTH, 1);
        in.set(Calendar.DAY_OF_MONTH, 20);
        pickDay(rates, R.id.checkIn, 1, "20");
        // The check-out calendar opens on the check-in's month, so months 0 and "23" give three
        // nights, from the 20th to the 23rd.
        pickDay(rates, R.id.checkOut, 0, "23");
        assertTrue(AppDriver.texts(rates).containsAll(Arrays.asList("Check-in: " + DateFormat.format("EEE, MMM d", in), "3 nights")));
        AppDriver.click(rates, R.id.showPricesButton);
        assertTrue(AppDriver.texts(rates).containsAll(Arrays.asList("Tokyo Stays", "Japan Rooms")));
        WebView page = (WebView) ((ViewGroup) rates.findViewById(R.id.webviewLayout)).getChildAt(0);
        // The check-out date is the check-in's year and month followed by "23"; this holds because
        // both days fall in the same month, and adults is fixed at 2.
        assertEquals("http://127.0.0.1:8765/rates/tokyo-stays/1001?checkin=" + DateFormat.format("yyyy-MM-dd", in) + "&checkout="
                + DateFormat.format("yyyy-MM-", in) + "23&adults=2", shadowOf(page).getLastLoadedUrl());
    }

    /** A check-out on or before the check-in moves to the day after it; the calendar pages month by month. */
    @Test
    public void hotelStayOfOneNightAtLeast() throws Exception {
        POIDetailActivity hotel = openPlace("Hotels", "The Peninsula Tokyo");
        AppDriver.click(hotel, R.id.bookableButton);
        Activity rates = AppDriver.opened(CheckRateActivity.class);
        Calendar month = Calendar.getInstance();
        int ahead = 0;
        // Finds the first month ahead that has 31 days and is neither December nor July, counting
        // the steps in ahead; e.g. starting in January, February is skipped and March gives ahead
        // 2.
        do {
            month.add(Calendar.MONTH, 1);
            ahead++;
        } while (month.getActualMaximum(Calendar.DAY_OF_MONTH) < 31 || month.get(Calendar.MONTH) == Calendar.DECEMBER
                || month.get(Calendar.MONTH) == Calendar.JULY);
        pickDay(rates, R.id.checkIn, ahead, "31");
        // A check-out on the 12th of the month before falls before the check-in on the 31st, so it
        // is moved to the day after the check-in, which gives "1 night".
        pickDay(rates, R.id.checkOut, -1, "12");
        assertTrue(AppDriver.texts(rates).toString(), AppDriver.texts(rates).contains("1 night"));

        AppDriver.click(rates, R.id.checkIn);
        Activity calendar = AppDriver.start(AppDriver.started(CalendarActivity.class)).get();
        AppDriver.click(calendar, R.id.next);
        month.add(Calendar.MONTH, 1);
        // The calendar opens on the check-in month, so one press of next shows the month after it;
        // e.g. a March check-in expects an April title.
        assertTrue(AppDriver.texts(calendar).toString(), AppDriver.texts(calendar).contains(DateFormat.format("MMMM yyyy", month).toString()));
    }

    @Test
    public void bookTableOrTour() throws Exception {
        POIDetailActivity restaurant = openPlace("Restaurants", "Sukiyabashi Jiro Honten");
        AppDriver.click(restaurant, R.id.bookableButton);
        Activity page = AppDriver.opened(WebViewActivity.class);
        // The restaurant's booking page opens in the app's WebView at the stub server's
        // /book/9005.
        assertEquals("http://127.0.0.1:8765/book/9005", shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
        // The booking is counted in the place's MRecent record after the tap, hence the wait.
        AppDriver.idleUntil(() -> new MRecent().fetchAll().get(0).bookCount != null);

        POIDetailActivity tour = openPlace("Tickets & tours", "Tsukiji Outer Market Food Walk");
        String label = ((TextView) tour.findViewById(R.id.bookableButton)).getText().toString();
        // A tour's button may read either label, so both are accepted.
        assertTrue(label, label.equals("Book now") || label.equals("Buy ticket"));
        AppDriver.click(tour, R.id.bookableButton);
        page = AppDriver.opened(WebViewActivity.class);
        assertEquals("http://127.0.0.1:8765/book/9001", shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    /** Offline, booking says so and opens nothing. */
    @Test
    public void bookOffline() throws Exception {
        POIDetailActivity restaurant = openPlace("Restaurants", "L'Atelier de Joel Robuchon");
        AppDriver.online(false);
        AppDriver.click(restaurant, R.id.bookableButton);
        // Offline, booking starts no screen; the test checks only that an alert with a non-empty
        // title appears.
        assertNull(AppDriver.started(WebViewActivity.class));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().length() > 0);
    }

    @Test
    public void savePlace() throws Exception {
        mSignIn = true;
        POIDetailActivity detail = openPlace("Restaurants", "Sukiyabashi Jiro Honten");
        AppDriver.click(detail, R.id.saveLayout);
        // The label changes at once, and the bookmark is stored locally with the place id 2001.
        assertEquals("Saved", ((TextView) detail.findViewById(R.id.saveText)).getText().toString());
        assertEquals(2001, new MBookmark().fetchAll().get(0).bookmarkEntityTypeId);
        // The server save and the MShare record's SUCCESS status come after the click, so each is
        // awaited.
        AppDriver.idleUntil(() -> StubServers.getApiService().getSaves("kenji_t").contains(2001));
        AppDriver.idleUntil(() -> new MShare().fetchAll().get(0).status == ShareStatusType.SUCCESS.getValue());

        // The detail screen was started for a result from the list; its Intent carries the row's
        // POI_LIST_POSITION, which is read with -1 as the default.
        Intent request = shadowOf(mList.get()).getNextStartedActivityForResult().intent;
        detail.finish();
        // The detail is finished first so that its result is final when the list receives it; the
        // list then redraws that row with the bookmark icon.
        back(detail, mList.get(), request);
        ListView rows = ((ListActivity) mList.get()).getListView();
        View row = rows.getAdapter().getView(request.getIntExtra("POI_LIST_POSITION", -1), null, rows);
        assertEquals(View.VISIBLE, row.findViewById(R.id.poiBookmark).getVisibility());
        // Tapping the same row reopens the detail, which shows the saved state again.
        rows.performItemClick(row, request.getIntExtra("POI_LIST_POSITION", -1), 0);

        POIDetailActivity again = AppDriver.opened(POIDetailActivity.class);
        assertEquals("Saved", ((TextView) again.findViewById(R.id.saveText)).getText().toString());
        AppDriver.click(again, R.id.saveLayout);
        assertEquals("Save", ((TextView) again.findViewById(R.id.saveText)).getText().toString());
        // Unsaving removes the local bookmark at once, while the server drops the save afterwards,
        // hence the wait.
        assertTrue(new MBookmark().fetchAll().isEmpty());
        AppDriver.idleUntil(() -> !StubServers.getApiService().getSaves("kenji_t").contains(2001));
    }

    /** A tour's save toggle on its map, the first item of the stops gallery. */
    @Test
    public void saveTour() throws Exception {
        mSignIn = true;
        AppDriver.click(home().get(), "Suggested itineraries");
        final ListActivity tours = AppDriver.opened(TourListActivity.class);
        // The wait ends once the adapter exists and holds more than one row.
        AppDriver.idleUntil(() -> tours.getListAdapter() != null && tours.getListAdapter().getCount() > 1);
        for (int i = 0; i < tours.getListAdapter().getCount(); i++) {
            Object row = tours.getListAdapter().getItem(i);
            // The rows are not all MTour objects, so each item is type-checked before tour 7001 is
            // matched and clicked.
            if (row instanceof MTour && ((MTour) row).tourId == 7001) {
                tours.getListView().performItemClick(null, i, i);
            }
        }
        Activity map = AppDriver.opened(TourMapActivity.class);
        Gallery stops = (Gallery) map.findViewById(R.id.tourGallery);
        // A null convertView gives a freshly built first gallery item, and its toggle is clicked
        // directly.
        View first = stops.getAdapter().getView(0, null, stops);
        ToggleButton save = (ToggleButton) first.findViewById(R.id.tourStopSaveButton);
        save.performClick();
        assertTrue(save.isChecked());
        MBookmark bookmark = new MBookmark().fetchAll().get(0);
        // The tour is stored as bookmark type 2 with id 7001; the server save comes later, hence
        // the wait.
        assertEquals(2, bookmark.bookmarkEntityType);
        assertEquals(7001, bookmark.bookmarkEntityTypeId);
        AppDriver.idleUntil(() -> StubServers.getApiService().getTourSaves("kenji_t").contains(7001));
        save.performClick();
        assertTrue(new MBookmark().fetchAll().isEmpty());
        // After the toggle is turned off, no bookmark remains, and exactly one pending share is
        // left: type 7, for tour 7001.
        List<MShare> shares = MShare.fetchPendingBookmarks();
        assertEquals(1, shares.size());
        assertEquals(7, shares.get(0).shareEntityType);
        assertEquals(7001, shares.get(0).shareEntityId);
    }
}

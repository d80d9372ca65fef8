/*
 * Robolectric tests that drive the guide's screens through AppDriver against the servers
 * StubServers starts, and check the content update that ContentSyncService runs, the gate on a
 * content DB newer than the app, the weekly update banner, and the syncing of saves and check-ins
 * with the account. Most tests first build a Home whose first-run dialog was put off, then open
 * the Update screen from it and follow the run with watchSync until the photo status ends. State
 * is shared across steps through the ContentSyncHelper and CGContext singletons, the preferences
 * and the stub API's account data. startedServices drains a queue, so a test calls it once before
 * a click to clear it and again after the click to see only what that click started.
 */
package com.fendario.android.lib.cityguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.android.lib.map.osm.models.OsmModel;
import com.fendario.android.apps.cityguide.tokyo.AppDriver;
import com.fendario.android.lib.cityguide.activities.ApplicationUpdateDialogActivity;
import com.fendario.android.lib.cityguide.activities.CheckInActivity;
import com.fendario.android.lib.cityguide.activities.CheckInDetailActivity;
import com.fendario.android.lib.cityguide.activities.HomeActivity;
import com.fendario.android.lib.cityguide.activities.POIDetailActivity;
import com.fendario.android.lib.cityguide.helpers.ContentSyncHelper;
import com.fendario.android.lib.cityguide.helpers.UserLoginHelper;
import com.fendario.android.lib.cityguide.models.MBookmark;
import com.fendario.android.lib.cityguide.models.MCheckIn;
import com.fendario.android.lib.cityguide.models.MPointOfInterest;
import com.fendario.android.lib.cityguide.models.MRecent;
import com.fendario.android.lib.cityguide.services.ContentSyncService;
import com.fendario.android.lib.common.helpers.PreferenceHelper;
import com.fendario.android.lib.common.services.thrift.gen.CheckIn;
import com.fendario.android.lib.common.services.thrift.gen.Coordinate;
import com.fendario.android.stubs.Accounts;
import com.fendario.android.stubs.CityGuideServiceStub;
import com.fendario.android.stubs.StubServers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Download a content update and sync my trip, from Home, against the API
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest {

    /**
     * Configuration key whose value the stub API serves as the content DB version;
     * newerContentDbAsksForAppUpdate raises it for one run and then puts back the old value.
     */
    private static final String CONTENT_DB_VERSION = "ANDROID_CONTENT_DB_VERSION";

    @Before
    public void startServers() {
        // Runs before each test, so every test's screens reach running stub servers from their
        // first call.
        StubServers.start();
    }

    /** Home, its first-run dialog answered "Download later". */
    private static ActivityController<Activity> homeUpdateLater() throws Exception {
        ActivityController<Activity> home = AppDriver.startHome();
        ActivityController<Activity> dialog = AppDriver.open(home);
        AppDriver.click(dialog.get(), "Download later");
        AppDriver.back(dialog, home);
        // Idles after Home is back in front, so the caller's next step starts from a Home whose
        // start-up work has already been run.
        AppDriver.idleSync();
        return home;
    }

    /** Home "+" → Update. */
    private static ActivityController<Activity> openSync(ActivityController<Activity> home) throws Exception {
        home.get().findViewById(R.id.callToActionButton).performClick();
        // Idles between the two clicks so the menu that the "+" click posts is shown before its
        // Update entry is clicked; AppDriver.open then returns the screen that this entry starts.
        AppDriver.idle();
        home.get().findViewById(R.id.actionUpdateButtonLayout).performClick();
        return AppDriver.open(home);
    }

    /** The place's screen over Home, opened as the lists open it. */
    private static ActivityController<Activity> place(ActivityController<Activity> home, int poiId) throws Exception {
        // Pauses and stops Home by hand, as it would be when covered by another screen; callers
        // later return to it through AppDriver.back or a restart.
        home.pause().stop();
        return AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), POIDetailActivity.class).putExtra("poi_id", poiId));
    }

    /** Taps Save (or Saved) on the place's screen. */
    private static void toggleSave(ActivityController<Activity> home, int poiId) throws Exception {
        // The same layout both saves and unsaves, so a second call with one id undoes the first;
        // syncMyTrip does this with 3001 to send an unsave.
        ActivityController<Activity> poi = place(home, poiId);
        poi.get().findViewById(R.id.saveLayout).performClick();
        AppDriver.back(poi, home);
        AppDriver.idleSync();
    }

    /** Checks in at the place from its screen, with a comment. */
    private static void checkIn(ActivityController<Activity> home, int poiId, String comment) throws Exception {
        ActivityController<Activity> poi = place(home, poiId);
        poi.get().findViewById(R.id.checkinLayout).performClick();
        // The check-in screen is the activity that the place screen's click started, taken from
        // that screen's queue of started intents.
        final ActivityController<Activity> checkIn = AppDriver.open(poi);
        ((TextView) checkIn.get().findViewById(R.id.comment)).setText(comment);
        checkIn.get().findViewById(R.id.checkInButton).performClick();
        // The check-in screen finishes itself once its button has done its work, so waiting for
        // isFinishing holds the test until the check-in has been stored.
        AppDriver.idleUntil(() -> checkIn.get().isFinishing());
        AppDriver.idleSync();
        // Both screens were started through controllers rather than closed by back, so they are
        // destroyed by hand and Home is restarted and resumed in their place.
        checkIn.pause().stop().destroy();
        poi.pause().stop().destroy();
        home.restart().resume();
        AppDriver.idleSync();
        // Drains Home's queue of started intents, so a later AppDriver.next on Home sees only what
        // is started after this helper returns.
        while (AppDriver.next(home.get()) != null) {
            // the screens the check-in's end opens
        }
    }

    /**
     * Checks in at a place of one's own, as the custom place map opens the check-in, with a
     * comment and a picture picked from the gallery.
     */
    private static void checkInWithPicture(ActivityController<Activity> home) throws Exception {
        home.pause().stop();
        // The custom-place extras give the name, address and coordinates, so no poi_id is passed.
        final ActivityController<Activity> checkIn = AppDriver.start(new Intent(home.get(), CheckInActivity.class)
                .putExtra("INTENT_CUSTOM_POI_NAME", "Kenji's ramen stall").putExtra("INTENT_CUSTOM_POI_ADDRESS", "2-1 Nishi-Shinjuku")
                .putExtra("INTENT_CUSTOM_POI_LAT", 35.6905).putExtra("INTENT_CUSTOM_POI_LON", 139.6995)
                .putExtra("INTENT_GO_HOME", true));
        checkIn.get().findViewById(R.id.photo).performClick();
        // Item 1 is the second entry in the photo-source dialog that the photo tap shows.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // The gallery intent is kept so that the result can be handed back for that same request.
        Intent gallery = shadowOf(checkIn.get()).getNextStartedActivityForResult().intent;
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Encodes a blank 64×48 RGB image as JPEG bytes, so the content resolver serves a real
        // image for the picked URI.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The supplier makes a new stream over the same bytes on each call, so every open of the
        // URI reads the whole image from its start.
        shadowOf(checkIn.get().getContentResolver()).registerInputStreamSupplier(picked,
                () -> new ByteArrayInputStream(jpeg.toByteArray()));
        final ImageView photo = (ImageView) checkIn.get().findViewById(R.id.photo);
        // The drawable is taken before the result arrives, so the wait below can notice the loaded
        // picture by reference inequality.
        final Drawable placeholder = photo.getDrawable();
        shadowOf(checkIn.get()).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
        // Holds the test until the picked image has replaced the placeholder, so the check-in
        // isn't sent before the picture is attached.
        AppDriver.idleUntil(() -> photo.getDrawable() != placeholder);
        ((TextView) checkIn.get().findViewById(R.id.comment)).setText("Best tonkotsu");
        checkIn.get().findViewById(R.id.checkInButton).performClick();
        AppDriver.idleUntil(() -> checkIn.get().isFinishing());
        AppDriver.idleSync();
    }

    /** The services started since the last call, by class name. */
    private static List<String> startedServices() {
        // Drains Robolectric's started-service queue in order; each call consumes what it returns,
        // so a second call right after the first returns an empty list.
        List<String> started = new ArrayList<String>();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            started.add(intent.getComponent().getClassName());
        }
        return started;
    }

    /** Until the sync ends, collects what the screen shows under the id and the notification's title. */
    private static Set<String> watchSync(ActivityController<?> screen, int id) throws Exception {
        // A LinkedHashSet keeps the order in which texts were first seen and drops the copies that
        // repeat on every poll.
        final Set<String> seen = new LinkedHashSet<String>();
        final NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Runs on each poll, so passing texts such as a progress line like "40%, 2 of 5 photos"
        // are caught even if the screen has changed by the end.
        AppDriver.idleUntil(() -> {
            seen.addAll(AppDriver.texts(screen.get(), id));
            for (Notification notification : shadowOf(notifications).getAllNotifications()) {
                seen.add("notification: " + shadowOf(notification).getContentTitle());
            }
            // The wait ends only when the photo status reaches up to date or download failed, so a
            // run whose photos fail still ends the wait.
            ContentSyncHelper helper = ContentSyncHelper.getInstance(RuntimeEnvironment.getApplication());
            return helper.mPhotoStatus == ContentSyncHelper.STATUS_UP_TO_DATE
                    || helper.mPhotoStatus == ContentSyncHelper.STATUS_DOWNLOAD_FAILED;
        });
        // Idles once more after the end state, so the work queued after the status change has run
        // before the caller asserts.
        AppDriver.idleSync();
        return seen;
    }

    /**
     * Uses String.matches, which needs the whole text to match: "40%, 2 of 5 photos" matches
     * "\\d+%, \\d+ of \\d+ photos", but the same text with more words after it does not.
     */
    private static boolean anyMatches(Set<String> texts, String regex) {
        for (String text : texts) {
            if (text.matches(regex)) {
                return true;
            }
        }
        return false;
    }

    /** The names the Restaurants list shows for "best in Tokyo". */
    private static List<String> restaurants(ActivityController<Activity> home) throws Exception {
        // Opens the Restaurants row, picks the "best in Tokyo" filter and presses go; the list
        // screen is the one that the overlay then starts.
        ActivityController<Activity> overlay = AppDriver.open(home, "Restaurants");
        AppDriver.click(overlay.get(), "best in Tokyo");
        overlay.get().findViewById(R.id.goButton).performClick();
        final ListActivity list = (ListActivity) AppDriver.open(overlay).get();
        // Waits until the loading view is gone or hidden, so the adapter holds the loaded rows
        // before it is read.
        AppDriver.idleUntil(() -> list.findViewById(R.id.loading) == null
                || list.findViewById(R.id.loading).getVisibility() != View.VISIBLE);
        List<String> names = new ArrayList<String>();
        ListAdapter adapter = list.getListAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Builds each row with no view to recycle and takes its first visible text as the
            // place's name.
            names.add(AppDriver.visibleTexts(adapter.getView(i, null, list.getListView())).get(0));
        }
        return names;
    }

    /**
     * Home's first-run dialog answered later, then "+" → Update: the update button downloads
     * the map, the content DB and the missing photos, showing each row's progress while
     * ContentSyncService runs; the lists then show the place the update adds.
     */
    @Test
    public void downloadContentUpdate() throws Exception {
        ActivityController<Activity> home = AppDriver.startHome();
        ActivityController<Activity> dialog = AppDriver.open(home);
        // The first-run dialog's texts in order: title, message, then the two buttons.
        assertEquals(Arrays.asList("Content update available",
                "Download the latest maps, reviews and photos to use the guide offline.", "Download now", "Download later"),
                AppDriver.texts(dialog.get()));
        AppDriver.click(dialog.get(), "Download later");
        AppDriver.back(dialog, home);
        AppDriver.idleSync();
        // After "Download later" Home starts no further screen.
        assertNull(AppDriver.next(home.get()));
        // saved before the update (Bookmarks, Recents): the new database keeps it
        toggleSave(home, 3002);
        // Place 2090 is not there before the update; updateKeepsTheTrip checks that the update
        // adds it.
        assertNull(MPointOfInterest.getById(2090));

        ActivityController<Activity> sync = openSync(home);
        assertTrue(AppDriver.texts(sync.get(), R.id.updateButtonTextView).contains("New updates available"));
        // Clears services started earlier, so the assertion below sees only what the update button
        // starts.
        startedServices();
        sync.get().findViewById(R.id.updateButton).performClick();
        // Exactly one service, ContentSyncService, is started by the click.
        assertEquals(Arrays.asList(ContentSyncService.class.getName()), startedServices());
        Set<String> seen = watchSync(sync, R.id.photosUpdateLayout);
        // The set is passed as the failure message, so a failing run shows every text that was
        // seen.
        assertTrue(seen.toString(), anyMatches(seen, "\\d+%, \\d+ of \\d+ photos") && seen.contains("notification: Updating content (step 3 of 3)"));

        for (int row : new int[] {R.id.mapUpdateLayout, R.id.reviewsUpdateLayout, R.id.photosUpdateLayout}) {
            // The second text of each row is its status line, and each one must show today's
            // update time.
            assertTrue(AppDriver.texts(sync.get(), row).get(1).startsWith("Updated: Today, "));
        }
        // The service has stopped after the run, and it is the next stopped service on record.
        assertEquals(ContentSyncService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertNull(AppDriver.next(sync.get()));
        // The map database now in use is a file whose name starts with osm_full_.
        assertTrue(OsmModel.mDbHelper.getDatabaseFile().getName().startsWith("osm_full_"));

        AppDriver.back(sync, home);
        // The lists show a place that is new in the update, and the save made before the update is
        // still in Bookmarks and Recents.
        assertTrue(restaurants(home).contains("Afuri Ebisu"));
        assertNotNull(MBookmark.getByEntityTypeAndTypeId(1, 3002));
        assertNotNull(MRecent.getByEntityTypeAndTypeId(1, 3002));
    }

    /** The version gate: a content DB newer than the app's DB_VERSION is skipped and the app asks to be updated. */
    @Test
    public void newerContentDbAsksForAppUpdate() throws Exception {
        ActivityController<Activity> home = AppDriver.startHome();
        CityGuideServiceStub api = StubServers.getApiService();
        // setConfiguration returns the value served before the change, and this value is put back
        // in the finally block, even when an assertion fails.
        String served = api.setConfiguration(1, CONTENT_DB_VERSION, String.valueOf(CGContext.getInstance().mAppDatabaseVersion + 1));
        try {
            ActivityController<Activity> dialog = AppDriver.open(home);
            AppDriver.click(dialog.get(), "Download now");
            AppDriver.back(dialog, home);
            // Follows the run on Home's update layout; the photos step still runs although the
            // content DB is skipped.
            Set<String> seen = watchSync(home, R.id.updateContentLayout);
            assertTrue(seen.toString(), seen.contains("Downloading Photos..."));
        } finally {
            api.setConfiguration(1, CONTENT_DB_VERSION, served);
        }
        // After the run Home starts the app-update dialog.
        Intent update = AppDriver.next(home.get());
        assertEquals(ApplicationUpdateDialogActivity.class.getName(), update.getComponent().getClassName());
        assertEquals(Arrays.asList("Update the app",
                "New content for this guide needs a newer version of the app. Update the app to get it.", "Later", "Update"),
                AppDriver.texts(AppDriver.start(update).get()));
        // The newer DB was not installed, so place 2090 is still missing, yet the DB status
        // reports up to date.
        assertNull(MPointOfInterest.getById(2090));
        assertEquals(ContentSyncHelper.STATUS_UP_TO_DATE, ContentSyncHelper.getInstance(home.get()).mDbStatus);
    }

    /** A week after the last update Home shows the "update available" banner and notification; Later hides both for the week. */
    @Test
    public void weeklyUpdateBanner() throws Exception {
        // An app version is stored before launch, so the splash finds one already in the
        // preferences.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("APP_VERSION", "1.0").commit();
        Activity splash = AppDriver.launch();
        // 8 × 24 × 3600 = 691200 fits in an int; multiplying it by 1000L makes the product a long,
        // 691200000 ms, so each timestamp is eight days old, more than a week.
        long lastWeek = System.currentTimeMillis() - 8 * 24 * 3600 * 1000L;
        // All three last-updated times are set back by the same amount, so none of them counts as
        // recent.
        for (String key : new String[] {"DB_LAST_UPDATED_TIME", "MAP_DB_LAST_UPDATED_TIME", "PICTURES_LAST_UPDATED_TIME"}) {
            PreferenceHelper.set(key, lastWeek);
        }
        // Home's start posts the notification; the start-up upload's end, which follows, cancels it again
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, AppDriver.next(splash)).create().start();
        NotificationManager notifications = (NotificationManager) home.get().getSystemService(Context.NOTIFICATION_SERVICE);
        // Checked before resume, while the notification posted by Home's start is still there.
        assertEquals("Content update available", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentTitle());
        // The rest of the lifecycle runs only now, after the check above.
        home.postCreate(null).resume().visible();
        AppDriver.idleSync();
        assertNull(AppDriver.next(home.get()));
        assertEquals(Arrays.asList("Content update available", "Update the guide to get the latest content.", "Download later",
                "Download now"), AppDriver.texts(home.get(), R.id.updateAvailableMessageLayout));

        home.get().findViewById(R.id.updateLater).performClick();
        AppDriver.idle();
        // Later hides the banner and cancels the notification at once.
        assertEquals(View.GONE, home.get().findViewById(R.id.updateAvailableMessageLayout).getVisibility());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        ActivityController<Activity> again = AppDriver.startHome();
        // A new Home still hides the banner, so the choice outlasts the screen.
        assertEquals(View.GONE, again.get().findViewById(R.id.updateAvailableMessageLayout).getVisibility());
    }

    /**
     * The merge: signed in, the update swaps the database after the trip is synced; the new
     * one gets the user's saves and check-ins back from the account.
     */
    @Test
    public void updateKeepsTheTrip() throws Exception {
        // Starts signed out; a save and a check-in are then made signed in, so the account holds
        // both before the update runs.
        ActivityController<Activity> home = homeUpdateLater();
        AppDriver.signInKenji();
        toggleSave(home, 3005);
        checkIn(home, 3005, "Dogu and haniwa");
        // The database name is taken before the update, so the swap can be seen afterwards as a
        // changed name.
        String oldDb = CGContext.getInstance().getCityGuideDbName();

        ActivityController<Activity> sync = openSync(home);
        sync.get().findViewById(R.id.updateButton).performClick();
        watchSync(sync, R.id.reviewsUpdateLayout);
        assertFalse(oldDb.equals(CGContext.getInstance().getCityGuideDbName()));
        // The new database holds the update's place and the save and check-in that came back from
        // the account.
        assertNotNull(MPointOfInterest.getById(2090));
        assertNotNull(MBookmark.getByEntityTypeAndTypeId(1, 3005));
        assertTrue(comments().contains("Dogu and haniwa"));
    }

    /**
     * Signed in with a token that has expired since: the account's saves can't be fetched, so
     * the update keeps the saves the old database holds and reports the step done.
     */
    @Test
    public void updateWithExpiredSignInKeepsSaves() throws Exception {
        ActivityController<Activity> home = homeUpdateLater();
        // Signs in with a token that the stub account service no longer accepts.
        UserLoginHelper.login(RuntimeEnvironment.getApplication(), "expired-token-kenji", 3600,
                new JSONObject("{\"id\":5001,\"username\":\"kenji_t\"}"));
        toggleSave(home, 3005);

        ActivityController<Activity> sync = openSync(home);
        sync.get().findViewById(R.id.updateButton).performClick();
        watchSync(sync, R.id.reviewsUpdateLayout);
        assertNotNull(MPointOfInterest.getById(2090));
        // The reviews step is reported done although the account could not be read.
        assertTrue(AppDriver.texts(sync.get(), R.id.reviewsUpdateLayout).get(1).startsWith("Updated: Today, "));
        // The save that was made locally still exists after the swap.
        assertNotNull(MBookmark.getByEntityTypeAndTypeId(1, 3005));
    }

    /**
     * Collects the comment of each check-in stored locally, in the order getListCheckIns returns
     * them.
     */
    private static List<String> comments() {
        List<String> comments = new ArrayList<String>();
        for (MCheckIn checkIn : MCheckIn.getListCheckIns()) {
            comments.add(checkIn.comment);
        }
        return comments;
    }

    /**
     * Two places saved signed out wait; signing in from the My Trip row sends them and brings
     * what the account holds from elsewhere; signed in, an unsave and a check-in go at once.
     */
    @Test
    public void syncMyTrip() throws Exception {
        // made on another device: a save of the Park Hyatt and a check-in at Tokyo Tower
        Accounts accounts = StubServers.getAccounts();
        // Signs the same user in straight on the stub servers, so the data below is made
        // server-side and not through the app.
        String token = accounts.issueToken(accounts.signIn("kenji_t", "sakura2012"));
        CityGuideServiceStub api = StubServers.getApiService();
        api.saveLocation(token, 1001);
        api.checkIn(token, 3004, "2012-05-01 10:00:00+0000", true, "Sunset from the deck", new Coordinate(35.6586, 139.7454));

        ActivityController<Activity> home = homeUpdateLater();
        toggleSave(home, 3001);
        toggleSave(home, 2002);
        // The two saves made signed out wait to be synced.
        assertEquals(2, ContentSyncHelper.getItemsToSyncCount());
        ActivityController<Activity> sync = openSync(home);
        // Signed out, the My Trip row offers sign-in instead of counts.
        assertEquals(Arrays.asList("My Trip Journal", "Sign in to sync your trip with your account.", "Sign in"),
                AppDriver.texts(sync.get(), R.id.myTripLayout));
        sync.get().findViewById(R.id.myTripLayout).performClick();
        ActivityController<Activity> login = AppDriver.open(sync);
        login.get().findViewById(R.id.signIn).performClick();
        // The web login intent is kept so its result can be returned to the login screen.
        Intent webLogin = AppDriver.next(login.get());
        AppDriver.signInKenji();
        // Clears the queue, so only the service started by the login result is counted below.
        startedServices();
        // A successful login result starts ContentSyncService, which sends the pending saves and
        // fetches the account's.
        shadowOf(login.get()).receiveResult(webLogin, Activity.RESULT_OK, null);
        assertEquals(Arrays.asList(ContentSyncService.class.getName()), startedServices());
        AppDriver.back(login, sync);
        AppDriver.idleSync();
        assertEquals(Arrays.asList("My Trip Journal", "Everything is synced."), AppDriver.texts(sync.get(), R.id.myTripLayout));
        // The server holds the two local saves plus the one made elsewhere: 3001, 2002 and 1001.
        assertTrue(api.getSaves("kenji_t").containsAll(Arrays.asList(3001, 2002, 1001)));
        assertNotNull(MBookmark.getByEntityTypeAndTypeId(1, 1001));
        assertTrue(comments().contains("Sunset from the deck"));

        AppDriver.back(sync, home);
        // Tapping the saved place a second time unsaves it; signed in, the unsave reaches the
        // server at once.
        toggleSave(home, 3001);
        assertFalse(api.getSaves("kenji_t").contains(3001));
        checkInWithPicture(home);
        List<CheckIn> sent = api.getCheckIns("kenji_t");
        // The newest check-in is the last entry in the server's list, and it carries the comment,
        // the custom place and the picture.
        CheckIn last = sent.get(sent.size() - 1);
        assertEquals("Best tonkotsu", last.comment);
        assertEquals("Kenji's ramen stall", last.customLocation.name);
        // The picture is looked up on the server by the last path segment of the check-in's
        // full-size URL.
        assertNotNull(api.getUploadedPicture(Uri.parse(last.pictures.get(0).fullsizeUrl).getLastPathSegment()));
        // Nothing is left waiting once everything has been sent.
        assertEquals(0, ContentSyncHelper.getItemsToSyncCount());
    }

    /**
     * Offline: for one run the app's API_THRIFT_URL names a closed port. Two saves and
     * a check-in's edit wait, counted on the My Trip row; the update fails with a network error
     * (and, the device offline, is not tried). The next start of Home sends them.
     */
    @Test
    public void serverUnreachableKeepsPending() throws Exception {
        ActivityController<Activity> home = homeUpdateLater();
        AppDriver.signInKenji();
        checkIn(home, 3006, "Spider sculpture");
        MCheckIn mine = MCheckIn.getListCheckIns().get(0);
        // A non-zero server id shows that the first check-in reached the server before it went
        // offline.
        assertTrue(mine.checkInServerId != 0);

        Activity splash = AppDriver.launch();
        // The URL is changed after the splash starts and before the Home it opens, so that Home
        // run reaches no server.
        CGContext.getInstance().mConfig.setProperty("API_THRIFT_URL", "http://127.0.0.1:9/thrift");
        home = AppDriver.start(AppDriver.next(splash));
        // Drains the screens Home starts, so they don't linger in its queue.
        while (AppDriver.next(home.get()) != null) {
        }
        toggleSave(home, 3007);
        toggleSave(home, 3008);
        checkIn(home, 3008, "Ueno at noon");
        home.pause().stop();
        // Opens the edit screen by the check-in's local id.
        ActivityController<Activity> edit = AppDriver.start(new Intent(home.get(), CheckInDetailActivity.class)
                .putExtra("check_in_id", mine.checkInId));
        ((TextView) edit.get().findViewById(R.id.comment)).setText("Spider sculpture at night");
        edit.get().findViewById(R.id.saveButton).performClick();
        AppDriver.back(edit, home);
        AppDriver.idleSync();

        ActivityController<Activity> sync = openSync(home);
        // Two saves (3007, 3008) and two check-ins (the new one at 3008 and the edit of the first)
        // are waiting.
        assertEquals(Arrays.asList("My Trip Journal", "2 Check-ins, 2 Saves"), AppDriver.texts(sync.get(), R.id.myTripLayout));
        // the device offline: the update is not tried
        AppDriver.online(false);
        startedServices();
        sync.get().findViewById(R.id.updateButton).performClick();
        assertEquals(Arrays.asList("You are offline", "This needs a network connection. Check your connection and try again.", "OK"),
                AppDriver.texts(ShadowAlertDialog.getLatestAlertDialog()));
        // Offline, the click shows the dialog and starts no service.
        assertTrue(startedServices().isEmpty());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        AppDriver.online(true);
        // online, the server unreachable
        sync.get().findViewById(R.id.updateButton).performClick();
        // Follows the run through the map row until the photo status ends.
        watchSync(sync, R.id.mapUpdateLayout);
        for (int row : new int[] {R.id.mapUpdateLayout, R.id.reviewsUpdateLayout}) {
            // Both the map and the reviews rows report the network error.
            assertEquals("Update Interrupted \nNetwork Error", AppDriver.texts(sync.get(), row).get(1));
        }
        // The failed run sends nothing, so the counts stay the same.
        assertEquals(Arrays.asList("My Trip Journal", "2 Check-ins, 2 Saves"), AppDriver.texts(sync.get(), R.id.myTripLayout));

        AppDriver.back(sync, home);
        // The next start of Home sends the waiting items; the count of 0 shows that all of them
        // went out.
        home = AppDriver.startHome();
        AppDriver.idleSync();
        assertEquals(0, ContentSyncHelper.getItemsToSyncCount());
        CityGuideServiceStub api = StubServers.getApiService();
        assertTrue(api.getSaves("kenji_t").containsAll(Arrays.asList(3007, 3008)));
        List<String> sent = new ArrayList<String>();
        for (CheckIn checkIn : api.getCheckIns("kenji_t")) {
            // The edited check-in is found by matching its server id, so the test can tell an edit
            // of the old check-in from a new one.
            sent.add(checkIn.objId == mine.checkInServerId ? "edited: " + checkIn.comment : checkIn.comment);
        }
        assertTrue(sent.toString(), sent.containsAll(Arrays.asList("edited: Spider sculpture at night", "Ueno at noon")));
    }
}

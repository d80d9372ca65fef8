package com.fendario.android.lib.cityguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.android.lib.map.osm.GeoPoint;
import com.android.lib.map.osm.OsmMapView;
import com.fendario.android.apps.cityguide.tokyo.AppDriver;
import com.fendario.android.lib.cityguide.activities.CheckInActivity;
import com.fendario.android.lib.cityguide.activities.CustomLocationMapActivity;
import com.fendario.android.lib.cityguide.activities.LoginFacebookActivity;
import com.fendario.android.lib.cityguide.helpers.ContentSyncHelper;
import com.fendario.android.lib.cityguide.models.MCheckIn;
import com.fendario.android.lib.cityguide.models.MPointOfInterest;
import com.fendario.android.lib.cityguide.models.MShare;
import com.fendario.android.lib.cityguide.views.HeaderView;
import com.fendario.android.lib.common.services.thrift.gen.CheckIn;
import com.fendario.android.lib.common.services.thrift.gen.ShareType;
import com.fendario.android.stubs.StubServers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/**
 * Check in from Home, at a place with a comment, a photo and Facebook, the
 * trip journal with its photos and map, a place of one's own, edit and share a
 * check-in; uploads go through ContentSyncHelper to the API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckInJobsTest {

    /**
     * The GPS fix most tests set. The pin and custom-place assertions compare coordinates against
     * it to within 1e-5 or 1e-9 degrees.
     */
    private static final double TOWER_LAT = 35.6586, TOWER_LON = 139.7454;

    /**
     * The device's media provider: Android has it scan a camera's file output (for apps that target
     * an SDK before 30) and hands the camera the Uri it answers, here the file's own; the gallery's
     * pictures, content://media/external/images/media/NAME, are NAME in the cache folder.
     */
    public static class MediaProvider extends ContentProvider {
        /**
         * Returns a bundle whose EXTRA_STREAM is a file Uri for the path passed as arg. The camera
         * therefore gets back a Uri for the very file it was asked to fill.
         */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // A new bundle is built on each call, so no state carries over between calls.
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Any path outside /external/images/media/ fails as an unknown file, just as a missing
            // file would.
            if (!uri.getPath().startsWith("/external/images/media/")) {
                throw new FileNotFoundException(uri.toString());
            }
            // The descriptor is read-only; the caller is expected to close it.
            return ParcelFileDescriptor.open(new File(RuntimeEnvironment.getApplication().getCacheDir(),
                    uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        /**
         * Returning true marks the provider as started; it holds no state to set up.
         */
        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * This method and the three after it return null or zero, so only call and openFile return
         * anything.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Runs before every test, so each test starts with the servers up, the provider registered and
     * the clock set.
     */
    @Before
    public void start() {
        // Must come before any screen starts, because sign-in and sync calls go to these servers.
        StubServers.start();
        // Registers MediaProvider under the authority "media", the host part of the gallery URIs
        // used below.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        // Moves the clock forward by the epoch milliseconds of a fixed instant. The journal dates,
        // the place screen's "checked in here" text and the sent actionTime all derive from it.
        ShadowSystemClock.advanceBy(Duration.ofMillis(Instant.parse("2012-04-05T01:00:00Z").toEpochMilli()));
    }

    // ---------------------------------------------------------------------------------------------
    // Acting as the user, the camera and the gallery

    private static Intent checkInIntent(int poiId) {
        // Opens the check-in screen for one place id, the way a place's screen would.
        return new Intent(RuntimeEnvironment.getApplication(), CheckInActivity.class).putExtra("INTENT_POI_ID", poiId);
    }

    /**
     * Idles first so that a dialog posted by the last action is shown before the latest one is
     * fetched.
     */
    private static AlertDialog dialog() {
        AppDriver.idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /**
     * Idles after the click so the button's handler and anything it posts run before the caller
     * checks.
     */
    private static void answer(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        AppDriver.idle();
    }

    /**
     * Gives the index of the first visible row containing the text, for tapping by position.
     */
    private static int rowWith(ActivityController<?> screen, String text) throws Exception {
        List<String> rows = AppDriver.rows(screen.get());
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).contains(text)) {
                return i;
            }
        }
        // Fails with the full row list, which shows what the journal held instead.
        throw new AssertionError(text + " not in " + rows);
    }

    /** A JPEG of the given size, as a camera writes it. */
    private static byte[] jpeg(int width, int height) throws Exception {
        // Only the size matters: a new BufferedImage is all black, and its dimensions drive the
        // app's resizing.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    /** Taps the photo view, picks the camera in the sources dialog, takes a picture. */
    private static void photoFromCamera(ActivityController<?> screen, View photoButton) throws Exception {
        // The current preview is saved so that awaitPreview can tell when a new one has replaced
        // it.
        Drawable before = ((ImageView) screen.get().findViewById(R.id.photo)).getDrawable();
        photoButton.performClick();
        AlertDialog sources = dialog();
        // The dialog's first text is its title; item 0 must be the camera source for the click
        // below.
        assertEquals("Add a photo from", AppDriver.texts(sources).get(0));
        assertEquals("Camera", sources.getListView().getAdapter().getItem(0));
        shadowOf(sources).clickOnItem(0);
        // The screen starts the camera for a result, and the shadow records that intent instead of
        // launching anything.
        ShadowActivity.IntentForResult camera = shadowOf(screen.get()).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes the JPEG to the path the screen passed in EXTRA_OUTPUT before delivering the
        // result, because the screen reads that file when the result arrives. 2400x1600 is
        // 3,840,000 pixels, large enough to force a resize.
        Files.write(new File(output.getPath()).toPath(), jpeg(2400, 1600));
        // The result data is null, since with EXTRA_OUTPUT the picture lives in the file and not
        // in the intent.
        shadowOf(screen.get()).receiveResult(camera.intent, Activity.RESULT_OK, null);
        awaitPreview(screen, before);
    }

    /** Taps the photo view, picks the gallery, picks picture 301 there. */
    private static void photoFromGallery(ActivityController<?> screen, View photoButton) throws Exception {
        // The same preview check as for the camera.
        Drawable before = ((ImageView) screen.get().findViewById(R.id.photo)).getDrawable();
        photoButton.performClick();
        // Item 1 of the sources dialog is the gallery.
        shadowOf(dialog()).clickOnItem(1);
        ShadowActivity.IntentForResult chooser = shadowOf(screen.get()).getNextStartedActivityForResult();
        // The screen starts a chooser, and the real pick request is wrapped inside it as
        // EXTRA_INTENT.
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT + " image/*", pick.getAction() + " " + pick.getType());
        // cacheDir/301 is the file MediaProvider.openFile serves for the Uri sent back on the next
        // line.
        Files.write(new File(RuntimeEnvironment.getApplication().getCacheDir(), "301").toPath(), jpeg(1600, 1200));
        // The result goes to the chooser intent, the one the screen started, carrying the content
        // Uri as its data.
        shadowOf(screen.get()).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/301")));
        awaitPreview(screen, before);
    }

    /**
     * Compares drawables by identity, so any new Drawable object ends the wait, even one showing
     * the same picture.
     */
    private static void awaitPreview(final ActivityController<?> screen, final Drawable before) throws Exception {
        AppDriver.idleUntil(() -> ((ImageView) screen.get().findViewById(R.id.photo)).getDrawable() != before);
    }

    // ---------------------------------------------------------------------------------------------
    // Signing in and syncing as the app does

    /** Checks in on the check-in screen as the place screen opens it, waits for the upload. */
    private static void checkIn(int poiId, String comment, boolean photo) throws Exception {
        // The screen is started directly, so the place id must be one the stub servers know.
        final ActivityController<Activity> checkIn = AppDriver.start(checkInIntent(poiId));
        ((TextView) checkIn.get().findViewById(R.id.comment)).setText(comment);
        if (photo) {
            photoFromCamera(checkIn, checkIn.get().findViewById(R.id.photo));
        }
        checkIn.get().findViewById(R.id.checkInButton).performClick();
        // The screen finishes once the check-in is saved locally; the sync that follows does the
        // upload.
        AppDriver.idleUntil(() -> checkIn.get().isFinishing());
        AppDriver.idleSync();
        // Restores the fix at the tower coordinates after each check-in.
        AppDriver.gps(TOWER_LAT, TOWER_LON);
    }

    /** The user's latest check-in the API stand-in holds (it keeps those of earlier tests too). */
    private static CheckIn stored(String username) {
        List<CheckIn> checkIns = StubServers.getApiService().getCheckIns(username);
        return checkIns.get(checkIns.size() - 1);
    }

    /**
     * Cycles home through pause, stop, restart and resume, as when the user comes back to it, then
     * opens the journal by its label.
     */
    private static ActivityController<Activity> journal(ActivityController<Activity> home) throws Exception {
        home.pause().stop().restart().resume();
        return AppDriver.open(home, "My Trip Journal");
    }

    // ---------------------------------------------------------------------------------------------
    // The jobs

    @Test
    public void checkInFromHome() throws Exception {
        // The fix must be set before home starts, because the suggestion list below is built from
        // it.
        AppDriver.gps(TOWER_LAT, TOWER_LON);
        ActivityController<Activity> home = AppDriver.home();
        home.get().findViewById(R.id.callToActionButton).performClick();
        home.get().findViewById(R.id.actionCheckInButton).performClick();
        // Signed out, the check-in action opens a sign-in prompt rather than the check-in screen.
        ActivityController<Activity> prompt = AppDriver.open(home);
        assertEquals(Arrays.asList("Sign in", "Sign in to keep your reviews, saves and check-ins.", "Sign in / Sign up", "Cancel"),
                AppDriver.texts(prompt.get()));
        AppDriver.click(prompt.get(), "Sign in / Sign up");
        // Going back to home before opening the next screen keeps AppDriver.open reading the login
        // screen that home started.
        AppDriver.back(prompt, home);
        ActivityController<Activity> login = AppDriver.open(home);
        login.get().findViewById(R.id.facebookSignIn).performClick();
        AlertDialog welcome = dialog();
        assertEquals(Arrays.asList("Welcome, Anna B! You are signed in.", "OK"), AppDriver.texts(welcome));
        // Confirming the welcome dialog completes sign-in; the check-in flow then continues from
        // home.
        answer(welcome, AlertDialog.BUTTON_POSITIVE);
        AppDriver.back(login, home);

        // With a user signed in, the same action now opens the list of nearby places.
        ActivityController<Activity> suggestions = AppDriver.open(home);
        List<String> rows = AppDriver.rows(suggestions.get());
        // The first two rows are the closest to the fix; the header text says the list is location
        // based.
        assertEquals(20, rows.size());
        assertEquals(Arrays.asList("Tokyo Tower 4-2-8 Shibakoen, Minato, Tokyo, Japan",
                "L'Atelier de Joel Robuchon 6-10-1 Roppongi, Minato, Tokyo, Japan"), rows.subList(0, 2));
        assertEquals("Places near you", ((TextView) suggestions.get().findViewById(R.id.checkInHeaderMsg)).getText().toString());

        AppDriver.header(suggestions.get()).getEditText().performClick();
        ActivityController<Activity> search = AppDriver.open(suggestions);
        ((HeaderView) search.get().findViewById(R.id.headerLayout_ref)).getEditText().setText("senso");
        final ListActivity searchList = (ListActivity) search.get();
        // The search runs asynchronously, so the test waits for both rows. The second row offers
        // the typed text as a new place.
        AppDriver.idleUntil(() -> searchList.getListAdapter().getCount() == 2);
        assertEquals(Arrays.asList("Senso-ji Temple 2-3-1 Asakusa, Taito, Tokyo, Japan", "senso Add it as a new place"), AppDriver.rows(search.get()));
        // Tapping a result returns the intent for the check-in form with the place's id, and
        // closes the search screen.
        Intent form = AppDriver.tapRow(search.get(), 0);
        assertEquals(3001, form.getIntExtra(CheckInActivity.INTENT_POI_ID, 0));
        assertTrue(search.get().isFinishing());

        final ActivityController<Activity> checkIn = AppDriver.open(search);
        assertEquals(Arrays.asList("Check in at Senso-ji Temple", "Add your thoughts here", "ON", "Check-in"), AppDriver.texts(checkIn.get()));
        checkIn.get().findViewById(R.id.checkInButton).performClick();
        AppDriver.idleUntil(() -> checkIn.get().isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Checked in at Senso-ji Temple. "));
        // The greedy regex strips everything up to the last dot, turning a name like
        // .activities.HomeActivity into HomeActivity.
        assertEquals("HomeActivity", AppDriver.next(checkIn.get()).getComponent().getShortClassName().replaceAll(".*\\.", ""));
        // The screen only saves locally; this sync is what sends the check-in, so the server is
        // checked after it.
        AppDriver.idleSync();
        assertEquals(3001, stored("travelling_anna").location.locationId);
    }

    @Test
    public void checkInAtAPlace() throws Exception {
        AppDriver.gps(TOWER_LAT, TOWER_LON);
        AppDriver.launch();
        // Signs in before the check-in screen opens, so the screen sees a signed-in user with a
        // Facebook login.
        AppDriver.signInAnna();
        final ActivityController<Activity> checkIn = AppDriver.start(checkInIntent(3005));
        ((TextView) checkIn.get().findViewById(R.id.comment)).setText("Samurai armour upstairs");
        // With a new comment typed, the hint text below the comment box stays hidden.
        assertEquals(View.GONE, checkIn.get().findViewById(R.id.commentsText1).getVisibility());
        photoFromCamera(checkIn, checkIn.get().findViewById(R.id.photo));
        // a Facebook user's first check-in: sharing on
        ToggleButton facebook = (ToggleButton) checkIn.get().findViewById(R.id.fbShare);
        assertTrue(facebook.isChecked());
        checkIn.get().findViewById(R.id.checkInButton).performClick();
        // The loading view appears at once on the tap, before any idling lets the save complete.
        assertEquals(View.VISIBLE, checkIn.get().findViewById(R.id.loading).getVisibility());
        AppDriver.idleUntil(() -> checkIn.get().isFinishing());
        AppDriver.idleSync();

        CheckIn sent = stored("travelling_anna");
        assertEquals("Samurai armour upstairs", sent.comment);
        assertEquals(3005, sent.location.locationId);
        // The expected time is ten seconds after the instant start() set, so it depends on how far
        // the idling steps before it advance the clock.
        assertEquals("2012-04-05 01:00:10+0000", sent.actionTime);
        assertEquals(1, sent.pictures.size());
        assertEquals(ShareType.FACEBOOK, sent.shareEvents.get(0).shareType);
        // The stub records each share as a line of the form "checkIn <id> by <user>".
        assertTrue(StubServers.getApiService().getShares().contains("checkIn " + sent.objId + " by travelling_anna"));
        // the upload is the resized preview (at most 1000000 pixels) the screen wrote
        byte[] picture = StubServers.getApiService().getUploadedPicture("checkin-" + sent.pictures.get(0).objId + ".jpg");
        BufferedImage image = ImageIO.read(new java.io.ByteArrayInputStream(picture));
        // The 2400x1600 capture is expected at 1200x800: half on each side, 960,000 pixels, within
        // the 1,000,000-pixel limit.
        assertEquals(1200 + "x" + 800, image.getWidth() + "x" + image.getHeight());

        // the row this screen added (the sign-in brought the account's earlier check-ins down first)
        MCheckIn local = MCheckIn.getListCheckIns().get(0);
        // The local row with the highest checkInId is taken as the newest, since earlier check-ins
        // also appear in the list.
        for (MCheckIn row : MCheckIn.getListCheckIns()) {
            local = row.checkInId > local.checkInId ? row : local;
        }
        // Loads the row's picture record; mPicture is read on the following lines.
        local.fetchPicture();
        // The server id written back to the local row shows that the sync linked the two.
        assertEquals(sent.objId, local.checkInServerId);
        assertEquals(TOWER_LAT, local.latitude, 1e-9);
        assertEquals(sent.pictures.get(0).objId, local.mPicture.mediaServerId);
        assertEquals(sent.pictures.get(0).fullsizeUrl, local.mPicture.largePicture);
        // the place's screen tells of it
        final ActivityController<Activity> place = AppDriver.start(new Intent(RuntimeEnvironment.getApplication(),
                com.fendario.android.lib.cityguide.activities.POIDetailActivity.class).putExtra("poi_id", 3005));
        // The place screen fills in its status asynchronously, so the test waits until that layout
        // is visible.
        AppDriver.idleUntil(() -> place.get().findViewById(R.id.checkInStatusLayout).getVisibility() == View.VISIBLE);
        assertEquals(Arrays.asList("You checked in here 4/5/2012"), AppDriver.visibleTexts(place.get().findViewById(R.id.checkInStatusLayout)));
    }

    @Test
    public void myTripJournal() throws Exception {
        AppDriver.gps(TOWER_LAT, TOWER_LON);
        ActivityController<Activity> home = AppDriver.home();
        // Signs in after home starts, so the journal opened later belongs to this account.
        AppDriver.signInKenji();
        checkIn(3001, "Incense smoke at dawn", true);
        // A day later, the second check-in falls on the next date and sorts first in the journal.
        ShadowSystemClock.advanceBy(Duration.ofDays(1));
        // An empty comment and no photo: its row shows only the name and the date, with no quoted
        // text.
        checkIn(3004, "", false);

        final ActivityController<Activity> journal = journal(home);
        // The rows come newest first, and a comment appears in curly quotes after the date.
        assertEquals(Arrays.asList("Tokyo Tower 4/6/2012", "Senso-ji Temple 4/5/2012 \u201CIncense smoke at dawn\u201D"), AppDriver.rows(journal.get()));
        assertEquals(Arrays.asList("Photos", "My Trip Journal", "Map"), AppDriver.visibleTexts(AppDriver.header(journal.get())));
        final ListActivity list = (ListActivity) journal.get();
        // Child 1 is the older row, the only one with a photo. Its thumbnail loads asynchronously.
        AppDriver.idleUntil(() -> ((ImageView) list.getListView().getChildAt(1).findViewById(R.id.photo)).getDrawable() != null);

        AppDriver.header(journal.get()).getLeftButton().performClick();
        ActivityController<Activity> grid = AppDriver.open(journal);
        final GridView cells = (GridView) grid.get().findViewById(R.id.gridview);
        // There is one grid cell, because only the first check-in had a photo.
        assertEquals(1, cells.getAdapter().getCount());
        shadowOf(cells).performItemClick(0);
        Intent full = AppDriver.next(grid.get());
        // The full-screen viewer gets every media id and opens at the tapped one, here the first
        // and only.
        assertEquals(full.getIntegerArrayListExtra("media_ids").get(0).intValue(), full.getIntExtra("selected_media_id", 0));
        ActivityController<Activity> gallery = AppDriver.start(full);
        assertEquals(Arrays.asList("Photo", "Close"), AppDriver.texts(gallery.get()));
        // The viewer and the grid are torn down so that the journal can resume as the foreground
        // screen.
        gallery.pause().stop().destroy();
        grid.pause().stop().destroy();
        journal.restart().resume();

        AppDriver.header(journal.get()).getRightButton().performClick();
        final ActivityController<Activity> map = AppDriver.open(journal);
        // The map screen gets window focus before its views are read.
        map.windowFocusChanged(true);
        assertTrue(AppDriver.texts(map.get()).contains("Showing Check-ins in Tokyo"));
        final OsmMapView mapView = (OsmMapView) ((ViewGroup) map.get().findViewById(R.id.mapLayout)).getChildAt(0);
        // Markers are added asynchronously; the wait ends when both check-ins have one.
        AppDriver.idleUntil(() -> mapView.getMarkers().size() == 2);
        List<String> places = new ArrayList<String>();
        for (Object marker : mapView.getMarkers()) {
            places.add(((MPointOfInterest) marker).name);
        }
        // Marker order is not fixed, so the check compares names as a set.
        assertTrue(places.containsAll(Arrays.asList("Senso-ji Temple", "Tokyo Tower")));
    }

    @Test
    public void createCustomPlaceAndViewIt() throws Exception {
        AppDriver.gps(TOWER_LAT, TOWER_LON);
        ActivityController<Activity> home = AppDriver.home();
        AppDriver.signInKenji();
        ActivityController<Activity> search = AppDriver.start(new Intent(RuntimeEnvironment.getApplication(),
                com.fendario.android.lib.cityguide.activities.CheckInInstantSearchActivity.class));
        ((HeaderView) search.get().findViewById(R.id.headerLayout_ref)).getEditText().setText("Picnic lawn");
        final ListActivity searchList = (ListActivity) search.get();
        // An unknown name gives one row: the offer to add it as a new place.
        AppDriver.idleUntil(() -> searchList.getListAdapter().getCount() == 1);
        assertEquals(Arrays.asList("Picnic lawn Add it as a new place"), AppDriver.rows(search.get()));
        AppDriver.tapRow(search.get(), 0);
        ActivityController<Activity> pin = AppDriver.open(search);
        // As on the journal's map, window focus comes before the texts are read.
        pin.windowFocusChanged(true);
        assertEquals(Arrays.asList("Map location", "Check-in", "Picnic lawn",
                "Tap and hold the map to lift the pin, then drag it to where the place is.", "I am here now"), AppDriver.texts(pin.get()));

        // a blank name is refused
        TextView name = (TextView) pin.get().findViewById(R.id.title);
        // Only spaces count as blank; the save is refused with an error dialog.
        name.setText("  ");
        AppDriver.header(pin.get()).getRightButton().performClick();
        AlertDialog error = dialog();
        assertEquals(Arrays.asList("Error", "Please enter a name for this place.", "OK"), AppDriver.texts(error));
        answer(error, AlertDialog.BUTTON_POSITIVE);
        // After the error, no screen has been started, so the form did not open.
        assertNull(AppDriver.next(pin.get()));
        name.setText("Picnic lawn");

        // dragged away, then back where the user is
        View mapView = ((ViewGroup) pin.get().findViewById(R.id.mapLayout)).getChildAt(0);
        // A drag down and to the right moves the pin south, below 35.655°, while the fix is at
        // 35.6586°.
        drag(mapView, 160, 200, 260, 320);
        assertTrue(pinAt(pin).getLatitudeE6() < 35655000);
        ActivityController<Activity> here = AppDriver.open(pin, "I am here now");
        assertTrue(AppDriver.texts(here.get()).contains("Are you at Picnic lawn now?"));
        AppDriver.click(here.get(), "Yes");
        AppDriver.back(here, pin);
        // Three seconds of idling let the pin's move back complete before its position is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // 1e-5 degrees is about a metre, so the pin must sit on the fix itself.
        assertEquals(TOWER_LAT, pinAt(pin).getLatitudeE6() / 1e6, 1e-5);
        assertEquals(TOWER_LON, pinAt(pin).getLongitudeE6() / 1e6, 1e-5);
        // A second drag, up and to the left, leaves the pin somewhere new; that point is what the
        // server should receive.
        drag(mapView, 160, 200, 100, 140);
        GeoPoint dropped = pinAt(pin);

        AppDriver.header(pin.get()).getRightButton().performClick();
        // Saving with a valid name opens the check-in form with the custom place's name and
        // coordinates as extras.
        Intent form = AppDriver.next(pin.get());
        assertEquals("Picnic lawn", form.getStringExtra(CheckInActivity.INTENT_CUSTOM_POI_NAME));
        final ActivityController<Activity> checkIn = AppDriver.start(form);
        assertEquals("Check in at Picnic lawn", AppDriver.texts(checkIn.get()).get(0));
        checkIn.get().findViewById(R.id.checkInButton).performClick();
        AppDriver.idleUntil(() -> checkIn.get().isFinishing());
        // The toast adds that this is the user's first check-in in the city.
        assertEquals("Checked in at Picnic lawn. Your first check-in in Tokyo!", ShadowToast.getTextOfLatestToast());
        AppDriver.idleSync();

        CheckIn sent = stored("kenji_t");
        // A custom place is sent as customLocation with no location, and carries the dropped pin's
        // coordinates.
        assertNull(sent.location);
        assertEquals("Picnic lawn", sent.customLocation.name);
        assertEquals(dropped.getLatitudeE6() / 1e6, sent.customLocation.location.coordinate.latitude, 1e-9);
        assertEquals(dropped.getLongitudeE6() / 1e6, sent.customLocation.location.coordinate.longitude, 1e-9);
        // The local check-in's entityId leads to the stored custom place, which now holds the
        // server's id for it.
        MPointOfInterest place = MPointOfInterest.getCustomPOIById(MCheckIn.getListCheckIns().get(0).entityId);
        assertEquals(sent.customLocation.objId, place.pointOfInterestServerId);

        // later: the journal's row, the check-in, the place
        ActivityController<Activity> journal = journal(home);
        assertEquals(Arrays.asList("Picnic lawn 4/5/2012"), AppDriver.rows(journal.get()));
        AppDriver.tapRow(journal.get(), 0);
        ActivityController<Activity> detail = AppDriver.open(journal);
        ((ViewGroup) detail.get().findViewById(R.id.poiLayout)).getChildAt(0).performClick();
        ActivityController<Activity> custom = AppDriver.open(detail);
        // The first four texts on the custom place's screen: title, name, distance from the fix,
        // and the check-in status.
        assertEquals(Arrays.asList("Picnic lawn", "Picnic lawn", "779 ft away", "You checked in here 4/5/2012"),
                AppDriver.texts(custom.get()).subList(0, 4));
    }

    @Test
    public void editCheckInAndShare() throws Exception {
        AppDriver.gps(TOWER_LAT, TOWER_LON);
        ActivityController<Activity> home = AppDriver.home();
        AppDriver.signInAnna();
        final ActivityController<Activity> checkIn = AppDriver.start(checkInIntent(3004));
        ((TextView) checkIn.get().findViewById(R.id.comment)).setText("Windy on the deck");
        // The gallery path exercises MediaProvider, and the picture uploads with the first sync.
        photoFromGallery(checkIn, checkIn.get().findViewById(R.id.photo));
        checkIn.get().findViewById(R.id.checkInButton).performClick();
        AppDriver.idleUntil(() -> checkIn.get().isFinishing());
        AppDriver.idleSync();
        // The first upload's id is kept to show below that replacing the photo removes it.
        int firstPicture = stored("travelling_anna").pictures.get(0).objId;

        // the sign-in brought down the account's check-ins of earlier runs: the row is found by its comment
        ActivityController<Activity> journal = journal(home);
        AppDriver.tapRow(journal.get(), rowWith(journal, "Windy on the deck"));
        final ActivityController<Activity> detail = AppDriver.open(journal);
        // The last five texts on the detail screen: the status line, the comment, the photo label
        // and the two buttons.
        assertEquals(Arrays.asList("You checked in here 4/5/2012", "Windy on the deck", "Photo", "Post to Facebook", "Save"),
                AppDriver.texts(detail.get()).subList(AppDriver.texts(detail.get()).size() - 5, AppDriver.texts(detail.get()).size()));
        ((TextView) detail.get().findViewById(R.id.comment)).setText("Windy on the deck, Fuji in view");
        // With a photo present, tapping the photo area asks whether to delete it rather than
        // opening the sources dialog.
        detail.get().findViewById(R.id.photoButtonLayout).performClick();
        AlertDialog delete = dialog();
        assertEquals(Arrays.asList("Delete this photo?", "Yes", "No"), AppDriver.texts(delete));
        answer(delete, AlertDialog.BUTTON_POSITIVE);
        // After the delete, the photo view is hidden until a new one is chosen.
        assertEquals(View.GONE, detail.get().findViewById(R.id.photo).getVisibility());
        // The same photo area then opens the sources dialog, and the camera is used again.
        photoFromCamera(detail, detail.get().findViewById(R.id.photoButtonLayout));
        detail.get().findViewById(R.id.saveButton).performClick();
        // Save closes the screen at once; the following sync sends the edit.
        assertTrue(detail.get().isFinishing());
        AppDriver.idleSync();

        CheckIn sent = stored("travelling_anna");
        assertEquals("Windy on the deck, Fuji in view", sent.comment);
        assertEquals(1, sent.pictures.size());
        // The server holds exactly one picture, a new one, and the old upload is gone.
        assertTrue(sent.pictures.get(0).objId != firstPicture);
        assertNull(StubServers.getApiService().getUploadedPicture("checkin-" + firstPicture + ".jpg"));

        AppDriver.back(detail, journal);
        // The row is found by its new comment, showing the journal reflects the edit.
        AppDriver.tapRow(journal.get(), rowWith(journal, "Fuji in view"));
        final ActivityController<Activity> again = AppDriver.open(journal);
        // Posting closes the screen and shows a toast; the share goes out with the next sync.
        again.get().findViewById(R.id.postToFacebookButton).performClick();
        AppDriver.idleUntil(() -> again.get().isFinishing());
        assertEquals("Sharing to Facebook\u2026", ShadowToast.getTextOfLatestToast());
        AppDriver.idleSync();
        sent = stored("travelling_anna");
        assertEquals(ShareType.FACEBOOK, sent.shareEvents.get(0).shareType);
        // Sharing leaves the picture count unchanged, so the photo is not uploaded a second time.
        assertEquals(1, sent.pictures.size());
        assertTrue(StubServers.getApiService().getShares().contains("checkIn " + sent.objId + " by travelling_anna"));
    }

    // ---------------------------------------------------------------------------------------------
    // The rules the jobs rest on

    /** Offline and signed out, Check In says a sign-in is needed; outside the city, no place is suggested. */
    @Test
    public void checkInNeedsSignInAndSuggestsByLocation() throws Exception {
        // A fix far from the tower coordinates, for which no nearby place is suggested.
        AppDriver.gps(34.6937, 135.5023);
        ActivityController<Activity> home = AppDriver.home();
        // Offline and signed out, the check-in action cannot start a sign-in.
        AppDriver.online(false);
        home.get().findViewById(R.id.callToActionButton).performClick();
        home.get().findViewById(R.id.actionCheckInButton).performClick();
        assertEquals(Arrays.asList("Sign in required", "You need a network connection to sign in.", "OK"), AppDriver.texts(dialog()));
        // Only the dialog appears; no screen is opened.
        assertNull(AppDriver.next(home.get()));

        AppDriver.online(true);
        AppDriver.signInKenji();
        home.get().findViewById(R.id.actionCheckInButton).performClick();
        ActivityController<Activity> suggestions = AppDriver.open(home);
        // Signed in at the far fix, the list is empty and the header asks the user to search.
        assertEquals(0, AppDriver.rows(suggestions.get()).size());
        assertEquals("Where are you? Search for the place.",
                ((TextView) suggestions.get().findViewById(R.id.checkInHeaderMsg)).getText().toString());
    }

    /** Signed out, the empty journal asks to sign in. */
    @Test
    public void emptyJournalAsksToSignIn() throws Exception {
        ActivityController<Activity> home = AppDriver.home();
        ActivityController<Activity> journal = journal(home);
        // Signed out, the journal shows no rows and only its sign-in prompt.
        assertEquals(0, AppDriver.rows(journal.get()).size());
        assertEquals(Arrays.asList("My Trip Journal", "Sign in to keep your reviews, saves and check-ins.", "Sign in / Sign up"),
                AppDriver.texts(journal.get()));
        journal.get().findViewById(R.id.checkInTextNoResultSignIn).performClick();
        assertEquals(LoginFacebookActivity.class.getName(), AppDriver.next(journal.get()).getComponent().getClassName());
    }

    /**
     * Leaving a started check-in asks first; a cancelled camera or Facebook sign-in changes nothing;
     * offline, the check-in waits for the next sync.
     */
    @Test
    public void checkInDiscardCancelAndOffline() throws Exception {
        AppDriver.gps(TOWER_LAT, TOWER_LON);
        ActivityController<Activity> home = AppDriver.home();
        AppDriver.signInKenji();
        // Syncing first lets the count below include the account's check-ins pulled down at
        // sign-in.
        AppDriver.idleSync();
        int before = StubServers.getApiService().getCheckIns("kenji_t").size();
        final ActivityController<Activity> checkIn = AppDriver.start(checkInIntent(3004));
        ((TextView) checkIn.get().findViewById(R.id.comment)).setText("Queue for the lift");
        checkIn.get().onBackPressed();
        AlertDialog discard = dialog();
        assertEquals(Arrays.asList("Discard this check-in?", "Discard", "Cancel"), AppDriver.texts(discard));
        // The negative button is Cancel, which keeps the screen and the typed comment.
        answer(discard, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(checkIn.get().isFinishing());

        Drawable placeholder = ((ImageView) checkIn.get().findViewById(R.id.photo)).getDrawable();
        checkIn.get().findViewById(R.id.photo).performClick();
        shadowOf(dialog()).clickOnItem(0);
        ShadowActivity.IntentForResult camera = shadowOf(checkIn.get()).getNextStartedActivityForResult();
        File capture = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // The screen creates the capture file before the camera runs.
        assertTrue(capture.exists());
        shadowOf(checkIn.get()).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
        AppDriver.idle();
        // A cancelled capture deletes that file and keeps the placeholder preview.
        assertFalse(capture.exists());
        assertEquals(placeholder, ((ImageView) checkIn.get().findViewById(R.id.photo)).getDrawable());

        // without a Facebook sign-in, the toggle opens it; cancelled, sharing stays off
        ToggleButton facebook = (ToggleButton) checkIn.get().findViewById(R.id.fbShare);
        // Without a Facebook login, the toggle starts the Facebook login screen for a result
        // instead of turning on.
        facebook.performClick();
        ShadowActivity.IntentForResult login = shadowOf(checkIn.get()).getNextStartedActivityForResult();
        assertEquals(LoginFacebookActivity.class.getName(), login.intent.getComponent().getClassName());
        shadowOf(checkIn.get()).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        // A cancelled login leaves the toggle off.
        assertFalse(facebook.isChecked());

        AppDriver.online(false);
        // Offline, the check-in is still saved and the screen closes, but the sync sends nothing.
        checkIn.get().findViewById(R.id.checkInButton).performClick();
        AppDriver.idleUntil(() -> checkIn.get().isFinishing());
        AppDriver.idleSync();
        assertEquals(before, StubServers.getApiService().getCheckIns("kenji_t").size());
        // The check-in stays in the sync queue as its single item.
        assertEquals(1, ContentSyncHelper.getItemsToSyncCount());

        AppDriver.online(true);
        // Starting the home screen online, then syncing, sends the queued check-in and empties the
        // queue.
        AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), com.fendario.android.lib.cityguide.activities.HomeActivity.class));
        AppDriver.idleSync();
        assertEquals(before + 1, StubServers.getApiService().getCheckIns("kenji_t").size());
        assertEquals("Queue for the lift", stored("kenji_t").comment);
        assertEquals(0, ContentSyncHelper.getItemsToSyncCount());
    }

    /** The same name is a match within half a mile of the pin only; Use my own checks in at the new place. */
    @Test
    public void sameNamePlaceWithinHalfAMile() throws Exception {
        // At this fix the tower is about 3.5 km north-south and 4.1 km east-west away, roughly 5.4
        // km, far beyond half a mile (about 805 m).
        AppDriver.gps(35.6900, 139.7000);
        AppDriver.home();
        AppDriver.signInKenji();
        Intent add = new Intent(RuntimeEnvironment.getApplication(), com.fendario.android.lib.cityguide.activities.AddCustomPOIMapActivity.class)
                .putExtra("INTENT_SEARCH_STRING", "Tokyo Tower");
        ActivityController<Activity> far = AppDriver.start(add);
        // With no match nearby, saving goes straight to the check-in form with the pin's
        // coordinates.
        AppDriver.header(far.get()).getRightButton().performClick();
        Intent form = AppDriver.next(far.get());
        assertEquals("CheckInActivity", form.getComponent().getShortClassName().replaceAll(".*\\.", ""));
        assertEquals(35.69, form.getDoubleExtra(CheckInActivity.INTENT_CUSTOM_POI_LAT, 0), 1e-6);

        // Now only 0.0034° of latitude, about 380 m, from the tower: within half a mile, so a
        // match is offered.
        AppDriver.gps(35.6620, 139.7454);
        ActivityController<Activity> near = AppDriver.start(add);
        AppDriver.header(near.get()).getRightButton().performClick();
        AlertDialog found = dialog();
        assertEquals("Tokyo Tower found", AppDriver.texts(found).get(0));
        // The positive answer ("Use my own") still opens the form for a new custom place at this
        // fix.
        answer(found, AlertDialog.BUTTON_POSITIVE);
        form = AppDriver.next(near.get());
        assertEquals("Tokyo Tower", form.getStringExtra(CheckInActivity.INTENT_CUSTOM_POI_NAME));
        assertEquals(35.662, form.getDoubleExtra(CheckInActivity.INTENT_CUSTOM_POI_LAT, 0), 1e-6);
    }

    /** A photo never uploaded is deleted without asking the server; Facebook needs a Facebook sign-in. */
    @Test
    public void editRules() throws Exception {
        AppDriver.gps(TOWER_LAT, TOWER_LON);
        ActivityController<Activity> home = AppDriver.home();
        AppDriver.signInKenji();
        AppDriver.idleSync();
        // Going offline before the check-in means its photo is never uploaded.
        AppDriver.online(false);
        checkIn(3001, "Lanterns", true);
        ActivityController<Activity> journal = journal(home);
        AppDriver.tapRow(journal.get(), 0);
        final ActivityController<Activity> detail = AppDriver.open(journal);
        detail.get().findViewById(R.id.photoButtonLayout).performClick();
        answer(dialog(), AlertDialog.BUTTON_POSITIVE);
        // The delete leaves no pending share for type 4 and removes the local photo file.
        assertEquals(0, MShare.fetchPendingSharesByShareEntityType(4).size());
        assertEquals(0, CGContext.getInstance().mStorageManager.mMediaDir.list().length);
        // Drains the started-activity queue, including the camera the check-in used, so the check
        // below only sees new starts.
        while (AppDriver.next(detail.get()) != null) {
            // the camera the check-in used
        }
        detail.get().findViewById(R.id.postToFacebookButton).performClick();
        AlertDialog facebook = dialog();
        assertEquals(Arrays.asList("Sign in with Facebook to share this check-in.", "OK", "Cancel"), AppDriver.texts(facebook));
        // The negative answer cancels: the screen stays and no login screen starts.
        answer(facebook, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(detail.get().isFinishing());
        assertNull(AppDriver.next(detail.get()));
        AppDriver.online(true);
        // Back from the detail screen, and the sync afterwards, leave the server with the comment
        // and no picture.
        detail.get().onBackPressed();
        AppDriver.idleSync();
        assertEquals("Lanterns", stored("kenji_t").comment);
        assertEquals(0, stored("kenji_t").pictures.size());
    }

    // ---------------------------------------------------------------------------------------------
    // The map's pin

    private static GeoPoint pinAt(ActivityController<?> screen) throws Exception {
        // Reads the screen's private mPoi field by reflection; renaming that field makes
        // getDeclaredField throw.
        Field poi = CustomLocationMapActivity.class.getDeclaredField("mPoi");
        poi.setAccessible(true);
        // The pin is the place's map marker, and its coordinate is in microdegrees (E6).
        return ((MPointOfInterest) poi.get(screen.get())).getMapMarker().getCoordinate();
    }

    /** Tap, hold and drag on the map, as a finger does. */
    private static void drag(View map, int x, int y, int toX, int toY) {
        // All three events share this down time, as one gesture does.
        long down = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding for a second before moving turns the touch into the long press that lifts the
        // pin.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Coordinates are in the view's pixels; the move and the release both land at the target
        // point.
        map.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, toX, toY, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, toX, toY, 0));
        AppDriver.idle();
    }
}

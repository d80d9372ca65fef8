/*
 * Robolectric tests that drive the Tokyo guide from its splash screen through the welcome tour,
 * Home and its options menu, Recently viewed, the About, FAQ and legal pages, feedback, sharing,
 * rating and the catalogue of other guides. Each test goes through AppDriver, and the private
 * helpers combine its calls. click taps a text and reads the started intent, menu chooses an
 * options item, open starts the next screen after stopping the one under it, and latestDialog
 * flattens the showing dialog into one string. Tests share state through the default
 * SharedPreferences and the CGContext singleton. They seed these before a launch and inspect them
 * afterwards. A screen reached with open is left with AppDriver.back(top, under), so the lower
 * controller resumes.
 */
package com.fendario.android.lib.cityguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

import com.fendario.android.apps.cityguide.tokyo.AppDriver;
import com.fendario.android.lib.cityguide.activities.HaveBeenThereActivity;
import com.fendario.android.lib.cityguide.activities.HomeActivity;
import com.fendario.android.lib.cityguide.activities.InstantSearchActivity;
import com.fendario.android.lib.cityguide.activities.LoginFacebookActivity;
import com.fendario.android.lib.cityguide.activities.OtherCityGuidesCoverFlowActivity;
import com.fendario.android.lib.cityguide.activities.OtherCityGuidesListActivity;
import com.fendario.android.lib.cityguide.activities.RecentListActivity;
import com.fendario.android.lib.cityguide.activities.WelcomeActivity;
import com.fendario.android.lib.cityguide.helpers.UserLoginHelper;
import com.fendario.android.lib.cityguide.models.MBookmark;
import com.fendario.android.lib.cityguide.models.MRecent;
import com.fendario.android.lib.cityguide.models.MUserReview;
import com.fendario.android.lib.cityguide.services.ContentSyncService;
import com.fendario.android.lib.common.io.OtherCityGuidesListItemIO;
import com.fendario.android.stubs.StubServers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The launch, the welcome tour, Home and its menu, recents, about, feedback and other guides. */
@RunWith(RobolectricTestRunner.class)
public class HomeAndLaunchJobsTest {

    /**
     * The application's default preferences. Tests seed keys such as APP_VERSION or
     * COUNT_APP_STARTED_FOR_RATING here before a launch and read them back to check what the app
     * stored.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Taps the view showing the text (or the row holding it) and returns what that started. */
    private static Intent click(Activity activity, String text) {
        // The tap must run before the started intent is read, since AppDriver.next reports what
        // the tap caused.
        AppDriver.click(activity, text);
        return AppDriver.next(activity);
    }

    /** Presses the menu key and chooses the item, as the options panel does. */
    private static Intent menu(Activity activity, int item) {
        // A down and an up KEYCODE_MENU event make the activity build its options menu, which
        // homeScreen later reads through the shadow. Only then is the item chosen by its id, as
        // the options panel would do.
        View decor = activity.getWindow().getDecorView();
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, item, 0);
        // Lets work posted by the chosen item run before the started intent is read.
        AppDriver.idle();
        return AppDriver.next(activity);
    }

    /** Opens the screen the one under it started; that one stops, as the system does. */
    private static ActivityController<Activity> open(ActivityController<?> under, Intent intent) throws Exception {
        // Pausing and stopping the lower screen matches the real lifecycle, so it resumes through
        // onStart and onResume when a test calls AppDriver.back on it.
        under.pause().stop();
        return AppDriver.start(intent);
    }

    private static String latestDialog() {
        // The shadow keeps the last dialog even after it is dismissed, hence the isShowing check.
        // The result is null when no dialog shows. Otherwise it joins title, message and button
        // texts with single spaces, for example "Error Application cannot be launched. No space
        // left on device! OK".
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() ? null : String.join(" ", AppDriver.texts(dialog));
    }

    // ----------------------------------------------------------------------------------------
    // Launch and prepare the guide
    // ----------------------------------------------------------------------------------------

    /** A first run imports the content DB (its spinner shows meanwhile), copies the map DB, then opens the welcome tour. */
    @Test
    public void launchFirstRun() throws Exception {
        // The preferences start empty, so this launch is a fresh install and runs the import.
        Activity splash = AppDriver.launch();
        assertEquals(Arrays.asList("Tokyo", "City Guide", "Updating…"), AppDriver.texts(splash));
        Intent next = AppDriver.next(splash);
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        // The splash hands over to the welcome tour and closes itself.
        assertTrue(splash.isFinishing());

        CGContext context = CGContext.getInstance();
        assertTrue(context.mIsFreshInstall);
        assertNotNull(context.mDatabaseHelper.mDb);
        // The content DB lands under the app's databases folder as city_guide.sqlite.
        assertEquals(RuntimeEnvironment.getApplication().getDatabasePath("city_guide.sqlite"), context.mDatabaseHelper.mDbPathName);
        // Read from the imported content: the city has 2 self-guided tours.
        assertEquals(2, context.mCityStats.numSelfGuidedTours);
        // A non-empty file shows the map DB was copied.
        assertTrue(context.mStorageManager.mOsmDbLightFile.length() > 0);
        // The launch records version "1.0" and stores distance unit 0. The -1 default would reveal
        // a missing key.
        assertEquals("1.0", prefs().getString("APP_VERSION", null));
        assertEquals(0, prefs().getInt("DISTANCE_UNIT", -1));
    }

    /** After an update the welcome tour shows once; the next launch of the same version opens Home, with no import. */
    @Test
    public void launchAfterUpdateThenAgain() throws Exception {
        // A stored version of "0.9" is older than the app's "1.0", so this launch counts as an
        // update. The tour shows again, but mIsFreshInstall stays false.
        prefs().edit().putString("APP_VERSION", "0.9").commit();
        assertEquals(WelcomeActivity.class.getName(), AppDriver.next(AppDriver.launch()).getComponent().getClassName());
        assertFalse(CGContext.getInstance().mIsFreshInstall);

        // APP_VERSION now reads "1.0", so this launch skips the import. The spinner is GONE and
        // Home opens directly, without the welcome-screen extra.
        Activity splash = AppDriver.launch();
        assertEquals(View.GONE, splash.findViewById(R.id.loadingSpinner).getVisibility());
        Intent next = AppDriver.next(splash);
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(next.hasExtra(HomeActivity.INTENT_CALLED_FROM_WELCOME_SCREEN));
    }

    /** A stored DB older than DB_VERSION: the next launch imports the asset again and keeps the saves. */
    @Test
    public void launchUpgradesAnOlderDatabaseKeepingSaves() throws Exception {
        // The first launch creates the DB. A bookmark (entity type 1, id 2001) and a two-line
        // draft review are then saved, so the test can check they survive a re-import.
        AppDriver.launch();
        MBookmark save = new MBookmark(2001);
        save.bookmarkEntityType = 1;
        save.saveIfNotExist();
        MUserReview draft = new MUserReview();
        draft.text = "Great ramen\nLong queue";
        draft.entityTypeId = 2001;
        draft.save();
        File old = CGContext.getInstance().mDatabaseHelper.mDbPathName;
        SQLiteDatabase db = SQLiteDatabase.openDatabase(old.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Version 0 marks the stored DB as older than the app's. The handle is closed so the next
        // launch can replace the file.
        db.setVersion(0);
        db.close();

        // On this launch the merged DB goes to a new file whose name starts with "city_guide_",
        // and the old file is removed.
        AppDriver.launch();
        File merged = CGContext.getInstance().mDatabaseHelper.mDbPathName;
        assertTrue(merged.getName().startsWith("city_guide_"));
        assertFalse(old.exists());
        assertNotNull(MBookmark.getByEntityTypeAndTypeId(1, 2001));
        // The draft text survives with its newline intact, and the title that was never set stays
        // null.
        MUserReview kept = new MUserReview().fetchAll().get(0);
        assertEquals("Great ramen\nLong queue", kept.text);
        assertNull(kept.title);
        db = SQLiteDatabase.openDatabase(merged.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // The merged file carries version 1.
        assertEquals(1, db.getVersion());
        db.close();
    }

    /** A file where the databases folder should be: the import fails, the app says it can't start. */
    @Test
    public void launchWithoutDatabase() throws Exception {
        // Removes the databases folder and puts a zero-length file at its path, so the import
        // cannot create its database there.
        File databases = RuntimeEnvironment.getApplication().getDatabasePath("city_guide.sqlite").getParentFile();
        databases.delete();
        new FileOutputStream(databases).close();

        Activity splash = AppDriver.launch();
        // After the failure no screen follows, no DB is open and APP_VERSION is not written, so
        // the next launch still finds no stored version.
        assertNull(AppDriver.next(splash));
        assertNull(CGContext.getInstance().mDatabaseHelper.mDb);
        assertNull(prefs().getString("APP_VERSION", null));
        assertEquals("Error Application cannot be launched. No space left on device! OK", latestDialog());
        // OK on the error dialog closes the splash.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        assertTrue(splash.isFinishing());
    }

    // ----------------------------------------------------------------------------------------
    // Onboarding: the welcome tour
    // ----------------------------------------------------------------------------------------

    private static Activity welcome() throws Exception {
        // A launch with no stored version, or an older one, leads to the welcome tour, and
        // starting that intent gives the tour on its first page. welcomeSignInOrOffline removes
        // APP_VERSION before calling this a second time for that reason.
        return AppDriver.start(AppDriver.next(AppDriver.launch())).get();
    }

    private static void next(Activity welcome) {
        // rightButton reads Next on the first two pages and Done on the last. The idle lets the
        // page change settle.
        welcome.findViewById(R.id.rightButton).performClick();
        AppDriver.idle();
    }

    /** Next, Next, Done: online, the sign-in prompt; Skip opens Home, flagged as coming from here. */
    @Test
    public void welcomeTour() throws Exception {
        // The first two pages share the "New features" header and differ in their title and text.
        Activity welcome = welcome();
        assertEquals(Arrays.asList("New features", "Next", "My Trip Journal", "Check in and remember all the places you visit."),
                AppDriver.texts(welcome));
        next(welcome);
        assertEquals(Arrays.asList("New features", "Next", "Sync my saves",
                "Your trip journal and saves follow you on every device."), AppDriver.texts(welcome));
        // The third page switches the header to "Sign In" and the button to "Done", and adds the
        // Facebook button.
        next(welcome);
        assertEquals(Arrays.asList("Sign In", "Done", "Sign in once and it just works.",
                "Sign in to keep your reviews, saves and check-ins.", "Sign in with Facebook"), AppDriver.texts(welcome));

        // Done while online asks for sign-in in a dialog. Its negative button is Skip.
        next(welcome);
        assertEquals("Sign in Sign in to sync your trip with your account. Sign in Skip", latestDialog());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppDriver.idle();
        Intent home = AppDriver.next(welcome);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // Home receives the flag marking that it came from the tour, and the tour closes.
        assertTrue(home.getBooleanExtra(HomeActivity.INTENT_CALLED_FROM_WELCOME_SCREEN, false));
        assertTrue(welcome.isFinishing());
    }

    /** Sign in goes to the login screen and then Home whatever its result; offline, Done goes Home. */
    @Test
    public void welcomeSignInOrOffline() throws Exception {
        // Three taps reach Done. The positive button of its dialog is Sign in, which starts the
        // login screen.
        Activity welcome = welcome();
        next(welcome);
        next(welcome);
        next(welcome);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        Intent login = AppDriver.next(welcome);
        assertEquals(LoginFacebookActivity.class.getName(), login.getComponent().getClassName());
        // A cancelled login result still leads on to Home.
        shadowOf(welcome).receiveResult(login, Activity.RESULT_CANCELED, null);
        assertEquals(HomeActivity.class.getName(), AppDriver.next(welcome).getComponent().getClassName());

        // Offline with APP_VERSION removed, the next launch shows the tour again. This time Done
        // raises no dialog and goes straight Home with the flag.
        AppDriver.online(false);
        prefs().edit().remove("APP_VERSION").commit();
        welcome = welcome();
        next(welcome);
        next(welcome);
        next(welcome);
        assertNull(latestDialog());
        assertTrue(AppDriver.next(welcome).getBooleanExtra(HomeActivity.INTENT_CALLED_FROM_WELCOME_SCREEN, false));
    }

    /** The last page's Facebook button signs in at once; after its message, Home. */
    @Test
    public void welcomeFacebookButton() throws Exception {
        StubServers.start();
        Activity welcome = welcome();
        next(welcome);
        next(welcome);
        // Two taps reach the last page, whose Facebook button signs in without the Done dialog.
        welcome.findViewById(R.id.facebookSignIn).performClick();
        AppDriver.idle();
        assertEquals("Welcome, Anna B! You are signed in. OK", latestDialog());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        // The sign-in dialog's OK leaves the user logged in.
        assertTrue(UserLoginHelper.isUserLoggedIn());
        // the trip is synced with the account
        assertEquals(ContentSyncService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        // After sign-in Home opens with the tour flag, as it does from Skip.
        Intent home = AppDriver.next(welcome);
        assertTrue(home.getBooleanExtra(HomeActivity.INTENT_CALLED_FROM_WELCOME_SCREEN, false));
    }

    // ----------------------------------------------------------------------------------------
    // Home, its menu on every screen, recently viewed
    // ----------------------------------------------------------------------------------------

    /** Home's rows follow the city's counts; "+" opens its actions; the menu and the search key work. */
    @Test
    public void homeScreen() throws Exception {
        StubServers.start();
        // The rows follow the city's counts. Share and Rate appear here but not in the third-party
        // build.
        Activity home = AppDriver.home().get();
        assertEquals(Arrays.asList("Tokyo", "Restaurants", "Hotels", "Attractions", "Suggested itineraries", "Nightlife",
                "Shopping", "Tickets & tours", "My Tokyo Trip", "My Saves", "My Trip Journal", "My Draft Reviews",
                "Learn about the city", "Background information", "Metro stations", "About City Guides",
                "Share this app", "Rate this app", "FAQ", "Feedback", "Settings / Sign in", "Legal", "Privacy", "Map",
                "Search"), AppDriver.texts(home));

        // The "+" button reveals its action buttons after a delay. Advancing the main looper 500
        // ms lets the reveal finish before the Check-in button is checked.
        home.findViewById(R.id.callToActionButton).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, home.findViewById(R.id.actionCheckInButton).getVisibility());
        assertTrue(AppDriver.texts(home).containsAll(Arrays.asList("Sync", "Write review", "Check-in")));
        // Write review starts HaveBeenThereActivity.
        home.findViewById(R.id.actionWriteReviewButton).performClick();
        assertEquals(HaveBeenThereActivity.class.getName(), AppDriver.next(home).getComponent().getClassName());

        // Menu.FIRST + 2 chooses Recently viewed, as the started RecentListActivity confirms. The
        // menu built by that key press is read below.
        Intent recents = menu(home, Menu.FIRST + 2);
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < shadowOf(home).getOptionsMenu().size(); i++) {
            items.add(shadowOf(home).getOptionsMenu().getItem(i).getTitle().toString());
        }
        assertEquals(Arrays.asList("Home", "Search", "Recently viewed", "My Saves", "Settings"), items);
        assertEquals(RecentListActivity.class.getName(), recents.getComponent().getClassName());

        // what the window calls on the search key
        home.onSearchRequested();
        // The search key leads to InstantSearchActivity.
        assertEquals(InstantSearchActivity.class.getName(), AppDriver.next(home).getComponent().getClassName());
    }

    /** Places opened show up in Recently viewed, newest first; a row opens its place again. */
    @Test
    public void recentlyViewed() throws Exception {
        ActivityController<Activity> home = AppDriver.home();
        // With nothing opened yet, Recently viewed shows only its hint text.
        ActivityController<Activity> recents = open(home, menu(home.get(), Menu.FIRST + 2));
        assertTrue(AppDriver.texts(recents.get()).contains("The places you open show up here."));
        AppDriver.back(recents, home);

        // From the Restaurants list, two places are opened in turn.
        ActivityController<Activity> list = AppDriver.list(home, "Restaurants");
        ListActivity listScreen = (ListActivity) list.get();
        for (String place : new String[] {"Ueno Yabu Soba", "Ichiran Shibuya"}) {
            // The size the log must reach after this tap. With 0 entries before the first tap it
            // waits for 1, then for 2 on the second.
            final int logged = MRecent.getRecentList(30).size() + 1;
            AppDriver.tapRow(listScreen, place);
            ActivityController<Activity> detail = AppDriver.open(list);
            // The visit is logged asynchronously, so the loop waits until the new entry is stored.
            AppDriver.idleUntil(() -> MRecent.getRecentList(30).size() == logged);
            // the log keeps the time to the second (the wall clock's)
            for (long second = System.currentTimeMillis() / 1000; second == System.currentTimeMillis() / 1000;) {
                // Sleeping in 20 ms steps until the wall-clock second changes gives the second
                // place a later timestamp. That makes the newest-first order certain, with Ichiran
                // Shibuya above Ueno Yabu Soba.
                Thread.sleep(20);
            }
            AppDriver.back(detail, list);
        }
        // the menu of a list screen
        recents = open(list, menu(listScreen, Menu.FIRST + 2));
        // Recently viewed opened from the list screen's menu, showing the same menu works there
        // too.
        ListActivity recentScreen = (ListActivity) recents.get();
        List<String> rows = AppDriver.rows(recentScreen);
        // Each row starts with the name and review count of a place, newest first.
        assertEquals(2, rows.size());
        assertTrue(rows.get(0).startsWith("Ichiran Shibuya 692 reviews"));
        assertTrue(rows.get(1).startsWith("Ueno Yabu Soba 177 reviews"));

        // a row opens its place again; saved or unsaved there, the row shows it on return
        for (int visibility : new int[] {View.VISIBLE, View.GONE}) {
            // The row passes its place id, 2002, as poi_id.
            assertEquals(2002, AppDriver.tapRow(recentScreen, "Ichiran Shibuya").getIntExtra("poi_id", 0));
            ActivityController<Activity> detail = AppDriver.open(recents);
            // The first pass saves the place and the second unsaves it, so the expected bookmark
            // visibility goes VISIBLE, then GONE.
            detail.get().findViewById(R.id.saveLayout).performClick();
            AppDriver.back(detail, recents);
            // Asking the adapter for row 0 again rebuilds it from the current data, which shows
            // whether the list picked up the change on return.
            View row = recentScreen.getListAdapter().getView(0, null, recentScreen.getListView());
            assertEquals(visibility, row.findViewById(R.id.poiBookmark).getVisibility());
        }

        // the menu's Home goes back to the Home screen below
        Intent homeAgain = menu(recentScreen, Menu.FIRST);
        // FLAG_ACTIVITY_CLEAR_TOP makes Home's menu item return to the Home already below, instead
        // of stacking a new one.
        assertEquals(HomeActivity.class.getName(), homeAgain.getComponent().getClassName());
        assertTrue((homeAgain.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    // ----------------------------------------------------------------------------------------
    // About, FAQ and legal; feedback, share and rate the app
    // ----------------------------------------------------------------------------------------

    private static String page(ActivityController<Activity> screen) {
        // The HTML the screen last gave its WebView through loadDataWithBaseURL.
        WebView web = (WebView) screen.get().findViewById(R.id.webview);
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    /** About and FAQ open the shipped pages; Legal and Privacy open the browser. */
    @Test
    public void aboutFaqLegal() throws Exception {
        Activity home = AppDriver.home().get();
        // About loads its page with the "ad" paragraph and no script hiding it.
        ActivityController<Activity> about = AppDriver.start(click(home, "About City Guides"));
        assertEquals(Arrays.asList("About City Guides"), AppDriver.texts(about.get()));
        assertTrue(page(about).contains("<p id=\"ad\">"));
        assertFalse(page(about).contains("visibility='hidden'"));
        // The FAQ page is loaded into the WebView like About.
        ActivityController<Activity> faq = AppDriver.start(click(home, "FAQ"));
        assertTrue(page(faq).contains("<h3>FAQ</h3>"));
        // Legal and Privacy start a browser intent on a web address rather than a local page.
        assertEquals("http://www.travelsite.example/pages/terms.html", click(home, "Legal").getDataString());
        assertEquals("http://www.travelsite.example/pages/privacy.html", click(home, "Privacy").getDataString());
    }

    /** A build for a third-party store (MARKET=THIRDPARTY): no Share or Rate rows, and About hides its store note. */
    @Test
    public void thirdPartyStore() throws Exception {
        // A stored "1.0" matches the app's version, so the launch goes straight to Home. mMarket
        // is set before Home starts, so its rows are built for the third-party store.
        prefs().edit().putString("APP_VERSION", "1.0").commit();
        Intent next = AppDriver.next(AppDriver.launch());
        CGContext.getInstance().mMarket = "THIRDPARTY";
        Activity home = AppDriver.start(next).get();
        // In the full list, index 15 is About City Guides and 16 and 17 are Share and Rate.
        // Without them, FAQ and Feedback follow About directly.
        assertEquals(Arrays.asList("About City Guides", "FAQ", "Feedback", "Settings / Sign in"),
                AppDriver.texts(home).subList(15, 19));
        ActivityController<Activity> about = AppDriver.start(click(home, "About City Guides"));
        // For this store the About page ends with a script that hides the "ad" paragraph.
        assertTrue(page(about).endsWith("<script language='javascript'>document.getElementById('ad').style.visibility='hidden';</script>"));
    }

    /** Feedback and Share write an e-mail; Rate this app opens the store page and ends the prompt. */
    @Test
    public void feedbackShareRate() throws Exception {
        Activity home = AppDriver.home().get();
        // The started intent carries the e-mail in EXTRA_INTENT, so the inner intent is unpacked
        // before checking address, subject and body.
        Intent feedback = click(home, "Feedback").getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, feedback.getAction());
        assertEquals(Arrays.asList("feedback@localhost"), Arrays.asList(feedback.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        assertEquals("TravelSite CityGuide Feedback [Tokyo v1.0 Android]", feedback.getStringExtra(Intent.EXTRA_SUBJECT));
        String report = feedback.getStringExtra(Intent.EXTRA_TEXT);
        // The report goes in as the failure message, so a mismatch prints the whole body.
        assertTrue(report, report.contains("\nVersion Code=1\nApplication last update date=NOT UPDATED YET"));

        // Share carries its own e-mail intent the same way, with a subject and text that ends in
        // the app's link.
        Intent share = click(home, "Share this app").getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Try Tokyo City Guide", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("http://tinyurl.com/825e8q2"));

        // Rate this app opens the store page and stores -1 in the counter, which ends the prompt.
        assertEquals("market://details?id=com.fendario.android.apps.cityguide.tokyo", click(home, "Rate this app").getDataString());
        assertEquals(-1, prefs().getInt("COUNT_APP_STARTED_FOR_RATING", 0));
    }

    /** From the second start, the 20th screen shown asks for a rating; No thanks ends it for good. */
    @Test
    public void ratePrompt() throws Exception {
        // A counter of 1 makes this the second start. screens counts Home as 1, and each FAQ visit
        // adds one. The cap of 25 ends the loop if no prompt ever comes.
        prefs().edit().putInt("COUNT_APP_STARTED_FOR_RATING", 1).putInt("AB_TESTING_USER_PREFERENCE", 1).commit();
        ActivityController<Activity> home = AppDriver.home();
        Intent prompt = null;
        int screens = 1;
        while (prompt == null && screens < 25) {
            ActivityController<Activity> faq = open(home, click(home.get(), "FAQ"));
            screens++;
            AppDriver.back(faq, home);
            // Drains every intent started on Home after returning and keeps the one titled as the
            // rating prompt.
            for (Intent started; (started = AppDriver.next(home.get())) != null;) {
                if ("Rate Tokyo City Guide".equals(started.getStringExtra("DIALOG_TITLE"))) {
                    prompt = started;
                }
            }
        }
        // The prompt comes with the 20th screen shown.
        assertEquals(20, screens);
        // The prompt is a screen of its own, opened over Home.
        ActivityController<Activity> dialog = open(home, prompt);
        assertEquals(Arrays.asList("Rate Tokyo City Guide", "If you enjoy Tokyo City Guide, please take a moment to rate it.",
                "Rate it", "No, thanks", "Remind me later"), AppDriver.texts(dialog.get()));
        // No, thanks stores -1 in the counter, so the prompt never returns.
        click(dialog.get(), "No, thanks");
        AppDriver.back(dialog, home);
        assertEquals(-1, prefs().getInt("COUNT_APP_STARTED_FOR_RATING", 0));
    }

    // ----------------------------------------------------------------------------------------
    // The other city guides' catalogue
    // ----------------------------------------------------------------------------------------

    /** Offline the shipped catalogue lists the other guides; online the server's list replaces it. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // BitmapFactory as on a device (the cover flow reads pictures being written)
    public void otherCityGuides() throws Exception {
        StubServers.start();
        // Offline, the shipped catalogue is used. The list opens from Home's "Tokyo" title row.
        ActivityController<Activity> home = AppDriver.home();
        AppDriver.online(false);
        ActivityController<Activity> listC = open(home, click(home.get(), "Tokyo"));
        ListActivity list = (ListActivity) listC.get();
        assertEquals(OtherCityGuidesListActivity.class, list.getClass());
        // Rows include section headers: "Available" above Kyoto, which is not installed here.
        assertEquals(Arrays.asList("Available", "Kyoto"), AppDriver.rows(list));
        // Offline, tapping an uninstalled guide starts nothing and shows the offline dialog
        // instead.
        assertNull(AppDriver.tapRow(list, "Kyoto"));
        assertEquals("You are offline This needs a network connection. Check your connection and try again. OK",
                latestDialog());
        AppDriver.back(listC, home);

        // online, with the Kyoto guide installed and the user in Osaka
        AppDriver.online(true);
        // Registering Kyoto's launcher activity with the package manager makes the list treat that
        // guide as installed.
        ComponentName kyoto = new ComponentName("com.fendario.android.apps.cityguide.kyoto", "com.fendario.android.lib.cityguide.activities.InitCityGuideActivity");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(kyoto);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(kyoto, launcher);
        // Coordinates in Osaka, so the Osaka row is tagged "You are here".
        AppDriver.gps(34.6937, 135.5023);
        listC = open(home, click(home.get(), "Tokyo"));
        final ListActivity online = (ListActivity) listC.get();
        // The server's list arrives asynchronously and replaces the shipped one. Waiting for 4
        // rows covers two headers and two guides.
        AppDriver.idleUntil(() -> AppDriver.rows(online).size() == 4);
        assertEquals(Arrays.asList("Installed", "Kyoto", "Available", "Osaka You are here"), AppDriver.rows(online));
        // An installed guide is launched in its own package.
        AppDriver.tapRow(online, "Kyoto");
        assertEquals("com.fendario.android.apps.cityguide.kyoto", AppDriver.next(online).getComponent().getPackageName());
        // An uninstalled guide opens its store page, with a campaign referrer appended.
        AppDriver.tapRow(online, "Osaka");
        assertEquals("market://details?id=com.fendario.android.apps.cityguide.osaka&referrer=utm_source%3DCity%2520Guides%2520Launcher"
                + "%26utm_medium%3DList%26utm_campaign%3Dlauncher", AppDriver.next(online).getDataString());

        // turned sideways, the cover flow takes over, and back
        RuntimeEnvironment.setQualifiers("+land");
        listC.configurationChange();
        Intent coverFlow = AppDriver.next(online);
        assertEquals(OtherCityGuidesCoverFlowActivity.class.getName(), coverFlow.getComponent().getClassName());
        assertTrue(online.isFinishing());
        ActivityController<Activity> flowC = AppDriver.start(coverFlow);
        final Activity flow = flowC.get();
        // The button gets its tag once the pictures are loaded. The flow then holds 2 guides and
        // selects Kyoto first.
        AppDriver.idleUntil(() -> flow.findViewById(R.id.button).getTag() != null);
        assertEquals(2, ((android.widget.AdapterView<?>) flow.findViewById(R.id.coverFlow)).getAdapter().getCount());
        assertEquals("Kyoto", ((OtherCityGuidesListItemIO) flow.findViewById(R.id.button).getTag()).mTitle);
        // The cover-flow button launches the selected guide's package.
        flow.findViewById(R.id.button).performClick();
        assertEquals("com.fendario.android.apps.cityguide.kyoto", AppDriver.next(flow).getComponent().getPackageName());
        // Back in portrait, the cover flow hands over to the list again.
        RuntimeEnvironment.setQualifiers("+port");
        flowC.configurationChange();
        assertEquals(OtherCityGuidesListActivity.class.getName(), AppDriver.next(flow).getComponent().getClassName());
    }
}

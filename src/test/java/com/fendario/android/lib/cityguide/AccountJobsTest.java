/*
 * Exercises the account features end to end under Robolectric. Before each test the local servers
 * start. Each test then launches the app to Home through AppDriver, walks to Settings and its
 * sign-in screens, and checks what the screens and dialogs show. It also checks what the app
 * stored in preferences and local model tables, and what the server recorded. Sign-in states come
 * from the UI, from writing the stored-user preference directly, or from accounts and saves seeded
 * through StubServers before launch.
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
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fendario.android.apps.cityguide.tokyo.AppDriver;
import com.fendario.android.lib.cityguide.activities.LoginFacebookActivity;
import com.fendario.android.lib.cityguide.helpers.ContentSyncHelper;
import com.fendario.android.lib.cityguide.helpers.UserLoginHelper;
import com.fendario.android.lib.cityguide.models.MBookmark;
import com.fendario.android.lib.cityguide.models.MCheckIn;
import com.fendario.android.lib.cityguide.models.MPointOfInterest;
import com.fendario.android.lib.cityguide.models.MShare;
import com.fendario.android.lib.cityguide.models.MTAUser;
import com.fendario.android.lib.common.helpers.PreferenceHelper;
import com.fendario.android.lib.common.services.thrift.gen.Coordinate;
import com.fendario.android.lib.common.services.thrift.gen.ShareType;
import com.fendario.android.stubs.Accounts;
import com.fendario.android.stubs.CityGuideServiceStub;
import com.fendario.android.stubs.StubServers;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

/** Sign in with Facebook or the platform account, sign out, the settings' toggles. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /** The system property the Facebook stand-in takes the account's token from (surefire: anna's). */
    private static final String FB_TOKEN = "com.facebook.android.stub.accessToken";

    @Before
    public void startServers() {
        // Runs before each test so the servers are up by the time AppDriver launches the app and
        // it makes its first requests.
        StubServers.start();
    }

    /** The texts of the dialog on top. */
    private static List<String> dialog() {
        // Reads the most recently shown AlertDialog, so an assertion on it belongs right after the
        // click that opened the dialog.
        return AppDriver.texts(ShadowAlertDialog.getLatestAlertDialog());
    }

    private static void ok() {
        // Presses the positive button, then idles so that whatever the click posted to the main
        // looper runs before the next step.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
    }

    private static JSONObject storedUser() throws Exception {
        // Parses the user JSON stored under the preference; callers use it only after a sign-in
        // has stored one.
        return new JSONObject((String) PreferenceHelper.get("USER_LOGGED_IN_JSON_OBJECT_V2"));
    }

    /** The user an earlier sign-in with the platform account stored. */
    private static void kenjiSignedIn(String token) {
        // Writes the preference directly, so the app starts as if this user had signed in earlier;
        // the token passed in decides whether the server later accepts the user's requests.
        PreferenceHelper.set(RuntimeEnvironment.getApplication(), "USER_LOGGED_IN_JSON_OBJECT_V2", "{\"id\":5001,"
                + "\"username\":\"kenji_t\",\"firstname\":\"Kenji\",\"lastname\":\"Tanaka\",\"token\":\"" + token
                + "\",\"expires\":2592000}");
    }

    /** Settings' account row: the sign-in screen. */
    private static ActivityController<Activity> login(ActivityController<Activity> settings) throws Exception {
        // The account row opens the sign-in screen only while nobody is signed in; with a user
        // stored, it opens the sign-out dialog instead (see logoutAndClearMyData).
        settings.get().findViewById(R.id.accountLayout).performClick();
        return AppDriver.open(settings);
    }

    /** Settings' account row, then the Facebook button; OK on the success dialog. */
    private static void signInWithFacebook(ActivityController<Activity> settings) throws Exception {
        ActivityController<Activity> login = login(settings);
        // The Facebook button signs in with the token the system property holds; idling lets the
        // sign-in finish and show its success dialog before ok() presses OK.
        login.get().findViewById(R.id.facebookSignIn).performClick();
        AppDriver.idle();
        ok();
        AppDriver.back(login, settings);
    }

    /** The OAuth page as LoginWebViewActivity loads it, its form filled and posted: the redirect, or null. */
    private static String submit(WebView web, String... fields) throws Exception {
        // The page is fetched again outside the WebView because the shadowed WebView neither
        // renders the page nor submits its form.
        String url = shadowOf(web).getLastLoadedUrl();
        String page = new String(new URL(url).openStream().readAllBytes(), "UTF-8");
        StringBuilder form = new StringBuilder();
        // Copies each name/value pair in the page's markup, such as the hidden fields the form
        // posts back; each pair is URL-encoded and ends with '&'.
        Matcher hidden = Pattern.compile("name=\"(\\w+)\" value=\"([^\"]*)\"").matcher(page);
        while (hidden.find()) {
            form.append(hidden.group(1)).append('=').append(URLEncoder.encode(hidden.group(2), "UTF-8")).append('&');
        }
        // fields alternate name and value, so submit(web, "username", "u", "password", "p") adds
        // username=u&password=p&; an odd count throws on the last name.
        for (int i = 0; i < fields.length; i += 2) {
            form.append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8")).append('&');
        }
        // Resolving the absolute path against the page URL keeps its scheme, host and port and
        // replaces only the path.
        HttpURLConnection post = (HttpURLConnection) new URL(new URL(url), "/OAuthRegistration").openConnection();
        // Redirects aren't followed so the Location header stays visible: a good login redirects
        // to the app's own scheme with an access code, and a rejected one gives no Location, so
        // null.
        post.setInstanceFollowRedirects(false);
        post.setDoOutput(true);
        post.getOutputStream().write(form.toString().getBytes("UTF-8"));
        return post.getHeaderField("Location");
    }

    @Test
    public void loginWithFacebook() throws Exception {
        Accounts accounts = StubServers.getAccounts();
        // A save made on the server before launch, used at the end to check that sign-in downloads
        // it.
        StubServers.getApiService().saveLocation(accounts.issueToken(accounts.signIn("travelling_anna", "tokyo-trip")), 2006);
        ActivityController<Activity> home = AppDriver.home();
        ActivityController<Activity> settings = AppDriver.open(home, "Settings / Sign in");
        ActivityController<Activity> login = login(settings);
        // The footer holds the two links to the platform's web sign-in page; the other sign-in
        // tests click them.
        assertTrue(AppDriver.texts(login.get(), R.id.loginFooter).containsAll(Arrays.asList("(Sign in", "Sign up)")));

        // a Facebook account no member is linked to: the platform's message, no user
        String annasToken = System.getProperty(FB_TOKEN);
        // Swapping the property makes the Facebook sign-in present an account no member is linked
        // to; the finally restores it even if the click throws, so the next attempt signs in
        // normally.
        System.setProperty(FB_TOKEN, "fb-token-of-a-stranger");
        try {
            login.get().findViewById(R.id.facebookSignIn).performClick();
            AppDriver.idle();
        } finally {
            System.setProperty(FB_TOKEN, annasToken);
        }
        assertEquals(Arrays.asList("Sign in Error", "No member is linked to this Facebook account.", "OK"), dialog());
        ok();
        assertFalse(UserLoginHelper.isUserLoggedIn());

        login.get().findViewById(R.id.facebookSignIn).performClick();
        AppDriver.idle();
        assertEquals(Arrays.asList("Welcome, Anna B! You are signed in.", "OK"), dialog());
        ok();
        // Waits for the upload and download tasks the sign-in started, so the server's saves are
        // local before the checks below.
        AppDriver.idleSync();
        assertEquals(Activity.RESULT_OK, shadowOf(login.get()).getResultCode());
        // back() hands RESULT_OK to Settings, which then resumes and shows the signed-in name on
        // the account row.
        AppDriver.back(login, settings);
        assertEquals(Arrays.asList("Anna B."), AppDriver.texts(settings.get(), R.id.accountLayout));

        JSONObject user = storedUser();
        assertEquals("travelling_anna", user.getString("username"));
        assertEquals("fb-token-anna-5002", user.getString("facebookAccessToken"));
        assertEquals(2592000, user.getLong("expires"));
        // The stored token must be one the server issued for the same account.
        assertEquals("travelling_anna", StubServers.getAccounts().getGrant(user.getString("token")).mUser.mUsername);
        assertNotNull(MTAUser.getById("TA_travelling_anna"));
        // the saves made on the server came down
        assertNotNull(MBookmark.getByEntityTypeAndTypeId(1, 2006));
    }

    @Test
    public void loginWithPlatformAccount() throws Exception {
        ActivityController<Activity> home = AppDriver.home();
        ActivityController<Activity> settings = AppDriver.open(home, "Settings / Sign in");
        ActivityController<Activity> login = login(settings);
        ActivityController<Activity> page = AppDriver.open(login, "(Sign in");
        WebView web = (WebView) page.get().findViewById(R.id.webview);

        // A wrong password gives no redirect, so null.
        assertNull(submit(web, "username", "kenji_t", "password", "sakura"));
        String redirect = submit(web, "username", "kenji_t", "password", "sakura2012");
        assertTrue(redirect, redirect.startsWith("tatokyoguide://fendario.com?access_code="));
        // The WebView client claims the redirect by returning true, and the app takes the code and
        // signs in from there; the welcome dialog comes later, hence idleUntil.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect));
        AppDriver.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(Arrays.asList("Welcome, Kenji T! You are signed in.", "OK"), dialog());
        ok();
        // The web screen returns to the sign-in screen first, and only then does the sign-in
        // screen carry RESULT_OK back to Settings.
        AppDriver.back(page, login);
        assertEquals(Activity.RESULT_OK, shadowOf(login.get()).getResultCode());
        AppDriver.back(login, settings);

        assertEquals(Arrays.asList("Kenji T."), AppDriver.texts(settings.get(), R.id.accountLayout));
        assertEquals(5001, storedUser().getInt("id"));
        assertTrue(UserLoginHelper.isUserLoggedIn());
        assertFalse(UserLoginHelper.isUserLoggedInWithFacebook());
    }

    /** A code the OAuth page gave is good once: used before, the sign-in fails. */
    @Test
    public void usedCodeIsRefused() throws Exception {
        ActivityController<Activity> home = AppDriver.home();
        ActivityController<Activity> settings = AppDriver.open(home, "Settings / Sign in");
        ActivityController<Activity> login = login(settings);
        ActivityController<Activity> page = AppDriver.open(login, "Sign up)");
        WebView web = (WebView) page.get().findViewById(R.id.webview);
        // Registers a new account through the Sign up form; its redirect carries a fresh access
        // code.
        String redirect = submit(web, "username", "mika_sato", "password", "hanami", "firstname", "mika", "lastname", "sato");
        // Exchanging the code here spends it, so the app's own exchange below is refused.
        new UserLoginHelper().getUserAuth(redirect.substring(redirect.indexOf('=') + 1));

        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect);
        AppDriver.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The refusal reaches the user as the network-error dialog; the web screen ends cancelled
        // and no user is stored.
        assertEquals(Arrays.asList("Network unavailable", "Check your connection and try again.", "OK"), dialog());
        ok();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(page.get()).getResultCode());
        assertFalse(UserLoginHelper.isUserLoggedIn());
    }

    @Test
    public void logoutAndClearMyData() throws Exception {
        Accounts accounts = StubServers.getAccounts();
        CityGuideServiceStub api = StubServers.getApiService();
        String token = accounts.issueToken(accounts.signIn("travelling_anna", "tokyo-trip"));
        Coordinate asakusa = new Coordinate(35.7148, 139.7967);
        // Seeds server-side history for the account: a check-in, a custom location with its own
        // check-in, and a save, all expected to come down on sign-in.
        api.checkIn(token, 3001, "2012-05-01 10:00:00+0000", true, "Early, before the crowds", asakusa);
        int ryokan = api.createCustomLocation(token, "Our ryokan", "2-1 Asakusa", asakusa, 1).objId;
        api.customCheckIn(token, ryokan, "2012-05-01 20:00:00+0000", true, "Home base", asakusa);
        api.saveLocation(token, 2001);

        ActivityController<Activity> home = AppDriver.home();
        ActivityController<Activity> settings = AppDriver.open(home, "Settings / Sign in");
        signInWithFacebook(settings);
        AppDriver.idleSync();
        // At least the two seeded check-ins must come down; the custom place, the save and share
        // rows arrive with them.
        assertTrue(new MCheckIn().fetchAll().size() >= 2);
        assertNotNull(MPointOfInterest.getCustomPOIByServerId(ryokan));
        assertNotNull(MBookmark.getByEntityTypeAndTypeId(1, 2001));
        assertFalse(new MShare().fetchAll().isEmpty());

        // With a user signed in, the account row opens the sign-out dialog instead of the sign-in
        // screen.
        settings.get().findViewById(R.id.accountLayout).performClick();
        assertEquals(Arrays.asList("Sign out", "Do you want to sign out?", "Yes", "No"), dialog());
        AlertDialog logout = ShadowAlertDialog.getLatestAlertDialog();
        // button1 confirms the sign-out, as the checks below show.
        logout.findViewById(R.id.button1).performClick();
        AppDriver.idle();

        assertFalse(logout.isShowing());
        assertEquals(Arrays.asList("Sign in / Sign up"), AppDriver.texts(settings.get(), R.id.accountLayout));
        // Sign-out removes the stored user, turns Facebook sharing off, and empties the local
        // bookmarks, check-ins and shares, including the custom place downloaded earlier.
        assertNull(PreferenceHelper.get("USER_LOGGED_IN_JSON_OBJECT_V2"));
        assertEquals(Boolean.FALSE, PreferenceHelper.get("FACEBOOK_SAVE_SHARE_PREFERENCE"));
        assertEquals(0, new MBookmark().fetchAll().size());
        assertEquals(0, new MCheckIn().fetchAll().size());
        assertEquals(0, new MShare().fetchAll().size());
        assertNull(MPointOfInterest.getCustomPOIByServerId(ryokan));
    }

    /** A token that expired keeps the save waiting, and signing out then warns that it would be lost. */
    @Test
    public void expiredTokenKeepsSavesWaiting() throws Exception {
        // kenji signed in a month before; his token has expired since
        kenjiSignedIn("expired-token-kenji");
        ActivityController<Activity> home = AppDriver.home();
        ActivityController<Activity> detail = AppDriver.place(home, "Restaurants", "Birdland Ginza");
        // Saves while signed in with a token the server refuses; after the sync has run, the save
        // stays queued.
        detail.get().findViewById(R.id.saveLayout).performClick();
        AppDriver.idleSync();
        assertEquals(1, ContentSyncHelper.getItemsToSyncCount());

        detail.get().findViewById(R.id.headerHomeButton).performClick();
        home = AppDriver.open(detail);
        // The row reads just "Settings" here because a user is signed in; it reads "Settings /
        // Sign in" when nobody is.
        ActivityController<Activity> settings = AppDriver.open(home, "Settings");
        settings.get().findViewById(R.id.accountLayout).performClick();
        // With items still queued, sign-out warns before it clears them.
        assertEquals(Arrays.asList("Sign out", "Some items are not synced yet. Signing out clears them.",
                "Clear data and sign out", "Cancel"), dialog());
        // button2 cancels, so the user stays signed in and the queued save survives.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.button2).performClick();
        assertTrue(UserLoginHelper.isUserLoggedIn());
        assertEquals(1, ContentSyncHelper.getItemsToSyncCount());
    }

    @Test
    public void distanceUnit() throws Exception {
        // The GPS fix comes before Home starts, so the list can show distances from it.
        AppDriver.gps(35.6900, 139.7000);
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
        ActivityController<Activity> home = AppDriver.home();
        ActivityController<Activity> settings = AppDriver.open(home, "Settings / Sign in");
        ToggleButton unit = (ToggleButton) settings.get().findViewById(R.id.unitToggleButton);
        // The toggle's text names the current unit: Miles at first, Kilometres after one click,
        // stored as DISTANCE_UNIT 1.
        assertEquals("Miles", unit.getText().toString());
        unit.performClick();
        assertEquals("Kilometres", unit.getText().toString());
        AppDriver.back(settings, home);
        assertEquals(1, PreferenceHelper.get("DISTANCE_UNIT"));

        ActivityController<Activity> list = AppDriver.list(home, "Restaurants");
        List<String> rows = AppDriver.rows(list.get());
        int sukiyabashi = -1;
        for (int i = 0; i < rows.size(); i++) {
            // Keeps the last matching index, so sukiyabashi stays -1 if no row matches, and
            // rows.get(-1) below then throws.
            sukiyabashi = rows.get(i).startsWith("Sukiyabashi Jiro Honten") ? i : sukiyabashi;
        }
        // Distances under 1 km show in metres, longer ones in km with one decimal.
        assertTrue(rows.toString(), rows.get(0).startsWith("Tsunahachi Shinjuku") && rows.get(0).endsWith(", 403 m"));
        assertTrue(rows.toString(), rows.get(sukiyabashi).endsWith(", 6.1 km"));
        AppDriver.tapRow(list.get(), sukiyabashi);
        ActivityController<Activity> detail = AppDriver.open(list);
        // The detail screen repeats the distance the row showed.
        assertEquals("6.1 km away", ((TextView) detail.get().findViewById(R.id.proximity)).getText().toString());
    }

    @Test
    public void shareSavesToFacebook() throws Exception {
        ActivityController<Activity> home = AppDriver.home();
        ActivityController<Activity> settings = AppDriver.open(home, "Settings / Sign in");
        ToggleButton share = (ToggleButton) settings.get().findViewById(R.id.fbSaveShare);
        // Off at first, because nobody is signed in.
        assertFalse(share.isChecked());

        share.performClick();
        // Switching the toggle on without a Facebook sign-in opens a prompt screen instead.
        ActivityController<Activity> prompt = AppDriver.open(settings);
        assertTrue(AppDriver.texts(prompt.get()).containsAll(Arrays.asList(
                "Sign in with Facebook to share your saves.", "Sign in with Facebook", "Cancel")));
        AppDriver.click(prompt.get(), "Sign in with Facebook");
        AppDriver.back(prompt, settings);
        // The prompt's button started the sign-in screen with its header hidden, and open() brings
        // it up here.
        ActivityController<Activity> login = AppDriver.open(settings);
        assertTrue(login.get().getIntent().getBooleanExtra(LoginFacebookActivity.INTENT_HIDE_HEADER, false));
        login.get().findViewById(R.id.facebookSignIn).performClick();
        AppDriver.idle();
        ok();
        AppDriver.idleSync();
        AppDriver.back(login, settings);
        // The toggle is on once the sign-in has succeeded; the preference is checked after leaving
        // Settings.
        assertTrue(share.isChecked());
        AppDriver.back(settings, home);
        assertEquals(Boolean.TRUE, PreferenceHelper.get("FACEBOOK_SAVE_SHARE_PREFERENCE"));

        ActivityController<Activity> detail = AppDriver.place(home, "Restaurants", "Kanda Matsuya");
        detail.get().findViewById(R.id.saveLayout).performClick();
        AppDriver.idleSync();
        // Counts share rows for entity 2005 of the Facebook type; exactly one must exist after the
        // save has synced.
        int facebookShares = 0;
        for (MShare row : new MShare().fetchAll()) {
            facebookShares += row.shareEntityId == 2005 && row.shareType == ShareType.FACEBOOK.getValue() ? 1 : 0;
        }
        assertEquals(1, facebookShares);
        // The server also recorded the save as shared by the Facebook account.
        assertTrue(StubServers.getApiService().getShares().contains("save 2005 by travelling_anna"));
    }

    /** Signed in with the platform account, not Facebook: the toggle asks for Facebook; Cancel leaves it off. */
    @Test
    public void shareSavesAsksPlatformUserForFacebook() throws Exception {
        Accounts accounts = StubServers.getAccounts();
        // Stores a user with a token the server has just issued, so the account's requests are
        // accepted.
        kenjiSignedIn(accounts.issueToken(accounts.signIn("kenji_t", "sakura2012")));
        ActivityController<Activity> home = AppDriver.home();
        ActivityController<Activity> settings = AppDriver.open(home, "Settings");
        assertEquals(Arrays.asList("Kenji T."), AppDriver.texts(settings.get(), R.id.accountLayout));
        ToggleButton share = (ToggleButton) settings.get().findViewById(R.id.fbSaveShare);
        share.performClick();
        ActivityController<Activity> prompt = AppDriver.open(settings);
        // Cancel closes the prompt without signing in, so the toggle flips back off and the
        // preference reads false.
        AppDriver.click(prompt.get(), "Cancel");
        AppDriver.back(prompt, settings);
        assertFalse(share.isChecked());
        assertEquals(Boolean.FALSE, PreferenceHelper.get("FACEBOOK_SAVE_SHARE_PREFERENCE"));
    }
}

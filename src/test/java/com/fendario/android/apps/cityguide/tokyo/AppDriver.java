package com.fendario.android.apps.cityguide.tokyo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fendario.android.lib.cityguide.CGContext;
import com.fendario.android.lib.cityguide.R;
import com.fendario.android.lib.cityguide.activities.CustomDialogActivity;
import com.fendario.android.lib.cityguide.activities.InitCityGuideActivity;
import com.fendario.android.lib.cityguide.activities.LoginFacebookActivity;
import com.fendario.android.lib.cityguide.helpers.ContentSyncHelper;
import com.fendario.android.lib.cityguide.helpers.UserLoginHelper;
import com.fendario.android.lib.cityguide.models.MNeighbourhood;
import com.fendario.android.lib.cityguide.views.HeaderActionBarView;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Drives the app under Robolectric the way the device would: the launcher Intent, the
 * background tasks, the Intents one screen starts for the next.
 */
public final class AppDriver {

    private AppDriver() {
    }

    /**
     * The app keeps singletons in static fields, and Robolectric runs each test in the same class
     * loader: these are cleared so that each test starts the app afresh, as a new process would.
     */
    private static final String[][] STATICS = {
        {"com.fendario.android.lib.cityguide.CGContext", "mCityGuideContext"},
        {"com.fendario.android.lib.common.BaseApplicationContext", "mBaseApplicationContext"},
        {"com.fendario.android.lib.cityguide.helpers.UserLoginHelper", "mUser"},
        {"com.fendario.android.lib.cityguide.helpers.ContentSyncHelper", "mContentSyncService"},
        {"com.fendario.android.lib.cityguide.helpers.SearchContextHelper", "mSearchContextHelper"},
        {"com.fendario.android.lib.cityguide.helpers.ReportIncorrectLocationHelper", "mReportWrongLocationHelper"},
        {"com.fendario.android.lib.cityguide.helpers.ReportIncorrectWikipediaArticleHelper", "mReportWrongWikipediaArticleHelper"},
        {"com.fendario.android.lib.cityguide.helpers.GoogleAnalyticsHelper", "mTracker"},
        {"com.fendario.android.lib.cityguide.helpers.GoogleAnalyticsHelper", "mAnalyticsCohortDate"},
        {"com.fendario.android.lib.cityguide.helpers.MetroIconLoaderHelper", "mTransitCachedStop"},
        {"com.fendario.android.lib.cityguide.activities.HomeActivity", "mContentUpdateDialogShowed"},
        {"com.fendario.android.lib.common.helpers.ThreadsExecutionManager", "mInstance"},
        {"com.fendario.android.lib.common.services.ServiceAsyncManager", "mServiceContext"},
        {"com.android.lib.map.osm.models.OsmModel", "mDbHelper"},
    };

    /** Clears the app's singletons (see STATICS). */
    public static void resetApp() throws Exception {
        for (String[] entry : STATICS) {
            Field field = Class.forName(entry[0]).getDeclaredField(entry[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** Runs the main looper until the condition holds (background AsyncTasks post back to it). */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting on the app");
            }
            idle();
            Thread.sleep(20);
        }
    }

    /** Runs what the main looper has queued. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Launches the manifest's launcher activity and waits until its init task has run. */
    public static InitCityGuideActivity launch() throws Exception {
        resetApp();
        // a dialog or a screen an earlier run started is not the splash's
        ShadowAlertDialog.reset();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.fendario.android.apps.cityguide.tokyo", InitCityGuideActivity.class.getName());
        final InitCityGuideActivity splash = Robolectric.buildActivity(InitCityGuideActivity.class, launcher).setup().get();
        idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null
                || ShadowAlertDialog.getLatestAlertDialog() != null);
        return splash;
    }

    /** Starts the activity that the Intent names, as the system would, and resumes it. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> start(Intent intent) throws Exception {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        return controller;
    }

    /** The next Intent the activity started. */
    public static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Home, as the app opens it once this version has run before; the prompts it opens wait to be opened. */
    public static ActivityController<Activity> startHome() throws Exception {
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("APP_VERSION", "1.0").commit();
        return start(next(launch()));
    }

    /** Home, as startHome() opens it; the prompts it opens are left unanswered. */
    public static ActivityController<Activity> home() throws Exception {
        ActivityController<Activity> home = startHome();
        while (next(home.get()) != null) {
        }
        return home;
    }

    /** Opens the screen the one under it started; the one under it stops, as the system does. */
    public static ActivityController<Activity> open(ActivityController<?> under) throws Exception {
        Intent intent = next(under.get());
        under.pause().stop();
        return start(intent);
    }

    /** Clicks the view showing the text on the screen under, then opens the screen that started. */
    public static ActivityController<Activity> open(ActivityController<?> under, String text) throws Exception {
        click(under.get(), text);
        return open(under);
    }

    /** Closes the top screen as Back does; the one under it gets the top's result if it asked for one, and resumes. */
    public static void back(ActivityController<?> top, ActivityController<?> under) {
        top.get().finish();
        top.pause().stop().destroy();
        try {
            shadowOf(under.get()).receiveResult(top.get().getIntent(), shadowOf(top.get()).getResultCode(),
                    shadowOf(top.get()).getResultIntent());
        } catch (NullPointerException notStartedForResult) {
        }
        under.restart().resume();
        idle();
    }

    /** The next screen of that class the app started; the screens started before it are passed over. */
    public static Intent started(Class<?> type) {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                return intent;
            }
        }
        return null;
    }

    /** Waits for the app to start a screen of that class, and starts it. */
    public static <T extends Activity> T opened(Class<T> type) throws Exception {
        final Intent[] intent = new Intent[1];
        idleUntil(() -> (intent[0] = started(type)) != null);
        return AppDriver.<T>start(intent[0]).get();
    }

    /** Answers the dialog screen the one under it opened with the button and hands its result back; returns what it showed. */
    public static List<String> answer(Activity under, String button) throws Exception {
        final Intent[] request = new Intent[1];
        idleUntil(() -> (request[0] = started(CustomDialogActivity.class)) != null);
        Activity dialog = start(request[0]).get();
        List<String> shown = texts(dialog);
        click(dialog, button);
        shadowOf(under).receiveResult(request[0], shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        idle();
        return shown;
    }

    /** Home's category row, then Go on its location overlay if it has one: the list, its search done. */
    public static ActivityController<Activity> list(ActivityController<Activity> home, String category) throws Exception {
        ActivityController<Activity> list = open(home, category);
        if (list.get().findViewById(R.id.goButton) != null) {
            list.get().findViewById(R.id.goButton).performClick();
            list = open(list);
        }
        rows(list.get());
        return list;
    }

    /** The place's detail screen, through the list of its category. */
    public static ActivityController<Activity> place(ActivityController<Activity> home, String category, String name)
            throws Exception {
        ActivityController<Activity> list = list(home, category);
        tapRow(list.get(), name);
        return open(list);
    }

    /** Picks the neighbourhood in the list the location overlay's "By Neighborhood..." opened. */
    public static void neighbourhood(String name) {
        ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((MNeighbourhood) list.getAdapter().getItem(i)).name)) {
                shadowOf(list).performItemClick(i);
            }
        }
    }

    /** The texts of each row of the list screen, once its search has ended. */
    public static List<String> rows(Activity screen) throws Exception {
        final ListActivity list = (ListActivity) screen;
        idleUntil(() -> list.findViewById(R.id.loading) == null || list.findViewById(R.id.loading).getVisibility() != View.VISIBLE);
        List<String> rows = new ArrayList<String>();
        ListAdapter adapter = list.getListAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            rows.add(String.join(" ", visibleTexts(adapter.getView(i, null, list.getListView()))));
        }
        return rows;
    }

    /** Taps the row at the position; returns the screen that started, left to be opened. */
    public static Intent tapRow(Activity screen, int position) {
        shadowOf(((ListActivity) screen).getListView()).performItemClick(position);
        idle();
        return shadowOf(screen).peekNextStartedActivity();
    }

    /** Taps the first row whose texts start with the text; returns the screen that started, left to be opened. */
    public static Intent tapRow(Activity screen, String text) throws Exception {
        List<String> rows = rows(screen);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).startsWith(text)) {
                return tapRow(screen, i);
            }
        }
        throw new AssertionError(text + " not in " + rows);
    }

    /** Turns the device's network on or off. */
    public static void online(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** kenji_t signs in on the platform's form; LoginWebViewActivity's calls of UserLoginHelper follow. */
    public static void signInKenji() throws Exception {
        String url = UserLoginHelper.getSignInUrl(CGContext.getInstance().mConfig.getProperty("TA_API_CLIENT_ID"));
        HttpURLConnection form = (HttpURLConnection) new URL(url).openConnection();
        form.setInstanceFollowRedirects(false);
        form.setDoOutput(true);
        form.getOutputStream().write("username=kenji_t&password=sakura2012".getBytes("UTF-8"));
        String code = Uri.parse(form.getHeaderField("Location")).getQueryParameter("access_code");
        UserLoginHelper helper = new UserLoginHelper();
        JSONObject auth = helper.getUserAuth(code);
        UserLoginHelper.login(RuntimeEnvironment.getApplication(), auth.getString("token"),
                Long.parseLong(auth.getString("expires")), helper.getUserInfo(auth.getString("token")));
    }

    /** travelling_anna signs in with Facebook on the sign-in screen, as the check-in screens open it. */
    public static void signInAnna() throws Exception {
        ActivityController<Activity> login = start(new Intent(RuntimeEnvironment.getApplication(),
                LoginFacebookActivity.class).putExtra("hide_header", true).putExtra("hide_footer", true));
        login.get().findViewById(R.id.facebookSignIn).performClick();
        idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        if (!login.get().isFinishing()) {
            throw new AssertionError("the sign-in screen stayed open");
        }
        idleSync();
    }

    /** Runs the looper until ContentSyncHelper's upload and download tasks have ended. */
    public static void idleSync() throws Exception {
        final ContentSyncHelper helper = ContentSyncHelper.getInstance(RuntimeEnvironment.getApplication());
        idleUntil(() -> {
            for (String name : new String[] {"mUploadContentTask", "mDownloadContentUpdateTask"}) {
                Field field = ContentSyncHelper.class.getDeclaredField(name);
                field.setAccessible(true);
                AsyncTask<?, ?, ?> task = (AsyncTask<?, ?, ?>) field.get(helper);
                if (task != null && task.getStatus() != AsyncTask.Status.FINISHED && !task.isCancelled()) {
                    return false;
                }
            }
            return true;
        });
        idle();
    }

    /** A GPS fix, handed over as the location manager hands it to CGLocationListenerHelper. */
    public static void gps(double lat, double lon) {
        gps(lat, lon, 20);
    }

    /** A GPS fix of that accuracy (metres). */
    public static void gps(double lat, double lon, float accuracy) {
        android.location.LocationManager manager = (android.location.LocationManager) RuntimeEnvironment
                .getApplication().getSystemService(Context.LOCATION_SERVICE);
        android.location.Location location = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(accuracy);
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(10));
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf(manager).simulateLocation(location);
        idle();
    }

    /** Clicks the view showing the text, or the nearest view holding it that takes clicks. */
    public static void click(Activity activity, String text) {
        View view = withText(activity.getWindow().getDecorView(), text);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
    }

    /** The screen's header bar. */
    public static HeaderActionBarView header(Activity screen) {
        return (HeaderActionBarView) screen.findViewById(R.id.header);
    }

    /** Clicks the view of that id. */
    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** The text view showing the text, under the view. */
    public static View withText(View view, String text) {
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

    /** The texts the screen shows. */
    public static List<String> texts(Activity screen) {
        idle();
        return visibleTexts(screen.getWindow().getDecorView());
    }

    /** The texts the dialog shows. */
    public static List<String> texts(Dialog dialog) {
        return visibleTexts(dialog.getWindow().getDecorView());
    }

    /** The texts the screen shows under the view of that id. */
    public static List<String> texts(Activity screen, int id) {
        return visibleTexts(screen.findViewById(id));
    }

    /** The texts of the visible text views under the view, in layout order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<String>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}

package com.fendario.android.apps.cityguide.tokyo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fendario.android.lib.cityguide.activities.InitCityGuideActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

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
            java.lang.reflect.Field field = Class.forName(entry[0]).getDeclaredField(entry[1]);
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
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Launches the manifest's launcher activity and waits until its init task has run. */
    public static InitCityGuideActivity launch() throws Exception {
        resetApp();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.fendario.android.apps.cityguide.tokyo", InitCityGuideActivity.class.getName());
        final InitCityGuideActivity splash = Robolectric.buildActivity(InitCityGuideActivity.class, launcher).setup().get();
        idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null
                || org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null);
        return splash;
    }

    /** Starts the activity that the Intent names, as the system would, and resumes it. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> start(Intent intent) throws Exception {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** The next Intent the activity started. */
    public static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Home, as the app opens it once this version has run before; the prompts it opens are left unanswered. */
    public static ActivityController<Activity> home() throws Exception {
        android.preference.PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication())
                .edit().putString("APP_VERSION", "1.0").commit();
        Activity splash = launch();
        ActivityController<Activity> home = start(next(splash));
        while (next(splash) != null) {
        }
        return home;
    }

    /** Opens the screen the one under it started; the one under it stops, as the system does. */
    public static ActivityController<Activity> open(ActivityController<?> under) throws Exception {
        Intent intent = next(under.get());
        under.pause().stop();
        return start(intent);
    }

    /** A GPS fix, handed over as the location manager hands it to CGLocationListenerHelper. */
    public static void gps(double lat, double lon) {
        android.location.LocationManager manager = (android.location.LocationManager) org.robolectric.RuntimeEnvironment
                .getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
        android.location.Location location = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(20);
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(10));
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf(manager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the view showing the text, or the nearest view holding it that takes clicks. */
    public static void click(Activity activity, String text) {
        View view = withText(activity.getWindow().getDecorView(), text);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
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

package com.fendario.android.lib.cityguide;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.TextView;

import com.fendario.android.apps.cityguide.tokyo.AppDriver;
import com.fendario.android.lib.cityguide.activities.POIDetailActivity;
import com.fendario.android.lib.cityguide.helpers.ContentSyncHelper;
import com.fendario.android.lib.cityguide.helpers.UserLoginHelper;
import com.fendario.android.stubs.StubServers;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest {

    @Before
    public void startServers() {
        StubServers.start();
    }

    /** Closes the top screen, handing its result to the one under it when that one asked for it. */
    private static void back(ActivityController<?> top, ActivityController<?> under) {
        ShadowActivity closed = shadowOf(top.get());
        try {
            shadowOf(under.get()).receiveResult(top.get().getIntent(), closed.getResultCode(), closed.getResultIntent());
        } catch (NullPointerException notForResult) {
        }
        top.pause().stop().destroy();
        under.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void show(String what, ActivityController<?> a) {
        System.out.println("== " + what + " " + a.get().getClass().getSimpleName() + " " + AppDriver.visibleTexts(a.get().getWindow().getDecorView()));
    }

    /** kenji_t signs in on the platform's form, then UserLoginHelper's calls, as LoginWebViewActivity makes them. */
    private static void signIn() throws Exception {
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

    /** Runs the looper until ContentSyncHelper's tasks have finished. */
    private static void idleSync() throws Exception {
        final ContentSyncHelper helper = ContentSyncHelper.getInstance(RuntimeEnvironment.getApplication());
        AppDriver.idleUntil(() -> {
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
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void explore44() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ActivityController<Activity> home = AppDriver.home();
        ActivityController<Activity> dialog = AppDriver.open(home);
        AppDriver.click(dialog.get(), "Download later");
        back(dialog, home);
        idleSync();
        for (int id : new int[] {3001, 2002}) {
            home.pause().stop();
            ActivityController<Activity> poi = AppDriver.start(new Intent(app, POIDetailActivity.class).putExtra("poi_id", id));
            poi.get().findViewById(R.id.saveLayout).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            back(poi, home);
            idleSync();
        }
        System.out.println("== pending " + ContentSyncHelper.getItemsToSyncCount());
        home.get().findViewById(R.id.callToActionButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        home.get().findViewById(R.id.actionUpdateButtonLayout).performClick();
        ActivityController<Activity> sync = AppDriver.open(home);
        show("sync", sync);
        sync.get().findViewById(R.id.myTripLayout).performClick();
        ActivityController<Activity> login = AppDriver.open(sync);
        show("login", login);
        login.get().findViewById(R.id.signIn).performClick();
        Intent web = AppDriver.next(login.get());
        System.out.println("-> " + web + " " + web.getExtras());
        signIn();
        shadowOf(login.get()).receiveResult(web, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== login finishing " + login.get().isFinishing());
        back(login, sync);
        show("sync after login", sync);
        idleSync();
        show("sync after sync", sync);
        System.out.println("== pending " + ContentSyncHelper.getItemsToSyncCount() + " stub saves " + StubServers.getApiService().getSaves("kenji_t"));
        sync.get().finish();
        back(sync, home);
        home.pause().stop();
        ActivityController<Activity> poi = AppDriver.start(new Intent(app, POIDetailActivity.class).putExtra("poi_id", 3001));
        poi.get().findViewById(R.id.checkinLayout).performClick();
        ActivityController<Activity> checkIn = AppDriver.open(poi);
        show("checkin", checkIn);
        ((TextView) checkIn.get().findViewById(R.id.comment)).setText("Lanterns at dawn");
        checkIn.get().findViewById(R.id.checkInButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        idleSync();
        AppDriver.idleUntil(() -> checkIn.get().isFinishing());
        System.out.println("== pending " + ContentSyncHelper.getItemsToSyncCount() + " stub checkins " + StubServers.getApiService().getCheckIns("kenji_t"));
        Intent i;
        while ((i = AppDriver.next(checkIn.get())) != null) System.out.println("== checkin started " + i);
    }
}

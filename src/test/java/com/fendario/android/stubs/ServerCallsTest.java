package com.fendario.android.stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fendario.android.lib.cityguide.CGContext;
import com.fendario.android.lib.cityguide.helpers.ContentSyncHelper;
import com.fendario.android.lib.cityguide.helpers.SubmitReviewHelper;
import com.fendario.android.lib.cityguide.helpers.UserLoginHelper;
import com.fendario.android.lib.cityguide.models.MPointOfInterest;
import com.fendario.android.lib.cityguide.models.MUserReview;
import com.fendario.android.lib.common.services.thrift.gen.TypeOfVisit;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's own calls reach the stub servers and get answers computed from what they sent. */
@RunWith(RobolectricTestRunner.class)
public class ServerCallsTest {

    @Before
    public void startServers() {
        StubServers.start();
    }

    /** getConfiguration(1, null, "6") names the content update and the full map, which the app loads. */
    @Test
    public void contentUpdate() throws Exception {
        final ContentSyncHelper sync = ContentSyncHelper.getInstance(CGContext.getInstance().mContext);
        assertNull(MPointOfInterest.getById(2090));
        sync.downloadContentUpdate();
        for (int i = 0; i < 3000 && sync.mPhotoStatus != ContentSyncHelper.STATUS_UP_TO_DATE
                && sync.mPhotoStatus != ContentSyncHelper.STATUS_DOWNLOAD_FAILED; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(ContentSyncHelper.STATUS_UP_TO_DATE, sync.mMapStatus);
        assertEquals(ContentSyncHelper.STATUS_UP_TO_DATE, sync.mDbStatus);
        assertEquals("Afuri Ebisu", MPointOfInterest.getById(2090).name);
    }

    /** The code the OAuth form gives is exchanged once for a token of the user who signed in. */
    @Test
    public void tokenExchange() throws Exception {
        CGContext.getInstance();
        HttpURLConnection form = (HttpURLConnection) new URL("https://www.fendario.com/OAuthRegistration").openConnection();
        form.setInstanceFollowRedirects(false);
        form.setDoOutput(true);
        form.getOutputStream().write("redirect_uri=tatokyoguide%3A%2F%2Ffendario.com&username=kenji_t&password=sakura2012"
                .getBytes("UTF-8"));
        String location = form.getHeaderField("Location");
        String code = location.substring(location.indexOf("access_code=") + "access_code=".length());

        JSONObject auth = new UserLoginHelper().getUserAuth(code);
        assertEquals("kenji_t", StubServers.getAccounts().getGrant(auth.getString("token")).mUser.mUsername);
        assertEquals("Kenji", new UserLoginHelper().getUserInfo(auth.getString("token")).getString("firstname"));
        try {
            new UserLoginHelper().getUserAuth(code);
            fail("a used code is refused");
        } catch (IOException expected) {
        }
    }

    /** writeReview stores what SubmitReviewHelper sent, and refuses a text too short. */
    @Test
    public void writeReview() throws Exception {
        CGContext context = CGContext.getInstance();
        Accounts accounts = StubServers.getAccounts();
        UserLoginHelper.login(context.mContext, accounts.issueToken(accounts.signIn("kenji_t", "sakura2012")), 3600,
                new JSONObject("{\"id\":5001,\"username\":\"kenji_t\"}"));
        MUserReview review = new MUserReview();
        review.entityTypeId = 3001;
        review.title = "Quiet at dawn";
        review.text = "We came at six in the morning and had the main hall almost to ourselves; the incense, the"
                + " lanterns and the pagoda were lovely.";
        review.rating = 5;
        review.visitType = "Couples";
        review.dateOfVisit = "Mar 2012";

        assertTrue(new SubmitReviewHelper().submitReviewForLoggedInUser(review).mSuccess);
        List<CityGuideServiceStub.Review> reviews = StubServers.getApiService().getReviews();
        CityGuideServiceStub.Review stored = reviews.get(reviews.size() - 1);
        assertEquals(3001, stored.mLocationId);
        assertEquals("2012-03-01", stored.mDateOfVisit);
        assertEquals(TypeOfVisit.COUPLES, stored.mTypeOfVisit);
        assertEquals("kenji_t", stored.mReview.username);
        assertEquals(review.text, stored.mReview.text);

        review.text = "Too short.";
        SubmitReviewHelper.SubmitReviewResult result = new SubmitReviewHelper().submitReviewForLoggedInUser(review);
        assertFalse(result.mSuccess);
        assertEquals("A review needs at least 100 characters.", result.mErrorMessage);
    }
}

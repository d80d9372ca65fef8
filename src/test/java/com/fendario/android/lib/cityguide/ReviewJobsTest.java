/*
 * Drives the app's review features under Robolectric and checks them against the stub API service
 * that StubServers starts before every test. Some tests start at Home and tap through. Others
 * start WriteReviewActivity straight from an intent with a place id and, for a draft, a review id.
 * Helpers fill the form, pick a visit type, wait for the next AlertDialog and render list rows as
 * text. State carries between steps of one test: the local MUserReview rows hold drafts, the stub
 * keeps every sent review, and AppDriver's sign-in persists. Most checks compare the stub's review
 * count before and after an action, so reviews it already holds do not matter.
 */
package com.fendario.android.lib.cityguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.fendario.android.apps.cityguide.tokyo.AppDriver;
import com.fendario.android.lib.cityguide.activities.CustomDialogActivity;
import com.fendario.android.lib.cityguide.activities.HaveBeenThereActivity;
import com.fendario.android.lib.cityguide.activities.HaveBeenThereInstantSearchActivity;
import com.fendario.android.lib.cityguide.activities.LoginFacebookActivity;
import com.fendario.android.lib.cityguide.activities.POIDetailActivity;
import com.fendario.android.lib.cityguide.activities.TextActivity;
import com.fendario.android.lib.cityguide.activities.UserReviewsListActivity;
import com.fendario.android.lib.cityguide.activities.WriteReviewActivity;
import com.fendario.android.lib.cityguide.helpers.UserLoginHelper;
import com.fendario.android.lib.cityguide.models.MPointOfInterest;
import com.fendario.android.lib.cityguide.models.MUserReview;
import com.fendario.android.lib.common.services.thrift.gen.ReviewStatusType;
import com.fendario.android.lib.common.services.thrift.gen.TypeOfVisit;
import com.fendario.android.stubs.CityGuideServiceStub;
import com.fendario.android.stubs.StubServers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Write a review, pick a place I've been to, my draft reviews, run
 * from the app's start against the server stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class ReviewJobsTest {

    /**
     * TEXT is 128 characters, so one copy clears the 100-character minimum but not the 200 that a
     * hotel needs. Those tests use text(201) instead.
     */
    private static final String TEXT = "Rich pork broth, firm noodles and a booth to ourselves. We ticked the paper"
            + " form for spice and garlic and waited twenty minutes.";

    @Before
    public void startServers() {
        StubServers.start();
    }

    /**
     * The Robolectric application serves as the Context for the intents and for
     * UserLoginHelper.login.
     */
    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * A rating of 0 leaves the bar unrated, which the screen reports as "Required: Tap a circle to
     * rate". The text comes back unchanged, and no caller here uses it.
     */
    private static String type(Activity write, String title, String text, int rating) {
        ((TextView) write.findViewById(R.id.title)).setText(title);
        ((TextView) write.findViewById(R.id.description)).setText(text);
        ((RatingBar) write.findViewById(R.id.ratingBar)).setRating(rating);
        return text;
    }

    /** Picks the visit type from the list the screen offers. */
    private static void visitType(Activity write, String type) {
        // Clicking the visit-type row opens an AlertDialog list, and the wanted label's index
        // among its visible texts is clicked. A label the dialog doesn't offer gives index -1.
        AppDriver.click(write, R.id.visitTypeLayout);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<String> types = AppDriver.visibleTexts(dialog.getListView());
        dialog.getListView().performItemClick(null, types.indexOf(type), 0);
        // Idling lets the choice reach the form before the caller reads or submits it.
        AppDriver.idle();
    }

    /** Home, the category's list, the place's row, its detail screen. */
    private static POIDetailActivity openPlace(String category, String name) throws Exception {
        // AppDriver.place goes from Home through the category list to the named row. get() returns
        // the activity that row opened.
        return (POIDetailActivity) AppDriver.place(AppDriver.home(), category, name).get();
    }

    /** The review screen as POIDetailActivity's "Write a review" opens it (a draft: with its id). */
    private static WriteReviewActivity writeReview(int poiId, int reviewId) throws Exception {
        // A reviewId of 0 starts a new review. A saved draft's userReviewId reopens that draft, as
        // draftQueuedUploaded does.
        return AppDriver.<WriteReviewActivity>start(new Intent(app(), WriteReviewActivity.class)
                .putExtra("INTENT_POI_ID", poiId).putExtra("INTENT_REVIEW_ID", reviewId)).get();
    }

    private static CityGuideServiceStub.Review lastStored() {
        // This is the newest review the stub received. Call it only after a successful submission,
        // because an empty list makes get(-1) throw.
        List<CityGuideServiceStub.Review> reviews = StubServers.getApiService().getReviews();
        return reviews.get(reviews.size() - 1);
    }

    private static AlertDialog awaitDialog(final AlertDialog before) throws Exception {
        // The comparison is by identity with the dialog that was latest before the action. Callers
        // must therefore read `before` ahead of the click, or a dialog already shown would not
        // count as new.
        AppDriver.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** A text of that many characters. */
    private static String text(int length) {
        // Three copies joined by spaces give 386 characters, so any length up to 386 works. For
        // example, text(201) is the first copy, a space and the first 72 characters of the second
        // copy.
        return (TEXT + " " + TEXT + " " + TEXT).substring(0, length);
    }

    /** Submits, agrees to the terms and waits for the answer's dialog. */
    private static AlertDialog submitAndAgree(Activity write) throws Exception {
        // This is read before the click so that awaitDialog can tell the answer's dialog from
        // older ones.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        AppDriver.click(write, R.id.submitButton);
        // The caller must already be signed in. Otherwise Agree leads to the sign-in prompt, as
        // writeAndSubmitReview shows, instead of the answer.
        AppDriver.answer(write, "Agree");
        return awaitDialog(before);
    }

    /** The sign-in that the screen asked for through LoginFacebookActivity, done and reported. */
    private static void signInAsked(Activity under) throws Exception {
        // Robolectric only records the intent to LoginFacebookActivity. The sign-in is therefore
        // done through AppDriver, and RESULT_OK is delivered back to the screen by hand so it
        // carries on.
        Intent login = AppDriver.started(LoginFacebookActivity.class);
        AppDriver.signInKenji();
        shadowOf(under).receiveResult(login, Activity.RESULT_OK, null);
    }

    @Test
    public void writeAndSubmitReview() throws Exception {
        // Counting first lets the later check expect exactly one more review, whatever the stub
        // held before.
        int sentBefore = StubServers.getApiService().getReviews().size();
        POIDetailActivity detail = openPlace("Restaurants", "Ichiran Shibuya");
        AppDriver.click(detail, R.id.writeReviewButton);
        WriteReviewActivity write = AppDriver.opened(WriteReviewActivity.class);
        // With four or more M's, SimpleDateFormat gives the full month name plus the year, which
        // is the screen's default for Month visited.
        String month = new java.text.SimpleDateFormat("MMMMM yyyy").format(new java.util.Date());
        // The defaults for a new review are "With friends" for the visit type and "OFF" for
        // Facebook posting, since no one has signed in yet.
        assertEquals(Arrays.asList("Review: Ichiran Shibuya", "Tap a circle to rate", "Month visited", month,
                "Type of visit", "With friends", "Post to Facebook", "OFF", "Save as draft", "Submit review"), AppDriver.texts(write));

        // A rating of 0 and an 11-character text fail two checks at once. Both errors show, and no
        // terms dialog (CustomDialogActivity) is started.
        type(write, "Worth the queue", "Rich broth.", 0);
        AppDriver.click(write, R.id.submitButton);
        assertTrue(AppDriver.texts(write).containsAll(Arrays.asList("Required: Tap a circle to rate", "More than 100 characters")));
        assertNull(AppDriver.started(CustomDialogActivity.class));

        // Four circles and TEXT's 128 characters pass every check for a restaurant.
        type(write, "Worth the queue", TEXT, 4);
        visitType(write, "Business");
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        AppDriver.click(write, R.id.submitButton);
        // answer returns the texts of the dialog it answers. The terms name the kind of place,
        // which is "restaurant" here.
        assertTrue(AppDriver.answer(write, "Agree").contains("I confirm that this review is my own honest opinion of this restaurant,"
                + " and that I have no personal or business tie to it."));
        // No one is signed in, so agreeing to the terms leads to a sign-in prompt before anything
        // is sent.
        assertTrue(AppDriver.answer(write, "Sign in / Sign up").contains("Sign in to keep your reviews, saves and check-ins."));
        signInAsked(write);
        // The sign-in result resumes the submission without another tap on Submit.
        AlertDialog sent = awaitDialog(before);
        assertEquals(Arrays.asList("Thank you! Your review has been sent.", "OK"), AppDriver.texts(sent));

        assertEquals(sentBefore + 1, StubServers.getApiService().getReviews().size());
        CityGuideServiceStub.Review stored = lastStored();
        // 2002 is the place opened above. The visit date is the first day of the current month,
        // because only a month and year are chosen.
        assertEquals(2002, stored.mLocationId);
        assertEquals(new java.text.SimpleDateFormat("yyyy-MM-01").format(new java.util.Date()), stored.mDateOfVisit);
        // BUSINESS comes from visitType, the username from signInKenji, and the rating from the
        // bar's 4.
        assertEquals(TypeOfVisit.BUSINESS, stored.mTypeOfVisit);
        assertEquals(Arrays.asList("kenji_t", "Worth the queue", TEXT, "4"), Arrays.asList(stored.mReview.username,
                stored.mReview.title, stored.mReview.text, String.valueOf(stored.mReview.rating)));
        // A review that was sent leaves no local draft row behind.
        assertTrue(new MUserReview().fetchAll().isEmpty());
        // Pressing OK finishes the screen and reports the submission to the caller through a
        // boolean result extra.
        sent.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        assertTrue(write.isFinishing());
        assertTrue(shadowOf(write).getResultIntent().getBooleanExtra(WriteReviewActivity.RESULT_INTENT_REVIEW_SUBMITTED, false));
    }

    /** Rating, title and text are required; the text must pass 100 characters, 200 for a hotel; Decline sends nothing. */
    @Test
    public void reviewChecks() throws Exception {
        AppDriver.home();
        int sentBefore = StubServers.getApiService().getReviews().size();
        // Place 1001 is a hotel, as its terms text shows, so its text must pass 200 characters.
        WriteReviewActivity hotel = writeReview(1001, 0);
        // An empty form shows the rating message and both the title and description errors
        // together.
        AppDriver.click(hotel, R.id.submitButton);
        assertEquals("Required: Tap a circle to rate", ((TextView) hotel.findViewById(R.id.rateMessage)).getText().toString());
        assertEquals(View.VISIBLE, hotel.findViewById(R.id.errorTitleLayout).getVisibility());
        assertEquals(View.VISIBLE, hotel.findViewById(R.id.errorDescriptionLayout).getVisibility());
        // text(200) is exactly 200 characters, and "more than" rejects it.
        type(hotel, "Views", text(200), 5);
        AppDriver.click(hotel, R.id.submitButton);
        assertTrue(AppDriver.texts(hotel).contains("More than 200 characters"));
        assertNull(AppDriver.started(CustomDialogActivity.class));
        type(hotel, "Views", text(201), 5);
        AppDriver.click(hotel, R.id.submitButton);
        // Declining still requires a 201-character text to get past the checks and reach the
        // terms.
        assertTrue(AppDriver.answer(hotel, "Decline").contains("I confirm that this review is my own honest opinion of this hotel,"
                + " and that I have no personal or business tie to it."));
        // After Decline, nothing is started and the screen stays open. The review is kept locally
        // with DRAFT status.
        assertNull(AppDriver.started(CustomDialogActivity.class));
        assertFalse(hotel.isFinishing());
        assertEquals(ReviewStatusType.DRAFT.getValue(), (int) new MUserReview().fetchAll().get(0).status);

        // Place 2003 uses the restaurant rule: 100 characters fail and 101 pass.
        WriteReviewActivity place = writeReview(2003, 0);
        type(place, "Crisp", text(100), 4);
        AppDriver.click(place, R.id.submitButton);
        assertTrue(AppDriver.texts(place).contains("More than 100 characters"));
        assertNull(AppDriver.started(CustomDialogActivity.class));
        type(place, "Crisp", text(101), 4);
        AppDriver.click(place, R.id.submitButton);
        assertTrue(AppDriver.answer(place, "Decline").contains("Decline"));
        // Neither Decline sent anything to the stub.
        assertEquals(sentBefore, StubServers.getApiService().getReviews().size());
    }

    /** A draft is saved and reopened for editing; offline it stays a draft; queued or uploaded opens read-only. */
    @Test
    public void draftQueuedUploaded() throws Exception {
        AppDriver.home();
        WriteReviewActivity write = writeReview(3001, 0);
        type(write, "Quiet at dawn", TEXT, 5);
        // Save as draft needs no rating or length checks to pass first. Its OK closes the screen.
        AppDriver.click(write, R.id.saveAsDraftButton);
        assertEquals(Arrays.asList("Saved as draft", "Your review was saved as a draft. Finish it from My Draft Reviews.", "OK"),
                AppDriver.answer(write, "OK"));
        assertTrue(write.isFinishing());
        MUserReview draft = new MUserReview().fetchAll().get(0);
        // The row stores status 0, the default visit type "With friends", entity type 0 and the
        // place id 3001.
        assertEquals(Arrays.asList("0", "Quiet at dawn", TEXT, "5", "With friends", "0", "3001"), Arrays.asList(
                String.valueOf(draft.status), draft.title, draft.text, String.valueOf(draft.rating), draft.visitType,
                String.valueOf(draft.entityType), String.valueOf(draft.entityTypeId)));

        // Reopening with the draft's id restores the form, and rating 5 shows as "Excellent".
        WriteReviewActivity again = writeReview(3001, draft.userReviewId);
        assertTrue(AppDriver.texts(again).containsAll(Arrays.asList("Excellent", "Quiet at dawn", TEXT, "Submit review")));
        ((TextView) again.findViewById(R.id.title)).setText("Quiet at six");
        // Going back with an unsaved title change asks first. Save changes updates the same row
        // instead of adding one.
        again.onBackPressed();
        assertEquals(Arrays.asList("Write review", "Your changes have not been saved.", "Save changes", "Discard changes", "Cancel"),
                AppDriver.answer(again, "Save changes"));
        AppDriver.answer(again, "OK");
        assertTrue(again.isFinishing());
        assertEquals(1, new MUserReview().fetchAll().size());
        assertEquals("Quiet at six", new MUserReview().fetchAll().get(0).title);

        // Now signed in, but offline, Submit saves the review as a draft instead of sending it.
        AppDriver.signInKenji();
        int sentBefore = StubServers.getApiService().getReviews().size();
        AppDriver.online(false);
        WriteReviewActivity offline = writeReview(3001, draft.userReviewId);
        AppDriver.click(offline, R.id.submitButton);
        assertTrue(AppDriver.answer(offline, "OK").contains("You are offline. Your review was saved as a draft; send it from"
                + " My Draft Reviews when you are back online."));
        assertTrue(offline.isFinishing());
        assertEquals(sentBefore, StubServers.getApiService().getReviews().size());
        assertEquals(ReviewStatusType.DRAFT.getValue(), (int) new MUserReview().fetchAll().get(0).status);

        // Each status is written straight into the row, and the draft is then reopened. Both
        // QUEUED_TO_SEND and UPLOADED must open without Submit and with the text and rating
        // locked.
        for (ReviewStatusType status : new ReviewStatusType[] { ReviewStatusType.QUEUED_TO_SEND, ReviewStatusType.UPLOADED }) {
            draft = new MUserReview().fetchAll().get(0);
            draft.status = status.getValue();
            draft.save();
            WriteReviewActivity readOnly = writeReview(3001, draft.userReviewId);
            assertTrue(AppDriver.texts(readOnly).contains("Quiet at six"));
            assertFalse(AppDriver.texts(readOnly).contains("Submit review"));
            // This fails if either the description or the rating bar is still enabled.
            assertFalse(readOnly.findViewById(R.id.description).isEnabled() || readOnly.findViewById(R.id.ratingBar).isEnabled());
        }
    }

    /** A token that expired since the sign-in: the server refuses it, the user signs in again, the review goes. */
    @Test
    public void expiredToken() throws Exception {
        AppDriver.home();
        // UserLoginHelper.login stores a session whose token the stub refuses, so the first send
        // fails.
        UserLoginHelper.login(app(), "expired-token-kenji", 3600, new JSONObject("{\"id\":5001,\"username\":\"kenji_t\"}"));
        int sentBefore = StubServers.getApiService().getReviews().size();
        WriteReviewActivity write = writeReview(2003, 0);
        type(write, "Crisp and light", TEXT, 4);
        // This is read before Submit, so the wait below skips the terms and sign-in dialogs and
        // ends on the result.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        AppDriver.click(write, R.id.submitButton);
        AppDriver.answer(write, "Agree");
        // After Agree, the refused token brings up a session-expired dialog instead of the result,
        // and nothing reaches the stub yet.
        assertEquals(Arrays.asList("Sign in", "Your session has expired. Please sign in again.", "Sign in / Sign up", "Cancel"),
                AppDriver.answer(write, "Sign in / Sign up"));
        assertEquals(sentBefore, StubServers.getApiService().getReviews().size());
        // After signing in again, the pending review is sent without another Submit.
        signInAsked(write);
        assertTrue(AppDriver.texts(awaitDialog(before)).contains("Thank you! Your review has been sent."));
        assertEquals(sentBefore + 1, StubServers.getApiService().getReviews().size());
        assertEquals(Arrays.asList("2003", "kenji_t"), Arrays.asList(String.valueOf(lastStored().mLocationId), lastStored().mReview.username));
    }

    /** Signed in with Facebook, sharing is on: the review is written and shared to Facebook. */
    @Test
    public void shareToFacebook() throws Exception {
        AppDriver.home();
        AppDriver.signInAnna();
        WriteReviewActivity write = writeReview(3002, 0);
        // Anna is signed in with Facebook, so the share toggle starts checked.
        assertTrue(((android.widget.ToggleButton) write.findViewById(R.id.fbShare)).isChecked());
        type(write, "Forest walk", TEXT, 5);
        submitAndAgree(write);
        CityGuideServiceStub.Review stored = lastStored();
        assertEquals(Arrays.asList("3002", "travelling_anna"), Arrays.asList(String.valueOf(stored.mLocationId), stored.mReview.username));
        // The stub records the share under the stored review's objId and the user name.
        assertTrue(StubServers.getApiService().getShares().contains("review " + stored.mReview.objId + " by travelling_anna"));
    }

    private static List<String> rows(final ListView list) throws Exception {
        // Idling first lets the adapter take in any pending load before its rows are read.
        AppDriver.idle();
        List<String> rows = new ArrayList<String>();
        // Each position is rendered with a null convertView, and its visible texts are joined by
        // spaces. The heading and footer rows therefore appear as strings too, as BEEN_THERE
        // shows.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(String.join(" ", AppDriver.visibleTexts(list.getAdapter().getView(i, null, list))));
        }
        return rows;
    }

    /**
     * Home, a walk by Senso-ji (GPS), then place pages from search results: Senso-ji once, Ichiran
     * five times, Tsunahachi three times, other places twice each.
     */
    private static ActivityController<Activity> visitPlaces(int... others) throws Exception {
        ActivityController<Activity> home = AppDriver.home();
        // The fix is placed by Senso-ji, place 3001. The wait below lasts until the location
        // recorder counts a grid cell at Senso-ji's own coordinates.
        AppDriver.gps(35.7149, 139.7966);
        final MPointOfInterest sensoji = MPointOfInterest.getById(3001);
        AppDriver.idleUntil(() -> CGContext.getInstance().mLocationListener.getUserLocationRecorder()
                .getGridCountForLocation(sensoji.latitude, sensoji.longitude) > 0);
        // Home is stopped so that each place page is started and destroyed by itself.
        home.pause().stop();
        // Place 3001 is opened once, 2002 five times and 2003 three times. Each id in others is
        // then added twice, so for example four others make 9 + 8 = 17 page views.
        List<Integer> ids = new ArrayList<Integer>(Arrays.asList(3001, 2002, 2002, 2002, 2002, 2002, 2003, 2003, 2003));
        for (int id : others) {
            ids.addAll(Arrays.asList(id, id));
        }
        for (int id : ids) {
            AppDriver.start(new Intent(app(), POIDetailActivity.class).putExtra("poi_id", id)).pause().stop().destroy();
        }
        // The wait lasts until every place visited here appears in the have-been-there data: three
        // plus one for each id in others.
        AppDriver.idleUntil(() -> com.fendario.android.lib.cityguide.models.MRecent.getHaveBeenThere(0, 0).size() == 3 + others.length);
        return home;
    }

    /**
     * The expected list, top to bottom, is the heading, Senso-ji, Ichiran, Tsunahachi and the
     * footer. Senso-ji comes first even though its page was opened only once.
     */
    private static final List<String> BEEN_THERE = Arrays.asList("Places you have been to",
            "Senso-ji Temple 2-3-1 Asakusa, Taito, Tokyo, Japan", "Ichiran Shibuya 1-22-7 Jinnan, Shibuya, Tokyo, Japan",
            "Tsunahachi Shinjuku 3-31-8 Shinjuku, Shinjuku, Tokyo, Japan", "Learn more about this list.");

    private static HaveBeenThereActivity beenThereList() throws Exception {
        HaveBeenThereActivity list = AppDriver.opened(HaveBeenThereActivity.class);
        // The rows are read only after the loading view has gone.
        AppDriver.idleUntil(() -> list.findViewById(R.id.loading).getVisibility() != View.VISIBLE);
        return list;
    }

    /** After 20 page views, with three places scored and a visit to the city, Home offers to review one. */
    @Test
    public void writeReviewPrompt() throws Exception {
        ActivityController<Activity> home = visitPlaces(3004, 3005, 3006, 3009);
        home.restart().resume();
        // The 17 page views from visitPlaces read 18 once Home resumes. At that count no prompt
        // has been started yet.
        AppDriver.idleUntil(() -> CGContext.getInstance().mWriteReviewPromptHelper.mAppPageViewCount == 18);
        assertNull(AppDriver.started(CustomDialogActivity.class));
        home.pause().stop();
        // Two more views of place 3010 bring the count to the 20 the prompt waits for.
        AppDriver.start(new Intent(app(), POIDetailActivity.class).putExtra("poi_id", 3010)).pause().stop().destroy();
        AppDriver.start(new Intent(app(), POIDetailActivity.class).putExtra("poi_id", 3010)).pause().stop().destroy();
        home.restart().resume();
        assertEquals(Arrays.asList("Write a review", "You have been to some places in the city. Would you like to review one?",
                "OK", "Not now"), AppDriver.answer(home.get(), "OK"));
        assertEquals(BEEN_THERE, rows(beenThereList().getListView()));
        // After the prompt is answered, the counter is reset to -1.
        assertEquals(-1, CGContext.getInstance().mWriteReviewPromptHelper.mAppPageViewCount);
    }

    /** Home "+", Write Review: the places ranked; the footer explains; a row or a search result opens the review. */
    @Test
    public void pickPlaceIveBeenTo() throws Exception {
        ActivityController<Activity> home = visitPlaces(3004);
        home.restart().resume();
        // The "+" button reveals the action menu, and Write Review is tapped there.
        AppDriver.click(home.get(), R.id.callToActionButton);
        AppDriver.click(home.get(), R.id.actionWriteReviewButton);
        HaveBeenThereActivity list = beenThereList();
        ListView rows = list.getListView();
        assertEquals(BEEN_THERE, rows(rows));

        // The footer row opens a TextActivity that explains the list.
        AppDriver.click(list, "Learn more about this list.");
        assertEquals(Arrays.asList("Learn more", "About this list", app().getString(R.string.learn_more_about_this_list_text)),
                AppDriver.texts(AppDriver.opened(TextActivity.class)));

        // Position 2 is Ichiran, since position 0 is the heading, so the review opens for 2002.
        rows.performItemClick(null, 2, 2);
        assertEquals(2002, AppDriver.started(WriteReviewActivity.class).getIntExtra("INTENT_POI_ID", 0));
        // A long press on the same row offers Remove, and the list rows no longer show Ichiran
        // once it is chosen.
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, 2, 2);
        AlertDialog remove = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Remove", remove.getListView().getAdapter().getItem(0));
        remove.getListView().performItemClick(null, 0, 0);
        assertFalse(rows(rows).contains(BEEN_THERE.get(2)));
        assertEquals(2, com.fendario.android.lib.cityguide.models.MRecent.getHaveBeenThere(3, 20).size());
        // Three long presses on the heading row make Senso-ji's row end with its id, its type and
        // a pair of coordinates.
        for (int i = 0; i < 3; i++) {
            rows.getAdapter().getView(0, null, rows).performLongClick();
        }
        assertTrue(rows(rows).get(1).endsWith("id 3001, type 4, 35.7148, 139.7967"));

        // Tapping the header's edit text only records the search intent. That intent is then
        // started by hand so the search can run.
        AppDriver.header(list).getEditText().performClick();
        Intent request = AppDriver.started(HaveBeenThereInstantSearchActivity.class);
        final HaveBeenThereInstantSearchActivity search = AppDriver.<HaveBeenThereInstantSearchActivity>start(request).get();
        assertEquals("Search for a place to review", search.getIntent().getStringExtra(HaveBeenThereInstantSearchActivity.INTENT_QUERY_TEXT_HINT));
        ((com.fendario.android.lib.cityguide.views.HeaderView) search.findViewById(R.id.headerLayout_ref)).getEditText().setText("tower");
        AppDriver.idleUntil(() -> search.getListAdapter().getCount() > 0);
        assertEquals(Arrays.asList("Tokyo Tower 4-2-8 Shibakoen, Minato, Tokyo, Japan"), rows(search.getListView()));
        // Choosing the result opens the review for 3004.
        search.getListView().performItemClick(null, 0, 0);
        assertEquals(3004, AppDriver.started(WriteReviewActivity.class).getIntExtra("INTENT_POI_ID", 0));
        ((com.fendario.android.lib.cityguide.views.HeaderView) search.findViewById(R.id.headerLayout_ref)).getEditText()
                .onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        shadowOf(list).receiveResult(request, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        AppDriver.idle();
        assertTrue(AppDriver.texts(list).containsAll(Arrays.asList("tower", "Tokyo Tower")));
        assertFalse(AppDriver.texts(list).contains("Senso-ji Temple"));
    }

    /** My Draft Reviews lists the drafts with their count on Home; a tap reopens one, a long press deletes it. */
    @Test
    public void myDraftReviews() throws Exception {
        ActivityController<Activity> home = AppDriver.home();
        // Home is stopped while the drafts are saved, so that resuming it refreshes the draft
        // count.
        home.pause().stop();
        WriteReviewActivity write = writeReview(2002, 0);
        type(write, "Worth the queue", TEXT, 4);
        AppDriver.click(write, R.id.saveAsDraftButton);
        AppDriver.answer(write, "OK");
        write = writeReview(3001, 0);
        // A rating of 0 and a short text still save as a draft, because the checks apply only to
        // Submit.
        type(write, "Quiet at dawn", "Lanterns and incense.", 0);
        AppDriver.click(write, R.id.saveAsDraftButton);
        AppDriver.answer(write, "OK");
        home.restart().resume();
        final View row = (View) AppDriver.withText(home.get().getWindow().getDecorView(), "My Draft Reviews").getParent();
        // The wait lasts until the count on the My Draft Reviews row reads 2.
        AppDriver.idleUntil(() -> "2".equals(((TextView) row.findViewById(R.id.textRight)).getText().toString()));

        AppDriver.click(home.get(), "My Draft Reviews");
        UserReviewsListActivity list = AppDriver.opened(UserReviewsListActivity.class);
        ListView rows = list.getListView();
        // Senso-ji, saved second, is listed above Ichiran, and its rating of 0 shows as "Not
        // rated". Both rows expect the newest draft's date.
        assertEquals(Arrays.asList("Draft Senso-ji Temple Not rated: \u201cQuiet at dawn\u201d " + draft().userReviewDate,
                "Draft Ichiran Shibuya Rated: \u201cWorth the queue\u201d " + draft().userReviewDate), rows(rows));
        // Tapping row 0 reopens the newest draft by its userReviewId.
        rows.performItemClick(null, 0, 0);
        Intent reopen = AppDriver.started(WriteReviewActivity.class);
        assertEquals(draft().userReviewId, reopen.getIntExtra("INTENT_REVIEW_ID", 0));
        assertTrue(AppDriver.texts(AppDriver.start(reopen).get()).containsAll(Arrays.asList("Review: Senso-ji Temple", "Lanterns and incense.")));

        // Each pass deletes the top row, so the local row count drops to 1 and then to 0.
        for (int left = 1; left >= 0; left--) {
            assertTrue(rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, 0));
            AlertDialog delete = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Delete", delete.getListView().getAdapter().getItem(0));
            delete.getListView().performItemClick(null, 0, 0);
            assertEquals(left, new MUserReview().fetchAll().size());
        }
        // With no drafts left, the list shows its empty message.
        assertEquals(Arrays.asList("Draft Reviews", "You have no draft reviews."), AppDriver.texts(list));

        // a draft saved while the empty list is away shows when the list comes back
        ActivityController<Activity> empty = AppDriver.open(home, "My Draft Reviews");
        empty.pause().stop();
        write = writeReview(2002, 0);
        type(write, "Worth the queue", TEXT, 4);
        AppDriver.click(write, R.id.saveAsDraftButton);
        AppDriver.answer(write, "OK");
        // Resuming the list loads the draft saved while it was stopped.
        empty.restart().resume();
        assertEquals(Arrays.asList("Draft Reviews", "Draft", "Ichiran Shibuya", "Rated:", "\u201cWorth the queue\u201d",
                draft().userReviewDate), AppDriver.texts(empty.get()));
    }

    /** The newest draft. */
    private static MUserReview draft() {
        // The newest draft is taken to be the last row fetchAll returns. Calling this when there
        // are no drafts makes get(-1) throw.
        List<MUserReview> all = new MUserReview().fetchAll();
        return all.get(all.size() - 1);
    }
}

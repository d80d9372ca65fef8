/*
 * Sends a logged-in user's review to the remote city guide service through a Thrift HTTP client,
 * then optionally shares it and uploads analytics. The review's visit type and month-year visit
 * date are converted to the service's forms first. Every outcome is reported through a
 * SubmitReviewResult rather than thrown, with the error code and message taken from whichever
 * exception type was caught.
 */
package com.fendario.android.lib.cityguide.helpers;

import com.fendario.android.lib.cityguide.CGContext;
import com.fendario.android.lib.cityguide.R;
import com.fendario.android.lib.cityguide.models.MUserReview;
import com.fendario.android.lib.common.constants.UserReviewConst;
import com.fendario.android.lib.common.services.thrift.TProtocolService;
import com.fendario.android.lib.common.services.thrift.gen.CityGuideService;
import com.fendario.android.lib.common.services.thrift.gen.Platform;
import com.fendario.android.lib.common.services.thrift.gen.TAReview;
import com.fendario.android.lib.common.services.thrift.gen.TaApiException;
import com.fendario.android.lib.common.services.thrift.gen.TaApiExceptionErrorCode;
import com.fendario.android.lib.common.services.thrift.gen.TypeOfVisit;
import com.fendario.android.lib.common.services.thrift.gen.WriteReviewException;
import com.fendario.android.lib.common.services.thrift.gen.WriteReviewExceptionErrorCode;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SubmitReviewHelper {

	private CGContext mAppContext = null;

	/**
	 * Only the code field matching the caught exception type is set; any other failure leaves both
	 * codes null and fills only the message.
	 */
	public class SubmitReviewResult {
		public String mErrorMessage = null;
		public boolean mSuccess = false;
		public WriteReviewExceptionErrorCode mErrorCodeWriteReview = null;
		public TaApiExceptionErrorCode mErrorCodeTAApi = null;
	}

	public SubmitReviewHelper() {
		mAppContext = CGContext.getInstance();
	}

	/**
	 * 
	 * @param review - the user review object
	 * @return SubmitReviewResult a boolean flag indicating success/failure and in case the submit was a failure there is an error message to show the user.
	 */
	public SubmitReviewResult submitReviewForLoggedInUser(MUserReview review) {
		SubmitReviewResult result = new SubmitReviewResult();
		try {
			CityGuideService.Client client = new CityGuideService.Client(TProtocolService.getHttpProtocol(CityGuideService.class, mAppContext.mConfig.getProperty("API_THRIFT_URL")));
			// The upper-cased visit type is looked up in a shared map; a key missing from the map
			// gives a null code.
			TypeOfVisit typeOfVisitCode = UserReviewConst.TYPE_OF_VISIT_MAP.get(review.visitType.toUpperCase());
			String userToken = UserLoginHelper.getUserToken();
			String apiKey = mAppContext.mConfig.getProperty("TA_API_CLIENT_ID");
			int locationId = review.entityTypeId;

			String formattedDateOfVisit = review.dateOfVisit;
			try {
				SimpleDateFormat date = new SimpleDateFormat("dd-MMM-yyyy");
				// A "MMM yyyy" value gains day 01 and dashes for spaces, then is rewritten as
				// yyyy-MM-dd; month names parse in the default locale, and on any parse failure
				// the raw string is sent.
				Date stringToDate = date.parse("01-" + review.dateOfVisit.replaceAll(" ", "-"));
				SimpleDateFormat newDateFormat = new SimpleDateFormat("yyyy-MM-dd");
				formattedDateOfVisit = newDateFormat.format(stringToDate);
			} catch (Exception e) {
				e.printStackTrace();
			}

			TAReview resp = client.writeReview(apiKey, userToken, locationId, review.title, review.text, review.rating, formattedDateOfVisit, typeOfVisitCode, "en_US", Platform.ANDROID);

			// Success means only that the service returned a review object.
			if (resp != null) {
				result.mSuccess = true;
			} else {
				result.mSuccess = false;
			}

			// FB Share on
			try {
				if (review.mIsFbShareOn) {
					String userFbToken = UserLoginHelper.getUserFBToken();
					client.shareReviewToFacebook(userFbToken, resp.objId);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			// Reached only when writeReview did not throw.
			AnalyticsHelper.uploadAnalytics();

		} catch (TaApiException tae) {
			// error
			result.mSuccess = false;
			result.mErrorCodeTAApi = tae.errorCode;
			result.mErrorMessage = tae.message;
		} catch (WriteReviewException wre) {
			// error
			result.mSuccess = false;
			result.mErrorCodeWriteReview = wre.errorCode;
			result.mErrorMessage = wre.message;
		} catch (Exception e) {
			// Any other failure, including a null visit type or a transport error, is reported
			// with the network-unavailable string resource.
			e.printStackTrace();
			result.mSuccess = false;
			result.mErrorMessage = mAppContext.mContext.getString(R.string.network_unavailable_msg);
		}
		return result;
	}
}

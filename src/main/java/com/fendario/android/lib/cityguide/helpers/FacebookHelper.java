/*
 * Signs a user in through the Facebook SDK dialog and turns the resulting Facebook token into the
 * app's own signed-in session. loginToFacebook opens the authorize dialog, and
 * FacebookDialogListener.onComplete trades the Facebook access token for a server token through
 * UserLoginHelper, fetches the user profile with that token, adds the Facebook token and expiry to
 * the profile and hands it to UserLoginHelper.login. Failures are reported as AlertDialogs on the
 * same activity, and several failure paths also start an asynchronous Facebook logout. The one
 * mFacebook object, built and restored in the constructor, is shared by login and logout.
 */
package com.fendario.android.lib.cityguide.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.fendario.android.lib.cityguide.CGContext;
import com.fendario.android.lib.cityguide.R;
import com.fendario.android.lib.cityguide.activities.LoginWebViewActivity;
import com.fendario.android.lib.common.helpers.DebugHelper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookHelper {
    /**
     * Public and rebuilt for each FacebookHelper, so a session authorized on one instance is not
     * seen by another unless restore brings it back.
     */
    public Facebook mFacebook;

    private static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";
    private static final String FACEBOOK_DEBUG_APP_ID = "YOUR_FACEBOOK_DEBUG_APP_ID";

    /**
     * A debuggable build uses the debug app ID. The new object is given to UserLoginHelper.restore
     * before any login or logout can use it.
     */
    public FacebookHelper() {
        if (DebugHelper.isApplicationDebuggable(CGContext.getInstance().mContext)) {
            mFacebook = new Facebook(FACEBOOK_DEBUG_APP_ID);
        } else {
            mFacebook = new Facebook(FACEBOOK_APP_ID);
        }
        UserLoginHelper.restore(mFacebook);
    }

    /**
     * Returns at once because AsyncFacebookRunner does the work on its own thread. Every outcome
     * is only logged, so callers never learn whether the sign-out worked.
     */
    public void logout(final Context a_context) {
        final AsyncFacebookRunner asyncFacebookRunner = new AsyncFacebookRunner(mFacebook);
        asyncFacebookRunner.logout(a_context, new AsyncFacebookRunner.RequestListener() {
            @Override
            public void onMalformedURLException(MalformedURLException e, Object state) {
                Log.w("asyncFacebookRunner.logout", e.getMessage());
            }

            @Override
            public void onIOException(IOException e, Object state) {
                Log.w("asyncFacebookRunner.logout", e.getMessage());
            }

            @Override
            public void onFileNotFoundException(FileNotFoundException e, Object state) {
                Log.w("asyncFacebookRunner.logout", e.getMessage());
            }

            @Override
            public void onFacebookError(FacebookError e, Object state) {
                Log.e("asyncFacebookRunner.logout", e.getMessage());
            }

            @Override
            public void onComplete(String response, Object state) {
                Log.i("asyncFacebookRunner.logout", response);
            }
        });
    }

    /**
     * Called only when the user taps OK on the success dialog, not at the moment login finishes.
     */
    public interface FacebookLoginProcessListener {
        void onFacebookLoginSuccess();
    }

    /**
     * Keeps the activity for showing dialogs and the listener for the success callback.
     */
    private class FacebookDialogListener implements Facebook.DialogListener {

        private Activity mActivity;
        private FacebookLoginProcessListener mListener;

        public FacebookDialogListener(Activity a_activity, FacebookLoginProcessListener a_listener) {
            mActivity = a_activity;
            mListener = a_listener;
        }

        @Override
        public void onComplete(Bundle values) {
            // Declared outside the inner try so the JSONException handler can pass along whatever
            // the server returned. If the exchange itself throws first, it stays null and the
            // error handler takes its maintenance-and-logout path.
            JSONObject result = null;
            try {
                final String fbToken = values.getString("access_token");
                final String fbExpires = values.getString("expires_in");

                UserLoginHelper userLoginHelper = new UserLoginHelper();

                try {
                    // request Trip Advisor authorization token from valid facebook token
                    result = userLoginHelper.getTAAccessTokenFromFacebookAccessToken(fbToken);
                    // A reply without "token" or "expires" throws JSONException here while result
                    // is set, so the handler shows the server's error message instead.
                    String taUserToken = result.getString("token");
                    String taTokenExpire = result.getString("expires");

                    // request user profile information. Uses the token generated above
                    JSONObject userInfo = userLoginHelper.getUserInfo(taUserToken);

                    // A null or empty profile shows the maintenance message but neither logs in
                    // nor signs out of Facebook.
                    if (userInfo != null && userInfo.length() > 0) {
                        // putting the facebook information into the user profile information
                        userInfo.put("facebookAccessToken", fbToken);
                        userInfo.put("facebookExpiresIn", fbExpires);

                        // login with user profile
                        UserLoginHelper.login(mActivity, taUserToken, Long.parseLong(taTokenExpire), userInfo);

                        showSuccessfulLoginPopUp(mActivity, mListener);

                        // Analytics failures are swallowed so they cannot turn a finished login
                        // into an error.
                        try {
                            AnalyticsHelper.trackEvent(mActivity, "LoginSuccessful", "Facebook", "", 0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    else {
                        showPopUp(mActivity, mActivity.getString(R.string.error),
                                mActivity.getString(R.string.ta_server_performing_maintenance));
                    }
                } catch (JSONException e) {
                    // show error message from Trip Advisor server
                    showLoginTripAdvisorMessageError(mActivity, result);
                } catch (SocketTimeoutException e) {
                    // A timeout shows the network message without signing out of Facebook.
                    showPopUp(mActivity, mActivity.getString(R.string.network_unavailable),
                            mActivity.getString(R.string.network_unavailable_msg));
                    e.printStackTrace();
                } catch (FileNotFoundException e) {
                    // Same text as the maintenance error, but unlike the outer catch this path
                    // does not sign out of Facebook.
                    showPopUp(mActivity, mActivity.getString(R.string.error),
                            mActivity.getString(R.string.ta_server_performing_maintenance));
                    e.printStackTrace();
                }

            } catch (Exception e) {
                // Any other failure shows a generic error and signs out of Facebook.
                showMaintenanceErrorAndLogout(mActivity);
                e.printStackTrace();
            }
        }

        /**
         * Dialog errors only show the message; the Facebook session is left as it is.
         */
        @Override
        public void onFacebookError(FacebookError error) {
            showPopUp(mActivity, mActivity.getString(R.string.error), error.getMessage());
            Log.e("", "onFacebookError = " + error.toString());
        }

        @Override
        public void onError(DialogError e) {
            showPopUp(mActivity, mActivity.getString(R.string.error), e.getMessage());
            Log.e("", "FacebookDialogListener onError = " + e.getMessage());
        }

        /**
         * Cancelling is silent and the listener is never called.
         */
        @Override
        public void onCancel() {
            Log.i("", "FacebookDialogListener onCancel");
        }
    };

    /**
     * authorize returns before the user answers, and the result arrives later in
     * FacebookDialogListener. The analytics event records the attempt whatever the outcome.
     */
    public void loginToFacebook(Activity a_activity, FacebookLoginProcessListener a_listener,
            String a_parentActivityNameForAnalytics) {
        String[] permissions = new String[] { "email", "publish_actions" };
        mFacebook.authorize(a_activity, permissions, new FacebookDialogListener(a_activity, a_listener));

        try {
            AnalyticsHelper.trackEvent(a_activity, "SignInUsingFacebook", a_parentActivityNameForAnalytics,
                    "", 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any failure while building or showing the dialog, for example on an activity that is
     * finishing, is only printed.
     */
    private void showPopUp(Activity a_activity, String a_title, String a_message) {
        try {
            AlertDialog.Builder l_builder = new AlertDialog.Builder(a_activity);
            l_builder.setTitle(a_title);
            l_builder.setMessage(a_message)
                    .setPositiveButton(a_activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface p_dialog, final int p_id) {
                            p_dialog.dismiss();
                        }
                    });
            AlertDialog l_alert = l_builder.create();
            l_alert.show();
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike showPopUp this is not wrapped in try. setCancelable(false) means the dialog can only
     * close through OK, so the success listener cannot be skipped with the back button.
     */
    private void showSuccessfulLoginPopUp(Activity a_activity, final FacebookLoginProcessListener a_listener) {
        String l_dialogMsg = null;
        String l_userName = LoginWebViewActivity.getFormattedUsername();
        // A null or empty name falls back to the prompt without a user name.
        if ((l_userName != null) && (l_userName.length() != 0)) {
            l_dialogMsg = a_activity.getString(R.string.login_successful_prompt, l_userName);
        } else {
            l_dialogMsg = a_activity.getString(R.string.login_successful_prompt_no_username);
        }
        AlertDialog.Builder l_builder = new AlertDialog.Builder(a_activity);
        l_builder.setMessage(l_dialogMsg).setCancelable(false)
                .setPositiveButton(a_activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface p_dialog, final int p_id) {
                        p_dialog.dismiss();
                        a_listener.onFacebookLoginSuccess();
                    }
                });
        AlertDialog l_alert = l_builder.create();
        l_alert.show();
    }

    private void showLoginTripAdvisorMessageError(Activity a_activity, JSONObject a_result) {
        try {
            String l_errorMessage = null;
            if (a_result != null) {
                // A result with no "error" object throws. The catch below then shows a generic
                // error popup and signs out of Facebook.
                l_errorMessage = a_result.getJSONObject("error").getString("message");
                if (l_errorMessage != null) {
                    String popUpTitle = a_activity.getString(R.string.login) + " "
                            + a_activity.getString(R.string.error);
                    // Only this exact server text gets the localized message. Any other message,
                    // for example a different permission error, is shown word for word.
                    if (l_errorMessage
                            .equals("You do not have permission to: A member already exists with the Facebook ID but a different email address is on file; cannot log the member in.")) {
                        showPopUp(a_activity, popUpTitle,
                                a_activity.getString(R.string.login_error_different_address_ta_fb));
                    } else {
                        showPopUp(a_activity, popUpTitle, l_errorMessage);
                    }
                    // Signs out of Facebook so the rejected Facebook session is not kept.
                    logout(a_activity);
                }
            } else {
                // A null result means the token exchange never produced a reply to read.
                showMaintenanceErrorAndLogout(a_activity);
            }
        } catch (Exception e) {
            showMaintenanceErrorAndLogout(a_activity);
            e.printStackTrace();
        }
    }

    /** The generic sign-in error, then a Facebook sign-out so no session is left half signed in. */
    private void showMaintenanceErrorAndLogout(Activity a_activity) {
        showPopUp(a_activity, a_activity.getString(R.string.error),
                a_activity.getString(R.string.ta_server_performing_maintenance));
        logout(a_activity);
    }

}

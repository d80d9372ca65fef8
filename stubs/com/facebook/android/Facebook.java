// Stand-in for the Facebook Android SDK's Facebook class (sign-in): no network and no account of
// its own. The account's access token comes from the JVM system property
// com.facebook.android.stub.accessToken.
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class Facebook {

    /** The system property that holds the access token authorize() signs in with. */
    private static final String ACCESS_TOKEN_PROPERTY = "com.facebook.android.stub.accessToken";

    private static final long EXPIRES_IN_SECONDS = 3600;

    public Facebook(String pAppId) {
    }

    /**
     * Completes at once on the caller's thread: with the property set, passes its token as
     * access_token and an expiry of one hour as expires_in (seconds, as strings) to onComplete;
     * without it, calls onCancel.
     */
    public void authorize(Activity pActivity, String[] pPermissions, DialogListener pListener) {
        String accessToken = System.getProperty(ACCESS_TOKEN_PROPERTY);
        if (accessToken == null || accessToken.length() == 0) {
            pListener.onCancel();
            return;
        }
        Bundle values = new Bundle();
        values.putString("access_token", accessToken);
        values.putString("expires_in", String.valueOf(EXPIRES_IN_SECONDS));
        pListener.onComplete(values);
    }

    /** authorize() starts no activity, so no result belongs to it. */
    public void authorizeCallback(int pRequestCode, int pResultCode, Intent pData) {
    }

    /** The stand-in keeps no session: the app holds the token itself (UserLoginHelper). */
    public void setAccessToken(String pAccessToken) {
    }

    /** Takes pExpiresIn as seconds, like the SDK; the stand-in keeps no session. */
    public void setAccessExpiresIn(String pExpiresIn) {
        Long.parseLong(pExpiresIn);
    }

    /** Receives the result of authorize(). */
    public interface DialogListener {
        void onComplete(Bundle pValues);

        void onFacebookError(FacebookError pError);

        void onError(DialogError pError);

        void onCancel();
    }
}

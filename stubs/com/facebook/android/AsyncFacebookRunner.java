// Stand-in for the Facebook Android SDK's AsyncFacebookRunner: logout ends the stand-in session
// without any network call.
package com.facebook.android;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class AsyncFacebookRunner {

    private Facebook mFacebook;

    public AsyncFacebookRunner(Facebook pFacebook) {
        mFacebook = pFacebook;
    }

    /** Drops the session's token, then reports "true" to onComplete. */
    public void logout(Context pContext, RequestListener pListener) {
        mFacebook.setAccessToken(null);
        pListener.onComplete("true", null);
    }

    /** Receives the result of a request. */
    public interface RequestListener {
        void onComplete(String pResponse, Object pState);

        void onIOException(IOException pException, Object pState);

        void onFileNotFoundException(FileNotFoundException pException, Object pState);

        void onMalformedURLException(MalformedURLException pException, Object pState);

        void onFacebookError(FacebookError pError, Object pState);
    }
}

// Stand-in for the Facebook Android SDK's AsyncFacebookRunner: logout reports success without
// any network call (the stand-in keeps no session).
package com.facebook.android;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class AsyncFacebookRunner {

    public AsyncFacebookRunner(Facebook pFacebook) {
    }

    /** Reports "true" to onComplete. */
    public void logout(Context pContext, RequestListener pListener) {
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

// Stand-in for the Crittercism crash-reporting SDK: there is no crash-reporting service here, so
// init does nothing.
package com.crittercism.app;

import android.content.Context;

public class Crittercism {

    public static void init(Context pContext, String pAppId) {
    }
}

/*
 * Stand-in for the MoPub SDK (an ad service, which this project does not rebuild): initialisation reaches no
 * ad server; it logs and, as the SDK does, tells the listener on the main thread that it finished.
 */
package com.mopub.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class MoPub {
    public static void initializeSdk(Context context, SdkConfiguration configuration, SdkInitializationListener listener) {
        Log.i("MoPub", "initializeSdk ad unit '" + configuration.adUnitId + "'");
        new Handler(Looper.getMainLooper()).post(listener::onInitializationFinished);
    }
}

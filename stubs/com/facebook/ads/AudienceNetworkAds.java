/*
 * Stand-in for the Audience Network SDK (an ad service no registry here serves): initialising it
 * only logs that it was asked to; it reaches no ad server.
 */
package com.facebook.ads;

import android.content.Context;
import android.util.Log;

public class AudienceNetworkAds {
    public static void initialize(Context context) {
        Log.i("AudienceNetworkAds", "initialize " + context.getPackageName());
    }
}

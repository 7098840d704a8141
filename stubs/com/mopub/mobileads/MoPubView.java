/*
 * Stand-in for the MoPub SDK's banner view (an ad service, which this project does not rebuild): it takes the
 * banner's height and logs each load with its ad unit, and shows no ad.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

public class MoPubView extends FrameLayout {
    public enum MoPubAdSize {
        HEIGHT_50(50);

        final int dp;

        MoPubAdSize(int dp) {
            this.dp = dp;
        }
    }

    private String adUnitId;

    public MoPubView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(MoPubAdSize size) {
        getLayoutParams().height = Math.round(size.dp * getResources().getDisplayMetrics().density);
        requestLayout();
    }

    public void loadAd() {
        Log.i("MoPubView", "loadAd " + adUnitId);
    }
}

// Stand-in for Google Play services' analytics tracker: it sends nothing, it logs each hit (tag "GAv4").
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private final String mTrackingId;
    private String mScreenName;

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    /**
     * Unlike the real tracker, the screen name isn't merged into the sent params.
     */
    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public void send(Map<String, String> params) {
        Log.i("GAv4", mTrackingId + " " + mScreenName + " " + params);
    }
}

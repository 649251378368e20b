// Stand-in for Google Play services' analytics (play-services-analytics is not served here):
// only the members that the app calls. Its trackers write each hit to the log, tag "GAv4".
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    /**
     * Each call returns a new object, unlike the real singleton.
     */
    private GoogleAnalytics() {
    }

    public static GoogleAnalytics getInstance(Context context) {
        return new GoogleAnalytics();
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}

/*
 * Reports screen views to Google Analytics through one tracker that the application object creates
 * on first use and then keeps for every later call.
 */
package com.obvevo.japandatingsite;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class AnalyticsApplication extends Application {

    private Tracker mTracker;

    /**
     * Synchronized so that concurrent first calls create only one tracker.
     */
    public synchronized void sendAnalytics(String path) {
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker(SimpleConstants.ANALYTICS_PROPERTY_ID);
        }
        mTracker.setScreenName(path);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
}

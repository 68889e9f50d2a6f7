package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for the Google Analytics library, which no registry serves. It hands out trackers
 * that write each hit to the log (tag "Analytics") instead of sending it anywhere.
 */
public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /**
     * The tracker configuration (res/xml) names no setting the stand-in acts on.
     */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}

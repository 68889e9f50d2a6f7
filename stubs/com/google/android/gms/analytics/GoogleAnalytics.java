package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for the Google Analytics library, which no registry serves. It hands out trackers
 * that write each hit to the log (tag "Analytics") instead of sending it anywhere.
 */
public class GoogleAnalytics {
    public static GoogleAnalytics getInstance(Context context) {
        return new GoogleAnalytics();
    }

    /**
     * The tracker configuration (res/xml) names no setting the stand-in acts on.
     */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}

/*
 * Holds app-wide analytics state. onCreate installs a crash reporter on the main thread from API
 * 11 up, creates the shared tracker from its XML configuration and builds the alarm state helper.
 * Both dimension methods write that helper's state as custom dimension 1, so they only work after
 * onCreate has run.
 */
package name.bralarel.sunrisealarm;

import android.app.Application;
import android.os.Build;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import name.bralarel.sunrisealarm.analytics.CrashReporter;
import name.bralarel.sunrisealarm.utils.AlarmStateHelper;

public class AlarmClockApplication extends Application {
    public Tracker tracker;
    private GoogleAnalytics analytics;
    private AlarmStateHelper alarmStateHelper;

    public final void applyDimension(HitBuilders.EventBuilder hit) {
        hit.setCustomDimension(1, String.valueOf(alarmStateHelper.state));
    }

    public final void applyScreenDimension(HitBuilders.ScreenViewBuilder builder) {
        builder.setCustomDimension(1, String.valueOf(alarmStateHelper.state));
    }

    @Override
    public void onCreate() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Thread.currentThread().setUncaughtExceptionHandler(new CrashReporter(this));
        }
        super.onCreate();
        analytics = GoogleAnalytics.getInstance(this);
        tracker = analytics.newTracker(R.xml.global_tracker);
        alarmStateHelper = new AlarmStateHelper(this);
    }
}

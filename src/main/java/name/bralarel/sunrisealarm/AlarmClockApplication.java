package name.bralarel.sunrisealarm;

import android.app.Application;
import android.os.Build;

import com.google.android.gms.analytics.h;
import com.google.android.gms.analytics.l;
import com.google.android.gms.analytics.o;
import com.google.android.gms.analytics.r;

import name.bralarel.sunrisealarm.analytics.CrashReporter;
import name.bralarel.sunrisealarm.config.AlarmStateHelper;

public class AlarmClockApplication extends Application {
    public r tracker;
    private h analytics;
    private AlarmStateHelper appConfig;

    /**
     * appConfig is only set in onCreate. Calling this or applyScreenDimension earlier throws
     * NullPointerException.
     */
    public final void applyDimension(l hit) {
        hit.c(String.valueOf(appConfig.state));
    }

    public final void applyScreenDimension(o builder) {
        builder.c(String.valueOf(appConfig.state));
    }

    @Override
    public void onCreate() {
        // Only the calling thread gets the crash handler, and only on API 11 and later. It is
        // installed before super.onCreate.
        if (Build.VERSION.SDK_INT >= 11) {
            Thread.currentThread().setUncaughtExceptionHandler(new CrashReporter(this));
        }
        super.onCreate();
        analytics = h.a(this);
        tracker = analytics.b();
        appConfig = new AlarmStateHelper(this);
    }
}

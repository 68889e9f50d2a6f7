package name.bralarel.sunrisealarm.changelocation;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Fixes of one platform location provider for the screen, while started. A provider that is off,
 * missing or not permitted, that is switched off, or that gives no fix within its timeout (when it
 * has one) stops and reports itself unavailable, so the screen takes the next one. Callbacks come
 * on the main thread; start() and stop() may be called repeatedly.
 */
public abstract class LocationProvider implements LocationListener {
    /** Fixes closer than this to the last one are not reported, as in LocationUpdateService. */
    private static final float MIN_DISTANCE = 1000;

    private final LocationManager locationManager;
    private final String provider;
    private final long timeout;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocationCallback listener;
    private boolean started = false;

    private final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            giveUp();
        }
    };

    /**
     * @param timeout ms to wait for the first fix; 0 waits as long as the provider runs
     */
    protected LocationProvider(Context context, String provider, long timeout) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.provider = provider;
        this.timeout = timeout;
    }

    public void setListener(LocationCallback listener) {
        this.listener = listener;
    }

    public void start() {
        if (started) {
            return;
        }
        try {
            if (!locationManager.isProviderEnabled(provider)) {
                reportUnavailable();
                return;
            }
            locationManager.requestLocationUpdates(provider, 0, MIN_DISTANCE, this, Looper.getMainLooper());
        } catch (SecurityException | IllegalArgumentException e) {
            reportUnavailable();
            return;
        }
        started = true;
        if (timeout > 0) {
            handler.postDelayed(timeoutTask, timeout);
        }
    }

    public void stop() {
        if (!started) {
            return;
        }
        started = false;
        handler.removeCallbacks(timeoutTask);
        locationManager.removeUpdates(this);
    }

    /**
     * Reported once: the screen may start this provider several times before the report arrives.
     */
    private void giveUp() {
        stop();
        LocationCallback callback = listener;
        listener = null;
        if (callback != null) {
            callback.onProviderUnavailable();
        }
    }

    /**
     * Posted, so the screen hears of it after the call that started this provider has returned.
     */
    private void reportUnavailable() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                giveUp();
            }
        });
    }

    @Override
    public void onLocationChanged(Location location) {
        handler.removeCallbacks(timeoutTask);
        if (started && listener != null) {
            listener.onLocationFound(new GeoPoint(location.getLatitude(), location.getLongitude()));
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
        if (started) {
            giveUp();
        }
    }
}

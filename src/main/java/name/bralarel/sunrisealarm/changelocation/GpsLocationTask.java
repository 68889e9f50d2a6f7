package name.bralarel.sunrisealarm.changelocation;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * Gives the screen the device's newest last known fix (GPS or network) at once, on the UI thread,
 * while the running location provider works towards a fresh one. Nothing is handed on without a
 * known fix or a location permission, or when the task was cancelled.
 */
public class GpsLocationTask implements Runnable {
    private final SetLocationActivity activity;
    private volatile boolean cancelled = false;

    public GpsLocationTask(SetLocationActivity activity) {
        this.activity = activity;
    }

    public void cancel() {
        cancelled = true;
    }

    @Override
    public void run() {
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            } catch (SecurityException | IllegalArgumentException e) {
                // no location permission, or no such provider on this device
            }
        }
        if (best == null || cancelled) {
            return;
        }
        final GeoPoint location = new GeoPoint(best.getLatitude(), best.getLongitude());
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!cancelled) {
                    activity.onLocationFound(location);
                }
            }
        });
    }
}

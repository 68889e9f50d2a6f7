package name.bralarel.sunrisealarm.location;

import android.location.LocationManager;
import android.os.Looper;

import java.util.TimerTask;

/**
 * The network provider gave no fix that moved in time: the service falls back to GPS, with its
 * own timeout, or stops when GPS is off.
 */
public class NetworkLocationTimeoutTask extends TimerTask {
    private final LocationUpdateService service;

    public NetworkLocationTimeoutTask(LocationUpdateService service) {
        this.service = service;
    }

    @Override
    public void run() {
        LocationManager locationManager = service.locationManager;
        locationManager.removeUpdates(service);
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            service.stopSelf();
            return;
        }
        synchronized (LocationUpdateService.lock) {
            try {
                service.timer.schedule(new GpsLocationTimeoutTask(service), 20000);
            } catch (IllegalStateException e) {
                // the timer was cancelled by a fix that arrived meanwhile
                return;
            }
        }
        try {
            // This runs on the timer's thread, which has no looper: fixes go to the main thread.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 1000, service, Looper.getMainLooper());
        } catch (SecurityException e) {
            service.stopSelf();
        }
    }
}

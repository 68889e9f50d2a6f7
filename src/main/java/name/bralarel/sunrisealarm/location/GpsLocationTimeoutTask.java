package name.bralarel.sunrisealarm.location;

import java.util.TimerTask;

/**
 * GPS gave no fix that moved in time: the update gives up and the service stops.
 */
public class GpsLocationTimeoutTask extends TimerTask {
    private final LocationUpdateService service;

    public GpsLocationTimeoutTask(LocationUpdateService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.locationManager.removeUpdates(service);
        service.stopSelf();
    }
}

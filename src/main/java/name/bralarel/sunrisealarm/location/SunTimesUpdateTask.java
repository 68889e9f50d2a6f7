package name.bralarel.sunrisealarm.location;

/**
 * Runs once a moved fix has been saved. The sun times of the rooster alarms follow the saved
 * location through LocationHelper.saveLocation (AlarmsControlService recomputes them, and the
 * watch gets the location); with that the update is done and the service stops.
 */
public class SunTimesUpdateTask implements Runnable {
    private final LocationUpdateService service;

    public SunTimesUpdateTask(LocationUpdateService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.stopSelf();
    }
}

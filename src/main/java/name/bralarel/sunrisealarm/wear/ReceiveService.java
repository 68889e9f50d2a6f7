/*
 * Answers "/sync" messages from the watch by asking AlarmsControlService for a check and, when a
 * location is known, sending it back through SendService. The LocationHelper is built in onCreate,
 * so it exists before any message arrives.
 */
package name.bralarel.sunrisealarm.wear;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;

import name.bralarel.sunrisealarm.alarms.AlarmsControlService;
import name.bralarel.sunrisealarm.location.LocationHelper;

public class ReceiveService extends WearableListenerService {
    private LocationHelper locationHelper;

    @Override
    public final void onMessageReceived(MessageEvent messageEvent) {
        // Messages on any other path are ignored.
        if (messageEvent.getPath().equals("/sync")) {
            AlarmsControlService.requestCheck(this);
            if (locationHelper.hasLocation())
                SendService.sendLocation(this, locationHelper.getLatitude(), locationHelper.getLongitude());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        locationHelper = new LocationHelper(this);
    }
}

package name.bralarel.sunrisealarm.wear;

import com.google.android.gms.wearable.l;
import com.google.android.gms.wearable.s;

import name.bralarel.sunrisealarm.alarms.AlarmsControlService;
import name.bralarel.sunrisealarm.location.LocationHelper;

public class ReceiveService extends s {
    private LocationHelper locationHelper;

    @Override
    public final void a(l messageEvent) {
        // Only "/sync" is handled: alarms are re-checked, and the location is sent back only when
        // one is known.
        if (messageEvent.a().equals("/sync")) {
            AlarmsControlService.requestCheck(this);
            if (locationHelper.hasLocation())
                SendService.sendLocation(this, locationHelper.getLat(), locationHelper.getLon());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        locationHelper = new LocationHelper(this);
    }
}

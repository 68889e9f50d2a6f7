/*
 * Asks AlarmsControlService to re-check alarms for every broadcast this receiver gets, without
 * reading the intent's action or extras.
 */
package name.bralarel.sunrisealarm.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import name.bralarel.sunrisealarm.alarms.AlarmsControlService;

public class SettingsChangeReceiver extends BroadcastReceiver {
    public SettingsChangeReceiver() {
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        AlarmsControlService.requestCheck(context);
    }
}

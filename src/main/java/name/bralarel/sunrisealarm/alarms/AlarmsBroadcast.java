/*
 * Forwards each alarm broadcast to AlarmService through a wakeful start, which keeps the device
 * awake until AlarmService completes the intent; it copies id, and num defaulting to 1.
 */
package name.bralarel.sunrisealarm.alarms;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class AlarmsBroadcast extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        startWakefulService(context,
            new Intent(context, AlarmService.class)
                    .putExtra("id", intent.getIntExtra("id", 0))
                    .putExtra("num", intent.getIntExtra("num", 1))
        );
    }
}

/*
 * Runs queued intents on a worker thread and uploads at most one successful device snapshot per
 * epoch day, then any records EventLogger holds as pending. The snapshot pairs a device id kept in
 * the "setup" preferences with every alarm read from the alarm content provider. lastSendTime is
 * written only after StateClient accepts the snapshot, so a failed upload is retried on the next
 * intent. Pending device and alarm records are sent in order, and only those that went through are
 * marked sent.
 */
package name.bralarel.sunrisealarm.analytics;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import name.bralarel.common.api.ApiException;
import name.bralarel.sunrisealarm.dataprovider.AlarmCursorMapper;
import name.bralarel.sunrisealarm.api.AlarmStateRequest;
import name.bralarel.sunrisealarm.api.DeviceInfo;
import name.bralarel.sunrisealarm.api.DeviceStateRequest;
import name.bralarel.sunrisealarm.api.StateClient;
import name.bralarel.sunrisealarm.model.Alarm;

public class UserStateSendService extends IntentService {
    /**
     * Created in onCreate, so it exists before onHandleIntent runs.
     */
    private EventLogger pendingStore;
    /**
     * Shared by every instance of the service; it is only used to pad device ids.
     */
    private final static Random random = new Random();
    private final static StateClient stateClient = new StateClient();

    public UserStateSendService() {
        super(UserStateSendService.class.getSimpleName());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        pendingStore = new EventLogger(this);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final SharedPreferences preferences = getSharedPreferences("setup", MODE_PRIVATE);
        long lastSend = preferences.getLong("lastSendTime", 0);
        // Dividing milliseconds by 1000, 60, 60 and 24 gives whole days since the epoch. A first
        // run reads 0, so it always sends. A send at 86,399,999 ms (day 0) blocks another send
        // until 86,400,000 ms (day 1).
        lastSend = lastSend / 1000 / 60 / 60 / 24;

        long currentTime = System.currentTimeMillis();
        currentTime = currentTime / 1000 / 60 / 60 / 24;
        if (lastSend < currentTime) {
            String deviceId = preferences.getString("deviceId", null);
            // A missing or empty id is built once: ANDROID_ID, followed by random picks from the
            // 62-character pool until it is 50 long. It is then stored so later snapshots reuse
            // it.
            if (deviceId == null || deviceId.length() <= 0) {
                StringBuilder deviceIdBuilder = new StringBuilder();
                deviceIdBuilder.append(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
                while (deviceIdBuilder.length() < 50) {
                    deviceIdBuilder.append("qwertyuiopasdfghjklzxcvbnmQWERTYUIOPASDFGHJKLZXCVBNM1234567890".charAt(random.nextInt(62)));
                }
                preferences.edit().putString("deviceId", deviceIdBuilder.toString()).apply();
                deviceId = deviceIdBuilder.toString();
            }

            List<Alarm> alarms = new ArrayList<Alarm>();


            Cursor cursor = getContentResolver().query(Uri.parse("content://name.bralarel.sunrisealarm/alarm"), null, null, null, null);
            // Maps every row to an Alarm. An empty cursor leaves the list empty, and that empty
            // list is still sent.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    alarms.add(AlarmCursorMapper.fromCursor(cursor));
                    cursor.moveToNext();
                }
            }
            cursor.close();

            try {
                stateClient.sendDeviceState(new DeviceStateRequest(deviceId, alarms));
                // Stamped only on success. An ApiException keeps the old value, so a later intent
                // on the same day tries again.
                preferences.edit().putLong("lastSendTime", System.currentTimeMillis()).apply();
            } catch (ApiException ignored) {
            }
        }

        // Pending records are flushed only on API level 11 and up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Set<String> pendingDevices = new HashSet<String>();
            // A failure ends the loop at that record, but finally still marks those already sent.
            // With three devices where the second fails, only the first is marked and the other
            // two stay pending.
            try {
                for (String device : pendingStore.getPendingDevices()) {
                    stateClient.sendDeviceInfo(new DeviceInfo(device, Build.VERSION.RELEASE));
                    pendingDevices.add(device);
                }
            } catch (ApiException ignored) {
            } finally {
                pendingStore.markDevicesSent(pendingDevices);
            }

            // Same pattern for alarms; each request carries the OS release string.
            Set<PendingAlarm> pendingAlarms = new HashSet<PendingAlarm>();
            try {
                for (PendingAlarm alarm : pendingStore.getPendingAlarms()) {
                    stateClient.sendAlarmState(new AlarmStateRequest(alarm.alarm, alarm.items, Build.VERSION.RELEASE));
                    pendingAlarms.add(alarm);
                }
            } catch (ApiException ignored) {
            } finally {
                pendingStore.markAlarmsSent(pendingAlarms);
            }
        }
    }
}

/*
 * Pushes alarm times and locations to a paired watch through the Wearable data layer. The static
 * helpers start the service with an action and extras, and IntentService handles them one at a
 * time on its worker thread. onCreate begins connecting a GoogleApiClient. The connection
 * callbacks set connected, or drop the client, under the lock and notify it. onHandleIntent waits
 * on the lock until the attempt ends, then writes or deletes data items. Once the client is null,
 * later intents are dropped without sending.
 */
package name.bralarel.sunrisealarm.wear;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

public class SendService extends IntentService implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Guards connected and the hand-off between the connection callbacks and the worker thread.
     */
    private final Object lock = new Object();
    /**
     * Volatile because onHandleIntent reads it outside the lock after waiting, while callbacks may
     * set it to null.
     */
    private volatile GoogleApiClient apiClient;
    /**
     * Means the connection attempt has ended, whether it succeeded or failed, not that the client
     * is usable.
     */
    private boolean connected = false;

    public SendService() {
        super(SendService.class.getSimpleName());
    }

    /**
     * Having no "time" extra, this intent makes onHandleIntent delete the "/alarm" item instead of
     * writing one.
     */
    public static void requestAlarmSync(Context context) {
        context.startService(new Intent(context, SendService.class)
                .setAction("name.bralarel.sunrisealarm.SEND_ALARM_TIME_TO_WEAR"));
    }

    public static void sendLocation(Context context, float lat, float lon) {
        context.startService(new Intent(context, SendService.class)
                .setAction("name.bralarel.sunrisealarm.SEND_LOCATION_TO_WEAR")
                    .putExtra("lat", lat)
                    .putExtra("lon", lon));
    }

    /**
     * Shares its action with requestAlarmSync, and only the "time" extra makes it a write.
     */
    public static void sendAlarmTime(Context context, long time) {
        context.startService(new Intent(context, SendService.class)
                .setAction("name.bralarel.sunrisealarm.SEND_ALARM_TIME_TO_WEAR")
                    .putExtra("time", time));
    }

    @Override
    public final void onConnectionSuspended(int cause) {
        // The dropped client is closed, as in onConnected, so it doesn't reconnect unseen.
        apiClient.disconnect();
        apiClient = null;
    }

    @Override
    public final void onConnected(Bundle bundle) {
        synchronized (lock) {
            connected = true;
            // Without the Wearable API the client is closed and dropped, so later intents send nothing.
            if (apiClient != null && !apiClient.hasConnectedApi(Wearable.API)) {
                apiClient.disconnect();
                apiClient = null;
            }
            lock.notifyAll();
        }
    }

    @Override
    public final void onConnectionFailed(ConnectionResult connectionResult) {
        synchronized (lock) {
            // On failure the client is dropped, which ends the wait and makes every queued intent
            // send nothing.
            connected = true;
            apiClient = null;
            lock.notifyAll();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        apiClient = new GoogleApiClient.Builder(this).addApi(Wearable.API)
                .addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
        apiClient.connect();
        connected = false;
    }

    @Override
    public void onDestroy() {
        // This runs once the intent queue is empty, so the client is closed after the last send.
        super.onDestroy();
        if (apiClient != null) {
            apiClient.disconnect();
            apiClient = null;
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // wait until the client has either connected or failed; the check is made under the lock
        // that the callbacks notify through, so no wake-up is missed
        synchronized (lock) {
            // The loop also ends when a callback sets the client to null, and it guards against
            // spurious wake-ups.
            while (apiClient != null && !connected) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    // An interrupted wait drops this intent without sending anything.
                    return;
                }
            }
        }
        // Checked again because a callback may have dropped the client during the wait.
        if (apiClient != null) {
            if ("name.bralarel.sunrisealarm.SEND_LOCATION_TO_WEAR".equals(intent.getAction())) {
                PutDataMapRequest dataMapReq = PutDataMapRequest.create("/locdata");
                // Missing extras fall back to 0.0, and updateTime records the moment of sending.
                dataMapReq.getDataMap().putFloat("lat", intent.getFloatExtra("lat", 0.0f));
                dataMapReq.getDataMap().putFloat("lon", intent.getFloatExtra("lon", 0.0f));
                dataMapReq.getDataMap().putLong("updateTime", System.currentTimeMillis());
                PutDataRequest dataReq = dataMapReq.asPutDataRequest();
                Wearable.DataApi.putDataItem(apiClient, dataReq);
            }
            if ("name.bralarel.sunrisealarm.SEND_ALARM_TIME_TO_WEAR".equals(intent.getAction())) {
                // Without a "time" extra, the "/alarm" item is deleted, so the watch shows no alarm.
                if (intent.hasExtra("time")) {
                    PutDataMapRequest dataMapReq = PutDataMapRequest.create("/alarm");
                    // The 0 default is never used, since the extra was checked just above.
                    dataMapReq.getDataMap().putLong("earlyAlarmTime", intent.getLongExtra("time", 0L));
                    PutDataRequest dataReq = dataMapReq.asPutDataRequest();
                    Wearable.DataApi.putDataItem(apiClient, dataReq);
                } else {
                    Wearable.DataApi.deleteDataItems(apiClient, PutDataMapRequest.create("/alarm").getUri());
                }
            }
        }
    }
}

package name.bralarel.sunrisealarm.wear;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.a;
import com.google.android.gms.common.api.i;
import com.google.android.gms.common.api.j;
import com.google.android.gms.common.api.l;
import com.google.android.gms.common.api.m;
import com.google.android.gms.common.internal.bf;
import com.google.android.gms.common.internal.u;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.n;
import com.google.android.gms.wearable.o;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * Intents are handled one at a time on a worker thread. The connection callbacks wake that thread
 * through lock.
 */
public class SendService extends IntentService implements com.google.android.gms.common.api.l, m {
    private final Object lock = new Object();
    private i apiClient;
    /**
     * True once the connection attempt has ended, whether it worked or not. A null apiClient marks
     * that nothing can be sent.
     */
    private boolean connected = false;

    public SendService() {
        super(SendService.class.getSimpleName());
    }

    /**
     * No "time" extra is added, so onHandleIntent takes the branch without earlyAlarmTime.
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

    public static void sendAlarmTime(Context context, long time) {
        context.startService(new Intent(context, SendService.class)
                .setAction("name.bralarel.sunrisealarm.SEND_ALARM_TIME_TO_WEAR")
                    .putExtra("time", time));
    }

    @Override
    public final void a(int i) { apiClient = null; }

    @Override
    public final void a(Bundle bundle) {
        connected = true;
        // If apiClient.a(o.l) is false, the client is closed and dropped, so later intents send
        // nothing.
        if (apiClient != null && !apiClient.a(o.l)) {
            apiClient.c();
            apiClient = null;
        }
        // Wakes onHandleIntent, which is waiting for the attempt to end.
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    @Override
    public final void a(ConnectionResult connectionResult) {
        // A failure also ends the wait; the null client makes onHandleIntent skip sending.
        connected = true;
        apiClient = null;
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        j builder = new j(this);
        // register the Wearable API with the client builder
        a api = o.l;
        bf.a(api, "Api must not be null");
        builder.b.put(api, null);
        api.a();
        List list = Collections.emptyList();
        HashSet set = new HashSet<>(list);
        builder.a.put(api, new u(set));
        apiClient = builder.a((com.google.android.gms.common.api.l)this).a((m)this).b();
        apiClient.b();
        connected = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (apiClient != null) {
            apiClient.c();
            apiClient = null;
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // wait until the client has either connected or failed
        while (apiClient != null && !connected) {
            // The wait has no timeout, and the loop checks again after each wake. An interrupt
            // drops this intent unsent.
            try {
                synchronized (lock) {
                    lock.wait();
                }
            } catch (InterruptedException ee) {
                return;
            }
        }
        // With no client, the intent is dropped without any notice.
        if (apiClient != null) {
            if ("name.bralarel.sunrisealarm.SEND_LOCATION_TO_WEAR".equals(intent.getAction())) {
                n dataMapReq = n.a("/locdata");
                // Missing extras default to 0.0.
                dataMapReq.b.a("lat", intent.getFloatExtra("lat", 0.0f));
                dataMapReq.b.a("lon", intent.getFloatExtra("lon", 0.0f));
                // Send time in milliseconds since the epoch.
                dataMapReq.b.a("updateTime", System.currentTimeMillis());
                PutDataRequest dataReq = dataMapReq.a();
                o.a.a(apiClient, dataReq);
            }
            if ("name.bralarel.sunrisealarm.SEND_ALARM_TIME_TO_WEAR".equals(intent.getAction())) {
                // Without a "time" extra, an "/alarm" request is sent with no earlyAlarmTime key.
                if (intent.hasExtra("time")) {
                    n dataMapReq = n.a("/alarm");
                    dataMapReq.b.a("earlyAlarmTime", intent.getLongExtra("time", 0L));
                    PutDataRequest dataReq = dataMapReq.a();
                    o.a.a(apiClient, dataReq);
                } else {
                    o.a.a(apiClient, n.a("/alarm").a.b);
                }
            }
        }
    }
}

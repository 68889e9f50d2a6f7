/*
 * Rings one stored alarm when an alarm broadcast arrives, holding a wake lock while it rings.
 * onHandleIntent loads the row for the intent's id from the content provider and skips disabled or
 * deleted alarms. If the alarm fired more than three minutes after its planned time, it marks the
 * miss, logs device details and starts the user-state report. It then runs an AlarmRunner on the
 * worker thread under a wake lock, keeping the runner in runningAlarms meanwhile. Last, it
 * releases the wake lock that AlarmsBroadcast took.
 */
package name.bralarel.sunrisealarm.alarms;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Pair;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import name.bralarel.sunrisealarm.analytics.AlarmRecord;
import name.bralarel.sunrisealarm.analytics.EventLogger;
import name.bralarel.sunrisealarm.analytics.UserStateSendService;
import name.bralarel.sunrisealarm.dataprovider.AlarmCursorMapper;
import name.bralarel.sunrisealarm.model.Alarm;
import name.bralarel.sunrisealarm.utils.AlarmStateHelper;
import name.bralarel.sunrisealarm.utils.DeviceAdminCheck;
import name.bralarel.sunrisealarm.utils.SonyDeviceCheck;

public class AlarmService extends IntentService {
    /**
     * Maps alarm id to the runner that is ringing it; an entry exists only while that runner's
     * task runs in onHandleIntent, and a second delivery for the same id replaces it.
     */
    Map<Integer, AlarmRunner> runningAlarms = new HashMap<Integer, AlarmRunner>();
    private AlarmStateHelper alarmStateHelper;
    private EventLogger analyticsLogger;

    public AlarmService()
    {
        super(AlarmService.class.getSimpleName());
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is served even though this is an IntentService, and the binder gets the bound
        // alarm's id, with 0 when the intent carries no id.
        return new AlarmBinder(this, intent.getIntExtra("id", 0));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        alarmStateHelper= new AlarmStateHelper(this);
        analyticsLogger = new EventLogger(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Both extras default to 0 here, though AlarmsBroadcast always puts both, with num
        // defaulting to 1 there.
        int alarmId = intent.getIntExtra("id", 0);
        int num = intent.getIntExtra("num", 0);

        // The id is appended to the alarm path, so the provider is asked for one row; a null
        // cursor or an empty result skips ringing but still reaches the cleanup below.
        Cursor cursor = this.getContentResolver().query(Uri.parse("content://name.bralarel.sunrisealarm/alarm/" + alarmId), null, null, null, null);
        if(cursor != null && cursor.getCount() != 0)
        {
            cursor.moveToFirst();
            Alarm alarm = AlarmCursorMapper.fromCursor(cursor);

            if (alarm.isEnabled() && !alarm.isDeleted())
            {
                // The planned time comes straight from the row's nextTimeToFire column, not from
                // the mapped Alarm.
                long nextTimeToFire = cursor.getLong(cursor.getColumnIndex("nextTimeToFire"));
                // Fired more than 3 minutes late: report the delay
                if ((System.currentTimeMillis() > (nextTimeToFire + TimeUnit.MINUTES.toMillis(3)))){
                    // Example: planned 07:00:00.000 is reported only if this runs after
                    // 07:03:00.000, since 180,000 ms are added before comparing.
                    alarmStateHelper.markMissed();
                    analyticsLogger.log(AlarmRecord.wakeupError, Arrays.asList(
                            new Pair<>("fireTime", String.valueOf(System.currentTimeMillis())),
                            new Pair<>("plannedTime", String.valueOf(nextTimeToFire)),
                            new Pair<>("deviceName", Build.DEVICE),
                            new Pair<>("product", Build.PRODUCT),
                            new Pair<>("deviceAdmin", String.valueOf(new DeviceAdminCheck().isDeviceAdminActive(this))),
                            new Pair<>("sonyXperia", String.valueOf(new SonyDeviceCheck().isSonyXperia(this)))
                    ));
                    startService(new Intent(this, UserStateSendService.class));
                }
                // num is passed through from the broadcast, which takes it from numToFire in the
                // schedule, so the runner knows which ring of a snooze chain this is.
                AlarmRunner runner = new AlarmRunner(this, alarm, num);
                runningAlarms.put(alarmId, runner);

                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                // Pick the strongest supported wake lock level
                int levels = PowerManager.FULL_WAKE_LOCK;
                // Before Lollipop the level cannot be queried, so FULL_WAKE_LOCK is used without a
                // check.
                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
                    if(pm.isWakeLockLevelSupported(PowerManager.FULL_WAKE_LOCK))
                    {
                        levels = PowerManager.FULL_WAKE_LOCK;
                    } else if(pm.isWakeLockLevelSupported(PowerManager.SCREEN_BRIGHT_WAKE_LOCK)) {
                        levels = PowerManager.SCREEN_BRIGHT_WAKE_LOCK;
                    } else if(pm.isWakeLockLevelSupported(PowerManager.SCREEN_DIM_WAKE_LOCK)) {
                        levels = PowerManager.SCREEN_DIM_WAKE_LOCK;
                    } else {
                        levels = PowerManager.PARTIAL_WAKE_LOCK;
                    }
                }
                // ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire time; Android ignores it
                // for a partial wake lock, so the last fallback only keeps the CPU running.
                PowerManager.WakeLock wl = pm.newWakeLock( levels | PowerManager.ACQUIRE_CAUSES_WAKEUP, "wakeup");
                wl.acquire();
                // The task runs synchronously on the IntentService worker thread, so the wake lock
                // is held for the whole ring and later intents wait in the queue until it returns.
                runner.task.run();
                wl.release();

                runningAlarms.remove(alarmId);
            }
        }
        // The cursor is closed on every path, including disabled, deleted or not-found alarms.
        if (cursor != null)
            cursor.close();
        // This releases the receiver's wake lock only after this service's own lock is
        // dropped, so the device stays awake throughout; also when nothing rings.
        AlarmsBroadcast.completeWakefulIntent(intent);
    }
}

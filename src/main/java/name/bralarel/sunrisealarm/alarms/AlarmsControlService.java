/*
 * Keeps the schedule table in the content provider and the system AlarmManager in step. Static
 * helpers start this IntentService with an action, and onHandleIntent sends each action to one
 * handler; the intents are handled one at a time on one worker thread. The handlers rewrite a
 * row's firstTimeToFire, nextTimeToFire and numToFire, where -1 in all three marks an alarm with
 * no computable fire time. Snooze, dismiss, check, setup and edit then call scheduleNextAlarms,
 * which registers one system alarm per future row, deletes rows marked deleted, tells the wear
 * side the earliest time and re-arms the daily report. The location change instead queues an edit
 * for each row it changes.
 */
package name.bralarel.sunrisealarm.alarms;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.util.Pair;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Random;

import name.bralarel.sunrisealarm.AlarmSettingsActivity;
import name.bralarel.sunrisealarm.analytics.AlarmRecord;
import name.bralarel.sunrisealarm.analytics.EventLogger;
import name.bralarel.sunrisealarm.analytics.UserStateSendService;
import name.bralarel.sunrisealarm.calculator.CalculatorLocation;
import name.bralarel.sunrisealarm.dataprovider.AlarmCursorMapper;
import name.bralarel.sunrisealarm.location.LocationHelper;
import name.bralarel.sunrisealarm.model.Alarm;
import name.bralarel.sunrisealarm.model.AlarmType;
import name.bralarel.sunrisealarm.utils.AlarmStateHelper;
import name.bralarel.sunrisealarm.utils.DeviceAdminCheck;
import name.bralarel.sunrisealarm.utils.SonyDeviceCheck;
import name.bralarel.sunrisealarm.wear.SendService;

public class AlarmsControlService extends IntentService {
    /**
     * Read by the handlers that recompute fire times; when it has no location, a null
     * CalculatorLocation is handed to the Alarm methods.
     */
    private LocationHelper locationTracker;
    /**
     * Used here only to read lastSendTime when timing the daily user-state report.
     */
    private SharedPreferences setupPrefs;
    private EventLogger analyticsLogger;
    private AlarmStateHelper alarmStateHelper;

    public AlarmsControlService()
    {
        super(AlarmsControlService.class.getSimpleName());
    }

    /**
     * Walks every schedule row and decides per row: a future time on an enabled, undeleted alarm
     * is registered, a past time is cancelled, and disabled or deleted rows are cancelled, with
     * deleted ones removed from the table afterwards.
     */
    private void scheduleNextAlarms(){
        PendingIntent pi;
        PendingIntent piActivity;
        Intent intent;
        AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);

        Cursor cursor = this.getContentResolver().query(Uri.parse("content://name.bralarel.sunrisealarm/schedule"), null, null, null, null);
        if(cursor != null) {
            // Long.MAX_VALUE stays as a sentinel when no row is registered, which selects
            // requestAlarmSync instead of sending a time.
            long earliestWakeUp = Long.MAX_VALUE;
            List<Integer> removeIds = new ArrayList<Integer>();
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do
                {
                    int id = cursor.getInt(cursor.getColumnIndex("_id"));
                    int num = cursor.getInt(cursor.getColumnIndex("numToFire"));
                    intent = new Intent("name.bralarel.sunrisealarm.ALARM_FIRE")
                            .putExtra("id", id)
                            .putExtra("num", num);
                    // From API 12 broadcasts skip stopped apps unless this flag is set, so the
                    // alarm can still reach the receiver after a force stop.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                    }
                    // The alarm id is the request code, so each alarm has its own PendingIntent
                    // and FLAG_UPDATE_CURRENT refreshes the num extra on a later pass rather than
                    // creating a second alarm.
                    pi = PendingIntent.getBroadcast(getApplication(), id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    // The activity PendingIntent built from the same intent and request code is
                    // used only in the cancel calls below.
                    piActivity = PendingIntent.getActivity(getApplication(), id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    boolean enabled = cursor.getInt(cursor.getColumnIndex("enabled")) == 1;
                    boolean deleted = cursor.getInt(cursor.getColumnIndex("deleted")) == 1;
                    if ((enabled) && !deleted) {
                        long nextTime = cursor.getLong(cursor.getColumnIndex("nextTimeToFire"));
                        // A time already passed is cancelled, not fired late; the row keeps its
                        // old times until the check, dismiss or edit handlers rewrite it.
                        if (nextTime < System.currentTimeMillis())
                        {
                            alarmManager.cancel(pi);
                            alarmManager.cancel(piActivity);
                        } else {
                            // Example: rows due at 06:30 and 07:00 leave earliestWakeUp at the
                            // 06:30 value, which is what the wear side is sent.
                            if (earliestWakeUp > nextTime) earliestWakeUp = nextTime;
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                // setAlarmClock makes the system treat this as a user alarm clock
                                // and gives it a show intent that opens AlarmSettingsActivity with
                                // the id and the mapped Alarm.
                                alarmManager.setAlarmClock(
                                        new AlarmManager.AlarmClockInfo(
                                                nextTime,
                                                PendingIntent.getActivity(
                                                        getApplication(),
                                                        id,
                                                        new Intent(
                                                                getApplication(),
                                                                AlarmSettingsActivity.class
                                                        )
                                                                .putExtra("id", id)
                                                                .putExtra("data", AlarmCursorMapper.fromCursor(cursor)),
                                                        PendingIntent.FLAG_UPDATE_CURRENT
                                                )
                                        ),
                                        pi
                                );

                            } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                                // KitKat and later batch plain set alarms, so setExact is needed
                                // to fire at nextTime.
                                alarmManager.setExact(AlarmManager.RTC_WAKEUP, nextTime, pi);
                            } else {
                                alarmManager.set(AlarmManager.RTC_WAKEUP, nextTime, pi);
                            }
                        }
                    } else {
                        alarmManager.cancel(pi);
                        alarmManager.cancel(piActivity);
                        if (deleted){
                            removeIds.add(id);
                        }
                    }
                } while(cursor.moveToNext());
            }
            // Deleted rows are only collected during the walk and removed after the cursor is
            // closed, so the rows are not deleted while the cursor still reads them.
            cursor.close();

            if(removeIds.size() > 0){
                for(Integer id : removeIds){
                    // Each id is deleted by its own call with a bound _id argument.
                    this.getContentResolver().delete(Uri.parse("content://name.bralarel.sunrisealarm/schedule"), "_id=?", new String[]{String.valueOf(id)});
                }
            }

            if(earliestWakeUp < Long.MAX_VALUE){
                SendService.sendAlarmTime(this, earliestWakeUp);
            } else {
                SendService.requestAlarmSync(this);
            }

            // Daily user state report at a random time of the day after the last send
            long lastSend = setupPrefs.getLong("lastSendTime", 0);
            // Rounds lastSend up to the next whole UTC day in milliseconds; example: lastSend
            // 90,000,000 gives 90,000,000 / 86,400,000 = 1, then (1 + 1) * 86,400,000 =
            // 172,800,000, and a lastSend of 0 gives 86,400,000.
            long prevDay = ((lastSend / 1000 / 60 / 60 / 24) + 1) * 24 * 60 * 60 * 1000;
            Random rand = new Random();
            // The fixed request code and FLAG_UPDATE_CURRENT give the same PendingIntent each
            // time, so this call replaces the earlier repeating alarm and picks a new random
            // offset of up to one day on every scheduling pass; RTC does not wake the device.
            alarmManager.setRepeating(
                    AlarmManager.RTC,
                    prevDay + rand.nextInt(24 * 60 * 60 * 1000),
                    AlarmManager.INTERVAL_DAY,
                    PendingIntent.getService(
                            getApplicationContext(),
                            Integer.MAX_VALUE - 1,
                            new Intent(getApplicationContext(), UserStateSendService.class),
                            PendingIntent.FLAG_UPDATE_CURRENT));
        }
    }

    /**
     * Pushes the given alarm's next fire time to now plus its snooze delay and counts one more
     * ring, then re-registers all alarms.
     */
    private void snoozeAlarm(int alarmId) {
        Cursor cursor = this.getContentResolver().query(Uri.parse("content://name.bralarel.sunrisealarm/schedule"), null,
                "_id=?",
                new String[]{String.valueOf(alarmId)}, null);
        if (cursor != null)
        {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while(!cursor.isAfterLast()) {
                    Alarm alarm = AlarmCursorMapper.fromCursor(cursor);

                    // Example: a delay of 300,000 ms and numToFire 1 give nextTimeToFire of now
                    // plus 5 minutes and numToFire 2, which AlarmService later passes to its
                    // runner as num.
                    long nextTimeToFire = System.currentTimeMillis() + alarm.getDelayMillis();
                    long numToFire = cursor.getInt(cursor.getColumnIndex("numToFire")) + 1;

                    ContentValues values = new ContentValues();
                    values.put("nextTimeToFire", nextTimeToFire);
                    values.put("numToFire", numToFire);
                    this.getContentResolver().update(Uri.parse("content://name.bralarel.sunrisealarm/schedule"), values, "_id=?",
                            new String[]{String.valueOf(alarm.getId())});
                    cursor.moveToNext();
                }
            }
            cursor.close();
            // Rescheduling runs only when the query gave a cursor; an empty result still
            // reschedules.
            scheduleNextAlarms();
        }
    }

    /**
     * Asks the service to recompute rooster alarms, whose fire times depend on the device
     * location.
     */
    public static void notifyLocationChanged(Context context) {
        Intent intent = new Intent(context, AlarmsControlService.class);
        intent.setAction(ACTION_LOCATION_CHANGED);
        context.startService(intent);
    }
    /**
     * Queues an edit for one alarm; the edit handler recomputes its times only if a stored value
     * is negative, and always reschedules.
     */
    public static void notifyAlarmChanged(Context context, int alarmId) {
        Intent intent = new Intent(context, AlarmsControlService.class);
        intent.setAction(ACTION_ALARM_EDITED);
        intent.putExtra(EXTRA_ID, alarmId);
        context.startService(intent);
    }

    /**
     * Recomputes only rooster-type rows and writes new times where the stored first time no longer
     * matches either the next or the first fire time for the current location.
     */
    private void rescheduleForLocation(){
        CalculatorLocation coordinates = null;
        if(locationTracker.hasLocation()){
            coordinates = new CalculatorLocation(BigDecimal.valueOf(locationTracker.getLatitude()), BigDecimal.valueOf(locationTracker.getLongitude()));
        }

        Cursor cursor = this.getContentResolver().query(Uri.parse("content://name.bralarel.sunrisealarm/schedule"), null,
                "type=?",
                new String[]{String.valueOf(AlarmType.rooster)}, null);
        if (cursor != null)
        {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while(!cursor.isAfterLast()) {
                    Alarm alarm = AlarmCursorMapper.fromCursor(cursor);

                    // The next fire time is taken from now, and the first fire time with false as
                    // the second argument; a stored first time equal to either one counts as
                    // unchanged.
                    Date nextFireTime = alarm.getNextFireTime(coordinates, new Date());
                    Date firstFireTime = alarm.getFireTime(coordinates, false);

                    if ((nextFireTime != null) && (cursor.getLong(cursor.getColumnIndex("firstTimeToFire")) == nextFireTime.getTime()))
                    {
                        cursor.moveToNext();
                        continue;
                    }

                    if ((firstFireTime != null) && (cursor.getLong(cursor.getColumnIndex("firstTimeToFire")) == firstFireTime.getTime()))
                    {
                        cursor.moveToNext();
                        continue;
                    }

                    // A null fire time stores -1 in all three columns; otherwise the row restarts
                    // at its first time with numToFire 1.
                    long firstTimeToFire = firstFireTime == null ? -1 : firstFireTime.getTime();
                    long numToFire = firstFireTime == null ? -1 : 1;

                    ContentValues values = new ContentValues();
                    values.put("firstTimeToFire", firstTimeToFire);
                    values.put("nextTimeToFire", firstTimeToFire);
                    values.put("numToFire", numToFire);
                    this.getContentResolver().update(Uri.parse("content://name.bralarel.sunrisealarm/schedule"), values, "_id=?",
                            new String[]{String.valueOf(alarm.getId())});
                    // No scheduling call follows the updates here; each changed row queues an edit
                    // instead. Its non-negative values are kept by the edit handler and the alarm
                    // is registered, while rows left at -1 are computed again there.
                    notifyAlarmChanged(this, alarm.getId());
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
    }

    /**
     * Ends the current ring chain by moving the row back to its first fire time with numToFire 1,
     * or to -1 when no time can be computed, then re-registers all alarms.
     */
    private void dismissAlarm(int alarmId) {
        CalculatorLocation coordinates = null;
        if(locationTracker.hasLocation()){
            coordinates = new CalculatorLocation(BigDecimal.valueOf(locationTracker.getLatitude()), BigDecimal.valueOf(locationTracker.getLongitude()));
        }

        Cursor cursor = this.getContentResolver().query(Uri.parse("content://name.bralarel.sunrisealarm/schedule"), null,
                "_id=?",
                new String[]{String.valueOf(alarmId)}, null);
        if (cursor != null)
        {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while(!cursor.isAfterLast()) {
                    Alarm alarm = AlarmCursorMapper.fromCursor(cursor);

                    // The same call the other handlers use; when the stored time has already
                    // passed, a time after it is expected here, or else scheduleNextAlarms will
                    // cancel the alarm.
                    Date firstFireTime = alarm.getFireTime(coordinates, false);

                    long firstTimeToFire = firstFireTime == null ? -1 : firstFireTime.getTime();
                    long numToFire = firstFireTime == null ? -1 : 1;

                    ContentValues values = new ContentValues();
                    values.put("firstTimeToFire", firstTimeToFire);
                    values.put("nextTimeToFire", firstTimeToFire);
                    values.put("numToFire", numToFire);
                    this.getContentResolver().update(Uri.parse("content://name.bralarel.sunrisealarm/schedule"), values, "_id=?",
                            new String[]{String.valueOf(alarm.getId())});
                    cursor.moveToNext();
                }
            }
            cursor.close();
            scheduleNextAlarms();
        }
    }

    /**
     * The action strings are private, so callers start this service only through the static
     * helpers below.
     */
    private static final String ACTION_ALARM_SETUP = "name.bralarel.sunrisealarm.alarms.action.ALARM_SETUP";
    private static final String ACTION_LOCATION_CHANGED = "name.bralarel.sunrisealarm.alarms.action.LOCATION_CHANGED";
    private static final String ACTION_ALARM_SNOOZE = "name.bralarel.sunrisealarm.alarms.action.ALARM_SNOOZE";
    private static final String ACTION_ALARM_DISMISS = "name.bralarel.sunrisealarm.alarms.action.ALARM_DISMISS";
    /**
     * The value of this action differs from its field name; code matches on the constant, so only
     * its string must stay unique.
     */
    private static final String ACTION_ALARM_EDITED = "name.bralarel.sunrisealarm.alarms.action.ALARM_CHANGED";
    private static final String ACTION_CHECK = "name.bralarel.sunrisealarm.alarms.action.CHECK";

    /**
     * Snooze, dismiss and edit carry the alarm id under this key; onHandleIntent reads it with -1
     * as default.
     */
    private static final String EXTRA_ID = "name.bralarel.sunrisealarm.alarms.extra.ID";

    /**
     * Queues a check for alarms whose planned time passed without being rescheduled.
     */
    public static void requestCheck(Context context) {
        Intent intent = new Intent(context, AlarmsControlService.class);
        intent.setAction(ACTION_CHECK);
        context.startService(intent);
    }

    public static void requestSetup(Context context) {
        context.startService(new Intent(context, AlarmsControlService.class).setAction(ACTION_ALARM_SETUP));
    }

    public static void sendSnooze(Context context, int id) {
        Intent intent = new Intent(context, AlarmsControlService.class);
        intent.setAction(ACTION_ALARM_SNOOZE);
        intent.putExtra(EXTRA_ID, id);
        context.startService(intent);
    }

    /**
     * Finds enabled rows whose nextTimeToFire is already past, reports real misses, and resets
     * each of them to its first fire time before re-registering all alarms.
     */
    private void checkMissedAlarms() {
        CalculatorLocation coordinates = null;
        if(locationTracker.hasLocation()){
            coordinates = new CalculatorLocation(
                    BigDecimal.valueOf(locationTracker.getLatitude()),
                    BigDecimal.valueOf(locationTracker.getLongitude()));
        }
        Cursor cursor = this.getContentResolver().query(Uri.parse("content://name.bralarel.sunrisealarm/schedule"), null, null, null, null);
        if (cursor != null)
        {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while(!cursor.isAfterLast()) {
                    Alarm alarm = AlarmCursorMapper.fromCursor(cursor);
                    // Disabled rows are skipped before their times are read, so they are neither
                    // reported nor reset.
                    if(!alarm.isEnabled()) {
                        cursor.moveToNext();
                        continue;
                    }

                    // A time now or later is still pending and left as is.
                    if (cursor.getLong(cursor.getColumnIndex("nextTimeToFire")) >= System.currentTimeMillis())
                    {
                        cursor.moveToNext();
                        continue;
                    }

                    // A real planned time passed without firing: report it
                    if (cursor.getLong(cursor.getColumnIndex("nextTimeToFire")) >= 1000)
                    {
                        alarmStateHelper.markMissed();
                        analyticsLogger.log(AlarmRecord.scheduleError, Arrays.asList(
                                new Pair<>("fireTime", String.valueOf(System.currentTimeMillis())),
                                new Pair<>("plannedTime", String.valueOf(cursor.getLong(cursor.getColumnIndex("nextTimeToFire")))),
                                new Pair<>("deviceName", Build.DEVICE),
                                new Pair<>("product", Build.PRODUCT),
                                new Pair<>("deviceAdmin", String.valueOf(new DeviceAdminCheck().isDeviceAdminActive(this))),
                                new Pair<>("sonyXperia", String.valueOf(new SonyDeviceCheck().isSonyXperia(this)))
                        ));
                        startService(new Intent(this, UserStateSendService.class));
                    }

                    // Every past row, reported or not, is reset the same way dismissAlarm does it.
                    Date firstFireTime = alarm.getFireTime(coordinates, false);

                    long firstTimeToFire = firstFireTime == null ? -1 : firstFireTime.getTime();
                    long numToFire = firstFireTime == null ? -1 : 1;

                    ContentValues values = new ContentValues();
                    values.put("firstTimeToFire", firstTimeToFire);
                    values.put("nextTimeToFire", firstTimeToFire);
                    values.put("numToFire", numToFire);
                    this.getContentResolver().update(Uri.parse("content://name.bralarel.sunrisealarm/schedule"), values, "_id=?",
                            new String[]{String.valueOf(alarm.getId())});
                    cursor.moveToNext();
                }
            }
            cursor.close();
            scheduleNextAlarms();
        }
    }

    public static void sendDismiss(Context context, int id) {
        Intent intent = new Intent(context, AlarmsControlService.class);
        intent.setAction(ACTION_ALARM_DISMISS);
        intent.putExtra(EXTRA_ID, id);
        context.startService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        locationTracker = new LocationHelper(this);
        analyticsLogger = new EventLogger(this);
        alarmStateHelper = new AlarmStateHelper(this);

        setupPrefs = this.getSharedPreferences("setup", Context.MODE_PRIVATE);
    }

    /**
     * Guards against a null intent, then sends each known action to its handler; an unknown action
     * does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Only snooze, dismiss and edit read this id; the other actions ignore it.
            int id = intent.getIntExtra(EXTRA_ID, -1);
            if (ACTION_ALARM_EDITED.equals(action)) {
                CalculatorLocation coordinates = null;
                if(locationTracker.hasLocation()){
                    coordinates = new CalculatorLocation(BigDecimal.valueOf(locationTracker.getLatitude()), BigDecimal.valueOf(locationTracker.getLongitude()));
                }

                Cursor cursor = this.getContentResolver().query(Uri.parse("content://name.bralarel.sunrisealarm/schedule"), null,
                        "_id=?",
                        new String[]{String.valueOf(id)}, null);
                if (cursor != null)
                {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        do
                        {
                            Alarm alarm = AlarmCursorMapper.fromCursor(cursor);
                            // In a do-while, continue jumps to the moveToNext condition, so a
                            // skipped row still advances the cursor.
                            if (!alarm.isEnabled()) continue;
                            // Rows with all three values non-negative are kept as they are;
                            // example: firstTimeToFire -1 is recomputed, while a valid time with
                            // numToFire 2 from a snooze is left alone.
                            if ((cursor.getLong(cursor.getColumnIndex("firstTimeToFire")) >= 0) &&
                                    (cursor.getLong(cursor.getColumnIndex("nextTimeToFire")) >= 0) &&
                                    (cursor.getLong(cursor.getColumnIndex("numToFire")) >= 0))
                                continue;
                            Date firstFireTime = alarm.getFireTime(coordinates, false);

                            long firstTimeToFire = firstFireTime == null ? -1 : firstFireTime.getTime();
                            long numToFire = firstFireTime == null ? -1 : 1;

                            ContentValues values = new ContentValues();
                            values.put("firstTimeToFire", firstTimeToFire);
                            values.put("nextTimeToFire", firstTimeToFire);
                            values.put("numToFire", numToFire);
                            this.getContentResolver().update(Uri.parse("content://name.bralarel.sunrisealarm/schedule"), values, "_id=?",
                                    new String[]{String.valueOf(alarm.getId())});
                        } while(cursor.moveToNext());
                    }
                    cursor.close();
                    // Scheduling runs after every edit, even when no row was rewritten, so an
                    // edited alarm is always registered or cancelled to match its row.
                    scheduleNextAlarms();
                }

            } else if (ACTION_ALARM_SNOOZE.equals(action)) {
                snoozeAlarm(id);
            } else if (ACTION_ALARM_DISMISS.equals(action)) {
                dismissAlarm(id);
            } else if (ACTION_ALARM_SETUP.equals(action)) {
                scheduleNextAlarms();
            } else if (ACTION_LOCATION_CHANGED.equals(action)) {
                rescheduleForLocation();
            } else if (ACTION_CHECK.equals(action)) {
                checkMissedAlarms();
            }
        }
    }
}

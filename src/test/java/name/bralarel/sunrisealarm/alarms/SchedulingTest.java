/*
 * Exercises the alarm content provider and AlarmsControlService together through the same URIs and
 * intents the app uses, then checks the schedule table, the broadcasts armed on the AlarmManager
 * and the services started for the watch and for reports. Each test changes rows through the
 * resolver and then calls drain(), which runs queued control intents on the test thread and keeps
 * every other started service in `started`. row(), armed() and lastWatchTime() read the outcome
 * back. setUp pins the default zone to Europe/Helsinki, and tearDown restores the zone captured
 * when the instance was built. The last two tests call the model's fire time methods directly with
 * fixed instants.
 */
package name.bralarel.sunrisealarm.alarms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.google.android.gms.wearable.MessageEvent;

import org.robolectric.RuntimeEnvironment;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import name.bralarel.sunrisealarm.analytics.EventLogger;
import name.bralarel.sunrisealarm.analytics.PendingAlarm;
import name.bralarel.sunrisealarm.analytics.UserStateSendService;
import name.bralarel.sunrisealarm.calculator.CalculatorLocation;
import name.bralarel.sunrisealarm.dataprovider.AlarmCursorMapper;
import name.bralarel.sunrisealarm.dataprovider.AlarmsContentProvider;
import name.bralarel.sunrisealarm.location.LocationHelper;
import name.bralarel.sunrisealarm.model.Alarm;
import name.bralarel.sunrisealarm.model.LocationAlarm;
import name.bralarel.sunrisealarm.utils.AlarmStateHelper;
import name.bralarel.sunrisealarm.feedback.UpdateReceiver;
import name.bralarel.sunrisealarm.wear.ReceiveService;
import name.bralarel.sunrisealarm.wear.SendService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** Scheduling: the provider's URIs and AlarmsControlService's intents as the app sends them. */
@RunWith(RobolectricTestRunner.class)
public class SchedulingTest {
    /**
     * ALARM addresses the alarm rows, and with an id appended it addresses one row; SCHEDULE
     * exposes each alarm's firstTimeToFire, nextTimeToFire and numToFire by the same _id.
     */
    static final Uri ALARM = Uri.parse("content://name.bralarel.sunrisealarm/alarm");
    static final Uri SCHEDULE = Uri.parse("content://name.bralarel.sunrisealarm/schedule");
    /**
     * Compared with the action of started service intents to prove that a check was requested.
     */
    static final String CHECK = "name.bralarel.sunrisealarm.alarms.action.CHECK";
    /**
     * Fixed coordinates for the sun event test, so that test does not depend on what
     * LocationHelper has stored.
     */
    static final CalculatorLocation HELSINKI = new CalculatorLocation(new BigDecimal("60.17"), new BigDecimal("24.94"));
    /**
     * Captured when the instance is created, before setUp changes the default, so tearDown can put
     * it back.
     */
    final TimeZone zone = TimeZone.getDefault();
    Application app;
    ContentResolver resolver;
    ShadowAlarmManager alarms;
    /**
     * Started services other than the control service, filled by drain() and searched by
     * lastWatchTime() and the missed alarm test.
     */
    final List<Intent> started = new ArrayList<>();

    @Before
    public void setUp() {
        // The fixed instants in the week day and sun event tests are read as Helsinki local times,
        // so the zone must be set before any fire time is computed.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Helsinki"));
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        // The shadow records every alarm set on the manager; armed() and the daily report check
        // read that list.
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // Registers the provider under the authority used by ALARM and SCHEDULE; resolver calls in
        // the tests reach it only after this.
        Robolectric.setupContentProvider(AlarmsContentProvider.class, "name.bralarel.sunrisealarm");
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /** Runs the control service's queued intents until none is left; keeps the other started ones. */
    static void drain(Application app, List<Intent> started) {
        Intent intent;
        // Re-polls until the queue is empty, so services started while one intent is handled are
        // picked up in the same loop.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // onHandleIntent is called directly, so all scheduling work has finished before drain
            // returns.
            if (AlarmsControlService.class.getName().equals(intent.getComponent().getClassName()))
                Robolectric.buildService(AlarmsControlService.class, intent).create().get().onHandleIntent(intent);
            else
                started.add(intent);
        }
    }

    void drain() {
        drain(app, started);
    }

    /** firstTimeToFire, nextTimeToFire, numToFire of the row. */
    long[] row(long id) {
        // Returns null when no schedule row has this id, which is how the deletion tests detect a
        // removed row.
        try (Cursor c = resolver.query(SCHEDULE, null, "_id=?", new String[]{String.valueOf(id)}, null)) {
            if (!c.moveToFirst())
                return null;
            // Index 0 is firstTimeToFire, 1 is nextTimeToFire and 2 is numToFire.
            return new long[]{c.getLong(c.getColumnIndex("firstTimeToFire")),
                    c.getLong(c.getColumnIndex("nextTimeToFire")), c.getLong(c.getColumnIndex("numToFire"))};
        }
    }

    /** Trigger times of the armed ALARM_FIRE broadcasts (the daily report alarm left out). */
    List<Long> armed() {
        List<Long> times = new ArrayList<>();
        // The daily report alarm wraps a service PendingIntent, so keeping only broadcasts leaves
        // the fire alarms.
        for (ScheduledAlarm a : alarms.getScheduledAlarms())
            if (a.operation.isBroadcast())
                times.add(a.triggerAtTime);
        return times;
    }

    long insert(Alarm alarm) {
        // The returned URI ends in the new row's id; drain() then runs the scheduling that the
        // insert queued.
        Uri uri = resolver.insert(ALARM, AlarmCursorMapper.toContentValues(alarm));
        drain();
        return Long.parseLong(uri.getLastPathSegment());
    }

    long lastWatchTime() {
        // Takes the last matching intent, so the value is the time most recently sent to the
        // watch.
        Intent last = null;
        for (Intent i : started)
            if (SendService.class.getName().equals(i.getComponent().getClassName()) && i.hasExtra("time"))
                last = i;
        return last.getLongExtra("time", 0);
    }

    @Test
    public void classicAlarmIsArmedEditedSnoozedDismissedAndRemoved() {
        Alarm alarm = new Alarm("work");
        // Time is milliseconds from midnight: 6 × 3600000 + 30 × 60000 = 23400000 for 06:30.
        alarm.setTime(6 * 3600000 + 30 * 60000);
        long id = insert(alarm);
        // Computed after the insert with no location, matching how a classic alarm is scheduled.
        long first = alarm.getFireTime(null, false).getTime();
        long now = System.currentTimeMillis();
        // The next occurrence must fall within the coming 86400000 ms, that is within one day.
        assertTrue(first > now && first <= now + 86400000L);
        assertEquals(first, row(id)[0]);
        assertEquals(List.of(first), armed());
        assertEquals(first, lastWatchTime());
        boolean report = false;
        // The report alarm is recognised as a daily repeating service alarm aimed at
        // UserStateSendService.
        for (ScheduledAlarm a : alarms.getScheduledAlarms())
            report |= a.interval == AlarmManager.INTERVAL_DAY && a.operation.isService()
                    && UserStateSendService.class.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName());
        assertTrue(report);

        alarm.setTime(8 * 3600000);
        // Updating the row by its id URI and draining must replace the armed time with the 08:00
        // one.
        resolver.update(Uri.withAppendedPath(ALARM, String.valueOf(id)), AlarmCursorMapper.toContentValues(alarm), null, null);
        drain();
        long edited = alarm.getFireTime(null, false).getTime();
        assertEquals(List.of(edited), armed());

        // now is read before the snooze, so the new fire time must lie 300000 to 330000 ms, five
        // to five and a half minutes, later.
        now = System.currentTimeMillis();
        AlarmsControlService.sendSnooze(app, (int) id);
        drain();
        long[] snoozed = row(id);
        // A snooze keeps firstTimeToFire, moves nextTimeToFire and raises numToFire from 1 to 2.
        assertEquals(edited, snoozed[0]);
        assertTrue(snoozed[1] - now >= 300000 && snoozed[1] - now < 330000);
        assertEquals(2, snoozed[2]);
        assertEquals(List.of(snoozed[1]), armed());

        // Dismissing puts nextTimeToFire back to the edited first time and numToFire back to 1.
        AlarmsControlService.sendDismiss(app, (int) id);
        drain();
        assertEquals(edited, row(id)[1]);
        assertEquals(1, row(id)[2]);
        assertEquals(List.of(edited), armed());

        // The delete must report one row; after draining nothing stays armed and the schedule row
        // is gone.
        assertEquals(1, resolver.delete(Uri.withAppendedPath(ALARM, String.valueOf(id)), null, null));
        drain();
        assertEquals(List.of(), armed());
        assertNull(row(id));
    }

    @Test
    public void roosterAlarmFollowsTheLocation() {
        LocationAlarm alarm = new LocationAlarm("dawn");
        // The offset is −1800000 ms, thirty minutes before the sun event.
        alarm.setOffset(-1800000);
        long id = insert(alarm);
        // With no location stored yet, nextTimeToFire is −1 and nothing is armed.
        assertEquals(-1, row(id)[1]);
        assertEquals(List.of(), armed());
        // Saving a location queues a reschedule, which drain() runs.
        new LocationHelper(app).saveLocation(60.17f, 24.94f, "gps");
        drain();
        // The expected time uses the stored location read back, the same value the scheduler
        // reads.
        CalculatorLocation helsinki = new LocationHelper(app).getLocation();
        long atHelsinki = alarm.getFireTime(helsinki, false).getTime();
        assertEquals(atHelsinki, row(id)[1]);
        assertEquals(List.of(atHelsinki), armed());

        new LocationHelper(app).saveLocation(65.01f, 25.47f, "gps");
        drain();
        long atOulu = alarm.getFireTime(new LocationHelper(app).getLocation(), false).getTime();
        // Ensures the move really changes the time, so the equality below proves a reschedule took
        // place.
        assertNotEquals(atHelsinki, atOulu);
        assertEquals(atOulu, row(id)[1]);
        assertEquals(List.of(atOulu), armed());
        assertEquals(atOulu, lastWatchTime());
    }

    @Test
    public void missedAlarmIsReportedAndReset() {
        long id = insert(new Alarm("late"));
        // One minute in the past, so the check treats the alarm as missed.
        long planned = System.currentTimeMillis() - 60000;
        ContentValues values = new ContentValues();
        values.put("nextTimeToFire", planned);
        values.put("numToFire", 3);
        // No selection, so every schedule row is updated; only this one exists.
        resolver.update(SCHEDULE, values, null, null);
        AlarmsControlService.requestCheck(app);
        drain();

        // The check logs one pending record carrying the planned time and marks the state as
        // missed.
        List<PendingAlarm> records = new EventLogger(app).getPendingAlarms();
        assertEquals(1, records.size());
        assertTrue(records.get(0).items.toString().contains("plannedTime " + planned));
        assertEquals(AlarmStateHelper.STATE_MISSED, new AlarmStateHelper(app).state);
        boolean reported = false;
        for (Intent i : started)
            reported |= UserStateSendService.class.getName().equals(i.getComponent().getClassName());
        assertTrue(reported);
        // The missed alarm is reset to the default alarm's next fire time with numToFire 1.
        long first = new Alarm().getFireTime(null, false).getTime();
        assertEquals(first, row(id)[1]);
        assertEquals(1, row(id)[2]);
        assertEquals(List.of(first), armed());
    }

    @Test
    public void providerHidesDeletedRowsAndResetsFireTimesOnChange() {
        long kept = insert(new Alarm("kept"));
        Alarm early = new Alarm("gone");
        early.setTime(6 * 3600000);
        long gone = insert(early);
        assertEquals(early.getFireTime(null, false).getTime(), lastWatchTime());
        // The delete is not drained yet, so the alarm query already hides the row while the
        // schedule still holds both rows.
        resolver.delete(ALARM, "_id=?", new String[]{String.valueOf(gone)});
        try (Cursor c = resolver.query(ALARM, null, null, null, null)) {
            assertEquals(1, c.getCount());
        }
        try (Cursor c = resolver.query(SCHEDULE, null, null, null, null)) {
            assertEquals(2, c.getCount());
        }
        drain();
        assertNull(row(gone));
        // After draining, the watch is sent the remaining alarm's next time.
        assertEquals(row(kept)[1], lastWatchTime());

        Uri uri = Uri.withAppendedPath(ALARM, String.valueOf(kept));
        // Every field is set away from its default so the round trip below checks each mapped
        // column.
        LocationAlarm full = new LocationAlarm("full");
        full.setSunEventType(LocationAlarm.SUNSET);
        full.setOffset(-600000);
        full.setTime(1);
        // 42 sets the bits 2, 8 and 32.
        full.setWDays(42);
        full.setRepeatCount(5);
        full.setRepeatTime(120000);
        full.setLength(30000);
        full.setSound("sound2");
        full.setVolume(40);
        full.setEnabled(false);
        // Inserted without draining; only the stored columns are checked here.
        Uri fullUri = resolver.insert(ALARM, AlarmCursorMapper.toContentValues(full));
        try (Cursor c = resolver.query(fullUri, null, null, null, null)) {
            c.moveToFirst();
            Alarm read = AlarmCursorMapper.fromCursor(c);
            assertEquals(fullUri.getLastPathSegment(), String.valueOf(read.getId()));
            // Comparing the ContentValues of both alarms shows that every mapped column survives
            // storage unchanged.
            assertEquals(AlarmCursorMapper.toContentValues(full), AlarmCursorMapper.toContentValues(read));
        }
        // An update of time and name only must leave numToFire at 1.
        ContentValues same = new ContentValues();
        same.put("time", 7 * 3600000);
        same.put("name", "renamed");
        resolver.update(uri, same, null, null);
        assertEquals(1, row(kept)[2]);
        // Changing wDays resets all three schedule columns to −1.
        ContentValues changed = new ContentValues();
        changed.put("wDays", 2);
        resolver.update(uri, changed, null, null);
        assertEquals(List.of(-1L, -1L, -1L), List.of(row(kept)[0], row(kept)[1], row(kept)[2]));
    }

    @Test
    public void bootTimeAndZoneChangesAndTheWatchRequestTheCheck() {
        // Each of these system broadcasts must start the control service with the CHECK action.
        for (String action : new String[]{Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED}) {
            app.sendBroadcast(new Intent(action));
            // Idling the main looper delivers the broadcast to its receiver.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(action, CHECK, shadowOf(app).getNextStartedService().getAction());
        }
        // A stored location lets the /sync message send coordinates; clearing `started` drops the
        // services the save started.
        new LocationHelper(app).saveLocation(60.17f, 24.94f, "gps");
        drain();
        started.clear();
        ReceiveService service = Robolectric.buildService(ReceiveService.class).create().get();
        // A message on any other path must start nothing.
        service.onMessageReceived(message("/other"));
        assertNull(shadowOf(app).getNextStartedService());
        // /sync starts a check first and then the location send carrying the stored latitude and
        // longitude as extras.
        service.onMessageReceived(message("/sync"));
        assertEquals(CHECK, shadowOf(app).getNextStartedService().getAction());
        Intent location = shadowOf(app).getNextStartedService();
        assertEquals("name.bralarel.sunrisealarm.SEND_LOCATION_TO_WEAR", location.getAction());
        assertEquals(60.17f, location.getFloatExtra("lat", 0), 0);
        assertEquals(24.94f, location.getFloatExtra("lon", 0), 0);
    }

    /**
     * Minimal message whose only varying part is the path; the payload is empty.
     */
    static MessageEvent message(String path) {
        return new MessageEvent() {
            public int getRequestId() { return 1; }
            public String getPath() { return path; }
            public byte[] getData() { return new byte[0]; }
            public String getSourceNodeId() { return "watch"; }
        };
    }

    @Test
    public void armedAlarmRingsThroughAlarmsBroadcast() {
        long id = insert(new Alarm());
        // Firing every armed broadcast and idling delivers it, which must start AlarmService for
        // this id with num 1.
        for (ScheduledAlarm a : alarms.getScheduledAlarms())
            if (a.operation.isBroadcast())
                alarms.fireAlarm(a);
        shadowOf(Looper.getMainLooper()).idle();
        Intent ring = shadowOf(app).getNextStartedService();
        assertEquals(AlarmService.class.getName(), ring.getComponent().getClassName());
        assertEquals(id, ring.getIntExtra("id", 0));
        assertEquals(1, ring.getIntExtra("num", 0));
    }

    @Test
    public void updateReceiverRecordsAnOlderMajorOrMinorOnly() {
        SharedPreferences prefs = app.getSharedPreferences("setup", Context.MODE_PRIVATE);
        // Each pair is the stored appVersion before the update and the value expected after it;
        // empty, unparsable or lower major or minor values become 2.1.2, while 2.1.0 differs only
        // in its last part and 2.3 and 3.0.1 are higher, so those stay.
        String[][] cases = {{"", "2.1.2"}, {"1.9.9", "2.1.2"}, {"2.0", "2.1.2"}, {"2.x", "2.1.2"}, {"x", "2.1.2"},
                {"2.1.0", "2.1.0"}, {"2.3", "2.3"}, {"3.0.1", "3.0.1"}};
        for (String[] c : cases) {
            // commit writes synchronously so the receiver sees the value, and removing the update
            // time makes the next check depend on this case alone.
            prefs.edit().putString("appVersion", c[0]).remove("applicationUpdateTime").commit();
            new UpdateReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
            assertEquals(c[0], c[1], prefs.getString("appVersion", null));
            // applicationUpdateTime must exist exactly when the stored version was replaced.
            assertEquals(c[0], !c[0].equals(c[1]), prefs.contains("applicationUpdateTime"));
        }
    }

    @Test
    public void firesOnItsWeekDaysAcrossTheWeeksEnd() {
        Alarm alarm = new Alarm();
        // Saturday 2024-06-15 08:00 in Helsinki (UTC+3).
        Date saturday = new Date(1718427600000L);
        // With only this bit set the next fire time falls on the following Monday, not on the
        // weekend days before it.
        alarm.setWDays(2);
        assertEquals(new Date(1718596800000L), alarm.getNextFireTime(null, saturday)); // Mon 17th 07:00
        alarm.setWDays(1 | 64);
        assertEquals(new Date(1718510400000L), alarm.getNextFireTime(null, saturday)); // Sun 16th 07:00
        // A mask of 0 selects no day, so there is no next fire time.
        alarm.setWDays(0);
        assertNull(alarm.getNextFireTime(null, saturday));
    }

    @Test
    public void roosterFiresAtTheSunEventWithItsOffsetAndNeedsALocation() {
        LocationAlarm alarm = new LocationAlarm();
        // Helsinki, 2024-06-15: official sunrise 03:54, sunset 22:48 local time.
        Date midnight = new Date(1718398800000L);
        alarm.setOffset(-1800000);
        Date sunrise = alarm.getNextFireTime(HELSINKI, midnight);
        // Sunrise minus thirty minutes: (3 × 60 + 24) × 60000 ms after midnight, within 120000 ms,
        // two minutes.
        assertTrue(Math.abs(sunrise.getTime() - midnight.getTime() - (3 * 60 + 24) * 60000L) < 120000);
        alarm.setSunEventType(LocationAlarm.SUNSET);
        alarm.setOffset(600000);
        Date sunset = alarm.getNextFireTime(HELSINKI, midnight);
        // Sunset plus ten minutes: (22 × 60 + 58) × 60000 ms after midnight, with the same two
        // minute tolerance.
        assertTrue(Math.abs(sunset.getTime() - midnight.getTime() - (22 * 60 + 58) * 60000L) < 120000);
        // A location alarm gives no fire time without a location, through either method.
        assertNull(alarm.getNextFireTime(null, midnight));
        assertNull(alarm.getFireTime(null, true));
    }
}

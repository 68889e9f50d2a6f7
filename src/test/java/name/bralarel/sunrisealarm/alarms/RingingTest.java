/*
 * Drives one stored alarm through complete rings under Robolectric and checks the schedule row,
 * the started components and the sound player after each outcome. Before each case, addAlarm
 * inserts the alarm through the content provider and runs the scheduling that follows. fire()
 * sends the scheduled PendingIntent and returns AlarmService's intent, which ring() runs on a
 * worker thread because handling it lasts as long as the ring does. drain() must follow each step
 * that queues services, since AlarmsControlService intents only run when it executes them. The
 * cases cover snooze then dismiss, a ring that runs out, a late ring and a disabled or deleted
 * alarm.
 */
package name.bralarel.sunrisealarm.alarms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import name.bralarel.sunrisealarm.AlarmActivity;
import name.bralarel.sunrisealarm.R;
import name.bralarel.sunrisealarm.analytics.AlarmRecord;
import name.bralarel.sunrisealarm.analytics.EventLogger;
import name.bralarel.sunrisealarm.analytics.UserStateSendService;
import name.bralarel.sunrisealarm.dataprovider.AlarmCursorMapper;
import name.bralarel.sunrisealarm.dataprovider.AlarmsContentProvider;
import name.bralarel.sunrisealarm.model.Alarm;
import name.bralarel.sunrisealarm.utils.AlarmStateHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;

/** The ring: ALARM_FIRE -> AlarmsBroadcast -> AlarmService -> AlarmRunner -> AlarmActivity. */
@RunWith(RobolectricTestRunner.class)
public class RingingTest {
    private static final Uri SCHEDULE = Uri.parse("content://name.bralarel.sunrisealarm/schedule");
    private Application app;
    private int id;
    /**
     * Filled by the player-creation listener, which may run off the test thread while the test
     * polls it, hence the synchronized list.
     */
    private final List<ShadowMediaPlayer> players = java.util.Collections.synchronizedList(new ArrayList<ShadowMediaPlayer>());

    @Before
    public void addAlarm() {
        app = RuntimeEnvironment.getApplication();
        // Every media source reports a 60000 ms length, so players can be prepared and started.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Robolectric.setupContentProvider(AlarmsContentProvider.class, "name.bralarel.sunrisealarm");
        Alarm alarm = new Alarm("Wake up");
        // 6:30 as milliseconds after midnight: 6 * 3600000 + 30 * 60000 = 23400000.
        alarm.setTime(6 * 3600000 + 30 * 60000);
        Uri uri = app.getContentResolver().insert(Uri.parse("content://name.bralarel.sunrisealarm/alarm"),
                AlarmCursorMapper.toContentValues(alarm));
        // The new row's id is the uri's last path segment; schedule queries and the intents' id
        // extras are matched against it.
        id = Integer.parseInt(uri.getLastPathSegment());
        // Runs the control work that the insert queued, which arms the schedule row and the
        // AlarmManager alarm that fire() looks for.
        drain();
    }

    /** Runs the queued AlarmsControlService intents; returns the other started services but the watch link. */
    private List<Intent> drain() {
        List<Intent> others = new ArrayList<>();
        Intent intent;
        // Keeps polling until no started service is left, so services started while a control
        // intent runs are handled in the same call.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (AlarmsControlService.class.getName().equals(intent.getComponent().getClassName()))
                Robolectric.buildService(AlarmsControlService.class, intent).create().get().onHandleIntent(intent);
            else if (!intent.getComponent().getClassName().endsWith(".wear.SendService"))
                others.add(intent);
        }
        return others;
    }

    private long[] row() {
        Cursor c = app.getContentResolver().query(SCHEDULE, null, "_id=?", new String[]{"" + id}, null);
        c.moveToFirst();
        // Returns firstTimeToFire, nextTimeToFire and numToFire, in that order.
        long[] r = {c.getLong(c.getColumnIndex("firstTimeToFire")), c.getLong(c.getColumnIndex("nextTimeToFire")),
                c.getLong(c.getColumnIndex("numToFire"))};
        c.close();
        return r;
    }

    private void update(String column, long value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        app.getContentResolver().update(SCHEDULE, values, "_id=?", new String[]{"" + id});
    }

    /** Sends the alarm's PendingIntent as AlarmManager would; returns AlarmService's intent. */
    private Intent fire() throws Exception {
        ShadowAlarmManager.ScheduledAlarm scheduled = null;
        // Takes the last scheduled alarm carrying AlarmClockInfo, which is the one set for the
        // ring.
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
            if (a.getAlarmClockInfo() != null)
                scheduled = a;
        scheduled.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> started = drain();
        assertEquals(AlarmService.class.getName(), started.get(0).getComponent().getClassName());
        return started.get(0);
    }

    /** Runs the service's intent on a worker thread, as IntentService does. */
    private Thread ring(final AlarmService service, final Intent intent) {
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                service.onHandleIntent(intent);
            }
        });
        worker.start();
        return worker;
    }

    private Intent awaitScreen(Thread worker) throws Exception {
        // Polls every 10 ms for up to 2000 rounds, about 20 s, and stops early if the worker ends;
        // a last check catches a screen started just before that.
        for (int i = 0; i < 2000 && worker.isAlive(); i++) {
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null)
                return started;
            Thread.sleep(10);
        }
        return shadowOf(app).getNextStartedActivity();
    }

    /** One ring through the screen; pressing button; returns the row after the control run. */
    private long[] ringAndPress(int button, int expectedNum) throws Exception {
        Intent serviceIntent = fire();
        // num counts rings of this schedule: 1 on the first ring and 2 after one snooze.
        assertEquals(expectedNum, serviceIntent.getIntExtra("num", 0));
        AlarmService service = Robolectric.buildService(AlarmService.class, serviceIntent).create().get();
        Thread worker = ring(service, serviceIntent);
        Intent screen = awaitScreen(worker);
        assertEquals(AlarmActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals(id, screen.getIntExtra("id", 0));
        assertEquals(expectedNum, screen.getIntExtra("num", 0));
        // Routes the activity's bind to this same service instance, so a button press reaches the
        // worker that is ringing.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AlarmService.class),
                service.onBind(screen));
        AlarmActivity activity = Robolectric.buildActivity(AlarmActivity.class, screen).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Wake up", ((TextView) activity.findViewById(R.id.alarmStepName)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.alarmStepTime)).getText().toString().startsWith("6:30"));
        // Waits up to about 20 s for the first player to reach STARTED, since playback starts
        // asynchronously to the test thread.
        for (int i = 0; i < 2000 && (players.isEmpty() || players.get(0).getState() != ShadowMediaPlayer.State.STARTED); i++)
            Thread.sleep(10);
        ShadowMediaPlayer player = players.remove(0);
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertEquals(AudioAttributes.USAGE_ALARM, player.getAudioAttributes().getUsage());
        // The sound starts at volume 0.7, and the ring is still going while no button has been
        // pressed.
        assertEquals(0.7f, player.getLeftVolume(), 0.001);
        assertTrue(worker.isAlive());

        activity.findViewById(button).performClick();
        worker.join(20000);
        assertFalse(worker.isAlive());
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        long before = System.currentTimeMillis();
        // Runs the control intents the press queued; only then does the row reflect the snooze or
        // dismiss.
        drain();
        long[] row = row();
        assertTrue(row[1] >= before);
        return row;
    }

    @Test
    public void ringSnoozeThenDismiss() throws Exception {
        long[] armed = row();
        assertEquals(1, armed[2]);
        assertEquals(armed[0], armed[1]);

        long before = System.currentTimeMillis();
        long[] snoozed = ringAndPress(R.id.alarmStepSnooze, 1);
        assertEquals(armed[0], snoozed[0]);
        assertEquals(2, snoozed[2]);
        // Snooze keeps firstTimeToFire, raises numToFire to 2 and moves the next fire 300000 ms,
        // five minutes, past the press window.
        assertTrue(snoozed[1] >= before + 300000 && snoozed[1] <= System.currentTimeMillis() + 300000);

        long[] dismissed = ringAndPress(R.id.alarmStepDismiss, 2);
        // Dismiss on the second ring sets the next fire back to firstTimeToFire and numToFire back
        // to 1.
        assertEquals(armed[0], dismissed[1]);
        assertEquals(1, dismissed[2]);
    }

    /** No screen: the ring length runs out at once, or the alarm is off or deleted. */
    private List<Intent> ringUnattended(Intent intent) throws Exception {
        AlarmService service = Robolectric.buildService(AlarmService.class, intent).create().get();
        Thread worker = ring(service, intent);
        worker.join(20000);
        assertFalse(worker.isAlive());
        return drain();
    }

    @Test
    public void soundRunningOutSnoozesWhileRepeatsLastElseDismisses() throws Exception {
        // A length of 1 lets the sound run out at once, so the ring ends without a screen press.
        update("length", 1);
        Intent intent = fire();
        long before = System.currentTimeMillis();
        ringUnattended(intent);
        // Running out on ring 1 snoozes like a press: numToFire becomes 2 and the next fire is at
        // least five minutes on.
        assertEquals(2, row()[2]);
        assertTrue(row()[1] >= before + 300000);

        // The same intent with num 3 ends in a dismiss instead: the row returns to its first time
        // with numToFire 1, and the state is OK.
        ringUnattended(intent.putExtra("num", 3));
        assertEquals(1, row()[2]);
        assertEquals(row()[0], row()[1]);
        assertEquals(AlarmStateHelper.STATE_OK, new AlarmStateHelper(app).state);
    }

    @Test
    public void lateRingIsReported() throws Exception {
        update("length", 1);
        Intent intent = fire();
        // Moves the scheduled time 181 s into the past after firing, so this ring counts as late.
        update("nextTimeToFire", System.currentTimeMillis() - 181000);
        List<Intent> started = ringUnattended(intent);
        // A late ring starts the user-state sender first, marks the state missed, logs a
        // wakeupError record and still starts an activity.
        assertEquals(UserStateSendService.class.getName(), started.get(0).getComponent().getClassName());
        assertEquals(AlarmStateHelper.STATE_MISSED, new AlarmStateHelper(app).state);
        assertEquals(AlarmRecord.wakeupError, new EventLogger(app).getPendingAlarms().get(0).alarm);
        assertNotNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void disabledOrDeletedAlarmDoesNotRing() throws Exception {
        Intent intent = fire();
        // A disabled alarm starts nothing and leaves no wake lock held.
        update("enabled", 0);
        assertTrue(ringUnattended(intent).isEmpty());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        update("enabled", 1);
        // Re-enabled but deleted, the alarm likewise starts no service and no screen.
        app.getContentResolver().delete(Uri.parse("content://name.bralarel.sunrisealarm/alarm/" + id), null, null);
        assertTrue(ringUnattended(intent).isEmpty());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}

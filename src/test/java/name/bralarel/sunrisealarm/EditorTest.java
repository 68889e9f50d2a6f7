/*
 * Tests the alarm editor end to end under Robolectric. The alarm list starts the editor, taps in
 * the editor start picker screens, their results come back, and OK writes a row to the real
 * content provider, which rows() reads back as text. pick feeds in a made-up picker result.
 * runPicker instead builds the real picker from the intent the editor started, so it covers both
 * the extras sent and the result read. Other tests run pickers alone through startPicker, and the
 * last one follows the about screen's links.
 */
package name.bralarel.sunrisealarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import name.bralarel.sunrisealarm.changelocation.SetLocationActivity;
import name.bralarel.sunrisealarm.dataprovider.AlarmsContentProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EditorTest {
    /**
     * Column order of each printed row; a null column is appended as the text "null", as
     * sunEventType is for classic alarms.
     */
    private static final String[] COLS = {"_id", "type", "name", "time", "offset", "sunEventType", "wDays", "sound", "volume", "length", "repeatTime", "repeatCount"};
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(AlarmsContentProvider.class, "name.bralarel.sunrisealarm");
    }

    /** The rows the provider holds, one line each, columns as in COLS. */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        // Sorted by _id so several rows would print in insertion order.
        try (Cursor c = context.getContentResolver().query(Uri.parse("content://name.bralarel.sunrisealarm/alarm"), COLS, null, null, "_id")) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < COLS.length; i++)
                    row.append(i == 0 ? "" : "|").append(c.getString(i));
                rows.add(row.toString());
            }
        }
        System.out.println("EditorTest rows: " + rows);
        return rows;
    }

    /** The launcher's button (0: its first row) opens the editor, which is set up with that intent. */
    private Activity openEditor(int buttonId) {
        Activity list = Robolectric.buildActivity(AlarmListActivity.class).setup().get();
        // 0 stands for the list's first row, so the editor opens on a stored alarm instead of a
        // new one.
        if (buttonId != 0)
            list.findViewById(buttonId).performClick();
        else
            shadowOf((android.widget.ListView) list.findViewById(R.id.alarmList)).performItemClick(0);
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(AlarmSettingsActivity.class.getName(), intent.getComponent().getClassName());
        // The editor is built from the launcher's own intent, so whatever extras the list puts in
        // reach the editor as they would in the app.
        return Robolectric.buildActivity(AlarmSettingsActivity.class, intent).setup().get();
    }

    /** Taps the editor's view and checks the picker that it starts. */
    private static Intent tap(Activity editor, int viewId, Class<?> picker) {
        editor.findViewById(viewId).performClick();
        Intent started = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(picker.getName(), started.getComponent().getClassName());
        return started;
    }

    /** Hands the picker's result (from the picker screens of other areas) back. */
    private static Intent pick(Activity editor, int viewId, Class<?> picker, Intent result) {
        Intent started = tap(editor, viewId, picker);
        // Hands the result to the editor as if the picker had returned OK with the given extras.
        shadowOf(editor).receiveResult(started, Activity.RESULT_OK, result);
        return started;
    }

    /** Runs the real picker with the extras it was started with, acts on it, presses OK. */
    private static void runPicker(Activity editor, int viewId, Class<? extends Activity> picker, Consumer<Activity> act) {
        Intent started = tap(editor, viewId, picker);
        // The picker gets exactly the extras the editor sent, so its opening state comes from the
        // edited alarm.
        Activity screen = Robolectric.buildActivity(picker, started).setup().get();
        act.accept(screen);
        screen.findViewById(R.id.ok).performClick();
        // OK must finish the picker before its result code and intent are forwarded to the editor.
        assertTrue(screen.isFinishing());
        shadowOf(editor).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    private static void check(Activity a, int group, int id) {
        ((RadioGroup) a.findViewById(group)).check(id);
    }

    @Test
    public void newClassicAlarmGoesThroughThePickersIntoTheProvider() {
        Activity editor = openEditor(R.id.addAlarm);
        // (6 * 60 + 45) min = 24300000 ms, which the editor shows as 06:45 and the row stores as
        // the time.
        pick(editor, R.id.alarmTime, SelectAlarmTimeActivity.class, new Intent().putExtra("initialTime", (6 * 60 + 45) * 60000));
        assertEquals("06:45", ((TextView) editor.findViewById(R.id.alarmTime)).getText().toString());
        // A new alarm starts on all days (127); these two taps clear Sunday and Saturday, leaving
        // 62 in the row.
        editor.findViewById(R.id.sunday).performClick();
        editor.findViewById(R.id.saturday).performClick();
        runPicker(editor, R.id.alarmSound, SelectAlarmSoundActivity.class, s -> check(s, R.id.sound, R.id.alarm4));
        // A long drag to the left takes the volume down to 0, as the row shows.
        runPicker(editor, R.id.alarmVolume, SelectAlarmVolumeActivity.class, v -> drag(v, -2000));
        runPicker(editor, R.id.alarmLength, SelectAlarmLengthAndPauseActivity.class, l -> {
            check(l, R.id.time, R.id.time7);
            check(l, R.id.pause, R.id.pause2);
        });
        runPicker(editor, R.id.alarmRepeatCount, SelectAlarmRepeatCountActivity.class, r -> check(r, R.id.timesCount, R.id.timesCount10));
        ((TextView) editor.findViewById(R.id.name)).setText("Work");
        editor.findViewById(R.id.ok).performClick();
        assertTrue(editor.isFinishing());
        // Offset 0 and a null sun event come from the alarm being classic; length 420000 and pause
        // 120000 are the 7 and 2 minutes of the chosen options.
        assertEquals("[1|classic|Work|24300000|0|null|62|sound4|0|420000|120000|10]", rows().toString());
    }

    @Test
    public void roosterAlarmTakesTheOffsetPickersResult() {
        // Without a stored location the editor asks for one; left without one, it closes.
        Activity editor = openEditor(R.id.addRoosterAlarm);
        // The location request is the editor's first started activity, made before any tap.
        Intent location = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(SetLocationActivity.class.getName(), location.getComponent().getClassName());
        shadowOf(editor).receiveResult(location, Activity.RESULT_CANCELED, null);
        assertTrue(editor.isFinishing());

        editor = openEditor(R.id.addRoosterAlarm);
        location = shadowOf(editor).getNextStartedActivityForResult().intent;
        // The location is stored while the location screen is still open, and the editor's title
        // already shows its name before the result arrives.
        context.getSharedPreferences("setup", Context.MODE_PRIVATE).edit().putFloat("lat", 55.75f).putFloat("lon", 37.62f).putString("locationName", "Moscow").commit();
        assertEquals("Moscow", ((TextView) editor.findViewById(R.id.title)).getText().toString());
        // Once a location is stored, an OK result even with no data keeps the editor open.
        shadowOf(editor).receiveResult(location, Activity.RESULT_OK, null);
        assertFalse(editor.isFinishing());
        editor.findViewById(R.id.sunset).performClick();
        Intent started = pick(editor, R.id.alarmOffset, SelectAlarmOffsetActivity.class, new Intent().putExtra("initialTime", -30 * 60000));
        // The offset picker is handed an anchor time later than now to offset from.
        assertTrue(started.getLongExtra("anchorTime", 0) > System.currentTimeMillis());
        editor.findViewById(R.id.ok).performClick();
        // Only the sun event and offset were picked: sunset and -30 min = -1800000 ms. The other
        // columns, such as 25200000 ms = 7 h, are what a new rooster alarm starts with.
        assertEquals("[1|rooster|Rooster alarm|25200000|-1800000|sunset|127|sound1|70|60000|300000|3]", rows().toString());
    }

    @Test
    public void cancelStoresNothingAndEditingUpdatesTheRow() {
        Activity editor = openEditor(R.id.addAlarm);
        ((TextView) editor.findViewById(R.id.name)).setText("Dropped");
        editor.findViewById(R.id.cancel).performClick();
        assertTrue(editor.isFinishing());
        assertEquals(0, rows().size());

        // A default alarm is stored first so the list has a row 0 to open.
        openEditor(R.id.addAlarm).findViewById(R.id.ok).performClick();
        editor = openEditor(0);
        pick(editor, R.id.alarmTime, SelectAlarmTimeActivity.class, new Intent().putExtra("initialTime", 8 * 3600000));
        editor.findViewById(R.id.monday).performClick();
        editor.findViewById(R.id.ok).performClick();
        // Still one row with _id 1, so OK on an opened alarm updates it instead of inserting. 8 h
        // = 28800000 ms, and 127 without Monday's bit (value 2) is 125.
        assertEquals("[1|classic|Alarm|28800000|0|null|125|sound1|70|60000|300000|3]", rows().toString());
    }

    private Intent startPicker(Class<? extends Activity> picker, Intent extras, Consumer<Activity> act) {
        // Starts the picker directly with the test's extras and no editor in between.
        Activity screen = Robolectric.buildActivity(picker, extras.setClass(context, picker)).setup().get();
        act.accept(screen);
        screen.findViewById(R.id.ok).performClick();
        return shadowOf(screen).getResultIntent();
    }

    /**
     * A horizontal drag on the picker's touch overlay: down at x = 100, then moves halfway and
     * fully by dx, then up at the end, with y fixed at 50.
     */
    private static void drag(Activity a, float dx) {
        View overlay = a.findViewById(R.id.touchOverlay);
        long t = SystemClock.uptimeMillis();
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100 + dx / 2, 50, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100 + dx, 50, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100 + dx, 50, 0));
    }

    @Test
    public void pickersReturnTheChosenValues() {
        // Sound: a cancelled ringtone pick keeps the old sound; a picked content file is copied.
        Intent sound = startPicker(SelectAlarmSoundActivity.class, new Intent().putExtra("sound", "sound3"), s -> {
            check(s, R.id.sound, R.id.system);
            Intent ringtone = shadowOf(s).getNextStartedActivityForResult().intent;
            shadowOf(s).receiveResult(ringtone, Activity.RESULT_CANCELED, null);
            // After the cancelled ringtone pick, the previous choice is checked again, and OK
            // returns it unchanged.
            assertEquals(R.id.alarm3, ((RadioGroup) s.findViewById(R.id.sound)).getCheckedRadioButtonId());
        });
        assertEquals("sound3", sound.getStringExtra("sound"));
        Uri file = Uri.parse("content://media/audio/7");
        // Puts three bytes behind the content URI in the fake resolver so the copy's size can be
        // checked.
        shadowOf(context.getContentResolver()).registerInputStream(file, new ByteArrayInputStream(new byte[]{1, 2, 3}));
        sound = startPicker(SelectAlarmSoundActivity.class, new Intent().putExtra("sound", "sound3"), s -> {
            check(s, R.id.sound, R.id.custom);
            shadowOf(s).receiveResult(shadowOf(s).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(file));
        });
        // The custom sound is returned as the absolute path of a copy in the app's files, three
        // bytes long here.
        File copied = context.getFileStreamPath("ext.snd");
        assertEquals(copied.getAbsolutePath(), sound.getStringExtra("sound"));
        assertEquals(3, copied.length());

        // Length and pause: the shortest option at least as long as the given one.
        Intent length = startPicker(SelectAlarmLengthAndPauseActivity.class, new Intent().putExtra("initialLength", 240000).putExtra("initialPause", 150000), a -> { });
        // 240000 ms (4 min) rounds up to the 5-minute option, and the 150000 ms (2.5 min) pause
        // rounds up to the 3-minute one.
        assertEquals(300000, length.getIntExtra("initialLength", 0));
        assertEquals(180000, length.getIntExtra("initialPause", 0));

        // Repeat count: the given count rounded up to an option; 10 stays 10.
        for (int[] count : new int[][]{{4, 5}, {10, 10}})
            assertEquals(count[1], startPicker(SelectAlarmRepeatCountActivity.class, new Intent().putExtra("initialTimes", count[0]), a -> { }).getIntExtra("initialTimes", 0));

        // Volume: a drag right from 90 stops at 100.
        assertEquals(100, startPicker(SelectAlarmVolumeActivity.class, new Intent().putExtra("initialTime", 90), v -> drag(v, 2000)).getIntExtra("initialTime", -1));
    }

    @Test
    public void aboutLinksStartTheViewsTheyName() {
        Activity list = Robolectric.buildActivity(AlarmListActivity.class).setup().get();
        list.findViewById(R.id.about).performClick();
        Activity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        // Each of these five views must start an ACTION_VIEW intent for the URL at the same index.
        int[] ids = {R.id.logo, R.id.name, R.id.facebook, R.id.liveJournal, R.id.twitter};
        String[] urls = {"http://sampleuser.example/", "http://sampleuser.example/", "http://www.facebook.com/sampleuser",
                "http://sampleuser.livejournal.com/", "http://twitter.com/sampleuser"};
        for (int i = 0; i < ids.length; i++) {
            about.findViewById(ids[i]).performClick();
            Intent view = shadowOf(about).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(urls[i], view.getDataString());
        }
        about.findViewById(R.id.mail).performClick();
        // The mail intent arrives wrapped as the started intent's EXTRA_INTENT instead of being
        // started directly.
        Intent mail = shadowOf(about).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:sampleuser@mail.example", mail.getDataString());
        // Back only finishes the about screen.
        about.findViewById(R.id.back).performClick();
        assertTrue(about.isFinishing());
    }
}

/*
 * Tests the launcher screen against the real content provider. Alarms stored with insert show in
 * the list, and the two add buttons start the editor with a fresh classic or rooster alarm. Each
 * row's checkbox and delete button write through the provider. launch and insert are static so
 * other tests can start the app and store alarms the same way.
 */
package name.bralarel.sunrisealarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import name.bralarel.sunrisealarm.dataprovider.AlarmCursorMapper;
import name.bralarel.sunrisealarm.model.Alarm;
import name.bralarel.sunrisealarm.model.LocationAlarm;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    /**
     * The provider's alarm table, used by insert and read back by the list.
     */
    static final Uri ALARMS = Uri.parse("content://name.bralarel.sunrisealarm/alarm");

    /** Resolves the MAIN/LAUNCHER intent as Android does and starts what it names. */
    static Activity launch() throws Exception {
        // Resolving the launcher intent through the package manager follows the manifest, so the
        // test starts whichever activity it declares as the entry point.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("name.bralarel.sunrisealarm");
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo;
        intent.setClassName(info.packageName, info.name);
        return Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent).setup().get();
    }

    static Uri insert(Alarm alarm) {
        // Stores the alarm through the same mapper that turns alarms into provider columns, and
        // returns the new row's URI.
        return RuntimeEnvironment.getApplication().getContentResolver().insert(ALARMS, AlarmCursorMapper.toContentValues(alarm));
    }

    @Test
    public void listsStoredAlarmsAndAddsNewOnes() throws Exception {
        Alarm work = new Alarm("Work");
        // 6 h 30 min in ms, which the list must show as 06:30.
        work.setTime(6 * 3600000 + 30 * 60000);
        insert(work);
        Activity launcher = launch();

        ListView list = launcher.findViewById(R.id.alarmList);
        assertEquals(1, list.getCount());
        assertEquals("Work", ((TextView) list.getChildAt(0).findViewById(R.id.alarmName)).getText().toString());
        assertEquals("06:30", ((TextView) list.getChildAt(0).findViewById(R.id.alarmTime)).getText().toString());

        launcher.findViewById(R.id.addAlarm).performClick();
        Intent edit = shadowOf(launcher).getNextStartedActivity();
        assertEquals(AlarmSettingsActivity.class.getName(), edit.getComponent().getClassName());
        // A new alarm is sent with id 0, and the alarm itself is serialized under "data".
        assertEquals(0, edit.getIntExtra("id", -1));
        Alarm added = (Alarm) edit.getSerializableExtra("data");
        assertFalse(added instanceof LocationAlarm);
        assertEquals(launcher.getString(R.string.defaultAlarmName), added.getName());

        launcher.findViewById(R.id.addRoosterAlarm).performClick();
        added = (Alarm) shadowOf(launcher).getNextStartedActivity().getSerializableExtra("data");
        assertTrue(added instanceof LocationAlarm);
        assertEquals(launcher.getString(R.string.defaultRoosterAlarmName), added.getName());
    }

    @Test
    public void switchesOffAndDeletesThroughTheProvider() throws Exception {
        Uri uri = insert(new LocationAlarm("Dawn"));
        Activity launcher = launch();
        ListView list = launcher.findViewById(R.id.alarmList);
        // A rooster alarm shows its sun event in the time column instead of a clock time.
        assertEquals("Sunrise", ((TextView) list.getChildAt(0).findViewById(R.id.alarmTime)).getText().toString());

        // The click must change the stored row, which is read back through its URI, as well as the
        // checkbox.
        list.getChildAt(0).findViewById(R.id.alarmEnabled).performClick();
        try (Cursor cursor = launcher.getContentResolver().query(uri, null, null, null, null)) {
            cursor.moveToFirst();
            assertFalse(AlarmCursorMapper.fromCursor(cursor).isEnabled());
        }
        assertFalse(((CheckBox) list.getChildAt(0).findViewById(R.id.alarmEnabled)).isChecked());

        list.getChildAt(0).findViewById(R.id.alarmDelete).performClick();
        // Delete drops the row from the list but keeps it in the provider marked as deleted, so
        // the URI query below still finds it.
        assertEquals(0, list.getCount());
        try (Cursor cursor = launcher.getContentResolver().query(uri, null, null, null, null)) {
            cursor.moveToFirst();
            assertTrue(AlarmCursorMapper.fromCursor(cursor).isDeleted());
        }
    }
}

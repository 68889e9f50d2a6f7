/*
 * The launcher screen lists alarms through a CursorAdapter fed by the alarms content provider and
 * sends edits back through the content resolver. onCreate wires the buttons and the list, calls
 * AlarmsControlService.requestSetup, starts LocationUpdateService and sends one screen-view hit.
 * onResume re-queries the provider, and so does every toggle or delete, by swapping a new cursor
 * into the shared adapter. The row checkbox and delete button carry their alarm's id in their view
 * tag, set in bindView and read back in onClick. onDestroy releases the adapter's cursor.
 */
package name.bralarel.sunrisealarm;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import name.bralarel.sunrisealarm.alarms.AlarmsControlService;
import name.bralarel.sunrisealarm.dataprovider.AlarmCursorMapper;
import name.bralarel.sunrisealarm.location.LocationUpdateService;
import name.bralarel.sunrisealarm.model.Alarm;
import name.bralarel.sunrisealarm.model.LocationAlarm;

/**
 * The launcher: lists the stored alarms, adds a classic or a rooster alarm, opens one in
 * AlarmSettingsActivity, switches one on or off and deletes one through the alarms provider.
 */
public class AlarmListActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * A single alarm is addressed by appending its id as a path segment, as the update and delete
     * in onClick do.
     */
    private static final Uri ALARMS_URI = Uri.parse("content://name.bralarel.sunrisealarm/alarm");

    private AlarmsAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alarm_list);
        // The adapter starts without a cursor; the first query comes from onResume, which runs
        // after onCreate.
        adapter = new AlarmsAdapter(this);
        ListView list = (ListView) findViewById(R.id.alarmList);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        findViewById(R.id.addAlarm).setOnClickListener(this);
        findViewById(R.id.addRoosterAlarm).setOnClickListener(this);
        findViewById(R.id.about).setOnClickListener(this);
        AlarmsControlService.requestSetup(this);
        startService(new Intent(this, LocationUpdateService.class));

        Tracker tracker = ((AlarmClockApplication) getApplication()).tracker;
        // The "&cd" parameter is the screen name, so this hit and later hits from the shared
        // tracker carry "AlarmList".
        tracker.set("&cd", "AlarmList");
        HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();
        ((AlarmClockApplication) getApplication()).applyScreenDimension(builder);
        tracker.send(builder.build());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read again on every return, so alarms stored by the editor show up.
        refresh();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // changeCursor closes the old cursor, so the last query result is not left open.
        adapter.changeCursor(null);
    }

    private void refresh() {
        // The sort is ascending by _id, so rows keep the order in which the provider handed out
        // ids; changeCursor also closes the cursor it replaces.
        adapter.changeCursor(getContentResolver().query(ALARMS_URI, null, null, null, "_id"));
    }

    private void openEditor(int id, Alarm alarm) {
        // Both add buttons pass id 0 with a fresh alarm, while a row click passes the row's
        // provider id with the alarm read from the cursor.
        startActivity(new Intent(this, AlarmSettingsActivity.class).putExtra("id", id).putExtra("data", alarm));
    }

    @Override
    public void onClick(View v) {
        // These are separate ifs, but a view has one id, so at most one branch runs per click.
        if (v.getId() == R.id.addAlarm) {
            openEditor(0, new Alarm(getString(R.string.defaultAlarmName)));
        }
        if (v.getId() == R.id.addRoosterAlarm) {
            openEditor(0, new LocationAlarm(getString(R.string.defaultRoosterAlarmName)));
        }
        if (v.getId() == R.id.about) {
            startActivity(new Intent(this, AboutActivity.class));
        }
        // By the time onClick fires, the checkbox has already toggled, so isChecked is the new
        // state, stored as 1 or 0.
        if (v.getId() == R.id.alarmEnabled) {
            ContentValues values = new ContentValues();
            values.put("enabled", ((CheckBox) v).isChecked() ? 1 : 0);
            // The tag is the alarm id set in bindView; for example, id 7 updates ".../alarm/7".
            getContentResolver().update(Uri.withAppendedPath(ALARMS_URI, String.valueOf(v.getTag())), values, null, null);
            // Re-querying rebinds the rows from what the provider now stores.
            refresh();
        }
        if (v.getId() == R.id.alarmDelete) {
            getContentResolver().delete(Uri.withAppendedPath(ALARMS_URI, String.valueOf(v.getTag())), null, null);
            refresh();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // For a CursorAdapter, getItem returns the cursor moved to that row, and id is the row's
        // _id, narrowed to int.
        Cursor cursor = (Cursor) adapter.getItem(position);
        openEditor((int) id, AlarmCursorMapper.fromCursor(cursor));
    }

    /**
     * The alarm's time of day for a classic alarm; the sun event and the signed offset (h:mm) for
     * a rooster alarm.
     */
    private String describeTime(Alarm alarm) {
        if (alarm instanceof LocationAlarm) {
            LocationAlarm locationAlarm = (LocationAlarm) alarm;
            String event = getString(LocationAlarm.SUNSET.equals(locationAlarm.getSunEventType()) ? R.string.alarmListSunset : R.string.alarmListSunrise);
            // The offset is in milliseconds; integer division truncates toward zero. For example,
            // -5400000 gives -90 minutes, shown as "event -1:30".
            int minutes = locationAlarm.getOffset() / 60000;
            if (minutes == 0)
                return event;
            return String.format("%s %s%d:%02d", event, minutes < 0 ? "-" : "+", Math.abs(minutes) / 60, Math.abs(minutes) % 60);
        }
        int minutes = alarm.getTime() / 60000;
        // A time of 27000000 ms gives 450 minutes and "07:30"; the % 24 wraps a day or more, so
        // 1500 minutes shows as "01:00".
        return String.format("%02d:%02d", minutes / 60 % 24, minutes % 60);
    }

    private class AlarmsAdapter extends CursorAdapter {
        AlarmsAdapter(Context context) {
            // With no cursor and flags 0, the adapter does no automatic requery, so refresh
            // supplies every new cursor.
            super(context, null, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Listeners are attached only when a row view is created, because recycled rows keep
            // them; bindView only updates their tags.
            View row = LayoutInflater.from(context).inflate(R.layout.alarm_list_row, parent, false);
            row.findViewById(R.id.alarmEnabled).setOnClickListener(AlarmListActivity.this);
            row.findViewById(R.id.alarmDelete).setOnClickListener(AlarmListActivity.this);
            return row;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            Alarm alarm = AlarmCursorMapper.fromCursor(cursor);
            ((TextView) view.findViewById(R.id.alarmName)).setText(alarm.getName());
            ((TextView) view.findViewById(R.id.alarmTime)).setText(describeTime(alarm));
            CheckBox enabled = (CheckBox) view.findViewById(R.id.alarmEnabled);
            enabled.setChecked(alarm.isEnabled());
            // The tags are reset on every bind because a recycled row may now show a different
            // alarm.
            enabled.setTag(alarm.getId());
            view.findViewById(R.id.alarmDelete).setTag(alarm.getId());
        }
    }
}

/*
 * Stores alarm records and reporting devices in SharedPreferences under three kinds of key.
 * "nextId" is a counter, "alarm.<id>" holds a record's JSON, and "device.<name>" holds false while
 * a device is pending and true once sent. log writes a record and any new device. The getPending
 * methods read snapshots for the sender, and the mark methods record what went out. The static
 * lock serialises writes across all instances.
 */
package name.bralarel.sunrisealarm.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Keeps the alarm records and the devices they came from in the "eventLog" preferences until
 * UserStateSendService has sent them. A device ("deviceName" item of a record) is pending until
 * its info has been sent once; a record is pending until it has been sent.
 */
public class EventLogger {
    /**
     * The lock is static, so two EventLogger objects cannot hand out the same nextId.
     */
    private static final Object lock = new Object();
    private static final String ALARM_PREFIX = "alarm.";
    private static final String DEVICE_PREFIX = "device.";

    private final SharedPreferences preferences;

    public EventLogger(Context context) {
        preferences = context.getSharedPreferences("eventLog", Context.MODE_PRIVATE);
    }

    /**
     * The stored form is {"alarm": name, "items": {key: value}}; if an item key appears twice, the
     * later value wins.
     */
    public void log(AlarmRecord record, List<Pair<String, String>> items) {
        JSONObject json = new JSONObject();
        JSONObject values = new JSONObject();
        try {
            json.put("alarm", record.name());
            for (Pair<String, String> item : items) {
                values.put(item.first, item.second);
            }
            json.put("items", values);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        synchronized (lock) {
            // On empty preferences the counter starts at 1: the first record goes to "alarm.1" and
            // nextId becomes 2.
            long id = preferences.getLong("nextId", 1);
            SharedPreferences.Editor editor = preferences.edit()
                    .putLong("nextId", id + 1)
                    .putString(ALARM_PREFIX + id, json.toString());
            for (Pair<String, String> item : items) {
                // Only devices never seen before are added as pending, so a device already marked
                // true stays sent.
                if ("deviceName".equals(item.first) && !preferences.contains(DEVICE_PREFIX + item.second)) {
                    editor.putBoolean(DEVICE_PREFIX + item.second, false);
                }
            }
            // apply updates the in-memory preferences at once, so the next log inside the lock
            // reads the raised nextId even before the disk write finishes.
            editor.apply();
        }
    }

    public Set<String> getPendingDevices() {
        Set<String> devices = new TreeSet<String>();
        // The reads are not locked; getAll gives a snapshot, and a record logged afterwards waits
        // for the next call.
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            if (entry.getKey().startsWith(DEVICE_PREFIX) && Boolean.FALSE.equals(entry.getValue())) {
                devices.add(entry.getKey().substring(DEVICE_PREFIX.length()));
            }
        }
        return devices;
    }

    public void markDevicesSent(Set<String> devices) {
        synchronized (lock) {
            SharedPreferences.Editor editor = preferences.edit();
            for (String device : devices) {
                editor.putBoolean(DEVICE_PREFIX + device, true);
            }
            editor.apply();
        }
    }

    public List<PendingAlarm> getPendingAlarms() {
        Map<Long, PendingAlarm> alarms = new TreeMap<Long, PendingAlarm>();
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            if (!entry.getKey().startsWith(ALARM_PREFIX)) {
                continue;
            }
            // Ids are parsed as numbers and kept in a TreeMap, so "alarm.10" sorts after
            // "alarm.9", unlike string order.
            long id = Long.parseLong(entry.getKey().substring(ALARM_PREFIX.length()));
            try {
                JSONObject json = new JSONObject((String) entry.getValue());
                JSONObject values = json.getJSONObject("items");
                List<Pair<String, String>> items = new ArrayList<Pair<String, String>>();
                Iterator<String> keys = values.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // All item values come back as strings.
                    items.add(new Pair<String, String>(key, values.getString(key)));
                }
                alarms.put(id, new PendingAlarm(id, AlarmRecord.valueOf(json.getString("alarm")), items));
            } catch (JSONException e) {
                // A stored value that is not valid JSON stops the read with an unchecked
                // exception.
                throw new IllegalStateException(e);
            }
        }
        return new ArrayList<PendingAlarm>(alarms.values());
    }

    public void markAlarmsSent(Set<PendingAlarm> alarms) {
        synchronized (lock) {
            SharedPreferences.Editor editor = preferences.edit();
            for (PendingAlarm alarm : alarms) {
                // Records are removed by id, so one logged after the snapshot was taken stays
                // pending.
                editor.remove(ALARM_PREFIX + alarm.id);
            }
            editor.apply();
        }
    }
}

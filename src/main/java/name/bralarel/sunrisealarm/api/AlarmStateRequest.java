/*
 * Holds one alarm record with its items and Android release, and builds the JSON body that
 * StateClient posts to "alarmState".
 */
package name.bralarel.sunrisealarm.api;

import android.util.Pair;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

import name.bralarel.sunrisealarm.analytics.AlarmRecord;

/**
 * One alarm record (a missed or late alarm) with its items and the Android release.
 */
public class AlarmStateRequest {
    private final AlarmRecord alarm;
    private final List<Pair<String, String>> items;
    private final String release;

    public AlarmStateRequest(AlarmRecord alarm, List<Pair<String, String>> items, String release) {
        this.alarm = alarm;
        this.items = items;
        this.release = release;
    }

    JSONObject toJson() throws JSONException {
        JSONObject values = new JSONObject();
        for (Pair<String, String> item : items) {
            values.put(item.first, item.second);
        }
        // The body has the form {"alarm": "wakeupError", "items": {...}, "release": ...}; if an
        // item key appears twice, its last value is kept.
        return new JSONObject().put("alarm", alarm.name()).put("items", values).put("release", release);
    }
}

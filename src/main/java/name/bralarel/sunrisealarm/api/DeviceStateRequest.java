/*
 * Builds the JSON body that StateClient posts to "deviceState": the device id, and one object per
 * alarm, in list order, under "alarms".
 */
package name.bralarel.sunrisealarm.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

import name.bralarel.sunrisealarm.model.Alarm;
import name.bralarel.sunrisealarm.model.LocationAlarm;

/**
 * The daily snapshot of a device: its id and every alarm it holds.
 */
public class DeviceStateRequest {
    private final String deviceId;
    private final List<Alarm> alarms;

    public DeviceStateRequest(String deviceId, List<Alarm> alarms) {
        this.deviceId = deviceId;
        this.alarms = alarms;
    }

    JSONObject toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Alarm alarm : alarms) {
            // Every alarm gets the same twelve fields, deleted ones included, with the type
            // written as its enum name; a null string value leaves its key out, because
            // JSONObject.put with null removes the name.
            JSONObject json = new JSONObject()
                    .put("id", alarm.getId())
                    .put("type", alarm.getType().name())
                    .put("name", alarm.getName())
                    .put("enabled", alarm.isEnabled())
                    .put("deleted", alarm.isDeleted())
                    .put("time", alarm.getTime())
                    .put("wDays", alarm.getWDays())
                    .put("repeatCount", alarm.getRepeatCount())
                    .put("repeatTime", alarm.getRepeatTime())
                    .put("length", alarm.getLength())
                    .put("sound", alarm.getSound())
                    .put("volume", alarm.getVolume());
            // Only rooster alarms add sunEventType and offset; classic alarms have neither key.
            if (alarm instanceof LocationAlarm) {
                json.put("sunEventType", ((LocationAlarm) alarm).getSunEventType())
                        .put("offset", ((LocationAlarm) alarm).getOffset());
            }
            array.put(json);
        }
        // An empty list still sends "alarms": [].
        return new JSONObject().put("deviceId", deviceId).put("alarms", array);
    }
}

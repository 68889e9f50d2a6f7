package name.bralarel.sunrisealarm.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A device name (Build.DEVICE) and the Android release it runs.
 */
public class DeviceInfo {
    private final String device;
    private final String release;

    public DeviceInfo(String device, String release) {
        this.device = device;
        this.release = release;
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put("device", device).put("release", release);
    }
}

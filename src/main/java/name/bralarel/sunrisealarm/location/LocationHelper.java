package name.bralarel.sunrisealarm.location;

import android.content.Context;
import android.content.SharedPreferences;

import java.math.BigDecimal;

import name.bralarel.sunrisealarm.Constants;
import name.bralarel.sunrisealarm.alarms.AlarmsControlService;
import name.bralarel.sunrisealarm.calculator.CalculatorLocation;
import name.bralarel.sunrisealarm.wear.SendService;

/**
 * The phone's stored location, in the "setup" preferences: latitude and longitude as floats, the
 * place name and where the location came from.
 */
public class LocationHelper {
    private static final String LOCATION_NAME = "locationName";
    private static final String LOCATION_SOURCE = "locationSource";

    private final Context context;
    private final SharedPreferences preferences;

    public LocationHelper(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences(Constants.SETUP_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public boolean hasLocation() {
        return preferences.contains(Constants.LOCATION_LATITUDE) && preferences.contains(Constants.LOCATION_LONGITUDE);
    }

    /**
     * 0 without a location.
     */
    public float getLatitude() {
        return preferences.getFloat(Constants.LOCATION_LATITUDE, 0);
    }

    public float getLongitude() {
        return preferences.getFloat(Constants.LOCATION_LONGITUDE, 0);
    }

    /**
     * The stored name. A location stored without a name (by the background update, or from the
     * watch) is named by its coordinates, formatted as the location screen formats an unnamed
     * point; without a location the name is empty.
     */
    public String getLocationName() {
        String name = preferences.getString(LOCATION_NAME, null);
        if (name != null) {
            return name;
        }
        if (hasLocation()) {
            return String.format("%.4f, %.4f", (double) getLatitude(), (double) getLongitude());
        }
        return "";
    }

    /**
     * null without a location.
     */
    public CalculatorLocation getLocation() {
        if (!hasLocation()) {
            return null;
        }
        return new CalculatorLocation(BigDecimal.valueOf(getLatitude()), BigDecimal.valueOf(getLongitude()));
    }

    /**
     * Stores the location. A location that differs from the stored one drops the old place name
     * (it named the old place), and the rooster alarms and the watch are told.
     */
    public void saveLocation(float lat, float lon, String source) {
        boolean changed = !hasLocation() || getLatitude() != lat || getLongitude() != lon;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat(Constants.LOCATION_LATITUDE, lat);
        editor.putFloat(Constants.LOCATION_LONGITUDE, lon);
        editor.putString(LOCATION_SOURCE, source);
        if (changed) {
            editor.remove(LOCATION_NAME);
        }
        editor.apply();
        if (changed) {
            AlarmsControlService.notifyLocationChanged(context);
            SendService.sendLocation(context, lat, lon);
        }
    }

    public void saveLocationName(String name) {
        preferences.edit().putString(LOCATION_NAME, name).apply();
    }
}

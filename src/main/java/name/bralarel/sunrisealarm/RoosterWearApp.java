/*
 * Holds the single TimeMapper shared with the watch face. At startup it calls
 * WearDataService.loadData and gives the mapper the location stored in preferences, if there is
 * one. SyncServiceWear then keeps the mapper's location current through setLocation and
 * clearLocation.
 */
package name.bralarel.sunrisealarm;

import android.app.Application;
import android.content.SharedPreferences;

import java.math.BigDecimal;

import name.bralarel.sunrisealarm.calculator.CalculatorLocation;
import name.bralarel.sunrisealarm.utils.TimeMapper;

public class RoosterWearApp extends Application {
    /**
     * Starts with a null location until one is found in preferences or synced.
     */
    private TimeMapper colorMapper = new TimeMapper(null);


    @Override public void onCreate() {
        super.onCreate();

        WearDataService.loadData(this);

        SharedPreferences sharedPreferences = this.getSharedPreferences(Constants.SETUP_PREFERENCES_NAME, MODE_PRIVATE);
        // Only the latitude key is checked. SyncServiceWear writes and removes both keys together.
        if (sharedPreferences.contains(Constants.LOCATION_LATITUDE)) {
            colorMapper.setLocation(new CalculatorLocation(
                    BigDecimal.valueOf(sharedPreferences.getFloat(Constants.LOCATION_LATITUDE, 0)),
                    BigDecimal.valueOf(sharedPreferences.getFloat(Constants.LOCATION_LONGITUDE, 0))));
        }
    }

    public void setLocation(float latitude, float longitude) {
        colorMapper.setLocation(new CalculatorLocation(BigDecimal.valueOf(latitude), BigDecimal.valueOf(longitude)));
    }

    public void clearLocation() {
        colorMapper.setLocation(null);
    }

    public TimeMapper getColorMapper() {
        return colorMapper;
    }
}

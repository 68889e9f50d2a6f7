package name.bralarel.sunrisealarm.utils;

import android.content.Context;
import android.os.Build;

import java.util.Locale;

/**
 * Tells whether the device is a Sony Xperia (reported with missed alarms).
 */
public class SonyDeviceCheck {
    public boolean isSonyXperia(Context context) {
        String manufacturer = String.valueOf(Build.MANUFACTURER).toLowerCase(Locale.US);
        String model = String.valueOf(Build.MODEL).toLowerCase(Locale.US);
        return manufacturer.contains("sony") || model.contains("xperia");
    }
}

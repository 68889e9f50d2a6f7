package name.bralarel.sunrisealarm.utils;

import android.content.Context;
import android.os.Build;

import java.util.Locale;

/**
 * Tells whether the device is a Sony Xperia (reported with missed alarms).
 */
public class SonyDeviceCheck {
    public boolean isSonyXperia(Context context) {
        return Build.MANUFACTURER.toLowerCase(Locale.US).contains("sony") || Build.MODEL.toLowerCase(Locale.US).contains("xperia");
    }
}

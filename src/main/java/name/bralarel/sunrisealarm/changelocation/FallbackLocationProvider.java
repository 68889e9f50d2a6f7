package name.bralarel.sunrisealarm.changelocation;

import android.content.Context;
import android.location.LocationManager;

/**
 * GPS, taken when the network provider is unavailable. It waits for its fix as long as the screen
 * follows the device.
 */
public class FallbackLocationProvider extends LocationProvider {
    public FallbackLocationProvider(Context context) {
        super(context, LocationManager.GPS_PROVIDER, 0);
    }
}

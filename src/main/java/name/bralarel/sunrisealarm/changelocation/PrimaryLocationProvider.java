package name.bralarel.sunrisealarm.changelocation;

import android.content.Context;
import android.location.LocationManager;

/**
 * The network provider, tried first: quick, coarse fixes. Without a fix within 20 s it gives way
 * to the fallback, as LocationUpdateService falls back to GPS.
 */
public class PrimaryLocationProvider extends LocationProvider {
    public PrimaryLocationProvider(Context context) {
        super(context, LocationManager.NETWORK_PROVIDER, 20000);
    }
}

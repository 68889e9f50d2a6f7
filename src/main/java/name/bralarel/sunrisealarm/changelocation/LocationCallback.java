package name.bralarel.sunrisealarm.changelocation;

/**
 * Told of a point found for the screen (a fix or a geocoded place), on the UI thread, and of a
 * location provider that can't give fixes.
 */
public interface LocationCallback {
    void onLocationFound(GeoPoint location);

    void onProviderUnavailable();
}

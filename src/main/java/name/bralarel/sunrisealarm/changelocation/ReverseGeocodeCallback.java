package name.bralarel.sunrisealarm.changelocation;

/**
 * Told, on the UI thread, of the point whose name has been looked up.
 */
public interface ReverseGeocodeCallback {
    void onReverseGeocoded(GeoPoint location);
}

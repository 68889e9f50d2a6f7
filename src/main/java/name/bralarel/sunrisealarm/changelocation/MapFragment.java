package name.bralarel.sunrisealarm.changelocation;

import android.support.v4.app.Fragment;

/**
 * The map area of the location screen. Calls may come before the fragment has its view; they
 * take effect once it has.
 */
public abstract class MapFragment extends Fragment {
    public abstract void showMarker(GeoPoint location);

    public abstract void hideMarker();

    public abstract void centerOn(GeoPoint location);
}

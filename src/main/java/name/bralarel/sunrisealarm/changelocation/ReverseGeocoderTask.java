package name.bralarel.sunrisealarm.changelocation;

import android.location.Address;
import android.location.Geocoder;

import java.io.IOException;
import java.util.List;

/**
 * Names the model's point (as it is when the task is made) with the screen's geocoder: its town
 * and country, else its address; a point the geocoder can't name, or a screen without a geocoder,
 * gets its coordinates. On the UI
 * thread the name goes into the model (while the device is followed) and the point to the screen.
 * Nothing is done without a point, or when the screen already holds this point's name.
 */
public class ReverseGeocoderTask implements Runnable {
    private final SetLocationActivity activity;
    private final GeoPoint location;
    private final Geocoder geocoder;
    private volatile boolean cancelled = false;

    public ReverseGeocoderTask(SetLocationActivity activity) {
        this.activity = activity;
        GeoPoint location = activity.model.location;
        GeoPoint named = activity.selectedLocation;
        if (location != null && named != null
                && named.latitude == location.latitude && named.longitude == location.longitude) {
            location = null;
        }
        this.location = location;
        this.geocoder = activity.placesAdapter != null ? activity.placesAdapter.geocoder : null;
    }

    public void cancel() {
        cancelled = true;
    }

    @Override
    public void run() {
        if (location == null || cancelled) {
            return;
        }
        String found = null;
        try {
            List<Address> addresses = geocoder == null ? null : geocoder.getFromLocation(location.latitude, location.longitude, 1);
            if (addresses != null && addresses.size() > 0) {
                found = nameOf(addresses.get(0));
            }
        } catch (IOException e) {
            // no geocoder service reachable: the coordinates name the point
        }
        final String name = found != null && found.length() > 0 ? found
                : String.format("%.4f, %.4f", location.latitude, location.longitude);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (cancelled) {
                    return;
                }
                if (activity.model.autoUpdate) {
                    activity.model.name = name;
                }
                activity.onReverseGeocoded(new GeoPoint(location.latitude, location.longitude));
            }
        });
    }

    private static String nameOf(Address address) {
        String town = address.getLocality() != null ? address.getLocality()
                : address.getSubAdminArea() != null ? address.getSubAdminArea() : address.getAdminArea();
        if (town == null) {
            return GeocoderTask.nameOf(address);
        }
        return address.getCountryName() != null ? town + ", " + address.getCountryName() : town;
    }
}

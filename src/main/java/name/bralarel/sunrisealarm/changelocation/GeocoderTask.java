package name.bralarel.sunrisealarm.changelocation;

import android.location.Address;
import android.location.Geocoder;
import android.os.Build;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Looks up the point of the typed name (the model's name when the task is made) and hands it to
 * the screen on the UI thread. Nothing is handed on when the name is not found or the task was
 * cancelled.
 */
public class GeocoderTask implements Runnable {
    private final SetLocationActivity activity;
    private final String name;
    private final Geocoder geocoder;
    private volatile boolean cancelled = false;

    public GeocoderTask(SetLocationActivity activity) {
        this.activity = activity;
        this.name = activity.model.name;
        this.geocoder = activity.placesAdapter != null ? activity.placesAdapter.geocoder : null;
    }

    public void cancel() {
        cancelled = true;
    }

    @Override
    public void run() {
        if (name == null || geocoder == null || cancelled) {
            return;
        }
        for (Address address : findAddresses(geocoder, name, 1)) {
            if (address.hasLatitude() && address.hasLongitude()) {
                final GeoPoint location = new GeoPoint(address.getLatitude(), address.getLongitude());
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!cancelled) {
                            activity.onLocationFound(location);
                        }
                    }
                });
                return;
            }
        }
    }

    /**
     * The places the platform geocoder knows by this name; empty when it knows none or can't be
     * reached. Blocks: call it off the UI thread.
     */
    static List<Address> findAddresses(Geocoder geocoder, String name, int maxResults) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 the blocking lookup is deprecated in favour of the listener form.
            final List<Address> found = Collections.synchronizedList(new ArrayList<Address>());
            final CountDownLatch done = new CountDownLatch(1);
            geocoder.getFromLocationName(name, maxResults, new Geocoder.GeocodeListener() {
                @Override
                public void onGeocode(List<Address> addresses) {
                    found.addAll(addresses);
                    done.countDown();
                }

                @Override
                public void onError(String errorMessage) {
                    done.countDown();
                }
            });
            try {
                done.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            synchronized (found) {
                return new ArrayList<Address>(found);
            }
        }
        try {
            List<Address> addresses = geocoder.getFromLocationName(name, maxResults);
            return addresses != null ? addresses : new ArrayList<Address>();
        } catch (IOException | IllegalArgumentException e) {
            return new ArrayList<Address>();
        }
    }

    /**
     * A place's full name: its first address line, else its parts.
     */
    static String nameOf(Address address) {
        if (address.getMaxAddressLineIndex() >= 0 && address.getAddressLine(0) != null) {
            return address.getAddressLine(0);
        }
        StringBuilder name = new StringBuilder();
        for (String part : new String[]{address.getFeatureName(), address.getLocality(), address.getAdminArea(), address.getCountryName()}) {
            if (part != null && part.length() > 0 && name.indexOf(part) < 0) {
                if (name.length() > 0) {
                    name.append(", ");
                }
                name.append(part);
            }
        }
        return name.toString();
    }
}

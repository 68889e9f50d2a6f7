/*
 * Drives SetLocationActivity under Robolectric: a typed name is geocoded, a GPS fix is reverse
 * geocoded, OK writes the result to LocationHelper and cancel writes nothing. place() builds the
 * geocoder results installed on the screen's geocoder shadow, and await() idles the main looper
 * until a lookup run off the main thread has landed in the screen's model. Further tests check
 * which provider stays registered once the permission answer arrives and that the map slot shows a
 * notice when Play services are absent. await() is public because LocationUpdateTest uses it as
 * well.
 */
package name.bralarel.sunrisealarm.changelocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.Callable;

import name.bralarel.sunrisealarm.R;
import name.bralarel.sunrisealarm.location.LocationHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetLocationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationHelper store = new LocationHelper(app);

    /**
     * Every result is in Finland with a UK locale; the tests compare the locality, the country and
     * the coordinates.
     */
    static Address place(String line, String town, double lat, double lon) {
        Address address = new Address(Locale.UK);
        address.setAddressLine(0, line);
        address.setLocality(town);
        address.setCountryName("Finland");
        address.setLatitude(lat);
        address.setLongitude(lon);
        return address;
    }

    /** Idles the main looper until the condition holds; the screen's lookups run on worker threads. */
    public static void await(Callable<Boolean> condition) throws Exception {
        // At most 500 rounds of 10 ms, about five seconds, before the final assert fails the test.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    private SetLocationActivity open() {
        return Robolectric.buildActivity(SetLocationActivity.class).setup().get();
    }

    @Test
    public void typedPlaceIsStoredOnOk() throws Exception {
        // Stored false before opening, and asserted still false after OK, so choosing a typed
        // place leaves this setting off.
        app.getSharedPreferences("setup", Context.MODE_PRIVATE).edit().putBoolean("updateLocation", false).commit();
        final SetLocationActivity activity = open();
        // The geocoder result is installed before the name is typed, so the lookup the text starts
        // finds it.
        shadowOf(activity.placesAdapter.geocoder).setFromLocation(Arrays.asList(place("Oulu, Finland", "Oulu", 65.0121, 25.4651)));
        ((TextView) activity.findViewById(R.id.locationName)).setText("Oulu");
        // OK is pressed only after the lookup has filled the model's location.
        await(() -> activity.model.location != null);
        activity.findViewById(R.id.ok).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The stored coordinates are those of the geocoded place.
        assertEquals(65.0121f, store.getLatitude(), 0);
        assertEquals(25.4651f, store.getLongitude(), 0);
        assertEquals("Oulu", store.getLocationName());
        assertFalse(app.getSharedPreferences("setup", Context.MODE_PRIVATE).getBoolean("updateLocation", true));
    }

    @Test
    public void fixIsStoredWithItsNameAndCancelStoresNothing() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // the network provider is off: the screen falls back to GPS
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        final SetLocationActivity activity = open();
        shadowOf(activity.placesAdapter.geocoder).setFromLocation(Arrays.asList(place("Kauppatori 1", "Helsinki", 60.1675, 24.9525)));
        // Idling lets the screen register for updates before the fix is simulated.
        shadowOf(Looper.getMainLooper()).idle();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(60.17);
        fix.setLongitude(24.94);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(fix);
        // The awaited name joins the locality and country of the reverse geocoded place.
        await(() -> "Helsinki, Finland".equals(activity.model.name));
        activity.findViewById(R.id.ok).performClick();
        // The stored coordinates are the fix's own, not those of the geocoder result.
        assertEquals(60.17f, store.getLatitude(), 0);
        assertEquals(24.94f, store.getLongitude(), 0);
        assertEquals("Helsinki, Finland", store.getLocationName());

        SetLocationActivity again = open();
        ((TextView) again.findViewById(R.id.locationName)).setText("Elsewhere");
        again.model.location = new GeoPoint(1, 2);
        again.findViewById(R.id.cancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
        assertEquals(60.17f, store.getLatitude(), 0);
        assertEquals("Helsinki, Finland", store.getLocationName());
    }

    @Test
    public void grantedPermissionKeepsTheRunningProvider() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        SetLocationActivity activity = open();
        // the permission dialog's answer, as when it outlives a recreation of the screen
        activity.onProviderReady();
        assertEquals(1, shadowOf(manager).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());
        assertTrue(shadowOf(manager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void mapNoticeShowsWithoutPlayServices() {
        SetLocationActivity activity = open();
        // The fragment tagged "map" must be the unavailable variant, whose view shows the Play
        // services notice.
        MapFragment map = (MapFragment) activity.getSupportFragmentManager().findFragmentByTag("map");
        assertTrue(map instanceof MapUnavailableFragment);
        assertTrue(map.getView().isShown());
        // The notice text is the Play services unknown issue string formatted with the app name.
        assertEquals(activity.getString(R.string.common_google_play_services_unknown_issue, "Sunrise Alarm"),
                ((TextView) ((ViewGroup) map.getView()).getChildAt(0)).getText().toString());
    }
}

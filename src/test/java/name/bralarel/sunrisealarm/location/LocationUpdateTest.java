/*
 * Tests LocationUpdateService, which asks for a fix and stores it when it has moved far enough
 * from the stored location. Each test starts with a Helsinki location stored, fine location
 * granted and GPS enabled; start() picks whether the network provider is on and swaps the
 * service's timer so no timeout runs on its own. Fixes are fed through the LocationManager shadow,
 * and timeout tasks are run by hand. The first test follows a stored move on to the
 * LOCATION_CHANGED intent and the control service's reschedule of a location alarm.
 */
package name.bralarel.sunrisealarm.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;

import java.util.Timer;

import name.bralarel.sunrisealarm.alarms.AlarmsControlService;
import name.bralarel.sunrisealarm.changelocation.SetLocationTest;
import name.bralarel.sunrisealarm.dataprovider.AlarmCursorMapper;
import name.bralarel.sunrisealarm.dataprovider.AlarmsContentProvider;
import name.bralarel.sunrisealarm.model.LocationAlarm;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationUpdateTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    private final LocationHelper store = new LocationHelper(app);
    private LocationUpdateService service;

    @Before
    public void setUp() {
        // The saved location is the reference for every fix; clearing started services drops any
        // the save started.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        store.saveLocation(60.17f, 24.94f, "SetLocation");
        shadowOf(app).clearStartedServices();
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    private void start(boolean network) {
        // GPS stays enabled in every test, so this flag decides whether the network provider is
        // available.
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, network);
        service = Robolectric.buildService(LocationUpdateService.class).create().get();
        service.onStartCommand(new Intent(), 0, 1);
        // the armed timeout is run by the test, not by the clock
        service.timer.cancel();
        service.timer = new Timer();
    }

    private void simulate(double lat, double lon) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // A current time keeps the fix from looking stale.
        location.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(location);
        // Idling delivers the fix to the service's listener.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private long firstTimeToFire() {
        // Reads the first schedule row; only one alarm exists in the test that calls this.
        Cursor cursor = app.getContentResolver().query(Uri.parse("content://name.bralarel.sunrisealarm/schedule"), null, null, null, null);
        cursor.moveToFirst();
        long time = cursor.getLong(cursor.getColumnIndex("firstTimeToFire"));
        cursor.close();
        return time;
    }

    @Test
    public void movedFixIsStoredAndRoosterAlarmsFollow() throws Exception {
        // Only this test needs the provider, since it follows the reschedule into the schedule
        // table.
        Robolectric.setupContentProvider(AlarmsContentProvider.class, "name.bralarel.sunrisealarm");
        app.getContentResolver().insert(Uri.parse("content://name.bralarel.sunrisealarm/alarm"), AlarmCursorMapper.toContentValues(new LocationAlarm("Dawn")));
        // the insert queues the alarm's first fire time; the schedule ends by telling the watch
        Robolectric.buildService(AlarmsControlService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Waits for the service started at the end of scheduling before reading the first fire
        // time.
        SetLocationTest.await(() -> shadowOf(app).peekNextStartedService() != null);
        long before = firstTimeToFire();
        shadowOf(app).clearStartedServices();

        start(true);
        // A fix close to the stored location is not stored and the service keeps waiting.
        simulate(60.5, 25.2);
        assertEquals(60.17f, store.getLatitude(), 0);
        assertFalse(shadowOf(service).isStoppedBySelf());

        // A distant fix is stored, its listeners are removed and the service stops itself.
        simulate(40.42, -3.70);
        assertEquals(40.42f, store.getLatitude(), 0);
        assertEquals(-3.70f, store.getLongitude(), 0);
        assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());
        SetLocationTest.await(() -> shadowOf(service).isStoppedBySelf());

        // The service reports the move by starting LOCATION_CHANGED, which is run here to
        // reschedule the location alarm.
        Intent changed = shadowOf(app).getNextStartedService();
        assertEquals("name.bralarel.sunrisealarm.alarms.action.LOCATION_CHANGED", changed.getAction());
        Robolectric.buildService(AlarmsControlService.class, changed).create().startCommand(0, 1);
        // The reschedule for the new location changes firstTimeToFire; both times lie in the
        // future.
        SetLocationTest.await(() -> firstTimeToFire() != before);
        assertTrue(before > System.currentTimeMillis());
        assertTrue(firstTimeToFire() > System.currentTimeMillis());
    }

    @Test
    public void stopWhileAFixIsAwaitedEndsTheRequestAndTheTimeout() {
        start(true);
        // Destroying the service removes its listeners and cancels its timer, so any further
        // schedule call throws IllegalStateException.
        service.onDestroy();
        assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());
        assertThrows(IllegalStateException.class, () -> service.timer.schedule(new GpsLocationTimeoutTask(service), 20000));
    }

    @Test
    public void networkTimeoutFallsBackToGpsAndGpsTimeoutGivesUp() {
        start(true);
        // The network timeout replaces the network listener with a GPS one and keeps the service
        // running.
        new NetworkLocationTimeoutTask(service).run();
        assertTrue(shadowOf(manager).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());
        assertEquals(1, shadowOf(manager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        assertFalse(shadowOf(service).isStoppedBySelf());

        // The GPS timeout gives up: no listener remains, the stored location is unchanged and no
        // service is started.
        new GpsLocationTimeoutTask(service).run();
        assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(60.17f, store.getLatitude(), 0);
        assertNull(shadowOf(app).getNextStartedService());
        // Cancels the test's own timer so its thread does not outlive the test.
        service.timer.cancel();
    }
}

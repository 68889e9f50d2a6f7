/*
 * Fetches one location fix in the background and, when the fix has moved far enough from the saved
 * location, stores it and starts SunTimesUpdateTask. A start request listens to the network
 * provider, or to GPS if network is off, and schedules a 20-second timeout task on the shared
 * Timer. A fix and a destroy both cancel that timer under the static lock. The service stops
 * itself when location permission is missing, the updateLocation preference is off, or neither
 * provider is enabled.
 */
package name.bralarel.sunrisealarm.location;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import java.util.Timer;

public class LocationUpdateService extends Service implements LocationListener {
    /**
     * A cancelled Timer cannot accept new tasks, so onLocationChanged swaps in a fresh one after
     * cancelling.
     */
    Timer timer = new Timer();
    /**
     * Static, so every instance guards the timer with the same monitor.
     */
    static final Object lock = new Object();
    LocationManager locationManager;
    SharedPreferences preferences;
    LocationHelper store;

    public LocationUpdateService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        preferences = getSharedPreferences("setup", Context.MODE_PRIVATE);
        store = new LocationHelper(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A request still pending when the service stops ends with it: no fix or timeout may
        // reach a destroyed service.
        locationManager.removeUpdates(this);
        synchronized (lock) {
            timer.cancel();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // ignore fixes close to the saved location
        if (Math.abs(store.getLatitude() - location.getLatitude()) < 0.5 &&
                Math.abs(store.getLongitude() - location.getLongitude()) < 0.5)
            return;
        // Coordinates are stored as floats, so they lose precision from the double values.
        store.saveLocation((float)location.getLatitude(), (float)location.getLongitude(), "autoUpdate");
        // Uses the same permission test as onStartCommand: below M permissions are granted at
        // install, and from M on either fine or coarse access is enough.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            locationManager.removeUpdates(this);
        synchronized (lock) {
            timer.cancel();
            // A fresh timer lets a later onStartCommand schedule its timeout.
            timer = new Timer();
        }
        // SunTimesUpdateTask runs on its own new thread rather than on the callback's thread.
        new Thread(new SunTimesUpdateTask(this)).start();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            stopSelf();
            // Returns START_STICKY even though the service has just stopped itself.
            return START_STICKY;
        }
        // A missing preference counts as enabled.
        if(!preferences.getBoolean("updateLocation", true)){
            stopSelf();
            return START_STICKY;
        }

        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            synchronized (lock) {
                try {
                    // The timeout is 20000 ms, which is 20 s. Network is tried before GPS.
                    timer.schedule(new NetworkLocationTimeoutTask(this), 20000);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
            // minTime 0 ms and minDistance 1000 m; updates continue until a saved fix or onDestroy
            // removes them.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 1000, this);
        } else if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            synchronized (lock) {
                try {
                    timer.schedule(new GpsLocationTimeoutTask(this), 20000);
                } catch (IllegalArgumentException ex) {
                }
            }
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 1000, this);
        } else {
            stopSelf();
            // NOT_STICKY, so the system does not restart the service when no provider is
            // available.
            return START_NOT_STICKY;
        }
        return START_STICKY;
    }
}

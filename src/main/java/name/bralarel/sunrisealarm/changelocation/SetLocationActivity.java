/*
 * Lets the user set the saved location by address input, an autocomplete suggestion or a location
 * provider, and stores it when OK is tapped. Callbacks from the text field, suggestion list,
 * checkbox and providers ask the current LocationState what to do with the shared LocationModel. A
 * non-null answer goes to applyState, which syncs widgets and map from the model, cancels the
 * previous state's background task and starts the new one on the executor. suppressUpdates stops
 * widget changes made by applyState from feeding back as input. Providers come from a queue,
 * primary then fallback, and follow the activity's visibility and the auto-update checkbox.
 */
package name.bralarel.sunrisealarm.changelocation;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import name.bralarel.sunrisealarm.AlarmClockApplication;
import name.bralarel.sunrisealarm.R;
import name.bralarel.sunrisealarm.dialogs.AlarmActionListener;
import name.bralarel.sunrisealarm.dialogs.LocationPermissionDialog;
import name.bralarel.sunrisealarm.location.LocationHelper;

public class SetLocationActivity extends FragmentActivity implements View.OnClickListener, AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener, AddressCallback, LocationCallback, ReverseGeocodeCallback, AlarmActionListener {

    private AutoCompleteTextView locationNameView;
    private CheckBox autoUpdateCheckBox;
    private View progressView;
    private View clearButton;
    private View fakeView;

    private GpsLocationTask gpsTask;
    private GeocoderTask geocoderTask;
    private ReverseGeocoderTask reverseTask;
    /**
     * Null until onResume first calls applyState; each callback asks this state for the next one.
     */
    private LocationState state = null;
    /**
     * Holds what OK saves: the auto-update flag, the location and the name.
     */
    LocationModel model =new LocationModel();
    /**
     * True while applyState writes to widgets, so the listeners it triggers ignore those changes.
     */
    private boolean suppressUpdates = false;
    private LocationHelper locationStore;
    private SharedPreferences preferences;
    /**
     * Null when no Geocoder is available, which also disables the name field.
     */
    PlacesAdapter placesAdapter;
    /**
     * GPS, geocoding and reverse-geocoding tasks run here, off the UI thread.
     */
    private Executor executor = Executors.newCachedThreadPool();
    /**
     * Providers still to try, in order; startNextProvider takes from the front.
     */
    private ArrayList<LocationProvider> pendingProviders;
    /**
     * Null when no provider could be started or the queue is used up.
     */
    private LocationProvider activeProvider;
    private View okButton;
    /**
     * Set by onReverseGeocoded; while non-null the checkbox shows the static GPS icon.
     */
    GeoPoint selectedLocation;
    MapFragment mapFragment;

    private void applyState(LocationState state) {
        // Raised first, so the setChecked and setText calls below don't re-enter onCheckedChanged
        // or the address callback.
        suppressUpdates = true;

        autoUpdateCheckBox.setChecked(model.autoUpdate);
        if (!locationNameView.getText().toString().equals(model.name)) {
            locationNameView.setText(model.name);
        }

        if (model.location != null) {
            mapFragment.showMarker(model.location);
        } else {
            mapFragment.hideMarker();
        }

        okButton.setVisibility(model.location == null ? View.GONE : View.VISIBLE);
        autoUpdateCheckBox.setCompoundDrawablesWithIntrinsicBounds(selectedLocation == null ? R.drawable.icn_gps_location : R.drawable.icn_gps_location_static, 0, 0, 0);
        // The provider follows the checkbox: checked starts it, unchecked stops it.
        if (autoUpdateCheckBox.isChecked() && activeProvider != null) {
            activeProvider.start();
        }

        if (!autoUpdateCheckBox.isChecked() && activeProvider != null) {
            activeProvider.stop();
        }

        // Finalize previous state
        if (this.state == LocationState.GPS_LOCATING && gpsTask != null) {
            gpsTask.cancel();
        }

        if (this.state == LocationState.GEOCODING && geocoderTask != null) {
            geocoderTask.cancel();
        }

        if (this.state == LocationState.REVERSE_GEOCODING && reverseTask != null) {
            reverseTask.cancel();
        }

        // The old state must still be in this.state while its task is cancelled; assigning earlier
        // would leave that task running. On the first call the state is null, so nothing is
        // cancelled.
        this.state = state;

        // Init next state
        if (this.state == LocationState.GPS_LOCATING) {
            gpsTask = new GpsLocationTask(this);
            executor.execute(gpsTask);
            progressView.setVisibility(View.VISIBLE);
            clearButton.setVisibility(View.GONE);

            // Moving focus to the hidden fakeView and closing the keyboard takes the caret out of
            // the name field while a fix is awaited.
            fakeView.requestFocus();
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(locationNameView.getWindowToken(), 0);
        }

        if(this.state == LocationState.GEOCODING) {
            geocoderTask = new GeocoderTask(this);
            executor.execute(geocoderTask);
            progressView.setVisibility(View.VISIBLE);
            clearButton.setVisibility(View.GONE);
        }

        if (this.state == LocationState.IDLE) {
            progressView.setVisibility(View.GONE);
            clearButton.setVisibility(View.VISIBLE);

            fakeView.requestFocus();
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(locationNameView.getWindowToken(), 0);
        }

        // Unlike the other working states, this one keeps the clear button visible and the spinner
        // hidden while the reverse task runs.
        if (this.state == LocationState.REVERSE_GEOCODING) {
            progressView.setVisibility(View.GONE);
            clearButton.setVisibility(View.VISIBLE);
            reverseTask = new ReverseGeocoderTask(this);
            executor.execute(reverseTask);
        }

        suppressUpdates = false;
    }

    @Override
    public final void onAddressChanged(final String address) {
        // Ignores echoes from applyState and text equal to the current name. The state change is
        // posted with runOnUiThread, so widget updates happen on the main thread.
        if (!suppressUpdates && !address.equals(model.name)) {
            runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            LocationState state = SetLocationActivity.this.state.onAddressTyped(address, model);
                            if (state != null) {
                                applyState(state);
                            }
                        }
                    }
                    );
        }
    }

    @Override
    public final void onLocationFound(GeoPoint location) {
        if (!suppressUpdates) {
            // The state receives a fresh GeoPoint copied from the provider's coordinates.
            LocationState state = this.state.onLocation(new GeoPoint(location.latitude, location.longitude), model);
            if (state != null) {
                applyState(state);
            }
        }
    }

    @Override
    public final void onReverseGeocoded(GeoPoint location) {
        // Acted on only with auto-update on. A null result still overwrites selectedLocation but
        // leaves the state alone.
        if (model.autoUpdate) {
            selectedLocation = location;
            if (selectedLocation != null) {
                applyState(LocationState.REVERSE_GEOCODING);
            }
        }
    }

    @Override
    public final void onProviderReady() {
        // A provider already taken keeps running; the next one is only for a screen that holds none.
        if (activeProvider == null) {
            startNextProvider();
        }
    }

    @Override
    public final void onProviderUnavailable() {
        // Moves to the next queued provider. Once the queue is empty, auto-update is turned off
        // and the checkbox is disabled. model.autoUpdate is cleared before setChecked(false), so
        // onCheckedChanged sees no difference and changes no state.
        startNextProvider();
        if (activeProvider == null) {
            model.autoUpdate = false;
            autoUpdateCheckBox.setChecked(false);
            autoUpdateCheckBox.setEnabled(false);
        }
    }

    private void startNextProvider() {
        // On API 23+ without either location permission it returns early and leaves activeProvider
        // as it was.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // Takes the head of the queue, or null when it is empty. The provider starts here only if
        // auto-update is on; otherwise applyState or onStart starts it later.
        activeProvider = pendingProviders.size() > 0 ? pendingProviders.get(0) : null;
        if (activeProvider != null) {
            pendingProviders.remove(0);
            activeProvider.setListener(this);
            if (model.autoUpdate) {
                activeProvider.start();
            }
        }
    }

    @Override
    protected final void onResumeFragments() {
        super.onResumeFragments();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Turning auto-update on without location permission shows the permission dialog, at most
        // one copy, found by its tag, and unticks the box again. That untick re-enters this method
        // with false, which changes nothing when model.autoUpdate is already false.
        if (isChecked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (getSupportFragmentManager().findFragmentByTag("locationPerm") == null) {
                LocationPermissionDialog dialogFragment = LocationPermissionDialog.create(this);
                if (dialogFragment != null) {
                    dialogFragment.show(getSupportFragmentManager(), "locationPerm");
                }
            }
            buttonView.setChecked(false);
        } else {
            // Only real changes reach the state: echoes from applyState and repeats of the model's
            // current value are skipped.
            if (!suppressUpdates && model.autoUpdate != isChecked) {
                LocationState state = this.state.onAutoUpdateChanged(isChecked, model);
                if (state != null) {
                    applyState(state);
                }
            }
        }


    }

    @Override
    public void onClick(View v) {
        // OK stores the auto-update flag, the location narrowed to floats and tagged
        // "SetLocation", and the name, then returns RESULT_OK. The name is stored even when there
        // is no location.
        if (v.getId() == R.id.ok) {
            if (model != null) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("updateLocation", model.autoUpdate);
                editor.apply();

                if (model.location != null) {
                    locationStore.saveLocation((float)model.location.latitude, (float)model.location.longitude, "SetLocation");
                }
                locationStore.saveLocationName(model.name);
            }
            setResult(RESULT_OK);

            finish();
        }

        if (v.getId() == R.id.cancel) {
            finish();
        }

        if (v.getId() == R.id.clear) {
            locationNameView.setText("");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.set_location_main);

        locationStore = new LocationHelper(this);

        // Suggestions need a Geocoder, whose presence is checked only from Gingerbread on; older
        // versions get the adapter without the check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD || Geocoder.isPresent()) {
            placesAdapter = new PlacesAdapter(this, this);
        }
        preferences = getSharedPreferences("setup", MODE_PRIVATE);

        // Auto-update defaults to on when never saved. Any stored location and name preload the
        // model.
        model.autoUpdate = preferences.getBoolean("updateLocation", true);

        if (locationStore.hasLocation()) {
            model.location = new GeoPoint(locationStore.getLatitude(), locationStore.getLongitude());
        }

        model.name = locationStore.getLocationName();

        autoUpdateCheckBox = (CheckBox) findViewById(R.id.autoUpdate);
        locationNameView = (AutoCompleteTextView) findViewById(R.id.locationName);
        progressView = findViewById(R.id.progress);
        clearButton = findViewById(R.id.clear);
        fakeView = findViewById(R.id.fakeView);

        okButton = findViewById(R.id.ok);

        autoUpdateCheckBox.setOnCheckedChangeListener(this);
        locationNameView.setOnItemClickListener(this);

        locationNameView.setEnabled(placesAdapter != null);
        locationNameView.setAdapter(placesAdapter);
        findViewById(R.id.cancel).setOnClickListener(this);
        okButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);

        // locationSelected becomes true just by opening this screen.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("locationSelected", true);
        editor.apply();


        // After recreation the map fragment is found by its tag and reused instead of being added
        // twice.
        mapFragment = (MapFragment)getSupportFragmentManager().findFragmentByTag("map");
        if (mapFragment == null) {
            MapFragment fragment;

            // Without usable Google Play services, a MapUnavailableFragment is created with a
            // title string, a button string and a target URI. Missing or outdated services point
            // to the market page, and disabled services point to the package URI. Any other result
            // gets button 0 and an empty URI.
            switch (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this)) {
                case ConnectionResult.SUCCESS:
                    fragment = new GoogleMapFragment();
                    break;
                case ConnectionResult.SERVICE_MISSING:
                    fragment = MapUnavailableFragment.create(R.string.common_google_play_services_install_title,
                            R.string.common_google_play_services_install_button,
                            "market://details?id=com.google.android.gms");
                    break;
                case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                    fragment = MapUnavailableFragment.create(R.string.common_google_play_services_update_title,
                            R.string.common_google_play_services_update_button,
                            "market://details?id=com.google.android.gms");
                    break;
                case ConnectionResult.SERVICE_DISABLED:
                    fragment = MapUnavailableFragment.create(R.string.common_google_play_services_enable_text,
                            R.string.common_google_play_services_enable_button,
                            "package:com.google.android.gms");
                    break;
                case ConnectionResult.SERVICE_INVALID:
                default:
                    fragment = MapUnavailableFragment.create(R.string.common_google_play_services_unknown_issue,
                            0,
                            "");
                    break;
            }

            mapFragment = fragment;
            getSupportFragmentManager().beginTransaction().add(R.id.mapContent, mapFragment, "map").commit();
        }

        if (model.location != null) {
            mapFragment.centerOn(model.location);
        }

        // The primary provider is tried first; startNextProvider starts it at once when permission
        // and auto-update allow.
        pendingProviders = new ArrayList<LocationProvider>(Arrays.asList(new LocationProvider[]{new PrimaryLocationProvider(this), new FallbackLocationProvider(this)}));
        startNextProvider();

        // Default result, so leaving any way other than OK reports RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        // Records a screen view named SetLocation with the application's screen dimension.
        Tracker tracker = ((AlarmClockApplication) getApplication()).tracker;
        tracker.set("&cd", "SetLocation");
        HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();
        ((AlarmClockApplication) getApplication()).applyScreenDimension(builder);
        tracker.send(builder.build());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (!suppressUpdates) {
            // The suggestion's row view carries its GeoPoint as a tag. The map is centered on it
            // even when the state returns null.
            LocationState state = this.state.onPlaceSelected(String.valueOf(placesAdapter.getItem(position)), (GeoPoint)view.getTag(), model);
            if (state != null) {
                applyState(state);
            }
            mapFragment.centerOn((GeoPoint)view.getTag());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Picks the starting state. With auto-update on and a saved point whose name is empty or
        // just its coordinates formatted with %.4f (for example "52.5200, 13.4050"), a GPS fix is
        // sought. A real name gives IDLE, and no saved point gives REVERSE_GEOCODING. With
        // auto-update off, the state is IDLE.
        if (model.autoUpdate) {
            if (model.location != null) {
                if (model.name == null || model.name.length() == 0
                        || model.name.equals(String.format("%.4f, %.4f", model.location.latitude, model.location.longitude))) {
                    applyState(LocationState.GPS_LOCATING);
                } else {
                    applyState(LocationState.IDLE);
                }
            } else {
                applyState(LocationState.REVERSE_GEOCODING);
            }
        } else {
            applyState(LocationState.IDLE);
        }

    }

    @Override
    protected void onStart() {
        super.onStart();

        // Providers run only while the screen is visible: they start here when auto-update is on
        // and always stop in onStop.
        if (model.autoUpdate && activeProvider != null) {
            activeProvider.start();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (activeProvider != null) {
            activeProvider.stop();
        }
    }
}

/*
 * Shows the screen's chosen point on a Play services map that loads asynchronously. showMarker,
 * hideMarker and centerOn only record the wanted marker point and camera center in fields, so
 * calls made before the map exists still take effect: onMapReady moves the camera to the stored
 * center, and updateMarker brings the single Marker in line with markerLocation. The MapView is
 * made in onCreateView and needs every fragment lifecycle call forwarded to it. onDestroyView
 * drops the map and marker but keeps the wanted point and center for a later view.
 */
package name.bralarel.sunrisealarm.changelocation;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * A Google map (Play services' MapView) with a marker on the chosen point.
 */
public class GoogleMapFragment extends MapFragment implements OnMapReadyCallback {
    /**
     * The same zoom is used for the first camera move and for each later centering.
     */
    private static final float ZOOM = 10f;

    private MapView mapView;
    private GoogleMap map;
    private Marker marker;
    /**
     * null means no marker should be shown.
     */
    private GeoPoint markerLocation;
    /**
     * null leaves the camera where the map starts.
     */
    private GeoPoint center;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mapView = new MapView(getActivity());
        mapView.onCreate(savedInstanceState);
        // map stays null until onMapReady runs, so the other methods only store their values until
        // then.
        mapView.getMapAsync(this);
        return mapView;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        if (center != null) {
            // Moved without animation, since the map has only just appeared.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(center.latitude, center.longitude), ZOOM));
        }
        updateMarker();
    }

    @Override
    public void showMarker(GeoPoint location) {
        markerLocation = location;
        updateMarker();
    }

    @Override
    public void hideMarker() {
        markerLocation = null;
        updateMarker();
    }

    @Override
    public void centerOn(GeoPoint location) {
        center = location;
        // Without a map the center is only stored, and onMapReady applies it.
        if (map != null) {
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.latitude, location.longitude), ZOOM));
        }
    }

    /**
     * Keeps at most one marker: it is removed when markerLocation is null, added on the first
     * point and moved for later ones.
     */
    private void updateMarker() {
        if (map == null) {
            return;
        }
        if (markerLocation == null) {
            if (marker != null) {
                marker.remove();
                marker = null;
            }
            return;
        }
        LatLng position = new LatLng(markerLocation.latitude, markerLocation.longitude);
        if (marker == null) {
            marker = map.addMarker(new MarkerOptions().position(position));
        } else {
            marker.setPosition(position);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        mapView.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        // Pause and stop go to the MapView before super, the reverse of start and resume.
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onStop() {
        mapView.onStop();
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The fragment can save state after onDestroyView has set mapView to null.
        if (mapView != null) {
            mapView.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    @Override
    public void onDestroyView() {
        // map and marker belong to the destroyed MapView; clearing them keeps centerOn and
        // updateMarker from using them until a new map is ready.
        mapView.onDestroy();
        mapView = null;
        map = null;
        marker = null;
        super.onDestroyView();
    }
}

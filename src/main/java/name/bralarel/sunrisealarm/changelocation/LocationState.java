package name.bralarel.sunrisealarm.changelocation;

/**
 * The location screen's states. Each event updates the model and returns the next state, or null
 * when the state stays as it is.
 * <ul>
 * <li>IDLE: nothing running;</li>
 * <li>GPS_LOCATING: waiting for a fix of the device;</li>
 * <li>GEOCODING: looking up the point of the typed name;</li>
 * <li>REVERSE_GEOCODING: following the device, looking up the name of its point.</li>
 * </ul>
 */
public enum LocationState {
    IDLE,
    GPS_LOCATING,
    GEOCODING,
    REVERSE_GEOCODING;

    /**
     * A typed name stands for a place the user picks: the device is no longer followed, and the
     * point is looked up anew. Cleared text leaves no place.
     */
    public LocationState onAddressTyped(String address, LocationModel model) {
        model.name = address;
        model.location = null;
        model.autoUpdate = false;
        return address.trim().length() == 0 ? IDLE : GEOCODING;
    }

    public LocationState onLocation(GeoPoint location, LocationModel model) {
        switch (this) {
            case GEOCODING:
                // the point of the typed name
                model.location = location;
                return IDLE;
            case GPS_LOCATING:
                if (!model.autoUpdate) {
                    return IDLE;
                }
                model.location = location;
                return REVERSE_GEOCODING;
            default:
                // While the device is followed, a fix that moved is taken and named.
                if (!model.autoUpdate || (model.location != null
                        && model.location.latitude == location.latitude
                        && model.location.longitude == location.longitude)) {
                    return null;
                }
                model.location = location;
                return REVERSE_GEOCODING;
        }
    }

    public LocationState onAutoUpdateChanged(boolean autoUpdate, LocationModel model) {
        model.autoUpdate = autoUpdate;
        return autoUpdate ? GPS_LOCATING : IDLE;
    }

    public LocationState onPlaceSelected(String name, GeoPoint location, LocationModel model) {
        model.name = name;
        model.location = location;
        model.autoUpdate = false;
        return IDLE;
    }
}

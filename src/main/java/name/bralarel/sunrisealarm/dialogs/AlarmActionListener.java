package name.bralarel.sunrisealarm.dialogs;

/**
 * Told of the user's answer to a dialog that asks for what the location needs.
 */
public interface AlarmActionListener {
    /** Granted: location providers can be started. */
    void onProviderReady();

    /** Refused: no location provider can run. */
    void onProviderUnavailable();
}

package name.bralarel.sunrisealarm;

import android.content.SharedPreferences;

/**
 * Refreshes the editor's title, which names the stored location, when the location changes in the
 * "setup" preferences.
 */
class AlarmPrefsListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    private final AlarmSettingsActivity activity;

    AlarmPrefsListener(AlarmSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (Constants.LOCATION_LATITUDE.equals(key) || Constants.LOCATION_LONGITUDE.equals(key) || "locationName".equals(key))
            activity.updateTitle();
    }
}

package name.bralarel.sunrisealarm.ui;

import android.support.v4.app.Fragment;

import java.util.Locale;

import name.bralarel.sunrisealarm.model.Alarm;

/**
 * One part of the alarm editor. The editor binds its Alarm, which the part changes in place, and
 * passes the stored location. Both may come before the part's views exist.
 */
public abstract class AlarmSettingsFragment extends Fragment {
    Alarm alarm;

    public void bindAlarm(Alarm alarm) {
        this.alarm = alarm;
        showAlarm();
    }

    /**
     * Only a part whose alarm depends on the location keeps it.
     */
    public void setLocation(double lat, double lon) {
    }

    /**
     * Shows the bound alarm; does nothing until both the alarm and the views exist.
     */
    abstract void showAlarm();

    /**
     * Milliseconds as hours and minutes, e.g. 27,000,000 gives "07:30".
     */
    static String formatTime(int millis) {
        int minutes = millis / 60000;
        return String.format(Locale.US, "%02d:%02d", minutes / 60, minutes % 60);
    }
}

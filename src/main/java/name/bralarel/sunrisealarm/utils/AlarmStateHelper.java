package name.bralarel.sunrisealarm.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The alarm state sent as the analytics state dimension: STATE_OK until an alarm is missed (not
 * armed in time or rung late), STATE_MISSED from then on. Kept in the "setup" preferences.
 */
public class AlarmStateHelper {
    public static final int STATE_OK = 0;
    public static final int STATE_MISSED = 1;
    private static final String KEY_STATE = "alarmState";

    private final SharedPreferences preferences;
    public static int state;

    public AlarmStateHelper(Context context) {
        preferences = context.getSharedPreferences("setup", Context.MODE_PRIVATE);
        state = preferences.getInt(KEY_STATE, STATE_OK);
    }

    public void markMissed() {
        state = STATE_MISSED;
        preferences.edit().putInt(KEY_STATE, state).apply();
    }
}

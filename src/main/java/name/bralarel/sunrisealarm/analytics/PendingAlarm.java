package name.bralarel.sunrisealarm.analytics;

import android.util.Pair;

import java.util.List;

/**
 * One logged alarm record that has not been sent yet, under its id in the EventLogger.
 */
public class PendingAlarm {
    final long id;
    public final AlarmRecord alarm;
    public final List<Pair<String, String>> items;

    PendingAlarm(long id, AlarmRecord alarm, List<Pair<String, String>> items) {
        this.id = id;
        this.alarm = alarm;
        this.items = items;
    }
}

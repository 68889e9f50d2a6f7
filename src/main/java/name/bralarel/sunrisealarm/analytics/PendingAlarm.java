package name.bralarel.sunrisealarm.analytics;

import android.util.Pair;

import java.util.List;

/**
 * One logged alarm record that has not been sent yet. Records are told apart by their id in
 * the EventLogger.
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

    @Override
    public boolean equals(Object o) {
        return o instanceof PendingAlarm && ((PendingAlarm) o).id == id;
    }

    @Override
    public int hashCode() {
        return (int) (id ^ (id >>> 32));
    }
}

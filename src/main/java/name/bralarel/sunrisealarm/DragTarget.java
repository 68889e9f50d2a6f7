package name.bralarel.sunrisealarm;

/**
 * Which value a drag on SelectAlarmTimeActivity changes. The activity keeps it in an int field.
 */
public final class DragTarget {
    public static final int HOURS = 0;
    public static final int MINUTES = 1;
}

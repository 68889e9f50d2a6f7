package name.bralarel.sunrisealarm.model;

/**
 * The kinds of alarm. Stored in the "type" column by name().
 */
public enum AlarmType {
    classic,
    rooster
}

package name.bralarel.sunrisealarm.analytics;

/**
 * Kinds of alarm trouble reported to the server: an alarm that was never fired at its planned
 * time (scheduleError) and one that rang more than three minutes late (wakeupError).
 */
public enum AlarmRecord {
    scheduleError,
    wakeupError
}

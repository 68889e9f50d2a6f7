package name.bralarel.sunrisealarm;

/**
 * Told when the ringing of an alarm has ended (snooze, dismiss or the ring length running out).
 */
public interface AlarmListener {
    void onSoundEnded();
}

package name.bralarel.sunrisealarm.alarms;

/**
 * Control of a ringing alarm, reached by the ringing screen through AlarmBinder. pause and resume
 * follow the screen: the sound is silent while the screen is hidden and plays while it shows.
 */
public interface AlarmController {
    boolean isRinging();

    void snooze();

    void dismiss();

    void pause();

    void resume();
}

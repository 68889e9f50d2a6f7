package name.bralarel.sunrisealarm.ui;

/**
 * Implemented by the ringing screen; its step fragments call it from their buttons.
 */
public interface AlarmCallbacks {
    void snooze();

    void dismiss();
}

package name.bralarel.sunrisealarm.sound;

import android.content.Context;

import name.bralarel.sunrisealarm.AlarmListener;

/**
 * Follows a screen's life: started in onCreate, paused and resumed with the screen, released in
 * onDestroy. The listener, when given, is told when the ringing sound has ended.
 */
public interface SoundController {
    void start(Context context, AlarmListener listener, int stream);

    void pause();

    void resume();

    void release();
}

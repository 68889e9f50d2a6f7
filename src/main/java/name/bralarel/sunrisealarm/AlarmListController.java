package name.bralarel.sunrisealarm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import name.bralarel.sunrisealarm.sound.SoundController;

/**
 * Makes the volume keys of the screen act on the given stream and, with a listener, tells it when
 * the ringing ends (the ACTION_ALARM_ENDED broadcast). The receiver stays registered while the
 * screen is paused, so a screen in the background still closes.
 */
public class AlarmListController implements SoundController {
    public static final String ACTION_ALARM_ENDED = "name.bralarel.sunrisealarm.ALARM_ENDED";

    private Context context;
    private BroadcastReceiver receiver;

    @Override
    public void start(Context context, final AlarmListener listener, int stream) {
        this.context = context;
        ((Activity) context).setVolumeControlStream(stream);
        if (listener != null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    listener.onSoundEnded();
                }
            };
            context.registerReceiver(receiver, new IntentFilter(ACTION_ALARM_ENDED));
        }
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    @Override
    public void release() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }
}

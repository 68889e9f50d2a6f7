package name.bralarel.sunrisealarm.alarms;

import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.Log;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import name.bralarel.sunrisealarm.AlarmActivity;
import name.bralarel.sunrisealarm.AlarmListController;
import name.bralarel.sunrisealarm.model.Alarm;
import name.bralarel.sunrisealarm.sound.SoundManager;

/**
 * One ring of an alarm. task runs on AlarmService's worker thread and returns when the ring ends:
 * it opens the ringing screen, plays the alarm's sound on the alarm stream, looping, and waits for
 * snooze, dismiss or the ring length to run out. Then the alarm is snoozed (also when the sound
 * ran out and rings num of the repeat count are not all done) or dismissed, and ALARM_ENDED is
 * broadcast so the ringing screen closes.
 */
public class AlarmRunner implements AlarmController {
    private static final String TAG = AlarmRunner.class.getSimpleName();

    private static final int END_SOUND_OUT = 0;
    private static final int END_SNOOZE = 1;
    private static final int END_DISMISS = 2;

    private final AlarmService service;
    private final Alarm alarm;
    private final int num;
    private final CountDownLatch ended = new CountDownLatch(1);

    private MediaPlayer player;
    private boolean ringing;
    private boolean paused;
    private int endReason = END_SOUND_OUT;

    public final Runnable task = new Runnable() {
        @Override
        public void run() {
            ring();
        }
    };

    public AlarmRunner(AlarmService service, Alarm alarm, int num) {
        this.service = service;
        this.alarm = alarm;
        this.num = num;
    }

    private void ring() {
        synchronized (this) {
            ringing = true;
        }
        service.startActivity(new Intent(service, AlarmActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("id", alarm.getId())
                .putExtra("num", num));
        startSound();

        // A player that fails stays silent; the ring then simply lasts its length.
        try {
            ended.await(alarm.getLength(), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        int reason;
        synchronized (this) {
            ringing = false;
            reason = endReason;
            releaseSound();
        }

        if (reason == END_SNOOZE || (reason == END_SOUND_OUT && num < alarm.getRepeatCount()))
            AlarmsControlService.sendSnooze(service, alarm.getId());
        else
            AlarmsControlService.sendDismiss(service, alarm.getId());

        service.sendBroadcast(new Intent(AlarmListController.ACTION_ALARM_ENDED)
                .setPackage(service.getPackageName())
                .putExtra("id", alarm.getId()));
    }

    private void startSound() {
        MediaPlayer mediaPlayer = null;
        try {
            mediaPlayer = new MediaPlayer();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build());
            } else {
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
            }
            mediaPlayer.setDataSource(service, SoundManager.soundUri(service, alarm.getSound()));
            mediaPlayer.setLooping(true);
            float volume = alarm.getVolume() / 100f;
            mediaPlayer.setVolume(volume, volume);
            mediaPlayer.prepare();
        } catch (Exception e) {
            Log.e(TAG, "Alarm sound can't be played: " + alarm.getSound(), e);
            if (mediaPlayer != null)
                mediaPlayer.release();
            return;
        }
        synchronized (this) {
            player = mediaPlayer;
            if (!paused)
                play();
        }
    }

    private void play() {
        try {
            player.start();
        } catch (IllegalStateException e) {
            Log.e(TAG, "Alarm sound failed", e);
        }
    }

    private void releaseSound() {
        if (player != null) {
            try {
                player.stop();
            } catch (IllegalStateException e) {
                // Already failed or stopped
            }
            player.release();
            player = null;
        }
    }

    private synchronized void end(int reason) {
        if (ringing) {
            if (endReason == END_SOUND_OUT)
                endReason = reason;
            ended.countDown();
        }
    }

    @Override
    public synchronized boolean isRinging() {
        return ringing;
    }

    @Override
    public void snooze() {
        end(END_SNOOZE);
    }

    @Override
    public void dismiss() {
        end(END_DISMISS);
    }

    /**
     * The ringing screen is hidden (a call over it, the power key): the sound pauses, the ring
     * length runs on.
     */
    @Override
    public synchronized void pause() {
        paused = true;
        if (player != null) {
            try {
                player.pause();
            } catch (IllegalStateException e) {
                Log.e(TAG, "Alarm sound failed", e);
            }
        }
    }

    @Override
    public synchronized void resume() {
        paused = false;
        if (player != null)
            play();
    }
}

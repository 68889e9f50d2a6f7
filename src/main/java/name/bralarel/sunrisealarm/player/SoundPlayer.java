package name.bralarel.sunrisealarm.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

/**
 * Plays one sound at a time through a MediaPlayer and reports start and stop to its listener.
 * A sound that cannot be opened is not played and reports nothing.
 */
public class SoundPlayer implements MediaPlayer.OnCompletionListener {
    private final Context context;
    private final PlaybackListener listener;
    private MediaPlayer mediaPlayer;

    public SoundPlayer(Context context, PlaybackListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void play(Uri uri, int stream, boolean loop) {
        stop();
        MediaPlayer player = new MediaPlayer();
        try {
            player.setAudioStreamType(stream);
            player.setDataSource(context, uri);
            player.setLooping(loop);
            player.prepare();
            player.start();
        } catch (IOException | RuntimeException e) {
            player.release();
            return;
        }
        player.setOnCompletionListener(this);
        mediaPlayer = player;
        listener.onPlaybackStarted();
    }

    public boolean isPlaying() {
        return mediaPlayer != null;
    }

    public void stop() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
            listener.onPlaybackStopped();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        stop();
    }
}

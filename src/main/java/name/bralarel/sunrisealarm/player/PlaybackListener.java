package name.bralarel.sunrisealarm.player;

/**
 * Told when a SoundPlayer starts or stops playing, so a screen can switch its play/stop button.
 */
public interface PlaybackListener {
    void onPlaybackStarted();

    void onPlaybackStopped();
}

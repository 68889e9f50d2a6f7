package name.bralarel.sunrisealarm.ui;

/**
 * Told by a TimeSelectorFrame when the user moves it to another element.
 */
public interface TimeChangeListener {
    void onTimeChanged();
}

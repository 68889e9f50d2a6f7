package android.support.wearable.watchface;

import android.app.Service;

/**
 * Stand-in for the watch host API (the watch-face library is not served): how the host lays its
 * system UI over a face, as the faces build it.
 */
public class WatchFaceStyle {
    public static final int PEEK_MODE_SHORT = 1;
    public static final int BACKGROUND_VISIBILITY_INTERRUPTIVE = 0;
    public static final int AMBIENT_PEEK_MODE_HIDDEN = 1;
    public static final int PEEK_OPACITY_MODE_TRANSLUCENT = 1;

    final Service service;
    int cardPeekMode;
    int backgroundVisibility;
    int ambientPeekMode;
    int peekOpacityMode;
    int statusBarGravity;
    int hotwordIndicatorGravity;
    boolean showSystemUiTime = true;

    WatchFaceStyle(Service service) {
        this.service = service;
    }

    public static class Builder {
        private final WatchFaceStyle style;

        public Builder(Service service) {
            style = new WatchFaceStyle(service);
        }

        public Builder setCardPeekMode(int mode) {
            style.cardPeekMode = mode;
            return this;
        }

        public Builder setBackgroundVisibility(int visibility) {
            style.backgroundVisibility = visibility;
            return this;
        }

        public Builder setAmbientPeekMode(int mode) {
            style.ambientPeekMode = mode;
            return this;
        }

        public Builder setPeekOpacityMode(int mode) {
            style.peekOpacityMode = mode;
            return this;
        }

        public Builder setStatusBarGravity(int gravity) {
            style.statusBarGravity = gravity;
            return this;
        }

        public Builder setHotwordIndicatorGravity(int gravity) {
            style.hotwordIndicatorGravity = gravity;
            return this;
        }

        public Builder setShowSystemUiTime(boolean show) {
            style.showSystemUiTime = show;
            return this;
        }

        public WatchFaceStyle build() {
            return style;
        }
    }
}

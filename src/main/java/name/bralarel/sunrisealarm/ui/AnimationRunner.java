package name.bralarel.sunrisealarm.ui;

import android.graphics.Color;
import android.widget.Scroller;

/**
 * Steps an AnimatedColorChanger's background from one color to another while its scroller runs.
 * The scroller's x goes from 0 to 1000, read here as the share of the way done.
 */
public class AnimationRunner implements Runnable {
    private static final int FRAME_DELAY = 16;

    private final AnimatedColorChanger view;
    private final int fromColor;
    private final int toColor;

    public AnimationRunner(AnimatedColorChanger view, int fromColor, int toColor) {
        this.view = view;
        this.fromColor = fromColor;
        this.toColor = toColor;
    }

    @Override
    public void run() {
        Scroller scroller = view.scroller;
        if (scroller.computeScrollOffset() && !scroller.isFinished()) {
            view.setBackgroundColor(blend(scroller.getCurrX() / 1000f));
            view.postDelayed(this, FRAME_DELAY);
        } else {
            view.setBackgroundColor(toColor);
        }
    }

    private int blend(float part) {
        return Color.argb(
                step(Color.alpha(fromColor), Color.alpha(toColor), part),
                step(Color.red(fromColor), Color.red(toColor), part),
                step(Color.green(fromColor), Color.green(toColor), part),
                step(Color.blue(fromColor), Color.blue(toColor), part));
    }

    private static int step(int from, int to, float part) {
        return from + Math.round((to - from) * part);
    }
}

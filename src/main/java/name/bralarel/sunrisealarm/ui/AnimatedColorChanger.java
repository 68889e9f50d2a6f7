/*
 * Keeps a frame layout's background color and can move it to a new color over time.
 * setBackgroundColorAnimated starts a 500 ms Scroller run and posts an AnimationRunner built from
 * this view, the last color set and the target color.
 */
package name.bralarel.sunrisealarm.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.Scroller;

public class AnimatedColorChanger extends FrameLayout {
    Scroller scroller;
    private int currentColor;
    private AnimationRunner animationRunner;

    public AnimatedColorChanger(Context context) {
        super(context);
        scroller = new Scroller(context);
    }

    public AnimatedColorChanger(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
    }

    public AnimatedColorChanger(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        scroller = new Scroller(context);
    }

    public AnimatedColorChanger(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        scroller = new Scroller(context);
    }

    @Override
    public void setBackgroundColor(int color) {
        // Every background set, direct or otherwise, goes through here, so currentColor is always
        // the start color of the next animated change.
        currentColor = color;
        super.setBackgroundColor(color);
    }

    public void setBackgroundColorAnimated(int newColor) {
        // Stopping the scroller and removing the pending runner first keeps two runners from
        // posting against this view at once.
        scroller.abortAnimation();
        if (animationRunner != null)
            removeCallbacks(animationRunner);
        animationRunner = new AnimationRunner(this, currentColor, newColor);
        // The scroller's x runs from 0 to 1000 over 500 ms.
        scroller.startScroll(0,0, 1000,0,500);
        post(animationRunner);
    }
}

package name.bralarel.sunrisealarm.ui;

import android.content.Context;
import android.support.v4.widget.SlidingPaneLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ExSlidingPaneLayout extends SlidingPaneLayout{
    public ExSlidingPaneLayout(Context context) {
        super(context);
    }

    public ExSlidingPaneLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExSlidingPaneLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While the pane is closed, no touch is intercepted, so every event goes to the children.
        if (!isOpen()) return false;
        return super.onInterceptTouchEvent(ev);
    }
}

/*
 * A vertical selector that splits its height into 13 equal slots and keeps its first child
 * centered on the chosen one. Slot i's center sits at height*(2i+1)/26, and currentElement is the
 * chosen slot, 0 to 12, starting at 6, the middle slot. onLayout sizes and places the child from
 * currentElement. onTouchEvent finds the slot nearest the finger, moves the child there and tells
 * the listener when the slot changes.
 */
package name.bralarel.sunrisealarm.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class TimeSelectorFrame extends FrameLayout {
    private int currentElement = 6;
    private TimeChangeListener listener;

    public TimeSelectorFrame(Context context) {
        super(context);
    }

    public TimeSelectorFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TimeSelectorFrame(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public TimeSelectorFrame(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public int getCurrentElement() {
        return currentElement;
    }


    public TimeChangeListener getListener() {
        return listener;
    }



    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // A first child is required, since getChildAt(0) is used without a check.
        LayoutParams lp = (LayoutParams)getChildAt(0).getLayoutParams();
        // With height 1300 px at density 2, the child is (1300 - 288) * 4 / 26, which is 155 px
        // tall.
        lp.height = (int)((getHeight() - 144 * getResources().getDisplayMetrics().density) * 4 / 26);
        lp.width = LayoutParams.MATCH_PARENT;
        // For slot 6 in a 1300 px frame, the center is 1300*13/26 = 650, so the top margin is 650
        // - 77 = 573.
        lp.topMargin = getHeight() * (currentElement * 2 + 1) / 26 - lp.height / 2;
        lp.gravity = Gravity.TOP;
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int y = (int) event.getY();
        // The distance starts from slot 0's center, so newEl - 1 is always the nearest slot found
        // so far.
        int offset = Math.abs(y - getHeight() / 26);
        int newEl = 1;
        int tempOffset;
        // find the slot whose center is closest to the touch point
        while ((tempOffset = Math.abs(y - getHeight() * (newEl * 2 + 1) / 26)) < offset && newEl < 13) {
            newEl++;
            offset = tempOffset;
        }
        View w = getChildAt(0);
        // The child moves in place instead of waiting for a relayout, centered on slot newEl - 1.
        w.offsetTopAndBottom(getHeight() * (newEl * 2 - 1) / 26 - w.getHeight() / 2 - w.getTop());
        if (currentElement != newEl - 1) {
            currentElement = newEl - 1;
            if (listener != null)
                listener.onTimeChanged();
        }
        invalidate();
        // Every event, down, move or up, is consumed so the frame keeps getting the whole gesture.
        return true;
    }

    public void setCurrentElement(int currentElement) {
        this.currentElement = currentElement;
        // The relayout runs onLayout, which moves the child to the new slot.
        requestLayout();
    }

    public void setListener(TimeChangeListener listener) {
        this.listener = listener;
    }
}

/*
 * Lets the user set an alarm time by dragging vertically on a touch overlay: the left half of the
 * screen adjusts hours and the right half adjusts minutes. Each drag goes through a
 * GestureDetector into onScroll, which updates the progress bars, two-digit labels, zero-value
 * shadows and panel colours. The colours come from SunColors for the chosen time on the next
 * calendar day. OK returns the time as milliseconds since midnight under "initialTime".
 */
package name.bralarel.sunrisealarm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.ScaleAnimation;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Calendar;

import name.bralarel.sunrisealarm.colors.SunColors;
import name.bralarel.sunrisealarm.location.LocationHelper;
import name.bralarel.sunrisealarm.ui.AnimatedColorChanger;

public class SelectAlarmTimeActivity extends Activity implements GestureDetector.OnGestureListener, View.OnClickListener, View.OnTouchListener{
    /**
     * Pads 0 to 99 to two characters by keeping the last two of "0" plus the value, e.g. 5 gives
     * "05".
     */
    private static String formatTwoDigits(int value) {
        String prefix = "0";
        String str = prefix + value;
        return str.substring(str.length()-2);
    }

    /**
     * Kept within 0–23 and 0–59 by the modulo in onCreate and the clamps in onScroll.
     */
    private int hours;
    private int minutes;

    private ProgressBar hoursProgress;
    private ProgressBar minutesProgress;

    private TextView hoursLabel;
    private TextView minutesLabel;

    private AnimatedColorChanger hoursColorChanger;
    private AnimatedColorChanger minutesColorChanger;

    private View hoursShadow;
    private View minutesShadow;

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ok){
            // For example 06:30 gives (6·60 + 30)·60,000 = 23,400,000 ms.
            setResult(RESULT_OK, new Intent().putExtra("initialTime", (hours * 60 + minutes) * 60 * 1000));
            finish();
        }
        if (v.getId() == R.id.cancel){
            finish();
        }
    }

    /**
     * Chosen in onDown and then used for every onScroll of the same gesture; the start value and
     * start Y make each scroll absolute rather than cumulative.
     */
    private int dragTarget;
    private int dragStartValue;
    private int dragStartY;
    private GestureDetector gestureDetector;
    private SunColors sunColors = new SunColors(null);
    /**
     * Holds tomorrow's date with the chosen hour and minute; only these two fields change
     * afterwards, so the colours track the selected time on that day.
     */
    private Calendar calendar = Calendar.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_alarm_time);
        gestureDetector = new GestureDetector(this, this);
        hoursProgress = (ProgressBar) findViewById(R.id.hoursProgress);
        minutesProgress = (ProgressBar) findViewById(R.id.minutesProgress);
        hoursLabel = (TextView) findViewById(R.id.hoursLabel);
        minutesLabel = (TextView) findViewById(R.id.minutesLabel);
        hoursColorChanger = (AnimatedColorChanger) findViewById(R.id.hoursProgressColor);
        minutesColorChanger = (AnimatedColorChanger) findViewById(R.id.minutesProgressColor);
        hoursShadow = findViewById(R.id.hoursProgressShadow);
        minutesShadow = findViewById(R.id.minutesProgressShadow);
        sunColors = new SunColors(new LocationHelper(this).getLocation());
        int initialTime = getIntent().getIntExtra("initialTime", 0);
        // 23,400,000 ms gives hours 6 and minutes 30; the % 24 wraps values of a day or more.
        hours = initialTime / 1000 / 60 / 60 % 24;
        minutes =  initialTime / 1000 / 60 % 60;
        calendar.setTimeInMillis(System.currentTimeMillis());
        // The day is advanced before hour and minute are set, so the date stays tomorrow whatever
        // time is chosen.
        calendar.add(Calendar.DAY_OF_YEAR, 1);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.HOUR_OF_DAY, hours);
        calendar.set(Calendar.MINUTE, minutes);
        // Progress runs opposite to the value: the bar is at its maximum at 0 and shrinks as the
        // value grows.
        hoursProgress.setProgress(hoursProgress.getMax() - hours);
        hoursLabel.setText(formatTwoDigits(hours));
        hoursColorChanger.setBackgroundColor(sunColors.getPrimaryColor(getResources(), calendar.getTimeInMillis()));
        // Each shadow is visible only while its value is 0; onScroll animates it when a drag
        // crosses zero.
        hoursShadow.setVisibility(hours == 0 ? View.VISIBLE : View.INVISIBLE);
        minutesProgress.setProgress(minutesProgress.getMax() - minutes);
        minutesLabel.setText(formatTwoDigits(minutes));
        minutesColorChanger.setBackgroundColor(sunColors.getSecondaryColor(getResources(), calendar.getTimeInMillis()));
        minutesShadow.setVisibility(minutes == 0 ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.touchOverlay).setOnTouchListener(this);
        findViewById(R.id.ok).setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);

        setResult(RESULT_CANCELED);
        Tracker tracker = ((AlarmClockApplication)getApplication()).tracker;
        tracker.set("&cd", "SelectAlarmTime");
        HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();
        ((AlarmClockApplication)getApplication()).applyScreenDimension(builder);
        tracker.send(builder.build());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v.getId() == R.id.touchOverlay){
            // Returning the detector's result for the down event tells the framework whether to
            // keep sending this gesture's move events.
            return gestureDetector.onTouchEvent(event);
        }
        return false;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // the right half of the screen drags the minutes, the left half the hours
        if (e.getX() > getResources().getDisplayMetrics().widthPixels / 2) {
            dragTarget = DragTarget.MINUTES;
            dragStartValue = minutes;
        } else {
            dragTarget = DragTarget.HOURS;
            dragStartValue = hours;
        }
        dragStartY = (int) e.getY();
        // Returning true keeps the gesture alive so later moves reach onScroll.
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (dragTarget == DragTarget.HOURS) {
            // Maps the drag on a signed-square scale in 40 dp units, d·|d|: dragging down 80 dp
            // adds 4 hours and dragging up 120 dp subtracts 9. The sum is clamped to 0–23 and then
            // truncated, so a start of 6 dragged 60 dp down gives 8.25, i.e. 8.
            hours = (int) Math.max(Math.min((dragStartValue) + Math.abs((e2.getY() - dragStartY) / (getResources().getDisplayMetrics().density * 40)) * ((e2.getY() - dragStartY) / (getResources().getDisplayMetrics().density * 40)), 23), 0);
            // Both panels are recoloured because the primary and secondary colours both depend on
            // the full time.
            calendar.set(Calendar.HOUR_OF_DAY, hours);
            hoursProgress.setProgress(hoursProgress.getMax() - hours);
            hoursLabel.setText(formatTwoDigits(hours));
            hoursColorChanger.setBackgroundColorAnimated(sunColors.getPrimaryColor(getResources(), calendar.getTimeInMillis()));
            minutesColorChanger.setBackgroundColorAnimated(sunColors.getSecondaryColor(getResources(), calendar.getTimeInMillis()));
            // The shadow is animated only when it changes state: hiding squashes it towards its
            // bottom edge in 100 ms, and showing grows it from its top edge in 200 ms.
            int shadowVisibility = hoursShadow.getVisibility();
            if (shadowVisibility == View.VISIBLE && hours != 0) {
                ScaleAnimation anim = new ScaleAnimation(1f, 1f, 1f, 0f, 0, hoursShadow.getHeight());
                anim.setDuration(100);
                hoursShadow.setAnimation(anim);
                hoursShadow.setVisibility(View.INVISIBLE);
            }
            if (shadowVisibility == View.INVISIBLE && hours == 0) {
                ScaleAnimation anim = new ScaleAnimation(1f, 1f, 0f, 1f, 0, 0);
                anim.setDuration(200);
                hoursShadow.setAnimation(anim);
                hoursShadow.setVisibility(View.VISIBLE);
            }
        }
        if (dragTarget == DragTarget.MINUTES) {
            // Minutes use the same signed square with 30 dp units, so a 90 dp drag down adds 9
            // minutes; the result is clamped to 0–59.
            minutes = (int) Math.max(Math.min((dragStartValue) + Math.abs((e2.getY() - dragStartY) / (getResources().getDisplayMetrics().density * 30)) * ((e2.getY() - dragStartY) / (getResources().getDisplayMetrics().density * 30)), 59), 0);
            calendar.set(Calendar.MINUTE, minutes);
            minutesProgress.setProgress(minutesProgress.getMax() - minutes);
            minutesLabel.setText(formatTwoDigits(minutes));
            hoursColorChanger.setBackgroundColorAnimated(sunColors.getPrimaryColor(getResources(), calendar.getTimeInMillis()));
            minutesColorChanger.setBackgroundColorAnimated(sunColors.getSecondaryColor(getResources(), calendar.getTimeInMillis()));
            int shadowVisibility = minutesShadow.getVisibility();
            if (shadowVisibility == View.VISIBLE && minutes != 0) {
                ScaleAnimation anim = new ScaleAnimation(1f, 1f, 1f, 0f, 0, minutesShadow.getHeight());
                anim.setDuration(100);
                minutesShadow.setAnimation(anim);
                minutesShadow.setVisibility(View.INVISIBLE);
            }
            if (shadowVisibility == View.INVISIBLE && minutes == 0) {
                ScaleAnimation anim = new ScaleAnimation(1f, 1f, 0f, 1f, 0, 0);
                anim.setDuration(200);
                minutesShadow.setAnimation(anim);
                minutesShadow.setVisibility(View.VISIBLE);
            }
        }
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }
}

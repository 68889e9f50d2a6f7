/*
 * Tests the time and offset pickers with real touch events, their OK and Cancel results, and
 * LocationHelper's notifications when a location is saved. Each test runs with UTC as the default
 * time zone, so clock texts derived from the anchor time are fixed, and tearDown puts the earlier
 * zone back. Gestures are built by touch and drag and checked through the labels, progress bars
 * and result extras.
 */
package name.bralarel.sunrisealarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.TimeZone;

import name.bralarel.sunrisealarm.alarms.AlarmsControlService;
import name.bralarel.sunrisealarm.location.LocationHelper;
import name.bralarel.sunrisealarm.ui.TimeSelectorFrame;
import name.bralarel.sunrisealarm.wear.SendService;

@RunWith(RobolectricTestRunner.class)
public class PickersTest {
    /**
     * One minute in ms, the unit of every time and offset extra here.
     */
    private static final int MIN = 60000;
    // 2024-12-21 12:00 UTC; Helsinki's sun: rises about 07:24, sets about 13:13 UTC.
    private static final long ANCHOR = 1734782400000L;
    /**
     * Captured when the test object is built so tearDown can restore the zone the JVM had.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private Application app;

    @Before
    public void setUp() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void touch(View v, long down, int action, float x, float y) {
        // Each event carries the gesture's down time so that all moves belong to one gesture; the
        // event is recycled after dispatch.
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A vertical drag on the time picker's overlay, by dys px in turn from y = 200. */
    private static void drag(View overlay, float x, float... dys) {
        long down = SystemClock.uptimeMillis();
        touch(overlay, down, MotionEvent.ACTION_DOWN, x, 200);
        // Every move is measured from y = 200, so the last dy, not the sum of them, sets how far
        // the gesture went.
        for (float dy : dys)
            touch(overlay, down, MotionEvent.ACTION_MOVE, x, 200 + dy);
        touch(overlay, down, MotionEvent.ACTION_UP, x, 200 + dys[dys.length - 1]);
    }

    private static Intent okResult(Activity a) {
        // OK must give RESULT_OK, and the intent it returns carries the picked value.
        a.findViewById(R.id.ok).performClick();
        ShadowActivity s = shadowOf(a);
        assertEquals(Activity.RESULT_OK, s.getResultCode());
        return s.getResultIntent();
    }

    @Test
    public void timePickerDragsHoursAndMinutesQuadraticallyAndReturnsTheTime() {
        SelectAlarmTimeActivity a = Robolectric.buildActivity(SelectAlarmTimeActivity.class,
                new Intent(app, SelectAlarmTimeActivity.class).putExtra("initialTime", (7 * 60 + 30) * MIN)).setup().get();
        assertEquals("07", text(a, R.id.hoursLabel));
        assertEquals("30", text(a, R.id.minutesLabel));
        View overlay = a.findViewById(R.id.touchOverlay);
        ProgressBar hours = a.findViewById(R.id.hoursProgress);
        float dp = a.getResources().getDisplayMetrics().density;
        // A quarter of the width lies in the left half, where drags change hours; 3 * left lies in
        // the right half, where drags change minutes.
        float left = a.getResources().getDisplayMetrics().widthPixels / 4f;
        // The hours bar runs inverted as 23 - hour, so 07 reads 16.
        assertEquals(23 - 7, hours.getProgress());
        // One gesture, measured from its start: 40 dp down is +1 h, 80 dp +4 h, far down clamps at 23.
        drag(overlay, left, 40 * dp);
        assertEquals("08", text(a, R.id.hoursLabel));
        // 40 dp and then 80 dp in one gesture counts as 80 dp: (80 / 40)^2 = 4 hours, so 08
        // becomes 12.
        drag(overlay, left, 40 * dp, 80 * dp);
        assertEquals("12", text(a, R.id.hoursLabel));
        // 400 dp would be (400 / 40)^2 = 100 hours, which clamps to 23; the drag back up clamps at
        // 00.
        drag(overlay, left, 400 * dp);
        assertEquals("23", text(a, R.id.hoursLabel));
        drag(overlay, left, -400 * dp);
        assertEquals("00", text(a, R.id.hoursLabel));
        // The shadow is shown at 00 and is hidden again once the hour is 03.
        assertEquals(View.VISIBLE, a.findViewById(R.id.hoursProgressShadow).getVisibility());
        // Two drags: 80 dp down from 00 gives 04, then 40 dp up gives 03.
        drag(overlay, left, 80 * dp);
        drag(overlay, left, -40 * dp);
        assertEquals("03", text(a, R.id.hoursLabel));
        assertEquals(23 - 3, hours.getProgress());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.hoursProgressShadow).getVisibility());
        // Right half: minutes in 30 dp units, 90 dp up is -9, far up clamps at 0.
        drag(overlay, 3 * left, -90 * dp);
        assertEquals("21", text(a, R.id.minutesLabel));
        assertEquals(59 - 21, ((ProgressBar) a.findViewById(R.id.minutesProgress)).getProgress());
        // The result is the time of day in ms, (3 * 60 + 21) min.
        assertEquals((3 * 60 + 21) * MIN, okResult(a).getIntExtra("initialTime", -1));
    }

    @Test
    public void offsetPickerMovesByTouchShowsTheShiftedTimeInTheSunsColourAndReturnsTheOffset() {
        // A location is stored first; the panel colour is checked against it below.
        new LocationHelper(app).saveLocation(60.17f, 24.94f, "test");
        SelectAlarmOffsetActivity a = Robolectric.buildActivity(SelectAlarmOffsetActivity.class,
                new Intent(app, SelectAlarmOffsetActivity.class).putExtra("anchorTime", ANCHOR)
                        .putExtra("initialTime", 105 * MIN)).setup().get();
        assertEquals("12:00", text(a, R.id.anchorHours) + ":" + text(a, R.id.anchorMinutes));
        // 12:00 + 105 min = 13:45, which is split into +2 h and -15 min.
        assertEquals("13:45", text(a, R.id.selectedHours) + ":" + text(a, R.id.selectedMinutes));
        assertEquals("+2 h -15 min", text(a, R.id.hoursOffsetLabel) + " " + text(a, R.id.minutesOffsetLabel));
        // 13:45 is evening in Helsinki: remapped to 19:xx, the 18-20 colour.
        View panel = a.findViewById(R.id.hoursSelector);
        assertEquals(0xFFE64A19, ((ColorDrawable) panel.getBackground()).getColor());
        // A touch on the hours frame's slot 4 (-2 h), then on the minutes frame's slot 12 (+30 min).
        TimeSelectorFrame hours = a.findViewById(R.id.hoursSelectorFrame);
        // A single down at 9/26 of the frame's height picks a slot directly, without any move.
        touch(hours, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, hours.getHeight() * 9 / 26f);
        TimeSelectorFrame minutes = a.findViewById(R.id.minutesSelectorFrame);
        long down = SystemClock.uptimeMillis();
        touch(minutes, down, MotionEvent.ACTION_DOWN, 10, 0);
        // A move from the top to the last pixel row of the minutes frame ends on its last slot.
        touch(minutes, down, MotionEvent.ACTION_MOVE, 10, minutes.getHeight() - 1);
        assertEquals("10:30", text(a, R.id.selectedHours) + ":" + text(a, R.id.selectedMinutes));
        assertEquals("-2 h +30 min", text(a, R.id.hoursOffsetLabel) + " " + text(a, R.id.minutesOffsetLabel));
        // The colour animates to 10:30's: day, remapped to 12:xx, the 12-14 colour.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0xFF0277BD, ((ColorDrawable) panel.getBackground()).getColor());
        // -2 h + 30 min = -90 min, returned in ms.
        assertEquals(-90 * MIN, okResult(a).getIntExtra("initialTime", 0));
    }

    @Test
    public void cancelReturnsNothing() {
        // Both pickers get the same extras, so one loop covers both.
        for (Class<? extends Activity> c : new Class[]{SelectAlarmTimeActivity.class, SelectAlarmOffsetActivity.class}) {
            Activity a = Robolectric.buildActivity(c, new Intent(app, c).putExtra("initialTime", 60 * MIN)
                    .putExtra("anchorTime", ANCHOR)).setup().get();
            a.findViewById(R.id.cancel).performClick();
            assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
            // Cancel sets no result intent at all, not an empty one.
            assertNull(shadowOf(a).getResultIntent());
        }
    }

    @Test
    public void offsetRoundsToFiveMinutesAndSplitsIntoHourAndMinuteElements() {
        // initial offset ms, labels shown, offset returned by OK untouched
        Object[][] cases = {
                {0, "0 h 0 min", 0},
                {7 * MIN + 29000, "0 h +5 min", 5},
                {7 * MIN + 30000, "0 h +10 min", 10},
                {30 * MIN, "0 h +30 min", 30},
                {105 * MIN, "+2 h -15 min", 105},
                {-70 * MIN, "-1 h -10 min", -70},
                {-32 * MIN - 40000, "-1 h +25 min", -35},
                {-105 * MIN, "-2 h +15 min", -105},
                {7 * 60 * MIN, "+6 h 0 min", 360},
                {-(7 * 60 + 20) * MIN, "-6 h -20 min", -380},
        };
        // Offsets round to the nearest 5 minutes, halves up: 7 min 29 s gives 5, 7 min 30 s gives
        // 10, and -32 min 40 s gives -35. The hour element stops at ±6 while the minute element is
        // kept, so 420 min returns 360, and -440 min gives -6 h -20 min = -380.
        for (Object[] c : cases) {
            SelectAlarmOffsetActivity a = Robolectric.buildActivity(SelectAlarmOffsetActivity.class,
                    new Intent(app, SelectAlarmOffsetActivity.class).putExtra("anchorTime", ANCHOR)
                            .putExtra("initialTime", (int) c[0])).setup().get();
            assertEquals(c[1], text(a, R.id.hoursOffsetLabel) + " " + text(a, R.id.minutesOffsetLabel));
            // The default is 1 rather than 0, so a missing extra cannot pass the zero case.
            assertEquals((int) c[2] * MIN, okResult(a).getIntExtra("initialTime", 1));
        }
    }

    @Test
    public void savingADifferentLocationTellsTheAlarmsAndTheWatchTheSameOneDoesNot() {
        LocationHelper helper = new LocationHelper(app);
        helper.saveLocation(60.17f, 24.94f, "gps");
        // A first save of new coordinates starts the alarm service with LOCATION_CHANGED, then the
        // watch sender with the coordinates.
        Intent alarms = shadowOf(app).getNextStartedService();
        assertEquals(AlarmsControlService.class.getName(), alarms.getComponent().getClassName());
        assertEquals("name.bralarel.sunrisealarm.alarms.action.LOCATION_CHANGED", alarms.getAction());
        Intent watch = shadowOf(app).getNextStartedService();
        assertEquals(SendService.class.getName(), watch.getComponent().getClassName());
        assertEquals(60.17f, watch.getFloatExtra("lat", 0), 0);
        assertEquals(24.94f, watch.getFloatExtra("lon", 0), 0);
        helper.saveLocationName("Helsinki");
        // The same coordinates from another source start nothing and keep the saved name.
        helper.saveLocation(60.17f, 24.94f, "network");
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("Helsinki", helper.getLocationName());
        helper.saveLocation(59.44f, 24.75f, "gps");
        assertEquals(AlarmsControlService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(SendService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // New coordinates start both services again and replace the name with the coordinates at
        // four decimals.
        assertEquals("59.4400, 24.7500", helper.getLocationName());
    }
}

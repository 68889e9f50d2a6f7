/*
 * Renders single frames of each watch face under Robolectric and checks, from what the canvas
 * recorded, which times a face shows. Each case writes or clears a location and early alarm in the
 * setup preferences, builds a fresh engine with engine() and draws it with texts(engine). The
 * recorded strings are then compared against sunrise and sunset computed by next() and against the
 * alarm field, formatted by drawn(). The preferences and the JVM default time zone are shared
 * between cases, so every case rewrites the preferences first and the zone test restores the zone
 * in finally.
 */
package name.bralarel.sunrisealarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.view.WindowInsets;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import name.bralarel.sunrisealarm.calculator.CalculatorLocation;
import name.bralarel.sunrisealarm.calculator.SunriseSunsetCalculator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCanvas;

@RunWith(RobolectricTestRunner.class)
@Config(application = RoosterWearApp.class)
public class WatchFacesTest {
    private static final float LAT = 52.52f;
    private static final float LON = 13.40f;
    /**
     * Set five hours after the instance is built, so the stored alarm lies in the future; JUnit
     * builds a new instance for each case.
     */
    private final long alarm = System.currentTimeMillis() + TimeUnit.HOURS.toMillis(5);

    /**
     * Builds a face's service, takes its engine and runs create, insets and properties in that
     * order with empty inputs. onCreate gets a null holder, and visibility stays off; cases that
     * need it call onVisibilityChanged themselves.
     */
    private static CanvasWatchFaceService.Engine engine(Class<? extends RacWatchFace> face) {
        CanvasWatchFaceService.Engine engine = Robolectric.buildService(face).create().get().onCreateEngine();
        engine.onCreate(null);
        engine.onApplyWindowInsets(new WindowInsets.Builder().build());
        engine.onPropertiesChanged(new Bundle());
        return engine;
    }

    private static List<String> texts(CanvasWatchFaceService.Engine engine) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888));
        engine.onDraw(canvas, new Rect(0, 0, 320, 320));
        ShadowCanvas drawn = shadowOf(canvas);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
            texts.add(drawn.getDrawnTextEvent(i).text);
        }
        // The canvas description goes last because bitmap draws are recorded there rather than in
        // the text history; face5's icon names are found this way.
        texts.add(drawn.getDescription());
        return texts;
    }

    private List<String> texts(Class<? extends RacWatchFace> face, Float latitude) {
        // Clears the setup preferences first, so values from an earlier case cannot leak into a
        // no-location run.
        SharedPreferences.Editor setup = RuntimeEnvironment.getApplication().getSharedPreferences(Constants.SETUP_PREFERENCES_NAME, Context.MODE_PRIVATE).edit().clear();
        if (latitude != null) {
            setup.putFloat(Constants.LOCATION_LATITUDE, latitude).putFloat(Constants.LOCATION_LONGITUDE, LON).putLong(Constants.EARLY_ALARM_TIME, alarm);
        }
        setup.commit();
        return texts(engine(face));
    }

    /** The official sunrise or sunset of today, or of tomorrow when today's has passed. */
    private static long next(boolean sunrise) {
        SunriseSunsetCalculator calculator = new SunriseSunsetCalculator(new CalculatorLocation(BigDecimal.valueOf(LAT), BigDecimal.valueOf(LON)), TimeZone.getDefault());
        Calendar day = Calendar.getInstance();
        // Starts at today and steps one day at a time, returning the first official event not yet
        // past; e.g. at 22:00 today's sunset has passed, so tomorrow's is returned.
        for (;; day.add(Calendar.DAY_OF_YEAR, 1)) {
            Calendar event = sunrise ? calculator.getOfficialSunriseCalendarForDate(day) : calculator.getOfficialSunsetCalendarForDate(day);
            if (event.getTimeInMillis() >= System.currentTimeMillis()) {
                return event.getTimeInMillis();
            }
        }
    }

    private static boolean drawn(List<String> texts, long time) {
        // Accepts an unpadded or a zero-padded hour, e.g. 6:05 or 06:05, formatted in the current
        // default zone.
        return texts.contains(new SimpleDateFormat("H:mm").format(time)) || texts.contains(new SimpleDateFormat("HH:mm").format(time));
    }

    /** Draws a frame with a stored location and alarm and one without; checks what each shows. */
    private void check(Class<? extends RacWatchFace> face, String placeholder, int placeholders) {
        List<String> with = texts(face, LAT);
        assertTrue(with.toString(), drawn(with, next(true)) && drawn(with, next(false)) && drawn(with, alarm));
        List<String> without = texts(face, null);
        // Without a location, the placeholder must appear exactly the given number of times and
        // none of the three times may appear.
        assertEquals(placeholders, without.stream().filter(placeholder::equals).count());
        assertFalse(without.toString(), drawn(without, next(true)) || drawn(without, next(false)) || drawn(without, alarm));
    }

    @Test
    public void face1() {
        check(WatchFace1.class, " - : -- ", 3);
    }

    @Test
    public void face2() {
        check(WatchFace2.class, " - : -- ", 3);
    }

    @Test
    public void face3() {
        check(WatchFace3.class, " -- : -- ", 2);
    }

    @Test
    public void face4() {
        check(WatchFace4.class, " -- : -- ", 2);
    }

    @Test
    public void face5ShowsIconsOnTheDialOnlyForKnownTimes() {
        String with = texts(WatchFace5.class, LAT).toString();
        String without = texts(WatchFace5.class, null).toString();
        for (String icon : new String[]{"ic_watchface_5_sunrise", "ic_watchface_5_sunset", "ic_watchface_5_alarm"}) {
            assertTrue(with, with.contains(icon));
            assertFalse(without, without.contains(icon));
        }
    }

    @Test
    public void face6() {
        // An empty placeholder with a count of 0 also checks that no empty text is drawn.
        check(WatchFace6.class, "", 0);
    }

    @Test
    public void face7() {
        check(WatchFace7.class, "-- : --", 3);
    }

    @Test
    public void shownTimesFollowAZoneChange() {
        TimeZone zone = TimeZone.getDefault();
        try {
            // Face 5 is left out because its times are icons, which drawn() cannot find.
            for (Class<? extends RacWatchFace> face : Arrays.asList(WatchFace1.class, WatchFace2.class, WatchFace3.class, WatchFace4.class, WatchFace6.class, WatchFace7.class)) {
                // Reset on each round because the previous round left the zone switched.
                TimeZone.setDefault(zone);
                texts(face, LAT);
                CanvasWatchFaceService.Engine engine = engine(face);
                engine.onVisibilityChanged(true);
                // Kathmandu's offset has a quarter hour, so a face still formatting in the old
                // zone would usually show other minutes too; drawn() now formats in the new zone.
                TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kathmandu"));
                RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", "Asia/Kathmandu"));
                shadowOf(Looper.getMainLooper()).idle();
                List<String> texts = texts(engine);
                assertTrue(face + " " + texts, drawn(texts, alarm));
            }
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void polarDayHasNoSunriseOrSunset() {
        int day = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        // Latitude 89.9 on days 80 to 265 and -89.9 otherwise puts the location in polar day. The
        // face then draws the placeholder for both sun times, two in all, but still draws the
        // alarm.
        List<String> texts = texts(WatchFace1.class, day >= 80 && day <= 265 ? 89.9f : -89.9f);
        assertEquals(2, texts.stream().filter(" - : -- "::equals).count());
        assertTrue(drawn(texts, alarm));
    }

    @Test
    public void batteryIsReadAsAFractionOfItsScale() {
        // Level 30 of scale 40 must show as 30 / 40 = 75%, not 30%, and only after the engine
        // becomes visible and the main looper idles.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 30).putExtra(BatteryManager.EXTRA_SCALE, 40));
        CanvasWatchFaceService.Engine engine = engine(WatchFace1.class);
        assertFalse(texts(engine).contains("75%"));
        engine.onVisibilityChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(texts(engine).contains("75%"));
    }
}

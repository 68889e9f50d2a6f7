/*
 * Checks three rules directly, without drawing a frame: how WearLayout scales base-design
 * coordinates to a screen, when WatchFace7 asks to be woken, and how TimeMapper picks a palette
 * colour for a time at a given location. Each case calls the method under test with fixed inputs
 * and compares the result with hand-worked values.
 */
package name.bralarel.sunrisealarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import java.math.BigDecimal;
import java.util.TimeZone;

import name.bralarel.sunrisealarm.calculator.CalculatorLocation;
import name.bralarel.sunrisealarm.utils.TimeMapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WatchRulesTest {
    @Test
    public void layoutScalesTheBaseDesignPerAxis() {
        // A 400 by 480 screen scales by 1.25 across and 1.5 down, e.g. 100 maps to 125 on x and
        // 150 on y, so the base design is 320 square.
        WearLayout layout = new WearLayout(400, 480);
        RectF box = new RectF(100, 100, 200, 200);
        assertEquals(new RectF(125, 150, 250, 300), layout.mapRect(box));
        assertEquals(new RectF(125, 125, 250, 250), layout.mapRectIgnoreHeight(box));
        // mapRectSaveRatio places the top by the height factor, giving 150, but sizes by the width
        // factor, so the 100-high box becomes 125 high.
        assertEquals(new RectF(125, 150, 250, 275), layout.mapRectSaveRatio(box));
        assertEquals(new PointF(200, 240), layout.mapPoint(new PointF(160, 160)));
        assertEquals(new PointF(200, 200), layout.mapPointIgnoreHeight(new PointF(160, 160)));
        // Edges round to the nearest integer, with halves going up: 1.5 becomes 2 and 1.4 becomes
        // 1.
        assertEquals(new Rect(1, 2, 3, 4), layout.mapToIntRect(new RectF(1.4f, 1.5f, 2.6f, 4.4f)));
    }

    @Test
    public void face7WakesForItsFlipsOnly() {
        WatchFace7 face = new WatchFace7();
        // From 10000 ms the next wake is 59500, half a second before the minute; with the flag
        // true it is the minute itself, 60000.
        assertEquals(59500, face.getNextUpdateTime(10000, false));
        assertEquals(59720, face.getNextUpdateTime(59705, false));
        assertEquals(60000, face.getNextUpdateTime(10000, true));
    }

    @Test
    public void colourIndexStretchesTheLocationsDayOntoTheDefaultOne() {
        TimeZone zone = TimeZone.getDefault();
        // The midnight constant is UTC, so the default zone must be UTC for the hours below to be
        // UTC hours.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            // 2024-12-21 in Helsinki: sunrise about 07:24, sunset about 13:13 UTC.
            long midnight = 1734739200000L;
            long hour = 3600000L;
            TimeMapper helsinki = new TimeMapper(new CalculatorLocation(new BigDecimal("60.17"), new BigDecimal("24.94")));
            TimeMapper none = new TimeMapper(null);
            TimeMapper polarNight = new TimeMapper(new CalculatorLocation(new BigDecimal("89.9"), BigDecimal.ZERO));
            assertEquals(R.color.generalPrimaryPalette0506, helsinki.getPaletteFullColorIdForTime(midnight + 6 * hour));
            assertEquals(R.color.generalPrimaryPalette1617, helsinki.getPaletteFullColorIdForTime(midnight + 12 * hour));
            assertEquals(R.color.generalPrimaryPalette1820, helsinki.getPaletteFullColorIdForTime(midnight + 14 * hour));
            // With no location the index follows the clock. Helsinki's short day is stretched
            // instead: noon, near its sunset, already maps to the 16-17 entry, and 14:00 maps to
            // 18-20.
            assertEquals(R.color.generalPrimaryPalette0607, none.getPaletteFullColorIdForTime(midnight + 6 * hour));
            assertEquals(R.color.generalPrimaryPalette1214, none.getPaletteFullColorIdForTime(midnight + 12 * hour));
            assertEquals(R.color.generalPrimaryPalette1415, polarNight.getPaletteFullColorIdForTime(midnight + 14 * hour));
            assertTrue(helsinki.isPaletteShortColorForTimeLight(midnight + 12 * hour));
            assertFalse(helsinki.isPaletteShortColorForTimeLight(midnight + 14 * hour));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}

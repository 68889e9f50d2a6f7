package name.bralarel.sunrisealarm.colors;

import android.content.res.Resources;

import name.bralarel.sunrisealarm.calculator.CalculatorLocation;
import name.bralarel.sunrisealarm.utils.TimeMapper;

/**
 * Panel colors for a moment, following the sun at the given location (the default sunrise and
 * sunset times when the location is null). The primary color comes from the full palette, the
 * secondary one from the short palette.
 */
public class SunColors {
    private final TimeMapper timeMapper;

    public SunColors(CalculatorLocation location) {
        timeMapper = new TimeMapper(location);
    }

    public int getPrimaryColor(Resources res, long time) {
        return timeMapper.getPaletteFullColorForTime(res, time);
    }

    public int getSecondaryColor(Resources res, long time) {
        return timeMapper.getPaletteShortColorForTime(res, time);
    }
}

package name.bralarel.sunrisealarm.calculator;

import java.util.TimeZone;

/**
 * Official sunrise and sunset for a location, handed on to the served calculator. A date with no
 * sunrise or sunset (polar day or night) gives null.
 */
public class SunriseSunsetCalculator extends com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator {
    public SunriseSunsetCalculator(CalculatorLocation location, TimeZone timeZone) {
        super(location, timeZone);
    }
}

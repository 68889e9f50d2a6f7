/*
 * Picks a colour from hour-indexed palettes for a given instant. The day is split at the real
 * sunrise and sunset when a location is set, or at fixed default times when it is not. Each phase
 * is then stretched linearly onto the default 6:30 to 19:00 schedule, and the whole hour of the
 * result indexes the palette. One Calendar is reused for every lookup and time-of-day conversion,
 * so each computation overwrites it and its order of steps matters.
 */
package name.bralarel.sunrisealarm.utils;

import android.content.res.Resources;
import android.os.Build;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import name.bralarel.sunrisealarm.Constants;
import name.bralarel.sunrisealarm.calculator.CalculatorLocation;
import name.bralarel.sunrisealarm.calculator.SunriseSunsetCalculator;

public class TimeMapper {
    private SunriseSunsetCalculator calculator;

    /**
     * 6:30 is 23,400,000 ms and 19:00 is 68,400,000 ms. A whole day, 86,400,000 ms, still fits in
     * an int.
     */
    public static final int DEFAULT_SUNRISE_TIME = (int) (TimeUnit.HOURS.toMillis(6) + TimeUnit.MINUTES.toMillis(30));
    public static final int DEFAULT_SUNSET_TIME = (int) (TimeUnit.HOURS.toMillis(19));
    public static final int DAY_IN_MILS = (int) (TimeUnit.DAYS.toMillis(1));
    /**
     * Scratch calendar shared by getColorIndex and mapToDayMillis.
     */
    private Calendar calendar;


    public TimeMapper(CalculatorLocation location) {
        calendar = Calendar.getInstance();
        // A null location leaves the calculator null, which makes every colour lookup fall back to
        // the default sunrise and sunset.
        calculator = location != null ? new SunriseSunsetCalculator(location, TimeZone.getDefault()) : null;
    }

    public void setLocation(CalculatorLocation location) {
        calculator = location != null ? new SunriseSunsetCalculator(location, TimeZone.getDefault()) : null;
    }

    public int getPaletteFullColorIdForTime(long time) {
        // The index is the warped hour, from 0 to 23.
        return Constants.PRIMARY_TIME_PALETTE[getColorIndex(time)];
    }

    @SuppressWarnings("deprecation")
    public int getPaletteFullColorForTime(Resources res, long time) {
        // API 23 and above use the overload that takes a theme, passed as null here. Older
        // versions use the deprecated one-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return res.getColor(getPaletteFullColorIdForTime(time), null);
        } else {
            return res.getColor(getPaletteFullColorIdForTime(time));
        }
    }

    public int getPaletteFullColorIdForTimeNoDark(long time) {
        return Constants.PRIMARY_WITHOUT_DARK_TIME_PALETTE[getColorIndex(time)];
    }

    @SuppressWarnings("deprecation")
    public int getPaletteFullColorForTimeNoDark(Resources res, long time) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return res.getColor(getPaletteFullColorIdForTimeNoDark(time), null);
        } else {
            return res.getColor(getPaletteFullColorIdForTimeNoDark(time));
        }
    }

    public int getPaletteShortColorIdForTime(long time) {
        return Constants.PRIMARY_TIME_SHORT_PALETTE[getColorIndex(time)];
    }

    @SuppressWarnings("deprecation")
    public int getPaletteShortColorForTime(Resources res, long time) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return res.getColor(getPaletteShortColorIdForTime(time), null);
        } else {
            return res.getColor(getPaletteShortColorIdForTime(time));
        }
    }

    public boolean isPaletteShortColorForTimeLight(long time) {
        int colorIndex = getColorIndex(time);
        // True for warped hours 10:00 through 16:59.
        return colorIndex >= 10 && colorIndex < 17;
    }

    private int getColorIndex(long time) {
        long daySunrise;
        long daySunset;
        if (calculator != null) {
            calendar.setTimeInMillis(time);
            Calendar sunrise = calculator.getOfficialSunriseCalendarForDate(calendar);
            // If the calculator returns no sunrise for the date, the default time is used instead.
            if (sunrise != null) {
                daySunrise = mapToDayMillis(sunrise.getTimeInMillis());
            } else {
                daySunrise = DEFAULT_SUNRISE_TIME;
            }
            // mapToDayMillis above overwrote the shared calendar, so the time has to be set again
            // before the sunset lookup.
            calendar.setTimeInMillis(time);
            Calendar sunset = calculator.getOfficialSunsetCalendarForDate(calendar);
            if (sunset != null) {
                daySunset = mapToDayMillis(sunset.getTimeInMillis());
            } else {
                daySunset = DEFAULT_SUNSET_TIME;
            }
        } else {
            daySunrise = DEFAULT_SUNRISE_TIME;
            daySunset = DEFAULT_SUNSET_TIME;
        }
        // The instant is reduced to its local time of day before it is compared with sunrise and
        // sunset.
        long timeToCalc = mapToDayMillis(time);
        return mapMillisToTimePalette(getRecalculatedTime(timeToCalc, daySunrise, daySunset));
    }

    // Stretches the actual night, day and evening phases onto the default sunrise/sunset schedule
    private long getRecalculatedTime(long time, long daySunrise, long daySunset) {
        // With sunrise at 5:00 and sunset at 21:00, 2:30 maps to 3:15 and 13:00 maps to 12:45. The
        // products stay far below the long range.
        return time < daySunrise ?
                /*nights*/ DEFAULT_SUNRISE_TIME * time / daySunrise :
                time < daySunset ?
                        /*day*/ (DEFAULT_SUNSET_TIME - DEFAULT_SUNRISE_TIME) * (time - daySunrise) / (daySunset - daySunrise) + DEFAULT_SUNRISE_TIME :
                        /*evening*/ (DAY_IN_MILS - DEFAULT_SUNSET_TIME) * (time - daySunset) / (DAY_IN_MILS - daySunset) + DEFAULT_SUNSET_TIME;
    }

    private int mapMillisToTimePalette(long dayMillis) {
        // Integer division keeps only the whole hour, and the modulo folds any value of 24 hours
        // or more back into 0 to 23.
        return (int)((dayMillis / 60 / 60 / 1000) % 24);
    }

    private long mapToDayMillis(long time) {
        // This overwrites the shared calendar. The result is the sum of the local wall-clock
        // fields in the calendar's default time zone.
        calendar.setTimeInMillis(time);
        return
                TimeUnit.HOURS.toMillis(calendar.get(Calendar.HOUR_OF_DAY)) +
                        TimeUnit.MINUTES.toMillis(calendar.get(Calendar.MINUTE)) +
                        TimeUnit.SECONDS.toMillis(calendar.get(Calendar.SECOND)) +
                        TimeUnit.MILLISECONDS.toMillis(calendar.get(Calendar.MILLISECOND));
    }
}

package name.bralarel.sunrisealarm.model;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import name.bralarel.sunrisealarm.calculator.CalculatorLocation;
import name.bralarel.sunrisealarm.calculator.SunriseSunsetCalculator;

/**
 * The rooster alarm: rings at the official sunrise or sunset of the location, moved by a signed
 * offset in ms, on its week days. Without a location, or on days with no such sun event (polar
 * day or night), it has no fire time.
 */
public class LocationAlarm extends Alarm {
    private static final long serialVersionUID = 1L;
    public static final String SUNRISE = "sunrise";
    public static final String SUNSET = "sunset";

    private String sunEventType = SUNRISE;
    private int offset = 0;

    public LocationAlarm() {
    }

    public LocationAlarm(String name) {
        super(name);
    }

    @Override
    public AlarmType getType() { return AlarmType.rooster; }
    public String getSunEventType() { return sunEventType; }
    public void setSunEventType(String sunEventType) { this.sunEventType = sunEventType; }
    public int getOffset() { return offset; }
    public void setOffset(int offset) { this.offset = offset; }

    @Override
    protected Date getFireTimeOnDay(CalculatorLocation location, Calendar day, boolean withoutOffset) {
        if (location == null)
            return null;
        SunriseSunsetCalculator calculator = new SunriseSunsetCalculator(location, TimeZone.getDefault());
        Calendar event = SUNSET.equals(sunEventType)
                ? calculator.getOfficialSunsetCalendarForDate(day)
                : calculator.getOfficialSunriseCalendarForDate(day);
        if (event == null)
            return null;
        return new Date(event.getTimeInMillis() + (withoutOffset ? 0 : offset));
    }
}

package name.bralarel.sunrisealarm.model;

import android.support.v4.app.Fragment;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

import name.bralarel.sunrisealarm.calculator.CalculatorLocation;
import name.bralarel.sunrisealarm.ui.AlarmStepFragment;

/**
 * The classic alarm: rings at a local time of day on the week days set in wDays (bit
 * Calendar.DAY_OF_WEEK - 1, so Sunday is 1 and Saturday 64). No week day set means it never fires.
 */
public class Alarm implements Serializable {
    private static final long serialVersionUID = 1L;
    /** How many days ahead the fire time is looked for. */
    private static final int SEARCH_DAYS = 370;

    private int id = 0;
    private String name = "";
    private boolean enabled = true;
    private boolean deleted = false;
    private int time = 7 * 3600000;
    private int wDays = 127;
    private int repeatCount = 3;
    private int repeatTime = 300000;
    private int length = 60000;
    private String sound = "sound1";
    private int volume = 70;

    public Alarm() {
    }

    public Alarm(String name) {
        this.name = name;
    }

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public AlarmType getType() { return AlarmType.classic; }
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public boolean isDeleted() { return deleted; }
    public void setDeleted(boolean deleted) { this.deleted = deleted; }
    public int getTime() { return time; }
    public void setTime(int time) { this.time = time; }
    public int getWDays() { return wDays; }
    public void setWDays(int wDays) { this.wDays = wDays; }
    public int getRepeatCount() { return repeatCount; }
    public void setRepeatCount(int repeatCount) { this.repeatCount = repeatCount; }
    public int getRepeatTime() { return repeatTime; }
    public void setRepeatTime(int repeatTime) { this.repeatTime = repeatTime; }
    public int getLength() { return length; }
    public void setLength(int length) { this.length = length; }
    public String getSound() { return sound; }
    public void setSound(String sound) { this.sound = sound; }
    public int getVolume() { return volume; }
    public void setVolume(int volume) { this.volume = volume; }

    /**
     * The pause between two rings.
     */
    public long getDelayMillis() {
        return repeatTime;
    }

    /**
     * The first fire time after now, or null when none can be computed.
     */
    public Date getFireTime(CalculatorLocation location, boolean withoutOffset) {
        return findFireTime(location, new Date(), withoutOffset);
    }

    /**
     * The first fire time after the given moment, or null when none can be computed.
     */
    public Date getNextFireTime(CalculatorLocation location, Date after) {
        return findFireTime(location, after, false);
    }

    public Fragment[] createAlarmSteps(int chainId) {
        return new Fragment[]{AlarmStepFragment.create(this, chainId)};
    }

    /**
     * Walks day by day from the day before `after` (an offset may move a day's time across
     * midnight), over the set week days, skipping days without a time.
     */
    private Date findFireTime(CalculatorLocation location, Date after, boolean withoutOffset) {
        Calendar day = Calendar.getInstance();
        day.setTime(after);
        day.add(Calendar.DAY_OF_YEAR, -1);
        for (int i = 0; i < SEARCH_DAYS; i++, day.add(Calendar.DAY_OF_YEAR, 1)) {
            if ((wDays & (1 << (day.get(Calendar.DAY_OF_WEEK) - 1))) == 0)
                continue;
            Date fireTime = getFireTimeOnDay(location, (Calendar) day.clone(), withoutOffset);
            if (fireTime != null && fireTime.after(after))
                return fireTime;
        }
        return null;
    }

    /**
     * The fire time on the given local day, or null when that day has none.
     */
    protected Date getFireTimeOnDay(CalculatorLocation location, Calendar day, boolean withoutOffset) {
        day.set(Calendar.HOUR_OF_DAY, time / 3600000);
        day.set(Calendar.MINUTE, time / 60000 % 60);
        day.set(Calendar.SECOND, time / 1000 % 60);
        day.set(Calendar.MILLISECOND, time % 1000);
        return day.getTime();
    }
}

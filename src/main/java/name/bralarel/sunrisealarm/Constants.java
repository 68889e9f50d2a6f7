/*
 * Maps each hour of the day to a color resource for the background fill, and names the preferences
 * file and keys that the watch face, the application and the sync service share. Each palette has
 * 24 entries, and an entry's index is the hour: the inline 10:00, 13:00 and 19:00 markers sit at
 * indices 10, 13 and 19. The string keys serve both as preference keys and as keys inside the
 * synced data maps, so a synced value and its stored copy always carry the same name. No code here
 * reads the arrays, so the caller picks which palette to use and must index it by an hour from 0
 * to 23.
 */
package name.bralarel.sunrisealarm;

/**
 * Общие значения
 */

public class Constants {
    /**
     * Соответствие цветовой температуры фоновой заливки времени суток
     */
    public static final int[] PRIMARY_TIME_PALETTE = {
            R.color.generalPrimaryPalette2303,
            R.color.generalPrimaryPalette2303,
            R.color.generalPrimaryPalette2303,

            R.color.generalPrimaryPalette0304,
            R.color.generalPrimaryPalette0405,
            R.color.generalPrimaryPalette0506,
            R.color.generalPrimaryPalette0607,
            R.color.generalPrimaryPalette0708,
            R.color.generalPrimaryPalette0809,
            R.color.generalPrimaryPalette0911,
            R.color.generalPrimaryPalette0911, // 10:00
            R.color.generalPrimaryPalette1112,
            R.color.generalPrimaryPalette1214,
            R.color.generalPrimaryPalette1214, // 13:00
            R.color.generalPrimaryPalette1415,
            R.color.generalPrimaryPalette1516,
            R.color.generalPrimaryPalette1617,
            R.color.generalPrimaryPalette1718,
            R.color.generalPrimaryPalette1820,
            R.color.generalPrimaryPalette1820, // 19:00
            R.color.generalPrimaryPalette2021,
            R.color.generalPrimaryPalette2122,
            R.color.generalPrimaryPalette2223,
            R.color.generalPrimaryPalette2303
    };

    /**
     * Same hourly layout as PRIMARY_TIME_PALETTE, but with no darkest color. Hours 0–4 reuse the
     * 04–05 color and hours 21–23 reuse the 21–22 color, where the first palette uses the 23–03
     * and 22–23 colors.
     */
    public static final int[] PRIMARY_WITHOUT_DARK_TIME_PALETTE = {
            R.color.generalPrimaryPalette0405,
            R.color.generalPrimaryPalette0405,
            R.color.generalPrimaryPalette0405,

            R.color.generalPrimaryPalette0405,
            R.color.generalPrimaryPalette0405,
            R.color.generalPrimaryPalette0506,
            R.color.generalPrimaryPalette0607,
            R.color.generalPrimaryPalette0708,
            R.color.generalPrimaryPalette0809,
            R.color.generalPrimaryPalette0911,
            R.color.generalPrimaryPalette0911, // 10:00
            R.color.generalPrimaryPalette1112,
            R.color.generalPrimaryPalette1214,
            R.color.generalPrimaryPalette1214, // 13:00
            R.color.generalPrimaryPalette1415,
            R.color.generalPrimaryPalette1516,
            R.color.generalPrimaryPalette1617,
            R.color.generalPrimaryPalette1718,
            R.color.generalPrimaryPalette1820,
            R.color.generalPrimaryPalette1820, // 19:00
            R.color.generalPrimaryPalette2021,
            R.color.generalPrimaryPalette2122,
            R.color.generalPrimaryPalette2122,
            R.color.generalPrimaryPalette2122
    };

    /**
     * Соответствие цветовой температуры заливки времени суток
     */
    public static final int[] PRIMARY_TIME_SHORT_PALETTE = {
            R.color.generalShortPalette2204,
            R.color.generalShortPalette2204,
            R.color.generalShortPalette2204,
            R.color.generalShortPalette2204,
            R.color.generalShortPalette0406,
            R.color.generalShortPalette0406,
            R.color.generalShortPalette0610,
            R.color.generalShortPalette0610,
            R.color.generalShortPalette0610,
            R.color.generalShortPalette0610,
            R.color.generalShortPalette1017, // 10:00
            R.color.generalShortPalette1017,
            R.color.generalShortPalette1017,
            R.color.generalShortPalette1017, // 13:00
            R.color.generalShortPalette1017,
            R.color.generalShortPalette1017,
            R.color.generalShortPalette1017,
            R.color.generalShortPalette1720,
            R.color.generalShortPalette1720,
            R.color.generalShortPalette1720, // 19:00
            R.color.generalShortPalette2022,
            R.color.generalShortPalette2022,
            R.color.generalShortPalette2204,
            R.color.generalShortPalette2204
    };


    /**
     * Name of the private SharedPreferences file opened by RacWatchFace.Engine, RoosterWearApp and
     * SyncServiceWear, so a write from any one of them reaches the watch face's preference
     * listener.
     */
    public static final String SETUP_PREFERENCES_NAME = "setup";
    /**
     * Latitude and longitude are stored as floats. The watch face decides whether a location is
     * known by checking only for the longitude key, and RoosterWearApp checks only for the
     * latitude key, so the two keys must be written and removed together.
     */
    public static final String LOCATION_LATITUDE = "lat";
    public static final String LOCATION_LONGITUDE = "lon";
    public static final String LOCATION_UPDATE_TIME = "updateTime";
    /**
     * Alarm instant stored as a long in epoch milliseconds. RacWatchFace.Engine.setAlarmTime loads
     * it straight into a Calendar.
     */
    public static final String EARLY_ALARM_TIME = "earlyAlarmTime";
}

/*
 * Converts between rows of the alarms table and Alarm objects. fromCursor reads the cursor's
 * current row and picks the class by its type column, and toContentValues builds the column values
 * for an insert or update. Both go by column name, so they rely on the names DatabaseHelper
 * creates.
 */
package name.bralarel.sunrisealarm.dataprovider;

import android.content.ContentValues;
import android.database.Cursor;

import name.bralarel.sunrisealarm.model.Alarm;
import name.bralarel.sunrisealarm.model.AlarmType;
import name.bralarel.sunrisealarm.model.LocationAlarm;

/**
 * Maps a row of the "alarms" table to an Alarm (a LocationAlarm for type rooster) and back. The
 * fire-time columns are the scheduler's and are not mapped.
 */
public class AlarmCursorMapper {
    public static Alarm fromCursor(Cursor cursor) {
        Alarm alarm;
        // The type text is matched against the enum name, which toContentValues writes; any other
        // value, null included, gives a plain Alarm.
        if (AlarmType.rooster.name().equals(cursor.getString(cursor.getColumnIndex("type")))) {
            LocationAlarm locationAlarm = new LocationAlarm();
            locationAlarm.setOffset(cursor.getInt(cursor.getColumnIndex("offset")));
            locationAlarm.setSunEventType(cursor.getString(cursor.getColumnIndex("sunEventType")));
            alarm = locationAlarm;
        } else {
            alarm = new Alarm();
        }
        // getColumnIndex gives -1 for a column the cursor lacks, so the cursor must carry every
        // column read here.
        alarm.setId(cursor.getInt(cursor.getColumnIndex("_id")));
        alarm.setName(cursor.getString(cursor.getColumnIndex("name")));
        alarm.setTime(cursor.getInt(cursor.getColumnIndex("time")));
        alarm.setRepeatCount(cursor.getInt(cursor.getColumnIndex("repeatCount")));
        alarm.setRepeatTime(cursor.getInt(cursor.getColumnIndex("repeatTime")));
        alarm.setLength(cursor.getInt(cursor.getColumnIndex("length")));
        alarm.setSound(cursor.getString(cursor.getColumnIndex("sound")));
        alarm.setVolume(cursor.getInt(cursor.getColumnIndex("volume")));
        alarm.setWDays(cursor.getInt(cursor.getColumnIndex("wDays")));
        // Only the value 1 reads as true, matching the 1 or 0 written below.
        alarm.setEnabled(cursor.getInt(cursor.getColumnIndex("enabled")) == 1);
        alarm.setDeleted(cursor.getInt(cursor.getColumnIndex("deleted")) == 1);
        return alarm;
    }

    /**
     * Booleans go in as 1 or 0, as the provider compares and the scheduler reads them as integers.
     */
    public static ContentValues toContentValues(Alarm alarm) {
        ContentValues values = new ContentValues();
        values.put("type", alarm.getType().name());
        values.put("name", alarm.getName());
        values.put("time", alarm.getTime());
        if (alarm instanceof LocationAlarm) {
            values.put("offset", ((LocationAlarm) alarm).getOffset());
            values.put("sunEventType", ((LocationAlarm) alarm).getSunEventType());
        } else {
            // Other alarms store offset 0 and leave sunEventType out, so an insert leaves it null
            // and an update leaves it as it was.
            values.put("offset", 0);
        }
        values.put("repeatCount", alarm.getRepeatCount());
        values.put("repeatTime", alarm.getRepeatTime());
        values.put("length", alarm.getLength());
        values.put("sound", alarm.getSound());
        values.put("volume", alarm.getVolume());
        values.put("wDays", alarm.getWDays());
        values.put("enabled", alarm.isEnabled() ? 1 : 0);
        values.put("deleted", alarm.isDeleted() ? 1 : 0);
        return values;
    }
}

/*
 * Creates the app's SQLite database through SQLiteOpenHelper, which calls onCreate only when the
 * database does not exist yet.
 */
package name.bralarel.sunrisealarm.dataprovider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens "alarms.db" with its one table, "alarms". The three fire-time columns belong to the
 * scheduler; -1 in them means "to be computed".
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "alarms.db";
    /**
     * SQLiteOpenHelper calls onUpgrade when this number is above the stored one; onUpgrade does
     * nothing, so the table keeps its columns.
     */
    private static final int DATABASE_VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // deleted defaults to 0, so a row inserted without it counts as not deleted; AUTOINCREMENT
        // keeps ids of removed rows from being handed out again.
        db.execSQL("CREATE TABLE alarms ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "type TEXT, "
                + "name TEXT, "
                + "time INTEGER, "
                + "offset INTEGER, "
                + "sunEventType TEXT, "
                + "repeatCount INTEGER, "
                + "repeatTime INTEGER, "
                + "length INTEGER, "
                + "sound TEXT, "
                + "volume INTEGER, "
                + "wDays INTEGER, "
                + "enabled INTEGER, "
                + "deleted INTEGER DEFAULT 0, "
                + "firstTimeToFire INTEGER, "
                + "nextTimeToFire INTEGER, "
                + "numToFire INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}

/*
 * Exposes the alarms SQLite table through three URI shapes: the whole alarm list, one alarm by
 * numeric id, and a schedule view of the same table. The alarm URIs hide soft-deleted rows on list
 * queries and turn deletes into setting the deleted flag. The schedule URI reads, updates and
 * deletes rows as they are, deleted ones included. When an alarm write changes a compared column,
 * the fire-tracking columns firstTimeToFire, nextTimeToFire and numToFire are set back to -1 and
 * AlarmsControlService is told. Observers of the URI are notified after writes, and onCreate must
 * open the database before any other call.
 */
package name.bralarel.sunrisealarm.dataprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.HashSet;
import java.util.Set;

import name.bralarel.sunrisealarm.alarms.AlarmsControlService;

public class AlarmsContentProvider extends ContentProvider {

    /**
     * Opened once in onCreate and shared by every operation; it stays null until then.
     */
    private SQLiteDatabase database;

    private static UriMatcher uriMatcher;

    static {
        // Codes: 1 is the alarm list, 2 is one alarm whose last segment must be digits, 3 is the
        // schedule view. An unmatched URI gives NO_MATCH, which delete, query and update fall
        // through, returning 0 or null.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("name.bralarel.sunrisealarm", "alarm", 1);
        uriMatcher.addURI("name.bralarel.sunrisealarm", "alarm/#", 2);
        uriMatcher.addURI("name.bralarel.sunrisealarm", "schedule", 3);
    }

    /**
     * Returns true when every column present in values equals the same column of the cursor's current row.
     */
    private static boolean valuesMatchCursor(ContentValues values, Cursor cursor) {
        // A column the caller left out of values reads as null and counts as matching, so an empty
        // ContentValues matches every row. Example: values {time=420} against a row with time=420
        // and offset=10 gives true.
        boolean result = true;
        if (values.getAsString("type") != null && !values.getAsString("type").equals(cursor.getString(cursor.getColumnIndex("type"))))
            result = false;
        if (values.getAsInteger("time") != null && !values.getAsInteger("time").equals(cursor.getInt(cursor.getColumnIndex("time"))))
            result = false;
        if (values.getAsInteger("offset") != null && !values.getAsInteger("offset").equals(cursor.getInt(cursor.getColumnIndex("offset"))))
            result = false;
        if (values.getAsString("sunEventType") != null && !values.getAsString("sunEventType").equals(cursor.getString(cursor.getColumnIndex("sunEventType"))))
            result = false;
        if (values.getAsInteger("repeatCount") != null && !values.getAsInteger("repeatCount").equals(cursor.getInt(cursor.getColumnIndex("repeatCount"))))
            result = false;
        if (values.getAsInteger("repeatTime") != null && !values.getAsInteger("repeatTime").equals(cursor.getInt(cursor.getColumnIndex("repeatTime"))))
            result = false;
        if (values.getAsInteger("wDays") != null && !values.getAsInteger("wDays").equals(cursor.getInt(cursor.getColumnIndex("wDays"))))
            result = false;
        if (values.getAsInteger("enabled") != null && !values.getAsInteger("enabled").equals(cursor.getInt(cursor.getColumnIndex("enabled"))))
            result = false;
        return result;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int rows = 0;
        Context context = getContext();
        switch (uriMatcher.match(uri)) {
            // Soft delete: the count returned is the number of rows the flag update matched.
            // requestCheck then asks the control service to re-evaluate alarms.
            case 1:
                // alarms are only marked as deleted
                ContentValues vals = new ContentValues();
                vals.put("deleted", true);
                rows = database.update("alarms", vals, selection, selectionArgs);
                // Without a context, both the observer notification and the service request are
                // skipped.
                if (context != null) {
                    getContext().getContentResolver().notifyChange(uri, null);
                    AlarmsControlService.requestCheck(context);
                }
                break;
            case 2:
                // Segment 1 is the id after "alarm". The caller's selection and selectionArgs are
                // not used on this path.
                String id = uri.getPathSegments().get(1);
                ContentValues vals1 = new ContentValues();
                vals1.put("deleted", true);
                rows = database.update("alarms", vals1, "_id=?", new String[]{id});
                if (context != null) {
                    getContext().getContentResolver().notifyChange(uri, null);
                    AlarmsControlService.requestCheck(context);
                }
                break;
            case 3:
                // The schedule URI removes rows for real and does not request an alarm check.
                rows = database.delete("alarms", selection, selectionArgs);
                if (context != null) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                break;
        }
        return rows;
    }

    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            // The list and the schedule view both report the directory type.
            case 3:
            case 1:
                return "vnd.android.cursor.dir/alarm";
            case 2:
                return "vnd.android.cursor.item/alarm";
            default:
                throw new IllegalArgumentException("Unsupported URI:" + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long rowId;
        Context context = getContext();
        switch (uriMatcher.match(uri)) {
            case 2:
                throw new IllegalArgumentException("Operation not supported");
            case 3:
                throw new IllegalArgumentException("Operation not supported");
            case 1:
                // These puts go into the caller's own ContentValues. They set the fire-tracking
                // columns to -1, the same value update writes when a compared column changes.
                values.put("firstTimeToFire", -1);
                values.put("nextTimeToFire", -1);
                values.put("numToFire", -1);
                // SQLiteDatabase.insert returns -1 on failure, and that -1 then flows into the
                // service call and the returned URI.
                rowId = database.insert("alarms", null, values);
                if (context != null) {
                    getContext().getContentResolver().notifyChange(uri, null);
                    AlarmsControlService.notifyAlarmChanged(context, (int) rowId);
                }
                return Uri.parse(uri.toString() + "/" + rowId);
        }
        // Reached only by URIs that match none of the three patterns.
        throw new IllegalArgumentException("Operation not supported");
    }

    @Override
    public boolean onCreate() {
        DatabaseHelper databaseHelper;
        databaseHelper = new DatabaseHelper(getContext());
        database = databaseHelper.getWritableDatabase();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        // Stays null for an unmatched URI.
        switch (uriMatcher.match(uri)) {
            // No deleted filter here, so soft-deleted alarms are included.
            case 3:
                cursor = database.query("alarms", projection, selection, selectionArgs, null, null, sortOrder);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            case 1:
                // The caller's clause is wrapped so that an OR inside it cannot bypass the filter.
                // Example: "a=1 or b=2" becomes "(a=1 or b=2) and deleted=0".
                if (selection == null || selection.length() <= 0)
                    selection = "deleted=0";
                else
                    selection = "(" + selection + ") and deleted=0";

                cursor = database.query("alarms", projection, selection, selectionArgs, null, null, sortOrder);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            // No deleted filter is added, so a soft-deleted alarm is still returned by its id.
            case 2:
                // The pattern guarantees digits, but an id beyond int range throws
                // NumberFormatException.
                int id = Integer.parseInt(uri.getPathSegments().get(1));
                if (selection == null || selection.length() <= 0)
                    selection = "_id=?";
                else
                    selection = "(" + selection + ") and _id=?";
                // The id goes last because "_id=?" is the last placeholder. Example: {"1"} with id
                // 7 becomes {"1","7"}.
                if (selectionArgs != null) {
                    String[] args = new String[selectionArgs.length + 1];
                    System.arraycopy(selectionArgs, 0, args, 0, selectionArgs.length);
                    args[args.length - 1] = String.valueOf(id);
                    selectionArgs = args;
                } else {
                    selectionArgs = new String[]{String.valueOf(id)};
                }
                cursor = database.query("alarms", projection, selection, selectionArgs, null, null, sortOrder);
                // Ties the cursor to this URI, so notifyChange on the same URI tells its observers
                // to reload.
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int rows = 0;
        Context context = getContext();
        switch (uriMatcher.match(uri)) {
            case 2:
                String id = uri.getPathSegments().get(1);

                // fire times are reset unless the stored alarm already has the given values
                Cursor cursor = database.query("alarms", null, "_id=?", new String[]{id}, null, null, null);
                // Starts as true, so a row that is missing still gets the reset values and the
                // service notification.
                boolean timeChanged = true;
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    // Compared before the write, so an update that repeats the stored values keeps
                    // the fire times already computed.
                    timeChanged = !valuesMatchCursor(values, cursor);
                }
                cursor.close();

                if (timeChanged) {
                    values.put("firstTimeToFire", -1);
                    values.put("nextTimeToFire", -1);
                    values.put("numToFire", -1);
                }
                // Written by id only, and the caller's selection is ignored.
                rows = database.update("alarms", values, "_id=?", new String[]{id});
                if (context != null) {
                    getContext().getContentResolver().notifyChange(uri, null);
                    if (timeChanged)
                        AlarmsControlService.notifyAlarmChanged(context, Integer.parseInt(id));
                }
                break;
            case 1:
                // The deleted=0 filter is not added here, so soft-deleted rows that match the
                // selection are also updated.
                cursor = database.query("alarms", null, selection, selectionArgs, null, null, null);
                // Ids are gathered before the bulk update, because afterwards every row would
                // already hold the new values and match.
                Set<Integer> toReset = new HashSet<>();
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        if (!valuesMatchCursor(values, cursor))
                            toReset.add((int)cursor.getLong(cursor.getColumnIndex("_id")));
                        cursor.moveToNext();
                    }
                }
                cursor.close();
                rows = database.update("alarms", values, selection, selectionArgs);
                // The resets are added only after the bulk update, so they reach just the rows in
                // toReset; each of those rows gets the caller's values again, plus the resets.
                values.put("firstTimeToFire", -1);
                values.put("nextTimeToFire", -1);
                values.put("numToFire", -1);
                for(int alarmId : toReset){
                    // rows keeps the bulk update's count: these rows are counted there already.
                    database.update("alarms", values, "_id=?", new String[]{String.valueOf(alarmId)});
                    if (context != null)
                        AlarmsControlService.notifyAlarmChanged(context, alarmId);
                }
                if (context != null)
                    getContext().getContentResolver().notifyChange(uri, null);
                break;
            case 3:
                // The schedule view writes the values as given, with no reset and no service
                // notification.
                rows = database.update("alarms", values, selection, selectionArgs);
                if (context != null) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                break;
        }
        return rows;
    }
}

/*
 * Stores blocks in SQLite and answers total queries over them. addBlockLog is static and
 * synchronized, so AdStopService's workers append one block at a time through their own
 * short-lived helper, and consecutive blocks of one name merge into a single row. The count
 * readers go through this instance. migrateDataFromOldDatabase copies an old file's rows in one
 * transaction. Both writers raise MyApp's flag around their work and lower it in finally.
 */
package jp.gartenia.android.ad_blocker;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.time.LocalDate;
import java.time.ZoneId;

/**
 * The block log. Each row of my_table_new is one run of blocks of one name: my_string the name,
 * my_int1 the time (ms), my_int2 the blocks in a row, my_int3 the blocked requests (summed for the
 * totals), my_int4 the DNS query's id. MyApp.db_new_Using is true while this class writes.
 */
public class MyDatabaseHelperNew extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "MyDatabaseNew.db";
    // The earlier database, with the same columns in my_table.
    public static final String OLD_DATABASE_NAME = "MyDatabase.db";
    public static final String TABLE_NAME = "my_table_new";

    public MyDatabaseHelperNew(Context context) {
        // Version 1; raising it would run onUpgrade, which leaves the table as it is.
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_NAME + " (id INTEGER PRIMARY KEY AUTOINCREMENT, my_string TEXT, my_int1 INTEGER, my_int2 INTEGER, my_int3 INTEGER, my_int4 INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public int getTotalInt3() {
        // IFNULL turns an empty table's NULL sum into 0; the long result is then cast to int.
        return (int) DatabaseUtils.longForQuery(getReadableDatabase(), "SELECT IFNULL(SUM(my_int3), 0) FROM " + TABLE_NAME, null);
    }

    public int getTotalInt3ForToday() {
        // Start of today in the device's time zone, in epoch ms. Because an update moves my_int1
        // to the latest block, a run begun yesterday and extended today counts all of its blocks
        // here.
        long midnight = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        return (int) DatabaseUtils.longForQuery(getReadableDatabase(), "SELECT IFNULL(SUM(my_int3), 0) FROM " + TABLE_NAME + " WHERE my_int1 >= ?", new String[]{String.valueOf(midnight)});
    }

    public int getDataCount() {
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE_NAME);
    }

    /**
     * A block of the same name as the newest row adds one to that row's counts and time; any other
     * name starts a new row.
     */
    public static synchronized void addBlockLog(Context context, String name, int callId) {
        MyApp app = (MyApp) context.getApplicationContext();
        app.setDb_new_Using(true);
        try (MyDatabaseHelperNew helper = new MyDatabaseHelperNew(context)) {
            SQLiteDatabase db = helper.getWritableDatabase();
            long now = System.currentTimeMillis();
            // Only the newest row is compared, so blocks of a, b, a make three rows, while a, a, b
            // make two, with a's counts at 2.
            try (Cursor cursor = db.rawQuery("SELECT id, my_string FROM " + TABLE_NAME + " ORDER BY id DESC LIMIT 1", null)) {
                if (cursor.moveToFirst() && name.equals(cursor.getString(1))) {
                    // my_int4 keeps the first query's id, while the time moves to the latest
                    // block.
                    db.execSQL("UPDATE " + TABLE_NAME + " SET my_int1 = ?, my_int2 = my_int2 + 1, my_int3 = my_int3 + 1 WHERE id = ?", new Object[]{now, cursor.getLong(0)});
                    // Returning inside try still runs finally, so the flag is cleared and the
                    // cursor and helper are closed.
                    return;
                }
            }
            ContentValues values = new ContentValues();
            values.put("my_string", name);
            values.put("my_int1", now);
            values.put("my_int2", 1);
            values.put("my_int3", 1);
            values.put("my_int4", callId);
            db.insert(TABLE_NAME, null, values);
        } finally {
            app.setDb_new_Using(false);
        }
    }

    /**
     * Copies the rows of the earlier database, where its file exists, then sets isMigrated.
     */
    public void migrateDataFromOldDatabase(Context context) {
        File oldFile = context.getDatabasePath(OLD_DATABASE_NAME);
        if (oldFile.exists()) {
            MyApp app = (MyApp) context.getApplicationContext();
            app.setDb_new_Using(true);
            try (SQLiteDatabase oldDb = SQLiteDatabase.openDatabase(oldFile.getPath(), null, SQLiteDatabase.OPEN_READONLY);
                 Cursor cursor = oldDb.rawQuery("SELECT my_string, my_int1, my_int2, my_int3, my_int4 FROM my_table ORDER BY id", null)) {
                SQLiteDatabase db = getWritableDatabase();
                // If anything throws before setTransactionSuccessful, endTransaction rolls back,
                // so no rows are copied.
                db.beginTransaction();
                try {
                    while (cursor.moveToNext()) {
                        ContentValues values = new ContentValues();
                        DatabaseUtils.cursorRowToContentValues(cursor, values);
                        db.insert(TABLE_NAME, null, values);
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            } finally {
                app.setDb_new_Using(false);
            }
        }
        // isMigrated is set whether or not an old file existed; an exception during the copy
        // leaves before reaching this line.
        context.getSharedPreferences("app", Context.MODE_PRIVATE).edit().putBoolean("isMigrated", true).apply();
    }
}

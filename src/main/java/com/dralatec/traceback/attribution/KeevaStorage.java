/*
 * Stores string pairs in one SQLite table keyed by a text primary key. Writes replace an existing
 * key; count and the queries take a pattern where '*' and '?' are wildcards and case matters, so
 * "event_*" matches "event_7" but not "Event_7". The database methods synchronize on the instance.
 */
package com.dralatec.traceback.attribution;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * A key/value store on SQLite. The pattern methods match keys with SQLite GLOB.
 */
public final class KeevaStorage extends SQLiteOpenHelper {

    private static final String TABLE = "keeva";

    public KeevaStorage(Context context, String name) {
        super(context, name, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (key TEXT PRIMARY KEY, value TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public synchronized void putValue(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        // CONFLICT_REPLACE turns an insert on an existing key into an overwrite, so a duplicate
        // key replaces the old value instead of failing.
        getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void put(String key, String value) {
        putValue(key, value);
    }

    public synchronized void remove(String key) {
        // Matches the key exactly, not as a pattern; removing an absent key deletes nothing.
        getWritableDatabase().delete(TABLE, "key = ?", new String[]{key});
    }

    public synchronized int count(String pattern) {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT COUNT(*) FROM " + TABLE + " WHERE key GLOB ?", new String[]{pattern})) {
            // COUNT(*) yields one row; the 0 fallback covers only a cursor with none.
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    public synchronized HashMap<String, String> queryAllLimited(String pattern, int limit) {
        // A HashMap, so the order of the rows is not kept.
        HashMap<String, String> result = new HashMap<String, String>();
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT key, value FROM " + TABLE + " WHERE key GLOB ? LIMIT ?",
                new String[]{pattern, String.valueOf(limit)})) {
            while (cursor.moveToNext()) {
                result.put(cursor.getString(0), cursor.getString(1));
            }
        }
        return result;
    }

    public Map<String, String> getMap(String pattern) {
        // -1 lifts the limit, so every pair whose key matches is returned.
        return queryAllLimited(pattern, -1);
    }
}

/*
 * Keeps one SQLiteOpenHelper per process for the player's play records, built on the application
 * context. init must run before getInstance, which throws the checked InvalidContextException
 * until then. The table is made by onCreate when the database file is first opened at version 1.
 */
package com.dratatix.stream.rapid.player.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Holds the player database and its play_record table, one row per player type and format.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "rapid_player.db";
    private static final int DATABASE_VERSION = 1;
    /**
     * Set once. Later init calls are ignored, even with another context, and both static methods
     * lock on the class.
     */
    private static DatabaseHelper sInstance;

    public static class InvalidContextException extends Exception {
        public InvalidContextException(String message) {
            super(message);
        }
    }

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static synchronized void init(Context context) {
        // A null context leaves the instance unset, so getInstance keeps throwing. The application
        // context keeps the helper from holding an Activity.
        if (sInstance == null && context != null) {
            sInstance = new DatabaseHelper(context.getApplicationContext());
        }
    }

    public static synchronized DatabaseHelper getInstance() throws InvalidContextException {
        if (sInstance == null) {
            throw new InvalidContextException("DatabaseHelper is not initialized with a context");
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper calls this only when the database file does not yet exist, on the first
        // getReadableDatabase or getWritableDatabase. The success and fail counters start with no
        // default value.
        db.execSQL("CREATE TABLE play_record ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "play_type INTEGER, mime TEXT, codec TEXT, profile INTEGER, level INTEGER, "
                + "width INTEGER, height INTEGER, success_count INTEGER, fail_count INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}

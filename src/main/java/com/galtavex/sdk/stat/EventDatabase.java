/*
 * Stores events in a statistics.db file under the given directory, in an event table whose columns
 * match COLUMNS. The table is created when a new file is stamped, and sqlite_master is checked
 * again on writable opens so a file without the table gets one. Each writable open raises
 * openCount and each close lowers it, and the shared handle is closed only when the count returns
 * to zero.
 */
package com.galtavex.sdk.stat;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.galtavex.sdk.tools.KwLog;

import java.io.File;

public final class EventDatabase extends DatabaseHelper {

    private int openCount = 0;

    private String directory;

    /**
     * EventStore.EventRecord reads cursor columns by position, so this order must stay aligned
     * with its constructor.
     */
    public static final String[] COLUMNS
            = {"_id", "eventType", "accountId", "subAccountId", "startTime", "duration", "eventId", "label",  "stackTrace"};

    public EventDatabase(String directory) {
        this.directory = directory;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            db.execSQL("CREATE TABLE  event (_id INTEGER PRIMARY KEY autoincrement, eventType INTEGER, accountId LONG, subAccountId LONG, startTime LONG, duration INTEGER, eventId TEXT, label TEXT, stackTrace TEXT)");
        } catch (SQLException e) {
            if (KwLog.isLogEnabled()) {
                e.printStackTrace();
            }
        }
    }

    private boolean tableReady = false;

    private boolean hasTable(String name) {
        boolean has = false;
        Cursor cursor = null;
        try {
            String sql = "select count(*) as c from sqlite_master where type ='table' and name =?";
            // The base helper has just cached an open handle, so this returns it directly, without
            // calling the overridden getWritableDatabase or changing openCount.
            cursor = getReadableDatabase().rawQuery(sql, new String[] {name.trim()});
            if (cursor.moveToNext() && cursor.getInt(0) > 0) {
                has = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return has;
    }

    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        openCount++;
        SQLiteDatabase db = super.getWritableDatabase();
        if ( null == db ) {
            KwLog.logDebug( "statistics:get database null" );
        }
        // Only a positive result is kept; after the table is created here, the next call runs the
        // check again and then finds it.
        if (!tableReady) {
            tableReady = hasTable("event");
            if (!tableReady) {
                db.execSQL("CREATE TABLE  event (_id INTEGER PRIMARY KEY autoincrement, eventType INTEGER, accountId LONG, subAccountId LONG, startTime LONG, duration INTEGER, eventId TEXT, label TEXT, stackTrace TEXT)");
            }
        }
        return db;
    }

    // Reference-counted: the database is only closed once every opener has released it.
    @Override
    public void close() {
        openCount--;
        // Clamping keeps extra close calls from leaving the count negative: at -1 an open and
        // close pair would end at -1 and never close the handle.
        if (openCount < 0) {
            openCount = 0;
        }
        if (openCount == 0) {
            super.close();
        }
    }

    @Override
    public File getDatabaseFile() {
        return new File(directory, "statistics.db");
    }
}

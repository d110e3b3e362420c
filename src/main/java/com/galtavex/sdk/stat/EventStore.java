/*
 * Static access layer over a single EventDatabase that open creates; until open runs, inserts
 * return -1, queries return an empty list and deletes do nothing. insertEvent writes one row and
 * returns its rowid, queryEvents returns up to 50 oldest rows, and deleteEvents removes an
 * inclusive _id range. queryEvents and deleteEvents call database.close after a successful open to
 * release the count taken by getWritableDatabase. Exceptions are caught and only printed when
 * logging is enabled.
 */
package com.galtavex.sdk.stat;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.galtavex.sdk.data.LoginUserInfo;
import com.galtavex.sdk.tools.KwLog;

import java.util.ArrayList;
import java.util.List;

public final class EventStore {

    public static final class EventRecord {

        public int id;
        public int eventType;
        public long accountId;
        public long subAccountId;
        public long startTime;
        /**
         * 计时事件的持续时长
         */
        public Long duration;

        public String eventId;
        public String label;
        public String stackTrace;

        /**
         * Indexes follow EventDatabase.COLUMNS, which queryEvents passes as the projection.
         */
        public EventRecord(Cursor cursor) {
            this.id = cursor.getInt(0);
            this.eventType = cursor.getInt(1);
            this.accountId = cursor.getLong(2);
            this.subAccountId = cursor.getLong(3);
            this.startTime = cursor.getLong(4);
            this.duration = cursor.getLong(5);
            this.eventId = cursor.getString(6);
            this.label = cursor.getString(7);
            this.stackTrace = cursor.getString(8);
        }
    }

    private static EventDatabase database;

    static long insertEvent(int eventType, long startTime, long duration, String eventId, String label,
                                   String stackTrace, LoginUserInfo userInfo) {
        long id = -1;

        // Without a user, the row is stored with account and sub-account id 0.
        long userId = 0, currentSubAccountId = 0;
        if (userInfo != null) {
            userId = userInfo.getUserId();
            currentSubAccountId = userInfo.getCurrentSubAccountId();
        }

        if (database == null) {
            return id;
        }

        try {
            SQLiteDatabase db = database.getWritableDatabase();
            // String.format only inserts the table name; every value is bound to a ? placeholder,
            // so event id, label and stack trace text go in as parameters.
            db.execSQL(String.format("insert into %s(eventType, accountId, subAccountId, startTime, duration, eventId, label, stackTrace) values(?,?,?,?,?,?,?,?)", "event"),
                    new Object[]{eventType, userId, currentSubAccountId, startTime, duration, eventId, label, stackTrace});
            // last_insert_rowid reads from this same connection, giving the id of the row just
            // inserted; if anything above threw, -1 is returned.
            id = DatabaseUtils.longForQuery(db, "select last_insert_rowid()", null);
        } catch (Exception e) {
            if (KwLog.isLogEnabled()) {
                e.printStackTrace();
            }
        }
        return id;
    }

    public static List<EventRecord> queryEvents() {
        List<EventRecord> results = new ArrayList<>();
        if (database == null) {
            return results;
        }
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = database.getWritableDatabase();
            // Ordered by _id ascending with a limit of 50, so uploads take the oldest rows first
            // and later rows wait for another batch.
            cursor = db.query("event", EventDatabase.COLUMNS, null, null, null, null, EventDatabase.COLUMNS[0], "50");
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    results.add(new EventRecord(cursor));
                    cursor.moveToNext();
                }
            }
        } catch (Throwable e) {
            if (KwLog.isLogEnabled()) {
                e.printStackTrace();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            // db is non-null only after getWritableDatabase returned, which means openCount was
            // raised, so this close pairs with that open.
            if (db != null) {
                database.close();
            }
        }
        return results;
    }

    static synchronized void deleteEvents(int startId, int endId) {
        if (database == null) {
            return;
        }

        // A negative startId deletes nothing; for startId 5 and endId 54 both bounds are
        // inclusive, removing up to 50 rows.
        if (startId >= 0) {
            SQLiteDatabase db = null;
            try {
                db = database.getWritableDatabase();
                db.delete("event", "_id>=? and _id<=?", new String[] {String.valueOf(startId), String.valueOf(endId)});
            } catch (Throwable e) {
                if (KwLog.isLogEnabled()) {
                    e.printStackTrace();
                }
            } finally {
                if (db != null) {
                    database.close();
                }
            }
        }

    }

    public static void open(String directory) {
        // Only the first call creates the database; later calls, even with another directory, are
        // ignored.
        if (database == null) {
            database = new EventDatabase(directory);
        }
    }
}

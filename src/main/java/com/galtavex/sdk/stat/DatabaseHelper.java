/*
 * Keeps one cached SQLiteDatabase for the file a subclass supplies, opening or creating it on
 * demand at schema version 1. A file at version 0 gets onCreate inside a transaction before the
 * version is stamped, and a file at any other version is just restamped with no upgrade step. The
 * readable path reuses any open handle and falls back to a read-only open when the writable open
 * throws SQLiteException. The initializing flag, set for the length of each open, makes reentry
 * and close during an open throw.
 */
package com.galtavex.sdk.stat;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.io.File;

public abstract class DatabaseHelper {

	private final int version = 1;

	private SQLiteDatabase db = null;
	private boolean initializing = false;
	private final SQLiteDatabase.CursorFactory factory = null;

	public abstract void onCreate(SQLiteDatabase db);

	public synchronized SQLiteDatabase getWritableDatabase() {
		if (db != null && db.isOpen() && !db.isReadOnly()) {
			return db;
		}
		// The methods are synchronized, so only the thread already opening can arrive here, which
		// means onCreate called back into this method.
		if (initializing) {
			throw new IllegalStateException("getWritableDatabase called recursively");
		}
		boolean success = false;
		SQLiteDatabase db = null;
		try {
			this.initializing = true;
			db = SQLiteDatabase.openOrCreateDatabase(getDatabaseFile().getPath(), factory);

			int version = db.getVersion();
			if (version != this.version) {
				db.beginTransaction();
				try {
					if (version == 0) {
						onCreate(db);
					}
					db.setVersion(this.version);
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			}
			success = true;
 			return db;
		} finally {
			this.initializing = false;
			// On success the new handle replaces the cached one and any previous handle is closed
			// first; on failure the half-opened database is closed and the cache stays as it was.
			if (success) {
				if (this.db != null) {
					try { this.db.close(); } catch (Exception e) { }
				}
				this.db = db;
			} else {
				if (db != null) {
					db.close();
				}
			}
		}
	}

	public final synchronized SQLiteDatabase getReadableDatabase() {
		if (db != null && db.isOpen()) {
			return db; 
		}

		if (initializing) {
			throw new IllegalStateException("getReadableDatabase called recursively");
		}
		try {
			return getWritableDatabase();
		} catch (SQLiteException e) {
			// Fall back to opening the existing database directly.
		}
		SQLiteDatabase db = null;
		try {
			this.initializing = true;
			String path = getDatabaseFile().getPath();
			db =  SQLiteDatabase.openDatabase(path, factory, SQLiteDatabase.OPEN_READONLY);
			if (db.getVersion() != version) {
				throw new SQLiteException("Can't upgrade read-only database from version " +
					db.getVersion() + " to " + version + ": " + path);
			}
 			this.db = db;
			return this.db;
		} finally {
			this.initializing = false;
			if (db != null && db != this.db) {
				db.close();
			}
		}
	}

	public synchronized void close() {
 		if (initializing) {
 			throw new IllegalStateException("Closed during initialization");
 		}
		if (db != null && db.isOpen()) {
 			db.close();
 			db = null;
 		}
	}

    public abstract File getDatabaseFile();
}

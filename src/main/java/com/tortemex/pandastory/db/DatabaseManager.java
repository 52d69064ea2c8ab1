package com.tortemex.pandastory.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 管理数据库的开启和关闭
 */
public class DatabaseManager {
	private static DatabaseManager instance;
	private static SQLiteOpenHelper helper;
	private SQLiteDatabase database;

	/**
	 * Counts callers that opened the database and have not closed it; it must return to 0 for the
	 * database to be closed.
	 */
	private int openCount;

	public static synchronized DatabaseManager getInstance() {
		if (instance == null) {
			throw new IllegalStateException(DatabaseManager.class.getSimpleName() +
					" is not initialized, call initialize(..) method first.");
		}

		return instance;
	}

	/**
	 * Only the first call takes effect; later helpers are ignored.
	 */
	public static synchronized void initialize(SQLiteOpenHelper openHelper) {
		if (instance == null) {
			instance = new DatabaseManager();
			helper = openHelper;
		}
	}

	/**
	 * 开启数据库
	 */
	public synchronized SQLiteDatabase openDatabase() {
		// Only the first opener fetches the database; later callers share it. If that fetch
		// throws, the error is printed, null is returned and the next open fetches again.
		openCount++;
		if (openCount == 1 || database == null) {
			try {
				database = helper.getWritableDatabase();
			} catch (Exception e) {
				e.printStackTrace();
				database = null;
			}
		}
		return database;
	}

	/**
	 * 关闭数据库
	 */
	public synchronized void closeDatabase() {
		// Every open must be matched by exactly one close. An extra close sends the count
		// negative, and the database then does not close on the next balanced pair.
		openCount--;
		if (openCount == 0) {
			try {
				database.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}
}

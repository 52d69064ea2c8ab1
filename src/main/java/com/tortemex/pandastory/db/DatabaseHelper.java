/*
 * Opens "pandastory.db" at version 1 on the application context and builds its one table,
 * table_audio_download, when the database is first created. Each row holds an audio item's program
 * and image fields, its stream file data, and its download path, status and byte progress.
 * tableExists checks sqlite_master so the table is not created a second time.
 */
package com.tortemex.pandastory.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tortemex.pandastory.MainApplication;

/**
 * 自定义数据库存储器
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    public DatabaseHelper() {
        // No custom cursor factory; the schema version is 1.
        super(MainApplication.getContext(),"pandastory.db",null,1);
    }
    // 建立音頻下載表
    private void createAudioTable(SQLiteDatabase db) {
        // Guarded by tableExists, so calling this when the table is already there does nothing.
        if (!tableExists("table_audio_download", db)){
            // Column names must match those read by DbUtil.cursorToAudio. totalBytes defaults to
            // -1 and currentBytes to 0 when an insert leaves them out.
            db.execSQL("CREATE TABLE table_audio_download(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "img370_370 TEXT, " +
                    "img640_640 TEXT, " +
                    "programName TEXT, " +
                    "programId INTEGER, "+
                    "title TEXT, " +
                    "id INTEGER, "+
                    "duration INTEGER, "+
                    "size INTEGER, "+
                    "filePath TEXT, "+
                    "isDefault INTEGER, "+
                    "audioStream INTEGER, "+
                    "playImg TEXT, "+
                    "downloadPath TEXT, "+
                    "downloadStatus INTEGER DEFAULT 0,"+
                    "control INTEGER, " +
                    "createTime BIGINT, "
                    + "lastModify BIGINT, " + "totalBytes INTEGER NOT NULL DEFAULT -1, "
                    + "currentBytes INTEGER NOT NULL DEFAULT 0, "
                    + "allowedNetworkTypes INTEGER NOT NULL DEFAULT 0 "
                    + ");" );
        }
    }
    /**
     * Counts sqlite_master rows of type table with the trimmed name, so " table_audio_download "
     * matches. Returns false for a null name, a zero count, or any exception, which is printed.
     * The cursor is always closed.
     */
    public static boolean tableExists(String tableName, SQLiteDatabase db) {
        boolean isExists = false;
        if (tableName == null) {
            return false;
        }
        Cursor cursor = null;
        try {
            String sql = "SELECT COUNT(1) AS c FROM sqlite_master WHERE type ='table' AND name =? ";
            cursor = db.rawQuery(sql, new String[] { tableName.trim() });
            if (cursor != null && cursor.moveToNext()) {
                int count = cursor.getInt(0);
                if (count > 0) {
                    isExists = true;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return isExists;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file is first created.
        createAudioTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}

/*
 * Static helpers over the shared DatabaseManager connection. insertRecord, updateRecord and
 * deleteRecord each open the database, run one statement and close it in finally, so the manager's
 * open count stays balanced. Their exceptions are printed and swallowed. cursorToAudio turns the
 * cursor's current row into a DemandAudio, and deleteFile removes a single file from disk.
 */
package com.tortemex.pandastory.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.tortemex.pandastory.model.AudioStream;
import com.tortemex.pandastory.model.DemandAudio;

import java.io.File;
import java.util.ArrayList;

/**
 * demandaudio相关数据库操作类
 */
public class DbUtil {

	/**
	 * 插入一条数据
	 */
	public static long insertRecord(String table, String nullColumnHack, ContentValues values) {
		// If openDatabase returns null, the resulting exception is caught below as well, so the
		// method returns -1.
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		long rowId = -1;
		try {
			rowId = db.insert(table, nullColumnHack, values);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs even when the insert throws, matching the open above.
			DatabaseManager.getInstance().closeDatabase();
		}
		return rowId;
	}

	/**
	 * 将游标当前行转换为DemandAudio
	 */
	public static DemandAudio cursorToAudio (Cursor cursor) {
		// The caller must have moved the cursor to a row first. Column names follow the table
		// created in DatabaseHelper.
		DemandAudio demandAudio = new DemandAudio();
		demandAudio.set_id(cursor.getInt(cursor.getColumnIndex("_id")));
		demandAudio.setImg370_370(cursor.getString(cursor.getColumnIndex("img370_370")));
		demandAudio.setImg640_640(cursor.getString(cursor.getColumnIndex("img640_640")));
		demandAudio.setProgramName(cursor.getString(cursor.getColumnIndex("programName")));
		demandAudio.setProgramId(cursor.getInt(cursor.getColumnIndex("programId")));
		demandAudio.setTitle(cursor.getString(cursor.getColumnIndex("title")));
		demandAudio.setId(cursor.getInt(cursor.getColumnIndex("id")));
		demandAudio.setDuration(cursor.getInt(cursor.getColumnIndex("duration")));
		demandAudio.setPlayImg(cursor.getString(cursor.getColumnIndex("playImg")));
		demandAudio.setDownloadPath(cursor.getString(cursor.getColumnIndex("downloadPath")));
		demandAudio.setDownloadStatus(cursor.getInt(cursor.getColumnIndex("downloadStatus")));
		// The byte counters are read as long, while size is read as int.
		demandAudio.setCurrentByte(cursor.getLong(cursor.getColumnIndex("currentBytes")));
		demandAudio.setTotalByte(cursor.getLong(cursor.getColumnIndex("totalBytes")));
		// The stream columns of the row become a single AudioStream.
		AudioStream audioStream = new AudioStream();
		audioStream.setSize(cursor.getInt(cursor.getColumnIndex("size")));
		audioStream.setFilePath(cursor.getString(cursor.getColumnIndex("filePath")));
		audioStream.setIsDefault(cursor.getInt(cursor.getColumnIndex("isDefault")));
		audioStream.setAudioStream(cursor.getString(cursor.getColumnIndex("audioStream")));
		// The list always holds exactly that one stream.
		ArrayList<AudioStream> audioList = new ArrayList<>();
		audioList.add(audioStream);
		if(audioList.size()>0)
			demandAudio.setAudiolist(audioList);
		return demandAudio;
	}
	/**
	 * 更新数据
	 */
	public static void updateRecord(String table, ContentValues values, String whereClause,
			String[] whereArgs) {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		try {
			db.update(table, values, whereClause, whereArgs);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
	}

	/**
	 * 删除数据
	 */
	public static void deleteRecord(String table, String whereClause, String[] whereArgs) {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		try {
			db.delete(table, whereClause, whereArgs);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
	}

	/**
	 * 删除指定路径的文件
	 */
	public static boolean deleteFile(String filePath) {
		// Null or empty paths, missing paths and directories return false. Otherwise the result is
		// File.delete's.
		if (!TextUtils.isEmpty(filePath)) {
			File file = new File(filePath);
			if (file.exists() && file.isFile()) { return file.delete(); }
		}
		return false;
	}
}

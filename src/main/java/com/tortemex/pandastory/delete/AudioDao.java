/*
 * Stores, reads and removes audio download records in the table_audio_download table, using the
 * database handle from DatabaseManager. Each method that opens the database closes it again before
 * returning, except queryAudio, which hands its open cursor to the caller. Filters are built by
 * the private WhereClause helper, which joins parenthesized conditions with AND and keeps their
 * string arguments in placeholder order. Updates, queryAudio and deleteById match the _id column,
 * while saving, existence checks and file deletion match the id column, which holds the audio's
 * own id. Throughout, a record counts as finished when its downloadStatus equals 200.
 */
package com.tortemex.pandastory.delete;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tortemex.pandastory.MainApplication;
import com.tortemex.pandastory.R;
import com.tortemex.pandastory.db.DatabaseManager;
import com.tortemex.pandastory.db.DbUtil;
import com.tortemex.pandastory.download.DownloadManager;
import com.tortemex.pandastory.model.Audio;
import com.tortemex.pandastory.model.AudioStream;
import com.tortemex.pandastory.model.DemandAudio;
import com.tortemex.pandastory.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * SQL语句操作音频表中的字段
 * 
 * 
 */
public class AudioDao {

	/**
	 * 通过ID更新音频信息
	 * 
	 * @return 更新的行数
	 */
	public static int updateAudio(int id, ContentValues updateValue, String selection, String[] selectionArgs) {
		SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();
		int updateResult = 0;
		// Example: id 5 with selection "downloadStatus = ?" and args {"200"} gives "(_id = ?) AND
		// (downloadStatus = ?)" with args ["5", "200"].
		WhereClause where = buildIdWhere(id, selection, selectionArgs);
		try {
			// Empty values skip the update, so 0 is returned without touching the table.
			if (updateValue.size() > 0) {
				updateResult = sqLiteDatabase.update("table_audio_download", updateValue, where.getWhere(), where.getArgs());
			}
		} finally {
			// Closing in finally keeps the open and close calls paired even if update throws.
			DatabaseManager.getInstance().closeDatabase();
		}
		return updateResult;
	}

	/**
	 * 批量更新音频信息
	 * 
	 * @return 已处理的ID个数
	 */
	public static int updateAudios(int[] ids, ContentValues updateValue, String selection, String[] selectionArgs) {
		int result = 0;
		if (ids == null || ids.length == 0 || updateValue.size() == 0) {
			return result;
		}
		SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();
		// All per-id updates share one transaction, so they are committed together or not at all.
		sqLiteDatabase.beginTransaction();
		try {
			for (int id : ids) {
				WhereClause where = buildIdWhere(id, selection, selectionArgs);
				sqLiteDatabase.update("table_audio_download", updateValue, where.getWhere(), where.getArgs());
				// Counts ids processed, not rows changed: an id that matches nothing still adds 1;
				// after a rollback 0 is returned.
				result++;
			}
			sqLiteDatabase.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception leaves setTransactionSuccessful uncalled, so endTransaction rolls back
			// every update made so far.
			result = 0;
		} finally {
			sqLiteDatabase.endTransaction();
		}
		DatabaseManager.getInstance().closeDatabase();
		return result;
	}

	/**
	 * 把Audio实体转化为ContentValues
	 * 
	 * @return 不是DemandAudio时为null
	 */
	private static ContentValues toContentValues(Audio audio, int allowedNetworkTypes) {
		ContentValues values = null;
		// Only a DemandAudio can be converted; any other Audio yields null, and saveAudio then
		// writes nothing.
		if (audio != null && audio instanceof DemandAudio) {
			values = new ContentValues();
			values.put("img370_370", ((DemandAudio) audio).getImg370_370());
			values.put("img640_640", ((DemandAudio) audio).getImg640_640());
			values.put("programName", audio.getProgramName());
			values.put("programId", audio.getProgramId());
			values.put("title", audio.getTitle());
			values.put("id", audio.getId());
			values.put("duration", audio.getDuration());
			List<AudioStream> audiolist = ((DemandAudio) audio).getAudiolist();
			// Only the first stream of the list is stored; with no streams, the size, filePath,
			// isDefault and audioStream columns are left out.
			if (null != audiolist && audiolist.size() > 0) {
				values.put("size", ((DemandAudio) audio).getAudiolist().get(0).getSize());
				values.put("filePath", ((DemandAudio) audio).getAudiolist().get(0).getFilePath());
				values.put("isDefault", ((DemandAudio) audio).getAudiolist().get(0).getIsDefault());
				values.put("audioStream", ((DemandAudio) audio).getAudiolist().get(0).getAudioStream());
			}
			values.put("playImg", ((DemandAudio) audio).getPlayImg());
			values.put("downloadPath", ((DemandAudio) audio).getDownloadPath());
			values.put("downloadStatus", ((DemandAudio) audio).getDownloadStatus());
			values.put("currentBytes", ((DemandAudio) audio).getCurrentByte());
			values.put("totalBytes", ((DemandAudio) audio).getTotalByte());
			values.put("allowedNetworkTypes", allowedNetworkTypes);
		}
		return values;
	}

	/**
	 * 根据ID查询音频
	 */
	public static Cursor queryAudio(long id, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();
		WhereClause where = buildIdWhere(id, selection, selectionArgs);
		// The cursor is returned open; the caller reads and closes it.
		Cursor c = sqLiteDatabase.query("table_audio_download", projection, where.getWhere(), where.getArgs(), null, null, sortOrder);
		return c;
	}

	/**
	 * 包装一个按ID的where语句，并附加给定的条件
	 */
	private static WhereClause buildIdWhere(long id, String selection, String[] selectionArgs) {
		WhereClause wc = new WhereClause();
		wc.addCondition("_id = ?", id);
		// A null or empty selection is dropped by addCondition, and then its arguments are skipped
		// as well.
		wc.addCondition(selection, null);
		// 附加条件的每个参数分别加入
		if (selection != null && !selection.isEmpty() && selectionArgs != null) {
			for (String arg : selectionArgs) {
				// Null entries are skipped, so they add no argument for any placeholder.
				if (arg != null) {
					wc.args.add(arg);
				}
			}
		}
		return wc;
	}

	/**
	 * 通过ID获取未下载完成的音频的信息
	 */
	public static DemandAudio getUnfinishedAudio(int id) {
		// Passing false selects rows whose status is not 200, so this returns an unfinished
		// download.
		return findAudio(id, false);

	}

	/**
	 * 通过下载状态和ID查询音频信息
	 */
	private static DemandAudio findAudio(int id, boolean isFinished) {
		Cursor cursor = null;
		DemandAudio audio = null;
		SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();
		WhereClause wc = new WhereClause();
		// The status condition comes first, so its value 200 is the first argument and id is the
		// second, matching placeholder order.
		wc.addCondition("downloadStatus" + (isFinished ? " = ? " : " != ?"), 200);
		wc.addCondition("_id = ? ", id);
		try {
			cursor = sqLiteDatabase.query("table_audio_download", null, wc.getWhere(), wc.getArgs(), null, null, null);
			// Only the first matching row is converted; null is returned when nothing matches or
			// the query throws.
			if (cursor != null && cursor.moveToFirst()) {
				audio = DbUtil.cursorToAudio(cursor);
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		DatabaseManager.getInstance().closeDatabase();
		return audio;
	}

	/**
	 * 获取所有已经下载完成的音频
	 */
	public static ArrayList<Audio> getFinishedAudios() {
		return queryAudioList(true);
	}

	/**
	 * 根据下载状态查询音频
	 */
	private static ArrayList<Audio> queryAudioList(boolean isFinished) {
		Cursor cursor = null;
		ArrayList<Audio> audios = new ArrayList<Audio>();
		SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();
		WhereClause wc = new WhereClause();
		wc.addCondition("downloadStatus" + (isFinished ? " = ? " : " != ?"), 200);
		try {
			// Sorted by _id descending, so the rows with the highest _id come first.
			cursor = sqLiteDatabase.query("table_audio_download", null, wc.getWhere(), wc.getArgs(), null, null, "_id desc");
			if (cursor != null && cursor.moveToFirst()) {
				do {
					DemandAudio audio = DbUtil.cursorToAudio(cursor);
					// Rows whose converted id is 0 or less are left out of the result.
					if (null != audio && audio.getId() > 0) {
						audios.add(audio);
					}
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		DatabaseManager.getInstance().closeDatabase();
		return audios;
	}

	/**
	 * 删除音频文件，成功后删除其数据库记录
	 */
	public static void deleteAudio(int id, String downloadPath) {
		// The file is removed first; the record is deleted only if that succeeds.
		boolean isDeleted = DbUtil.deleteFile(downloadPath);
		if (isDeleted) {
			WhereClause wc = new WhereClause();
			wc.addCondition("id = ? ", id);
			DbUtil.deleteRecord("table_audio_download", wc.getWhere(), wc.getArgs());
		} else {
			// On failure the record stays in the table, so the user can try again.
			ToastUtils.show(MainApplication.getInstance(), R.string.delete_error_please_retry);
		}

	}

	/**
	 * 保存音频
	 * 
	 */
	public static void saveAudio(DownloadManager.DownloadRequest request) {
		// A negative id is rejected, but an id of 0 is still saved.
		if (request == null || request.audio == null || request.audio.getId() < 0) {
			return;
		}
		Audio audio = request.audio;
		boolean isAudioExists = existsAudio(audio.getId());
		// Passing -1 stores -1 in the allowedNetworkTypes column.
		ContentValues values = toContentValues(audio, -1);
		if (values != null) {
			// Existence is checked on the id column, and an existing row is overwritten there
			// rather than inserted twice.
			if (isAudioExists) { // 存在则更新信息
				int updateId = audio.getId();
				WhereClause wc = new WhereClause();
				wc.addCondition("id = ? ", updateId);
				DbUtil.updateRecord("table_audio_download", values, wc.getWhere(), wc.getArgs());
			} else { // 不存在则创建
				// The new row id returned by the insert is cast to int and stored on the request.
				request.downloadId = (int) DbUtil.insertRecord("table_audio_download", null, values);
			}
		}
	}

	/**
	 * 批量删除数据库记录
	 */
	public static void deleteAudios(int[] ids) {
		if (ids == null || ids.length == 0) {
			return;
		}
		SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();
		sqLiteDatabase.beginTransaction();
		try {
			// Each id removes the row whose _id matches it.
			for (int id : ids) {
				deleteById(id);
			}
			sqLiteDatabase.setTransactionSuccessful();
		} catch (Exception e) {
			// The exception is printed and not rethrown; without setTransactionSuccessful the
			// transaction is rolled back.
			e.printStackTrace();
		} finally {
			sqLiteDatabase.endTransaction();
		}
		DatabaseManager.getInstance().closeDatabase();
	}

	public static ArrayList<Audio> getUnfinishedAudios() {
		return queryAudioList(false);
	}

	/**
	 * 检测该音频是否存在于数据库中
	 */
	public static boolean existsAudio(int id) {
		Cursor cursor = null;
		boolean result = false;
		SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();
		WhereClause wc = new WhereClause();
		wc.addCondition("id = ? ", id);

		try {
			cursor = sqLiteDatabase.query("table_audio_download", new String[] { "id" }, wc.getWhere(), wc.getArgs(), null, null, null);
			// Only the row count matters, so the query fetches just the id column.
			result = (cursor != null && cursor.getCount() > 0);
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		DatabaseManager.getInstance().closeDatabase();
		return result;
	}

	/**
	 * 某个ID的声音是否完成下载
	 * 
	 * @return 完成为True， 否则为False
	 */
	public static boolean isFinished(int id) {
		Cursor cursor = null;
		boolean result = false;
		SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();
		WhereClause wc = new WhereClause();
		wc.addCondition("id = ? ", id);
		wc.addCondition("downloadStatus = ? ", 200);

		try {
			cursor = sqLiteDatabase.query("table_audio_download", new String[] { "id" }, wc.getWhere(), wc.getArgs(), null, null, null);
			// True only when a row has this id and status 200.
			result = (cursor != null && cursor.getCount() > 0);
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		DatabaseManager.getInstance().closeDatabase();
		return result;
	}

	/**
	 * 获取已下载完成音频的下载路径，没有时为null
	 */
	public static String getFinishedDownloadPath(int id) {
		final String DOWNLOADPATH = "downloadPath";
		String downloadPath = null;
		Cursor cursor = null;
		SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();
		WhereClause wc = new WhereClause();
		wc.addCondition("id = ? ", id);
		wc.addCondition("downloadStatus = ? ", 200);

		try {
			cursor = sqLiteDatabase.query("table_audio_download", new String[] { DOWNLOADPATH }, wc.getWhere(), wc.getArgs(), null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				// Reads the first matching row; the result stays null when no finished row exists.
				downloadPath = cursor.getString(cursor.getColumnIndex(DOWNLOADPATH));
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		DatabaseManager.getInstance().closeDatabase();
		return downloadPath;
	}

	/**
	 * 删除数据库记录
	 */
	public static void deleteById(int id) {
		WhereClause wc = new WhereClause();
		// Matches _id, the row key, not the audio id column used by deleteAudio.
		wc.addCondition("_id = ? ", id);
		DbUtil.deleteRecord("table_audio_download", wc.getWhere(), wc.getArgs());
	}

	/**
	 * where语句内部类，用于方便地组装where语句
	 * 
	 * 
	 */
	private static class WhereClause {

		public final StringBuilder clause = new StringBuilder();
		public final List<String> args = new ArrayList<String>();

		/**
		 * 语句
		 */
		public String getWhere() {
			return clause.toString();
		}

		/**
		 * 添加语句条件
		 */
		public <T> void addCondition(String condition, T arg) {
			// A null or empty condition is ignored together with its argument.
			if (condition != null && !condition.isEmpty()) {
				if (clause.length() != 0) {
					clause.append(" AND ");
				}
				clause.append("(");
				clause.append(condition);
				clause.append(")");
				// A null argument adds a condition with no value, used when the caller supplies
				// the values separately.
				if (arg != null) {
					args.add(arg.toString());
				}
			}
		}

		public String[] getArgs() {
			String[] result = new String[args.size()];
			return args.toArray(result);
		}
	}

}

/*
 * Holds one download row read from the audio table and decides whether and how to start it.
 * DownloadInfoReader builds an instance from a Cursor row. start then asks canStart, which weighs
 * the pause flag, the stored status code and, for some codes, the active network through
 * getNetworkState and checkNetwork. When starting is allowed and no task is running, start writes
 * status 192 back to the table and submits a DownloadTask holding this instance. cancel pauses
 * that task.
 */
package com.tortemex.pandastory.download;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.tortemex.pandastory.db.DatabaseManager;
import com.tortemex.pandastory.delete.AudioDao;
import com.tortemex.pandastory.util.DeviceUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public class DownloadInfo {

    /**
     * Only OK lets canStart pass for the network-dependent codes; getNetworkState and checkNetwork
     * produce NO_CONNECTION, BLOCKED, TYPE_DISALLOWED_BY_REQUESTOR or OK.
     */
    public enum NetworkState {
        OK,
        NO_CONNECTION,
        UNUSABLE_DUE_TO_SIZE,
        RECOMMENDED_UNUSABLE_DUE_TO_SIZE,
        CANNOT_USE_ROAMING,
        TYPE_DISALLOWED_BY_REQUESTOR,
        BLOCKED
    }

    /**
     * DM数据行编号
     */
    public int downloadId;

    public String filePath;

    /**
     * 下载路径
     */
    public String downloadPath;

    public String title;

    /**
     * Status code from the downloadStatus column; canStart branches on it, and start overwrites it
     * with 192 when it launches a task.
     */
    public int downloadStatus;

    /**
     * 上一次modify的时间
     */
    private long lastModify;

    /**
     * total size of the file
     */
    public long totalBytes;

    /**
     * bytes downloaded so far
     */
    public long currentBytes;

    /**
     * 控制状态，1 表示已暂停
     */
    public int control;

    /**
     * Bit mask from the allowedNetworkTypes column: bit 1 is mobile and bit 2 is Wi-Fi, as mapped
     * by networkTypeFlag, and ~0 (all bits set) allows every type.
     */
    private int allowedNetworkTypes;

    private final Context context;
    /**
     * start reads future to avoid submitting a second task while one still runs; cancel pauses
     * task.
     */
    private DownloadTask task;
    private Future<?> future;
    private final DownloadHost host;
    private final StorageManager storage;

    /**
     * Private, so instances come only from DownloadInfoReader.createInfo, which fills the row
     * fields right after construction.
     */
    private DownloadInfo(Context context, DownloadHost host, StorageManager storage) {
        this.context = context;
        this.host = host;
        this.storage = storage;
    }

    /**
     * Reads only the downloadStatus column of one row. A missing row, a null cursor or any
     * exception all yield 190. The cursor is closed and the shared database released in finally on
     * every path.
     */
    public static int queryStatus(long downloadId) {
        Cursor cursor = null;
        int downloadStatus;
        try {
            cursor = AudioDao.queryAudio(downloadId, new String[]{
                    "downloadStatus"
            }, null, null, null);
            downloadStatus = cursor != null && cursor.moveToFirst() ? cursor.getInt(0) : 190;
        } catch (Exception e) {
            e.printStackTrace();
            downloadStatus = 190;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            DatabaseManager.getInstance().closeDatabase();
        }
        return downloadStatus;
    }

    /**
     * Rejects a network type the row does not allow before resolveState is asked. Example:
     * allowedNetworkTypes 2 on a mobile network gives flag 1, and 2 & 1 = 0, so the result is
     * TYPE_DISALLOWED_BY_REQUESTOR. With ~0 the mask test is skipped. A type other than mobile or
     * Wi-Fi maps to flag 0 and is rejected unless the mask is ~0.
     */
    private NetworkState checkNetwork(int publicNetworkType) {
        int networkTypeFlag = networkTypeFlag(publicNetworkType);
        if (allowedNetworkTypes != ~0 && (allowedNetworkTypes & networkTypeFlag) == 0) {
            return NetworkState.TYPE_DISALLOWED_BY_REQUESTOR;
        }
        return resolveState(publicNetworkType);
    }

    private int networkTypeFlag(int publicNetworkType) {
        switch (publicNetworkType) {
            case ConnectivityManager.TYPE_MOBILE:
                return 1;
            case ConnectivityManager.TYPE_WIFI:
                return 2;
            default:
                return 0;
        }
    }

    private long requiredBytes(long partialContentLength) {
        return partialContentLength;
    }

    /**
     * Every branch returns OK, so once the type check in checkNetwork passes, the state is OK
     * whatever totalBytes holds.
     */
    private NetworkState resolveState(int networkType) {
        if (totalBytes <= 0) {
            return NetworkState.OK;
        } else if (networkType == ConnectivityManager.TYPE_WIFI) {
            return NetworkState.OK;
        } else {
            return NetworkState.OK;
        }
    }

    /**
     * Returns whether this download should be enqueued.
     */
    private boolean canStart() {
        boolean canStart;

        // A paused row (control 1) never starts, whatever its status.
        if (control == 1) {
            return false;
        }

        switch (downloadStatus) {
            case 0:
            case 190:
            case 192:
                return true;
            case 194:
                long currentTime = host.currentTime();
                canStart = requiredBytes(currentTime) <= currentTime;
                break;
            // These codes start only when getNetworkState reports OK.
            case 195:
            case 196:
                canStart = getNetworkState() == NetworkState.OK;
                break;
            case 199:
                // File is waiting for SD card mount, check if done
                canStart = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
                break;
            // Any other code, including the 193 written by pausing, keeps the download from
            // starting.
            default:
                canStart = false;
        }
        return canStart;
    }

    public void cancel() {
        if (task != null) {
            task.pause();
        }
    }

    /**
     * Synchronized on this so that canStart, the running-future check and the submit act as one
     * step. The checkMemorysize broadcast goes out on every call, whether or not a task starts.
     * Returns what canStart decided, so it can return true while an earlier task is still running
     * and nothing new was submitted.
     */
    public boolean start(ExecutorService executor) {
        synchronized (this) {
            boolean willStart = canStart();
            boolean isExecuting = future != null && !future.isDone();
            context.sendBroadcast(new Intent("com.download.checkMemorysize"));

            if (willStart && !isExecuting) {
                // The status is written only when it differs, and before the task is created, so
                // the stored row reads 192 while the task runs.
                if (downloadStatus != 192) {
                    downloadStatus = 192;
                    ContentValues values = new ContentValues();
                    values.put("downloadStatus", downloadStatus);
                    AudioDao.updateAudio(getDownloadId(), values, null, null);
                }
                task = new DownloadTask(context, host, this, storage);
                future = executor.submit(task);
            }

            return willStart;
        }
    }

    /**
     * 从 Cursor 读取下载信息
     */
    public static class DownloadInfoReader {

        private final Cursor cursor;

        public DownloadInfoReader(Cursor cursor) {
            this.cursor = cursor;
        }

        /**
         * Empty column text comes back as null, so callers only need a null test.
         */
        private String readString(String colName) {
            int index = cursor.getColumnIndexOrThrow(colName);
            final String value = cursor.getString(index);
            return TextUtils.isEmpty(value) ? null : value;

        }

        /**
         * getColumnIndexOrThrow throws IllegalArgumentException for an absent column, so the
         * cursor must carry every column that populate reads.
         */
        private Integer readInt(String colName) {
            return cursor.getInt(cursor.getColumnIndexOrThrow(colName));
        }

        private Long readLong(String colName) {
            return cursor.getLong(cursor.getColumnIndexOrThrow(colName));
        }

        public DownloadInfo createInfo(Context context, DownloadHost host, StorageManager storage) {
            DownloadInfo downloadInfo = new DownloadInfo(context, host, storage);
            populate(downloadInfo);
            return downloadInfo;
        }

        public void populate(DownloadInfo info) {
            info.downloadId = readInt("_id");
            info.filePath = readString("filePath");
            info.downloadPath = readString("downloadPath");
            info.title = readString("title");
            info.downloadStatus = readInt("downloadStatus");
            info.lastModify = readLong("lastModify");
            info.totalBytes = readLong("totalBytes");
            info.currentBytes = readLong("currentBytes");
            info.allowedNetworkTypes = readInt("allowedNetworkTypes");
            synchronized (this) {
                info.control = readInt("control");
            }
        }
    }

    /**
     * Returns the state of the active network for this download.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public NetworkState getNetworkState() {
        // No active network, or one that is not connected, gives NO_CONNECTION. BLOCKED is
        // reported only where DeviceUtils says the detailed state supports it. Otherwise the
        // network type check decides.
        final NetworkInfo info = host.getActiveNetwork();
        if (info == null || !info.isConnected()) {
            return NetworkState.NO_CONNECTION;
        }
        if (DeviceUtils.isBlockedStateSupported() && info.getDetailedState() == NetworkInfo.DetailedState.BLOCKED) {
            return NetworkState.BLOCKED;
        }
        return checkNetwork(info.getType());
    }

    public int getDownloadId() {
        return downloadId;
    }
}

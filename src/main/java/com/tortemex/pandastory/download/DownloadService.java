/*
 * Runs one download at a time for DownloadManager. onStartCommand reads the action and id extras.
 * Action 0 loads the row into a DownloadInfo and starts it on a single-thread executor, but only
 * when nothing is current and downloadEnabled is set. Action 1 pauses the current download if the
 * id matches. A receiver for update_finish calls DownloadManager.completeDownload, which requests
 * the next start, and then clears currentDownload.
 */
package com.tortemex.pandastory.download;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.IBinder;

import com.tortemex.pandastory.db.DatabaseManager;
import com.tortemex.pandastory.delete.AudioDao;
import com.tortemex.pandastory.model.Audio;
import com.tortemex.pandastory.util.ActivityStack;
import com.tortemex.pandastory.util.DeviceUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DownloadService extends Service {

    /**
     * Static flag checked before a start; enqueue and the finish receiver set it back to true.
     */
    public static boolean downloadEnabled = true;

    private DownloadHost host;
    private StorageManager storage;
    private FinishReceiver finishReceiver;
    private DownloadInfo currentDownload = null;
    private final List<String> pendingTitles = new ArrayList<String>();

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service; binding is refused.
        throw new UnsupportedOperationException("Cannot bind to Download Manager Service");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (host == null) {
            host = new ContextDownloadHost(this);
        }
        storage = new StorageManager();

        IntentFilter intentFilter = new IntentFilter("update_finish");
        finishReceiver = new FinishReceiver();
        registerReceiver(finishReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(finishReceiver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int value = super.onStartCommand(intent, flags, startId);
        int downloadAction;
        long downloadId;
        if (intent != null) {
            downloadAction = intent.getIntExtra("download_action", 0);
            downloadId = intent.getLongExtra("download_id", -1);
            switch (downloadAction) {
                case 0:
                    // A start request that arrives while a download is current is ignored; the
                    // next id is requested again after the finish receiver runs.
                    if (currentDownload == null && downloadEnabled) {
                        Cursor cursor = null;
                        try {
                            cursor = AudioDao.queryAudio(downloadId, null, null, null, null);
                            // If the row is missing, nothing becomes current, so a later action 0
                            // can still start.
                            if (cursor != null && cursor.moveToFirst()) {
                                currentDownload = new DownloadInfo.DownloadInfoReader(cursor).createInfo(DownloadService.this, host, storage);
                                currentDownload.start(executor);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                            DatabaseManager.getInstance().closeDatabase();
                        }
                    }
                    break;
                case 1:
                    // The task is paused and the local copy marked paused, then dropped so that
                    // the next action 0 can load a new row.
                    if (currentDownload != null && downloadId != -1 && currentDownload.downloadId == downloadId) {
                        currentDownload.cancel();
                        currentDownload.control = 1;
                        currentDownload.downloadStatus = 193;
                        currentDownload = null;
                    }
                    break;
            }
        }
        return value;

    }

    private static ExecutorService createExecutor() {
        // One core thread, one maximum thread and an unbounded queue run the tasks strictly one
        // after another. The core timeout lets the thread end after 10 idle seconds.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    private final ExecutorService executor = createExecutor();

    private class FinishReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("update_finish")) {
                final int downloadId = intent.getIntExtra("_id", -1);
                downloadEnabled = true;
                // A missing or negative _id leaves currentDownload untouched.
                if (downloadId >= 0) {
                    try {
                        // completeDownload queues a start intent for the next id. onStartCommand
                        // and this receiver both run on the main thread, so the intent is handled
                        // after this method returns, by which time finally has cleared
                        // currentDownload.
                        DownloadManager.completeDownload(DownloadService.this, downloadId);
                        //没有打开的 Activity 时
                        ArrayList<Activity> acs = ActivityStack.getInstance().getActivities();
                        if (acs != null && acs.size() == 0) {
                            // Unless the DeviceUtils device check matches, the current title is
                            // recorded once in pendingTitles; the list is emptied when the table
                            // has no unfinished audio left.
                            if (!DeviceUtils.isXiaomiDevice()) {
                                ArrayList<Audio> unfinishedAudios = AudioDao.getUnfinishedAudios();
                                if (currentDownload != null && !pendingTitles.contains(currentDownload.title)) {
                                    pendingTitles.add(currentDownload.title);
                                }
                                //下载数据库中没有未完成的音频时清空标题列表
                                if (unfinishedAudios.size() == 0 && currentDownload != null) {
                                    pendingTitles.clear();
                                }
                            }
                        }
                    } catch (Exception e) {
                        currentDownload = null;
                    } finally {
                        // Runs on every path, so an exception in the steps above still frees the
                        // slot for the next download.
                        currentDownload = null;
                    }
                }
            }
        }
    }

}

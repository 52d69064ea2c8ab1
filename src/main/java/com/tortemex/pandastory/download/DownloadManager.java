/*
 * Keeps a process-wide queue of download ids and hands them to DownloadService one at a time.
 * download and resumeDownloads add ids, while pauseDownloads and removeDownloads take them out.
 * completeDownload removes a finished id. Each of these then updates activeId under the static
 * lock and sends the service an intent: action 0 starts an id, action 1 pauses the active one.
 * activeId is -1 while nothing is handed off, which lets the next queued id start. Row changes go
 * through AudioDao, and list screens are told through broadcasts.
 */
package com.tortemex.pandastory.download;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;

import com.tortemex.pandastory.R;
import com.tortemex.pandastory.delete.AudioDao;
import com.tortemex.pandastory.model.DemandAudio;
import com.tortemex.pandastory.util.ToastUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class DownloadManager {

    private static DownloadManager instance;
    private final DownloadQueue queue;

    private DownloadManager() {
        queue = new DownloadQueue();
    }

    /**
     * Lazily creates the singleton and stamps lastAccessTime on every call. It is synchronized so
     * that two threads cannot each create one.
     */
    public static synchronized DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }
        instance.lastAccessTime = System.currentTimeMillis();
        return instance;
    }

    /**
     * The finished id leaves the queue, and the new head, if there is one, becomes activeId and is
     * sent to the service. With an empty queue activeId becomes -1, so the next enqueue or resume
     * starts its own id.
     */
    public static void completeDownload(Context c, int downloadId) {
        DownloadQueue queue = DownloadManager.getInstance().getQueue();
        queue.remove(downloadId);
        synchronized (lock) {
            activeId = queue.firstId();
            if (activeId != -1) {
                sendServiceAction(c, 0, activeId);
            }
        }
    }

    /**
     * Action 0 asks the service to start downloadId and action 1 to pause it; the id travels as a
     * long extra.
     */
    private static void sendServiceAction(Context c, int action, long downloadId) {
        Intent intent = new Intent(c, DownloadService.class);
        intent.putExtra("download_action", action);
        intent.putExtra("download_id", downloadId);
        c.startService(intent);
    }

    /**
     * The row is saved first, and the id is queued only when req.downloadId is not -1 afterwards.
     * The queue head is started only when no id is active, so a new request waits behind a running
     * one.
     */
    private static void enqueue(Context c, DownloadRequest req, String title) {
        DownloadQueue queue = DownloadManager.getInstance().getQueue();
        AudioDao.saveAudio(req);
        Intent downloadIntent = new Intent("action_add_download");
        c.sendBroadcast(downloadIntent);
        DownloadService.downloadEnabled = true;
        if (req.downloadId != -1) {
            queue.add(req.downloadId);
            synchronized (lock) {
                if (activeId == -1) {
                    activeId = queue.firstId();
                    if (activeId != -1) {
                        sendServiceAction(c, 0, activeId);
                    }
                }
            }
        }
    }

    public static void removeDownloads(Context c, int... ids) {
        deleteDownloads(c, ids);
    }

    private static final Target noOpCallback = new Target() {
        @Override
        public void onPrepareLoad(Drawable drawable) {
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {

        }

        @Override
        public void onBitmapFailed(Drawable drawable) {
        }
    };

    /**
     * Guards activeId across all the static entry points; it is a separate object from
     * DownloadQueue's own lock.
     */
    private static final byte[] lock = new byte[0];
    /**
     * Id currently handed to DownloadService, or -1 when none; as a boxed Long it is unboxed when
     * compared with int ids.
     */
    private static Long activeId = -1L;

    /**
     * Returns false for a null audio, or for an empty download URL after showing a toast.
     * Otherwise it marks the audio with status 190 before saving and queueing it.
     */
    public static boolean download(Context c, DemandAudio a, String title) {
        boolean result = false;
        if (a != null) {
            if (TextUtils.isEmpty(a.getDownloadUrl())) {
                ToastUtils.show(c, "下载地址为空,下载失败");
            } else {
                a.setDownloadStatus(190);
                enqueue(c, new DownloadRequest(a), title);
                result = true;
            }
        }
        return result;
    }

    private DownloadQueue getQueue() {
        return queue;
    }

    public static class DownloadRequest {

        public final int initialId = -1;
        public int downloadId;
        public DemandAudio audio;
        public Uri uri;

        /**
         * A URL that Uri.parse cannot handle leaves uri null and is only logged.
         */
        private void setAudio(DemandAudio a) {
            audio = a;
            try {
                uri = Uri.parse(a.getDownloadUrl());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public DownloadRequest(DemandAudio a) {
            setAudio(a);
        }

    }

    /**
     * Writes control 1 and status 193 to the rows and drops the ids from the queue. If the active
     * id is among them, the service is told to pause it and activeId is cleared. No other queued
     * id is started here; that waits for the next enqueue or resume.
     */
    public static void pauseDownloads(Context c, int... ids) {
        if (ids != null && ids.length != 0) {
            DownloadManager m = DownloadManager.getInstance();
            DownloadQueue q = m.getQueue();
            ContentValues values = new ContentValues();
            values.put("control", 1);
            values.put("downloadStatus", 193);
            if (ids.length == 1) {

                AudioDao.updateAudio(ids[0], values, null, null);
            } else {
                AudioDao.updateAudios(ids, values, null, null);
            }
            q.removeAll(ids);
            synchronized (lock) {
                boolean contain = false;
                for (int i : ids) {
                    if (i == activeId) {
                        contain = true;
                        break;
                    }
                }
                if (contain) {
                    sendServiceAction(c, 1, activeId);
                    activeId = -1L;
                }
            }
            Intent pauseIntent = new Intent("update");
            c.sendBroadcast(pauseIntent);
        }
    }

    /**
     * Maps a download status to a display category.
     */
    public int getStatusCategory(int status) {
        int category;
        switch (status) {
            case 190:
                category = 1;
                break;
            case 192:
                category = 0;
                break;
            case 193:
            case 194:
            case 195:
            case 196:
                category = 2;
                break;
            case 200:
                category = 3;
                break;
            default:
                category = 4;
                break;
        }
        return category;
    }

    public long lastAccessTime;

    /**
     * Resumes the given downloads and starts the first queued one if none is active.
     */
    public static void resumeDownloads(Context c, int... ids) {
        if (ids == null || ids.length == 0) {
            return;
        }
        DownloadManager m = DownloadManager.getInstance();
        DownloadQueue q = m.getQueue();
        ContentValues values = new ContentValues();
        values.put("control", 0);
        values.put("downloadStatus", 190);
        if (ids.length == 1) {

            AudioDao.updateAudio(ids[0], values, null, null);
        } else {
            AudioDao.updateAudios(ids, values, null, null);
        }
        q.addAll(ids);
        synchronized (lock) {
            if (activeId == -1) {
                activeId = q.firstId();
                if (activeId != -1) {
                    sendServiceAction(c, 0, activeId);
                }
            }
        }
        c.sendBroadcast(new Intent("update"));
    }

    /**
     * The ids leave the queue, and any active one gets a pause request, before the rows are
     * deleted.
     */
    private static void deleteDownloads(Context c, int[] ids) {
        if (ids == null || ids.length == 0) {
            return;
        }
        DownloadManager m = DownloadManager.getInstance();
        DownloadQueue q = m.getQueue();
        if (ids.length == 1) {
            q.remove(ids[0]);
        } else {
            q.removeAll(ids);
        }
        synchronized (lock) {
            boolean contain = false;
            for (int i : ids) {
                if (i == activeId) {
                    contain = true;
                    break;
                }
            }
            if (contain) {
                sendServiceAction(c, 1, activeId);
                activeId = -1L;
            }
        }
        if (ids.length == 1) {
            AudioDao.deleteById(ids[0]);
        } else {
            AudioDao.deleteAudios(ids);
        }
    }

    /**
     * Example: 404 or 503 map to NETWORK_ERROR, 198 maps to INSUFFICIENT_SPACE_ERROR, and 488, 490
     * or 200 fall through to download_retry.
     */
    public int getErrorStringRes(int statusCode) {
        int msg;
        // 网络或服务器问题
        if (400 <= statusCode && statusCode < 488 || 500 <= statusCode && statusCode < 600) {
            msg = R.string.NETWORK_ERROR;
        } else {
            switch (statusCode) {
                case 198:
                    msg = R.string.INSUFFICIENT_SPACE_ERROR;
                    break;
                default:
                    msg = R.string.download_retry;
                    break;
            }
        }

        return msg;
    }

}

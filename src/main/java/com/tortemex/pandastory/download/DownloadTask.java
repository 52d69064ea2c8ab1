/*
 * Runs one download as a Runnable: run lowers the thread priority and calls execute, which skips
 * rows already stored with status 200. Otherwise execute holds a partial wake lock while
 * downloadFile gets a target file from StorageManager, resumes from the file's existing length
 * with an HTTP Range request, and streams the body to disk. Progress, totals and results are
 * written to the audio row through AudioDao and announced by host broadcasts. pause() can
 * interrupt from another thread through a volatile flag that the copy loop checks after every
 * chunk, and past the stored-status check every outcome ends in saveState and an "update_finish"
 * broadcast.
 */
package com.tortemex.pandastory.download;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.os.Process;
import android.os.SystemClock;
import android.os.WorkSource;
import android.text.TextUtils;

import com.tortemex.pandastory.delete.AudioDao;
import com.tortemex.pandastory.util.ActivityStack;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

class DownloadTask implements Runnable {

    private final Context context;
    /**
     * Created in execute and released in its finally block, so it is held only for the length of
     * one run.
     */
    PowerManager.WakeLock wakeLock = null;
    private final DownloadHost host;
    /**
     * Sent as the "_id" extra on every broadcast and used to look up the stored status; database
     * updates are keyed by rowId instead.
     */
    public int downloadId;
    /**
     * Copied from the info's filePath; downloadFile passes this field to prepareTargetFile to name
     * the local file, and saveState compares it with state.url.
     */
    public String url;
    /**
     * Row key for every AudioDao.updateAudio call made by this task.
     */
    private int rowId;
    private final StorageManager storage;
    /**
     * Volatile so that a pause() from another thread is seen by the copy loop without extra
     * locking.
     */
    private volatile boolean paused = false;
    /**
     * The info this task downloads; each task keeps its own.
     */
    public DownloadInfo currentInfo = null;
    private volatile boolean stopped;
    /**
     * Result reported at the end: 193 from pause, 491 as execute's default, a
     * StopRequestException's own code, or 200 when the byte count matches.
     */
    int finalStatus;

    /**
     * Reads identifiers straight from downloadInfo, so it must not be null; construction also
     * clears the static DownloadService.downloadEnabled flag.
     */
    public DownloadTask(Context context, DownloadHost host, DownloadInfo downloadInfo, StorageManager storage) {
        this.context = context;
        this.host = host;
        currentInfo = downloadInfo;
        downloadId = currentInfo.downloadId;
        url = currentInfo.filePath;
        rowId = currentInfo.getDownloadId();
        paused = false;
        DownloadService.downloadEnabled = false;
        this.storage = storage;
    }

    private String extractFileName(String url) {
        String extract = "";
        if (!TextUtils.isEmpty(url)) {
            int lastIndexOf = url.lastIndexOf("/");
            // With no slash, lastIndexOf is -1 and the whole string is the name.
            extract = url.substring(lastIndexOf + 1, url.length());
        }
        // An empty name (a url ending in "/") names no file: null makes checkDestination refuse it.
        return TextUtils.isEmpty(extract) ? null : extract;
    }

    /**
     * Returns without changing finalStatus when state.url is null or no target path comes back; a
     * 200 status is set only after a full copy.
     */
    public void downloadFile(DownloadState state) throws StopRequestException {
        String filePath;
        HttpURLConnection conn = null;
        int responseCode;
        InputStream in = null;
        RandomAccessFile out = null;
        if (state.url != null) {
            // state.contentLength is still -1 at this point, so prepareTargetFile clamps it to 0
            // and the free-space check is skipped; directory or file creation can still throw 492.
            state.filePath = prepareTargetFile(url, state.contentLength, storage);
            if (!TextUtils.isEmpty(state.filePath)) {
                filePath = state.filePath;
                File targetFile = new File(filePath);
                int downloadedLength = 0;
                try {
                    // createTargetFile has already created the file, so createNewFile normally
                    // returns false and the resume offset becomes the file's size: 0 for a new
                    // file, or the bytes left by an earlier partial run.
                    boolean isFileCreated = targetFile.createNewFile();
                    if(!isFileCreated){
                        downloadedLength = (int)targetFile.length();
                    }
                }catch(IOException e){

                }
                try {
                    // A pause before connecting skips the request entirely, and execute reports
                    // the 193 set by pause().
                    if (!paused) {
                        URL url = new URL(state.url);
                        conn = (HttpURLConnection) url.openConnection();
                        conn.setConnectTimeout(10000);
                        conn.setReadTimeout(10000);
                        // Asking for an unencoded body keeps Content-Length and the resume offsets
                        // counting the same bytes that land on disk.
                        conn.setRequestProperty("Accept-Encoding", "identity");
                        conn.setRequestMethod("GET");
                        if (downloadedLength > 0) {
                            // For example, 1000 bytes on disk sends "bytes=1000-", asking only for
                            // the rest.
                            conn.addRequestProperty("Range", "bytes=" + downloadedLength + "-");
                        }
                        responseCode = conn.getResponseCode();
                        if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_PARTIAL) {
                            in = conn.getInputStream();
                            // A 200 answer carries the whole body, so writing starts again from 0.
                            if (responseCode == HttpURLConnection.HTTP_OK) {
                                downloadedLength = 0;
                            }
                        } else {
                            // Any other code returns with finalStatus unchanged (491 unless
                            // paused); for codes above 300 the partial file is also deleted, so
                            // the next attempt starts from 0.
                            if (responseCode > 300 && targetFile.exists()) {
                                targetFile.delete();
                            }
                            return;
                        }
                        if (paused) {
                            return;
                        }
                        // With a range request, Content-Length counts only the remaining bytes.
                        // For example, 1000 bytes already on disk plus a 500-byte reply gives a
                        // total of 1500. If the header is missing (-1), the total stays unknown (-1).
                        state.contentLength = conn.getContentLength();
                        long contentLength = state.contentLength == -1 ? -1 : state.contentLength + downloadedLength;
                        state.totalBytes = contentLength;
                        currentInfo.totalBytes = contentLength;
                        reportTotal(state);
                        // "rw" opens the existing file without truncating it, so bytes kept for a
                        // resume stay in place before the seek offset.
                        out = new RandomAccessFile(targetFile, "rw");
                        // Writing starts at the resume offset, which is 0 after a plain 200 answer.
                        out.seek(downloadedLength);
                        byte[] b = new byte[4096];
                        int len;
                        // A pause ends the loop only after the current chunk has been written and
                        // counted.
                        while ((len = in.read(b)) != -1) {
                            out.write(b, 0, len);
                            downloadedLength += len;
                            state.currentBytes = downloadedLength;
                            updateProgress(state);
                            if (paused) {
                                break;
                            }
                        }
                        // Success is recorded only when the byte count exactly matches the
                        // computed total, or when the total is unknown and the body has ended.
                        // Otherwise finalStatus keeps the 491 set in execute.
                        if (downloadedLength > 0 && (downloadedLength == state.totalBytes || state.totalBytes == -1)) {
                            finalStatus = 200;
                        }
                        // If the loop was paused, this throw replaces any 200 just set, and
                        // saveProgress is skipped.
                        if (paused) {
                            throw new StopRequestException(193, "download paused by owner");
                        }
                        // Reached only after an unpaused, completed copy.
                        saveProgress(state);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    throw new StopRequestException(193, "download paused by owner");
                } finally {
                    try {
                        if (in != null) {
                            in.close();
                        }
                        if (out != null) {
                            out.close();
                        }
                        if (conn != null) {
                            conn.disconnect();
                        }
                    } catch (Exception e) {

                    }
                }
            }
        }
    }

    /**
     * Steps run in this order: ensure the directory, derive the name, check space, then create the
     * empty file whose full path is returned. A negative size (unknown, -1) becomes 0, and
     * ensureSpace then skips its mount and space checks.
     */
    private String prepareTargetFile(String fileName, long totalBytes, StorageManager storage) throws StopRequestException {
        if (totalBytes < 0) {
            totalBytes = 0;
        }
        File parent = storage.ensureDownloadDir();
        String fileDestination = extractFileName(fileName);
        storage.checkDestination(fileDestination, totalBytes);
        return createTargetFile(fileDestination, parent);
    }

    private String createTargetFile(String fileDestination, File parent) throws StopRequestException {
        String absolutePath = parent.getPath() + "/" + fileDestination;
        File file = new File(absolutePath);
        try {
            file.createNewFile();
        } catch (IOException e) {
            throw new StopRequestException(492, "Failed to create target file " + absolutePath, e);
        }
        return absolutePath;
    }

    /**
     * Only for results in 400–599, it re-reads currentBytes from the file on disk; for example, a
     * run that fails after writing 3000 bytes gets 3000.
     */
    private void refreshLength(DownloadState state, int status) {
        if (state.filePath != null) {
            if (DownloadStatus.StatusChecks.isErrorStatus(status)) {
                File targetFile = new File(state.filePath);
                state.currentBytes = targetFile.length();
            }
        }
    }

    private void execute() {
        if (currentInfo == null) {
            return;
        }
        //check if the file has been download
        int storedStatus =  DownloadInfo.queryStatus(downloadId);
        // An already finished row gets an immediate "update_finish" that carries its title; no
        // wake lock, state or download is created.
        if(storedStatus == 200){
            Intent intent = new Intent("update_finish");
            intent.putExtra("downloadStatus", 200);
            intent.putExtra("_id", downloadId);
            intent.putExtra("title",currentInfo.title);
            host.sendIntent(intent);
            return;
        }
        DownloadState state = new DownloadState(currentInfo);
        // The default result: if downloadFile returns early without reaching the full length, 491
        // is reported; a task paused before it ran keeps the 193 that pause() set.
        finalStatus = paused ? 193 : 491;
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        try {
            // The partial wake lock keeps the CPU running for the transfer while the screen is
            // off; the empty WorkSource is set before acquire.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DownloadManager");
            wakeLock.setWorkSource(new WorkSource());
            wakeLock.acquire();
            NetworkInfo networkInfo = host.getActiveNetwork();
            // With no active network, networkType keeps its default TYPE_WIFI.
            if (networkInfo != null) {
                state.networkType = networkInfo.getType();
            }
            downloadFile(state);
        } catch (StopRequestException e) {
            e.printStackTrace();
            finalStatus = e.getFinalStatus();
        } catch (Throwable t) {
            t.printStackTrace();
            finalStatus = 491;
        } finally {
            // Null when newWakeLock was never reached, for example when no PowerManager was
            // returned.
            if (wakeLock != null) {
                wakeLock.release();
            }
            // Runs for every outcome past the stored-status check, so the row and listeners always
            // learn the final code.
            refreshLength(state,finalStatus);
            notifyFinished(state,finalStatus);
            try {
                // "com.download.checkMemorysize" is broadcast through the context, not the host,
                // and only while at least one activity is on the stack. Failures here are logged
                // so they cannot escape run().
                ArrayList<Activity> list = ActivityStack.getInstance().getActivities();
                if (null != list && list.size() > 0) {
                    Intent intent = new Intent("com.download.checkMemorysize");
                    context.sendBroadcast(intent);
                }
            }catch (Exception exception){
                exception.printStackTrace();
            }
        }
    }

    /**
     * Can be called while run() is in progress; downloadFile checks the flag before connecting,
     * after the response and after each written chunk.
     */
    public void pause() {
        finalStatus = 193;
        paused = true;
    }

    /**
     * Speed is sampled at most once every 500 ms and smoothed as three parts old to one part new;
     * for example, an old 800 B/s and a sample of 1200 B/s give (2400 + 1200) / 4 = 900.
     */
    private void updateProgress(DownloadState state) {
        final long now = SystemClock.elapsedRealtime();
        final long sampleDelta = now - state.lastSpeedTime;
        if (sampleDelta > 500) {
            // Bytes since the last sample times 1000, divided by the elapsed milliseconds; for
            // example, 3000 bytes in 600 ms gives 5000 B/s.
            final long sampleSpeed = ((state.currentBytes - state.lastSpeedBytes) * 1000)
                    / sampleDelta;
            if (state.speedBytes == 0) {
                state.speedBytes = sampleSpeed;
            } else {
                state.speedBytes = ((state.speedBytes * 3) + sampleSpeed) / 4;
            }
            state.lastSpeedTime = now;
            state.lastSpeedBytes = state.currentBytes;
        }
        // Both limits must be passed: more than 4096 bytes and more than 1500 ms since the last
        // write. For example, 10000 new bytes after 2 s triggers a write, but after 1 s it does
        // not. Each write marks the row 192 and sends "update_progress".
        if ((state.currentBytes - state.lastDbBytes) > 4096
                && (now - state.lastDbTime) > 1500) {
            ContentValues values = new ContentValues();
            values.put("downloadStatus", 192);
            values.put("currentBytes", state.currentBytes);
            AudioDao.updateAudio(rowId, values, null, null);
            state.lastDbBytes = state.currentBytes;
            state.lastDbTime = now;
            final Intent intent = new Intent("update_progress");
            intent.putExtra("_id", downloadId);
            intent.putExtra("currentBytes", state.currentBytes);
            host.sendIntent(intent);
        }
    }

    /**
     * Persists the final status first, then broadcasts it with the id, whatever the code is.
     */
    private void notifyFinished(DownloadState state, int finalStatus) {
        saveState(state,finalStatus);
        if (DownloadStatus.StatusChecks.isTerminal(finalStatus)) {

        }
        final Intent intent = new Intent("update_finish");
        intent.putExtra("downloadStatus", finalStatus);
        intent.putExtra("_id", downloadId);
        host.sendIntent(intent);
    }

    /**
     * Any state other than OK throws: the two size-related states give 196 and every other state
     * gives 195, with the state's name as the message.
     */
    private void checkNetwork() throws StopRequestException {
        stopped = false;
        if (currentInfo == null)
            return;
        final DownloadInfo.NetworkState state = currentInfo.getNetworkState();

        if (state != DownloadInfo.NetworkState.OK) {
            int status = 195;
            if (state == DownloadInfo.NetworkState.UNUSABLE_DUE_TO_SIZE
                    || state == DownloadInfo.NetworkState.RECOMMENDED_UNUSABLE_DUE_TO_SIZE) {
                status = 196;
            }
            throw new StopRequestException(status, state.name());
        }
    }

    /**
     * When the server sent no length, the final count also becomes totalBytes; for example, 7340
     * bytes read stores 7340 in both.
     */
    private void saveProgress(DownloadState state) {
        if (currentInfo == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("currentBytes", state.currentBytes);
        if (state.contentLength == -1) {
            values.put("totalBytes", state.currentBytes);
        }
        AudioDao.updateAudio(rowId, values, null, null);
    }

    /**
     * filePath is written only when state.url differs from the task's url, and TextUtils.equals
     * counts two nulls as equal. lastModify takes the host's current time.
     */
    private void saveState(DownloadState state, int finalStatus) {
        final ContentValues values = new ContentValues();
        values.put("downloadStatus", finalStatus);
        values.put("downloadPath",state.filePath);
        values.put("lastModify",host.currentTime());
        if (!TextUtils.equals(url,state.url)){
            values.put("filePath",state.url);
        }
        AudioDao.updateAudio(rowId,values,null,null);
    }

    /**
     * Resets currentBytes to 0, saves the total and path, and broadcasts "update_total" before
     * running checkNetwork. A network-state refusal therefore stops the task after the total is
     * known but before any body byte is written.
     */
    private void reportTotal(DownloadState state) throws StopRequestException {
        state.currentBytes = 0;
        saveTotalBytes(state);
        final Intent intent = new Intent("update_total");
        intent.putExtra("totalBytes", state.totalBytes);
        intent.putExtra("_id", downloadId);
        host.sendIntent(intent);
        checkNetwork();
    }

    /**
     * Writes currentInfo.totalBytes, which downloadFile sets to the same value as state.totalBytes
     * just before; it is -1 when the length is unknown.
     */
    private void saveTotalBytes(DownloadState state) {
        final ContentValues values = new ContentValues();
        values.put("downloadPath", state.filePath);
        values.put("totalBytes", currentInfo.totalBytes);
        AudioDao.updateAudio(rowId, values, null, null);
    }

    @Override
    public void run() {
        // Background priority keeps the transfer from competing with foreground work; all
        // downloading and reporting then happen in execute.
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        execute();
    }

    /**
     * Holds the mutable progress for one run, seeded from the DownloadInfo. url comes from
     * info.filePath and is the address requested, while filePath comes from info.downloadPath and
     * is the local file; -1 means an unknown length.
     */
    static class DownloadState {
        public String url;
        public String filePath;
        public boolean dirty = false;
        public long totalBytes = -1;
        public long currentBytes = 0;
        /**
         * Sampling markers for updateProgress; the two time fields hold elapsedRealtime
         * milliseconds and start at 0, so the first check always passes the time limit.
         */
        public long speedBytes;
        public long lastSpeedTime;
        public long lastSpeedBytes;
        public boolean finished = false;
        public long lastDbBytes = 0;
        public long lastDbTime = 0;
        public int networkType = ConnectivityManager.TYPE_WIFI;
        /**
         * The last response's raw Content-Length, which counts only the remaining bytes when
         * resuming; totalBytes adds the resume offset to it.
         */
        public long contentLength = -1;

        public DownloadState(DownloadInfo info) {
            url = info.filePath;
            filePath = info.downloadPath;
            totalBytes = info.totalBytes;
            currentBytes = info.currentBytes;
        }
    }
}

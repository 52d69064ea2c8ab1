package com.tortemex.pandastory.download;

import static org.junit.Assert.*;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.os.Environment;

import com.tortemex.pandastory.AppHost;
import com.tortemex.pandastory.R;
import com.tortemex.pandastory.db.DatabaseManager;
import com.tortemex.pandastory.delete.AudioDao;
import com.tortemex.pandastory.model.Audio;
import com.tortemex.pandastory.model.AudioStream;
import com.tortemex.pandastory.model.DemandAudio;

import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DownloadRulesTest {

    @Rule
    public final AppHost host = new AppHost();
    private NetworkInfo net;
    /**
     * net stays null until a test sets it, so getActiveNetwork answers null; the clock is fixed at
     * 0 and sent intents are dropped.
     */
    private final DownloadHost netHost = new DownloadHost() {
        public long currentTime() { return 0; }
        public void sendIntent(Intent intent) { }
        public NetworkInfo getActiveNetwork() { return net; }
    };

    /**
     * Stream URLs are built from this when saving, so it must point at the server before save
     * runs.
     */
    private String base = "http://h";

    /**
     * Returns the new row id; saving an audio id that is already stored returns 0, yet its status
     * is still updated.
     */
    private int save(int id, int status) {
        DemandAudio a = new DemandAudio();
        a.setId(id);
        a.setDownloadStatus(status);
        a.setDownloadPath("/p" + id);
        AudioStream s = new AudioStream();
        s.setFilePath(base + "/a/" + id + ".mp3");
        a.setAudiolist(Collections.singletonList(s));
        DownloadManager.DownloadRequest r = new DownloadManager.DownloadRequest(a);
        AudioDao.saveAudio(r);
        return r.downloadId;
    }

    private static int[] ids(ArrayList<Audio> audios) {
        return audios.stream().mapToInt(Audio::getId).toArray();
    }

    @Test
    public void statusCategoriesAndErrorStrings() {
        DownloadManager m = DownloadManager.getInstance();
        int[] status = {190, 192, 193, 196, 200, 191, 197};
        int[] category = {1, 0, 2, 2, 3, 4, 4};
        for (int i = 0; i < status.length; i++) {
            assertEquals(category[i], m.getStatusCategory(status[i]));
        }
        // 400 to 599 map to the network error, except 488, which asks for a retry like 600 and
        // 199.
        assertEquals(R.string.NETWORK_ERROR, m.getErrorStringRes(400));
        assertEquals(R.string.NETWORK_ERROR, m.getErrorStringRes(599));
        assertEquals(R.string.download_retry, m.getErrorStringRes(488));
        assertEquals(R.string.download_retry, m.getErrorStringRes(600));
        assertEquals(R.string.INSUFFICIENT_SPACE_ERROR, m.getErrorStringRes(198));
        assertEquals(R.string.download_retry, m.getErrorStringRes(199));
    }

    @Test
    public void queueKeepsOldestFirstWithoutDuplicates() {
        DownloadQueue q = new DownloadQueue();
        assertEquals(-1, q.firstId());
        // The duplicate 3 and the negative -2 are not queued: once 3 goes, 7 is first, not -2.
        q.addAll(new int[]{3, 0, 3, -2, 7});
        assertFalse(q.add(7));
        assertTrue(q.remove(0));
        assertEquals(3, q.firstId());
        q.remove(3);
        assertEquals(7, q.firstId());
        q.remove(7);
        assertEquals(-1, q.firstId());
    }

    @Test
    public void audioDaoSavesAndQueriesByStatus() {
        int row1 = save(1, 200);
        save(2, 192);
        save(3, 200);
        assertEquals(0, save(2, 193));
        // Finished audios come newest saved first: 3 before 1.
        assertArrayEquals(new int[]{3, 1}, ids(AudioDao.getFinishedAudios()));
        ArrayList<Audio> unfinished = AudioDao.getUnfinishedAudios();
        assertArrayEquals(new int[]{2}, ids(unfinished));
        assertEquals(193, ((DemandAudio) unfinished.get(0)).getDownloadStatus());
        ContentValues v = new ContentValues();
        v.put("title", "x");
        // The row id and the selection must both match: a selection matching every row still
        // updates only this one, and one the row fails updates none.
        assertEquals(1, AudioDao.updateAudio(row1, v, "id > ? OR id > ?", new String[]{"0", "0"}));
        assertEquals(0, AudioDao.updateAudio(row1, v, "downloadStatus = ?", new String[]{"193"}));
        assertTrue(AudioDao.isFinished(1));
        assertFalse(AudioDao.isFinished(2));
        assertEquals("/p1", AudioDao.getFinishedDownloadPath(1));
        assertNull(AudioDao.getFinishedDownloadPath(2));
    }

    @Test
    public void failedOpenIsTriedAgain() {
        // A directory at the database path makes the open fail; once it is gone, the next open
        // must succeed, so the failure must not stick.
        File file = host.app.getDatabasePath("pandastory.db");
        assertTrue(file.mkdirs());
        ContentValues v = new ContentValues();
        v.put("title", "x");
        try {
            AudioDao.updateAudios(new int[]{1}, v, null, null);
        } catch (RuntimeException e) {
            // The open failed, so this update cannot run.
        }
        assertTrue(file.delete());
        assertTrue(save(1, 200) > 0);
        assertTrue(AudioDao.isFinished(1));
    }

    /**
     * Writes the fields, then reads the row back as a DownloadInfo bound to the fake network host.
     */
    private DownloadInfo info(int row, int status, int control, int allowed) {
        ContentValues v = new ContentValues();
        v.put("downloadStatus", status);
        v.put("control", control);
        v.put("allowedNetworkTypes", allowed);
        AudioDao.updateAudio(row, v, null, null);
        Cursor c = AudioDao.queryAudio(row, null, null, null, null);
        c.moveToFirst();
        DownloadInfo info = new DownloadInfo.DownloadInfoReader(c).createInfo(host.app, netHost, null);
        c.close();
        DatabaseManager.getInstance().closeDatabase();
        return info;
    }

    @Test
    public void canStartFollowsControlStatusAndNetwork() {
        // Its worker thread never runs the task, so nothing is downloaded.
        ThreadPoolExecutor idle = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), r -> new Thread());
        int row = save(1, 190);
        // Control 1 blocks a start whatever the status.
        assertFalse(info(row, 190, 1, -1).start(idle));
        for (int status : new int[]{0, 190, 192}) {
            assertTrue(info(row, status, 0, -1).start(idle));
        }
        // With net still null, 193 and 195 do not start.
        assertFalse(info(row, 193, 0, -1).start(idle));
        assertFalse(info(row, 195, 0, -1).start(idle));
        net = ShadowNetworkInfo.newInstance(DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, State.DISCONNECTED);
        assertEquals(DownloadInfo.NetworkState.NO_CONNECTION, info(row, 196, 0, -1).getNetworkState());
        net = ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, State.CONNECTED);
        // 195 starts once Wi-Fi is connected; with Wi-Fi up, allowed 2 admits it and allowed 1
        // does not.
        assertTrue(info(row, 195, 0, 2).start(idle));
        assertFalse(info(row, 196, 0, 1).start(idle));
        assertEquals(DownloadInfo.NetworkState.TYPE_DISALLOWED_BY_REQUESTOR, info(row, 196, 0, 1).getNetworkState());
    }

    @Test
    public void storageResolvesTargetAndChecksSpace() throws Exception {
        StorageManager storage = new StorageManager();
        File dir = storage.ensureDownloadDir();
        // The host mounts storage only as a whole; isMounted asks for this path.
        ShadowEnvironment.setExternalStorageState(dir, Environment.MEDIA_MOUNTED);
        // Robolectric's block size is 4096, so 100 blocks are free: 96 blocks fit, and one byte
        // more stops with 198, keeping 4 blocks back.
        ShadowStatFs.registerStats(dir, 100, 100, 100);
        // The file is named after the URL's last segment and created by resolving.
        String path = storage.resolveTargetPath("http://h/a/x.mp3", 96 * 4096);
        assertEquals(new File(dir, "x.mp3"), new File(path));
        assertTrue(new File(path).isFile());
        assertEquals(new File(dir, "z.mp3"), new File(storage.resolveTargetPath("z.mp3", 0)));
        assertStop(198, storage, 96 * 4096 + 1);
        ShadowEnvironment.setExternalStorageState(dir, Environment.MEDIA_UNMOUNTED);
        // Unmounted storage stops with 199 even for one byte.
        assertStop(199, storage, 1);
    }

    @Test
    public void taskDownloadsItsOwnUrlWholeAndKeepsAPause() throws Exception {
        // Answers 200 with its own path as a body of unknown length, whatever the Range asks.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            ex.sendResponseHeaders(200, 0);
            ex.getResponseBody().write(ex.getRequestURI().getPath().getBytes());
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        net = ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, State.CONNECTED);
        StorageManager storage = new StorageManager();
        File partial = new File(storage.ensureDownloadDir(), "1.mp3");
        ShadowEnvironment.setExternalStorageState(partial.getParentFile(), Environment.MEDIA_MOUNTED);
        // A stale partial file: the server ignores Range and answers 200, so the task must replace
        // these bytes, not append to them.
        Files.write(partial.toPath(), "old".getBytes());
        int row = save(2, 190);
        DownloadTask first = new DownloadTask(host.app, netHost, info(save(1, 190), 192, 0, -1), storage);
        DownloadTask paused = new DownloadTask(host.app, netHost, info(row, 192, 0, -1), storage);
        first.run();
        // Paused before it runs, this task must end in status 193.
        paused.pause();
        paused.run();
        server.stop(0);
        assertEquals("/a/1.mp3", new String(Files.readAllBytes(partial.toPath())));
        assertTrue(AudioDao.isFinished(1));
        assertEquals(193, DownloadInfo.queryStatus(row));
    }

    private static void assertStop(int status, StorageManager storage, long size) {
        try {
            storage.resolveTargetPath("http://h/a/y.mp3", size);
            fail();
        } catch (StopRequestException e) {
            assertEquals(status, e.getFinalStatus());
        }
    }
}

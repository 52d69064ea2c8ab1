/*
 * Tests downloading from end to end. It covers queueing tracks from the player's download button,
 * the stored files and the broadcasts that follow, and the two-tab download list screen. It also
 * covers local playback of stored tracks and pausing, resuming and deleting queued items. Helpers
 * read the live playlist through host.player() and find a track's stored file by id in the
 * external music directory. They drive ListViews by building rows from the adapter and firing item
 * clicks. Background work is awaited with host.waitFor, and AudioDao is queried directly for the
 * stored download state.
 */
package com.tortemex.pandastory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.tortemex.pandastory.activity.PlayerActivity;
import com.tortemex.pandastory.activity.ProgramListActivity;
import com.tortemex.pandastory.delete.AudioDao;
import com.tortemex.pandastory.download.DownloadManager;
import com.tortemex.pandastory.fragment.DownloadedFragment;
import com.tortemex.pandastory.fragment.DownloadingFragment;
import com.tortemex.pandastory.mediaplayer.PlayList;
import com.tortemex.pandastory.model.DemandAudio;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DownloadJobsTest {

    @Rule
    public final AppHost host = new AppHost();


    /**
     * Looked up on every call rather than cached, since the player's playlist can be replaced,
     * e.g. when switching between online and native play.
     */
    private PlayList list() {
        return host.player().getPlayList();
    }

    /**
     * Downloads are expected as <id>.wav in the app's external music directory, e.g. stored(101)
     * is 101.wav; the tests check its length and its removal on delete.
     */
    private File stored(int id) {
        return new File(host.app.getExternalFilesDir(Environment.DIRECTORY_MUSIC), id + ".wav");
    }

    /**
     * Compares with the latest toast only, so it must follow directly after the action that should
     * raise it.
     */
    private void assertToast(int res) {
        assertEquals(host.app.getString(res), ShadowToast.getTextOfLatestToast());
    }

    /** Next track, then its download from the player's button. */
    private void nextAndDownload(PlayerActivity activity, int id) throws Exception {
        activity.findViewById(R.id.player_controller_next).performClick();
        // Waits until the new track is current and at status 2 before tapping download, so the
        // button acts on that track and not the previous one.
        host.waitFor("playing " + id, () -> list().getPlayAudio().getId() == id && host.player().getPlayerStatus() == 2);
        activity.findViewById(R.id.player_controller_download).performClick();
        // This wait is the sync point with the background download; it ends once AudioDao records
        // the id as finished.
        host.waitFor("downloaded " + id, () -> AudioDao.isFinished(id));
    }

    private ProgramListActivity openList(View button) {
        // Idling after the click lets the started ProgramListActivity be created before it is
        // looked up; the lookup gives null if none opened.
        button.performClick();
        host.idle();
        return host.activity(ProgramListActivity.class);
    }

    private ListView rows(Activity activity, int id, int count) throws Exception {
        ListView list = activity.findViewById(id);
        // Waits for exactly count rows, so it also serves as a wait for a reload, even down to
        // zero rows; the ListView is found once, so it must already be inflated.
        host.waitFor(count + " rows", () -> list.getAdapter().getCount() == count);
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static View row(ListView list, int i) {
        // Builds a fresh row from the adapter instead of reading a ListView child, so no layout
        // pass is needed; the row shows adapter state at the moment of the call.
        return list.getAdapter().getView(i, null, list);
    }

    private static void tap(ListView list, int i) {
        // Fires the item-click listener with the position and the adapter's item id, as a real tap
        // on row i would.
        list.performItemClick(row(list, i), i, list.getAdapter().getItemId(i));
    }

    @Test
    public void downloadButtonQueuesAndDownloadsAudios() throws Exception {
        PlayerActivity activity = host.openPlayer();
        View button = activity.findViewById(R.id.player_controller_download);
        host.setNetwork(null);
        // With no network the button only toasts the network error.
        button.performClick();
        assertToast(R.string.NETWORK_ERROR);
        host.setNetwork(ConnectivityManager.TYPE_WIFI);
        host.advance(1500); // past the 1.5 s throttle of progress broadcasts
        // The first tap queues 101; a second tap while it is pending or running reports it as
        // downloading rather than queuing it twice.
        button.performClick();
        assertToast(R.string.download_queued);
        button.performClick();
        assertToast(R.string.status_downloading);
        // Queues 102 too; 101 is then awaited separately, as nextAndDownload waits only for its
        // own id.
        nextAndDownload(activity, 102);
        host.waitFor("both downloaded", () -> AudioDao.isFinished(101));
        // Sizes fit 44 bytes plus 2000 per second of duration: 101 runs 03:00, so 44 + 180 * 2000
        // = 360044; 102 runs 02:30, so 44 + 150 * 2000 = 300044.
        assertEquals(44 + 180 * 2000, stored(101).length());
        assertEquals(44 + 150 * 2000, stored(102).length());
        boolean total = false, progress = false, finish = false;
        // Scans every broadcast sent during the test; each kind need appear only once, and the
        // total must equal 101's length, 360044.
        for (Intent sent : shadowOf(host.app).getBroadcastIntents()) {
            total |= "update_total".equals(sent.getAction()) && sent.getLongExtra("totalBytes", 0) == 360044;
            progress |= "update_progress".equals(sent.getAction()) && sent.getLongExtra("currentBytes", 0) > 0;
            finish |= "update_finish".equals(sent.getAction()) && sent.getIntExtra("downloadStatus", 0) == 200;
        }
        assertTrue(total && progress && finish);
        // Once the shown track is stored, the button turns selected and the red dot on the
        // downloaded-list icon shows; a further tap only toasts.
        assertTrue(button.isSelected());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.activity_player_downloaded_icon_red_dot).getVisibility());
        button.performClick();
        assertToast(R.string.downloaded);
    }

    @Test
    public void downloadListHasTwoTabsAndClosesToPlayer() throws Exception {
        PlayerActivity activity = host.openPlayer();
        View icon = activity.findViewById(R.id.activity_player_downloaded_icon);
        ProgramListActivity screen = openList(icon);
        ViewGroup tabs = screen.findViewById(R.id.program_list_indicator);
        // Two tabs in a fixed order, backed by a two-page ViewPager.
        assertEquals(2, tabs.getChildCount());
        assertEquals("已下载", ((TextView) tabs.getChildAt(0)).getText().toString());
        assertEquals("下载中", ((TextView) tabs.getChildAt(1)).getText().toString());
        assertEquals(2, ((ViewPager) screen.findViewById(R.id.program_list_viewpager)).getAdapter().getCount());
        // The back-to-home button closes the list screen and leaves the player that opened it.
        screen.findViewById(R.id.program_list_back_to_home).performClick();
        host.idle();
        assertNull(host.activity(ProgramListActivity.class));
        nextAndDownload(activity, 102);
        // With only 102 finished the downloaded tab holds one row; tapping it moves the playlist
        // to native play of that file.
        tap(rows(openList(icon), R.id.downloaded_listview, 1), 0);
        host.waitFor("native play", () -> list().isNativePlay() && host.player().getPlayerStatus() == 2);
        // Back from the native player returns to the list screen below it; back from there
        // restores the online list with 101 current, the sinology tab selected and the category
        // bar shown again.
        activity.onBackPressed();
        host.idle();
        host.activity(ProgramListActivity.class).onBackPressed();
        host.waitFor("online list", () -> list() != null && !list().isNativePlay() && list().getPlayAudio().getId() == 101);
        assertNull(host.activity(ProgramListActivity.class));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.activity_player_category_layout).getVisibility());
        assertTrue(activity.findViewById(R.id.activity_player_sinology_textView).isSelected());
    }

    @Test
    public void downloadedTabListsPlaysLocallyAndDeletes() throws Exception {
        PlayerActivity activity = host.openPlayer();
        // Queues the current track 101 first, then downloads 102 through the helper, so two
        // finished files exist.
        activity.findViewById(R.id.player_controller_download).performClick();
        nextAndDownload(activity, 102);
        host.waitFor("101 downloaded", () -> AudioDao.isFinished(101));
        ListView list = rows(openList(activity.findViewById(R.id.activity_player_downloaded_icon)), R.id.downloaded_listview, 2);
        View first = row(list, 0), second = row(list, 1);
        // Each row reads index, name, size in MB and duration. 0.29MB matches 300044 / (1024 *
        // 1024) ≈ 0.286 for 102, and 0.34MB matches 360044 / (1024 * 1024) ≈ 0.343 for 101.
        assertEquals("1 三字经（二） 0.29MB 02:30", text(first, R.id.iv_audio_logo_textView) + " " + text(first, R.id.adapter_download_audio_name)
                + " " + text(first, R.id.adapter_download_audio_size) + " " + text(first, R.id.adapter_download_audio_duration));
        assertEquals("2 三字经（一） 0.34MB 03:00", text(second, R.id.iv_audio_logo_textView) + " " + text(second, R.id.adapter_download_audio_name)
                + " " + text(second, R.id.adapter_download_audio_size) + " " + text(second, R.id.adapter_download_audio_duration));
        // Only the row of the track now playing, 102, shows the playing marker; the other row's
        // marker is INVISIBLE, so it keeps its space.
        assertEquals(View.VISIBLE, first.findViewById(R.id.player_playing).getVisibility());
        assertEquals(View.INVISIBLE, second.findViewById(R.id.player_playing).getVisibility());
        // Tapping row 1 plays 101 from the local list, where it sits at index 1, and closes the
        // list screen; the category bar is gone in native play.
        tap(list, 1);
        host.waitFor("native play", () -> list().isNativePlay() && list().getPlayAudio().getId() == 101);
        assertEquals(1, list().getPlayIndex());
        assertNull(host.activity(ProgramListActivity.class));
        assertEquals(View.GONE, activity.findViewById(R.id.activity_player_category_layout).getVisibility());
        // In native play the list is reopened from the native-play back button instead of the
        // downloaded icon.
        list = rows(openList(activity.findViewById(R.id.activity_player_native_play_back)), R.id.downloaded_listview, 2);
        // Deleting row 0 removes 102's file and its AudioDao record but leaves 101 finished; rows
        // first waits for the list to shrink to one.
        row(list, 0).findViewById(R.id.downloaded_item_delete).performClick();
        rows(host.activity(ProgramListActivity.class), R.id.downloaded_listview, 1);
        assertFalse(stored(102).exists());
        assertFalse(AudioDao.existsAudio(102));
        assertTrue(AudioDao.isFinished(101));
    }

    @Test
    public void downloadingTabPausesResumesAndDeletes() throws Exception {
        PlayerActivity activity = host.openPlayer();
        ProgramListActivity screen = openList(activity.findViewById(R.id.activity_player_downloaded_icon));
        // Both tabs lose their views while a reload runs, then get new ones.
        FragmentManager fragments = screen.getSupportFragmentManager();
        DownloadingFragment downloading = (DownloadingFragment) fragments.findFragmentByTag("DOWNLOADING_FRAGMENT");
        Fragment downloaded = fragments.findFragmentByTag("DOWNLOADED_FRAGMENT");
        downloading.loadAudioList();
        ((DownloadedFragment) downloaded).loadAudioList();
        // executePendingTransactions runs the detach and the attach at once, and the idle between
        // them lets the started loads finish while neither fragment has a view.
        fragments.beginTransaction().detach(downloading).detach(downloaded).commit();
        fragments.executePendingTransactions();
        host.idle();
        fragments.beginTransaction().attach(downloading).attach(downloaded).commit();
        fragments.executePendingTransactions();
        // The reattached tab has a new ListView, found here after attach, and it starts empty.
        ListView list = rows(screen, R.id.downloading_listView, 0);
        // Two queued downloads whose service start the host has not delivered yet: both pending.
        DownloadManager.download(host.app, (DemandAudio) list().getPlayList().get(0), "");
        DownloadManager.download(host.app, (DemandAudio) list().getPlayList().get(1), "");
        // The reload picks up both pending entries; the loop drives the main looper directly, with
        // 10 ms sleeps for up to 500 rounds (about 5 s), until two rows appear.
        downloading.loadAudioList();
        for (int i = 0; i < 500 && list.getAdapter().getCount() < 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals("三字经（二） 等待下载", text(row(list, 0), R.id.adapter_downloading_name) + " " + text(row(list, 0), R.id.download_status));
        assertEquals("三字经（一） 等待下载", text(row(list, 1), R.id.adapter_downloading_name) + " " + text(row(list, 1), R.id.download_status));
        tap(list, 1);
        // The wait reads the adapter item's download status rather than the row text, which is
        // checked after the clock moves on.
        host.waitFor("paused", () -> list.getAdapter().getCount() == 2 && ((DemandAudio) list.getAdapter().getItem(1)).getDownloadStatus() == 193);
        host.advance(1000); // out of the double-tap window
        assertEquals("已暂停", text(row(list, 1), R.id.download_status));
        assertEquals("等待下载", text(row(list, 0), R.id.download_status));
        // Deleting 102 drops it from the list and from AudioDao; tapping the remaining row resumes
        // 101, which on completion leaves the downloading tab for the downloaded one.
        row(list, 0).findViewById(R.id.downloading_item_delete).performClick();
        rows(screen, R.id.downloading_listView, 1);
        assertFalse(AudioDao.existsAudio(102));
        tap(list, 0);
        rows(screen, R.id.downloading_listView, 0);
        rows(screen, R.id.downloaded_listview, 1);
        assertTrue(AudioDao.isFinished(101));
    }
}

package com.tortemex.pandastory.mediaplayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Parcel;

import com.tortemex.pandastory.AppHost;
import com.tortemex.pandastory.fragment.DownloadedFragment;
import com.tortemex.pandastory.fragment.DownloadingFragment;
import com.tortemex.pandastory.model.Audio;
import com.tortemex.pandastory.model.DemandAudio;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerRulesTest {

    @Rule
    public final AppHost host = new AppHost();
    private PlaybackController player;

    private static PlayList list(int index, int... ids) {
        ArrayList<Audio> audios = new ArrayList<Audio>();
        for (int id : ids) {
            DemandAudio a = new DemandAudio();
            a.setId(id);
            a.setTitle("t" + id);
            audios.add(a);
        }
        return new PlayList(audios, index, false);
    }

    @Test
    public void playListNextPreviousAndEquality() {
        // From index -1 the next audio is the first.
        PlayList pl = list(-1, 1, 2, 3);
        assertEquals(1, pl.getNextAudio().getId());
        pl.setPlayIndex(0);
        // There is no previous at the first index and no next at the last; both give null.
        assertNull(pl.getPreviousAudio());
        pl.setPlayIndex(2);
        assertNull(pl.getNextAudio());
        assertEquals(2, pl.getPreviousAudio().getId());
        // Equality needs the same play index and the same audio ids.
        assertEquals(list(2, 1, 2, 3), pl);
        assertNotEquals(list(1, 1, 2, 3), pl);
        assertNotEquals(list(2, 1, 2, 4), pl);
        Parcel parcel = Parcel.obtain();
        pl.writeToParcel(parcel, 0);
        // Rewind before reading, or the creator reads past the written data.
        parcel.setDataPosition(0);
        PlayList back = PlayList.CREATOR.createFromParcel(parcel);
        assertEquals(pl, back);
        assertEquals("t3", back.getPlayAudio().getTitle());
    }

    /**
     * The getter and the newest status broadcast must agree; this throws if no status broadcast
     * was sent.
     */
    private void assertStatus(int status) {
        assertEquals(status, player.getPlayerStatus());
        List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
        int i = sent.size() - 1;
        while (!"action_player_status_changed_panda_story".equals(sent.get(i).getAction())) {
            i--;
        }
        assertEquals(status, sent.get(i).getIntExtra("key_player_status", -1));
    }

    @Test
    public void statusMovesAndListReplacement() {
        player = new PlaybackController(list(0, 1, 2, 3));
        assertTrue(player.hasNext());
        assertFalse(player.hasPrevious());
        player.play();
        assertStatus(1);
        player.resume();
        assertStatus(2);
        player.pause();
        player.resume();
        player.stop();
        assertStatus(0);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertFalse(ReflectionHelpers.<WifiManager.WifiLock>getField(player, "wifiLock").isHeld());
        player.getPlayList().setPlayIndex(2);
        assertFalse(player.hasNext());
        assertTrue(player.hasPrevious());
        // An empty list is refused and the old three audios stay.
        assertFalse(player.replacePlayList(list(0)));
        assertEquals(3, player.getPlayList().getPlayList().size());
        assertTrue(player.replacePlayList(list(1, 7, 8)));
        // 7 is current although the new list was built with index 1.
        assertEquals(7, player.getCurrentAudio().getId());
    }

    @Test
    public void sizeFormats() throws Exception {
        // formatSize takes kilobytes: 1536/1024 gives 1.50, 1034 rounds to 1.01, 1023 up to 1.00;
        // negatives come back as the bare number.
        assertEquals("1.50MB", DownloadedFragment.formatSize(1536));
        assertEquals("1.01MB", DownloadedFragment.formatSize(1034));
        assertEquals("1.00MB", DownloadedFragment.formatSize(1023));
        assertEquals("-5", DownloadedFragment.formatSize(-5));
        Method mb = DownloadingFragment.class.getDeclaredMethod("formatSizeMb", long.class);
        mb.setAccessible(true);
        // formatSizeMb takes bytes: 1572864/1048576 gives 1.50.
        assertEquals("1.50MB", mb.invoke(null, 1572864L));
        assertEquals("0.00MB", mb.invoke(null, 0L));
    }
}

package com.tortemex.pandastory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.RemoteControlClient;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.tortemex.pandastory.activity.PlayerActivity;
import com.tortemex.pandastory.mediaplayer.AudioPlayService;
import com.tortemex.pandastory.mediaplayer.PlayCommands;
import com.tortemex.pandastory.model.Audio;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Status 2 is where a click on play ends up, and 3 is where pause and each interruption below
 * leave it.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {

    @Rule
    public final AppHost host = new AppHost();

    /**
     * Playing is reached only after the track loads, so wait for status 2 instead of asserting
     * right after the click.
     */
    private PlayerActivity play() throws Exception {
        PlayerActivity activity = host.openPlayer();
        click(activity, R.id.player_controller_play);
        host.waitFor("playing", () -> status() == 2);
        return activity;
    }

    private int status() {
        return host.player().getPlayerStatus();
    }

    private int playing() {
        return host.player().getPlayList().getPlayAudio().getId();
    }

    private void click(PlayerActivity activity, int id) {
        activity.findViewById(id).performClick();
        host.advance(20);
    }

    /** Taps a button of the shown notification as the system UI would. */
    private void tap(RemoteViews views, int id) {
        // Applying inflates real views, so the click fires the pending intent set on that button.
        views.apply(host.app, new FrameLayout(host.app)).findViewById(id).performClick();
        host.advance(20);
    }

    private Notification notification() {
        return shadowOf(host.running(AudioPlayService.class)).getLastForegroundNotification();
    }

    private void broadcast(Intent intent) {
        host.app.sendBroadcast(intent);
        host.advance(20);
    }

    /** What the app's RemoteControlClient holds for the lock screen. */
    private <T> T lockScreen(String field) {
        // These are private fields of the framework's RemoteControlClient; a name that is not
        // there makes the read throw.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(host.player(), "remoteControlClient"), field);
    }

    /** The server's cover (32 px; the bundled default is 64 px) is on the lock screen. */
    private boolean coverShown() {
        Bitmap cover = lockScreen("mOriginalArtwork");
        return cover != null && cover.getWidth() == 32;
    }

    @Test
    public void notificationButtonsDriveServiceAndOpenPlayer() throws Exception {
        PlayerActivity activity = play();
        host.waitFor("cover on the lock screen", this::coverShown);
        // Taken once: the taps below go through these views even after the service posts newer
        // notifications.
        RemoteViews big = notification().bigContentView;
        tap(big, R.id.pause);
        assertEquals(3, status());
        tap(big, R.id.play);
        assertEquals(2, status());
        tap(big, R.id.next);
        // Tracks 101 and 102 are the first two of the list the host serves; a track change
        // completes asynchronously.
        host.waitFor("next playing", () -> playing() == 102 && status() == 2 && coverShown());
        tap(big, R.id.pre);
        host.waitFor("previous playing", () -> playing() == 101 && status() == 2);
        assertEquals("三字经（一）", this.<MediaMetadata>lockScreen("mMediaMetadata").getString(MediaMetadata.METADATA_KEY_TITLE));
        // The cover comes back from Picasso's cache: the lock screen must not have recycled it.
        View shown = notification().bigContentView.apply(host.app, new FrameLayout(host.app));
        assertEquals("三字经（一）", ((TextView) shown.findViewById(R.id.title)).getText().toString());
        assertFalse(((BitmapDrawable) ((ImageView) shown.findViewById(R.id.image)).getDrawable()).getBitmap().isRecycled());

        // With the player closed, the content intent must open a new activity that shows the
        // current track while playback goes on.
        activity.finish();
        host.idle();
        notification().contentIntent.send();
        host.advance(20);
        PlayerActivity reopened = host.activity(PlayerActivity.class);
        assertNotSame(activity, reopened);
        assertEquals("三字经（一）", ((TextView) reopened.findViewById(R.id.player_controller_program_info)).getText().toString());
        assertEquals(2, status());

        // Exit, tapped on the small view, must stop the service and close the player.
        tap(notification().contentView, R.id.exit);
        assertNull(host.running(AudioPlayService.class));
        assertNull(host.activity(PlayerActivity.class));
    }

    @Test
    public void interruptionsPauseFocusRegainResumesAndLockScreenFollows() throws Exception {
        PlayerActivity activity = play();
        host.waitFor("cover on the lock screen", this::coverShown);
        assertEquals("三字经（一）", this.<MediaMetadata>lockScreen("mMediaMetadata").getString(MediaMetadata.METADATA_KEY_TITLE));
        // The cast fixes T for the reflective read; without it the assertEquals call is ambiguous.
        assertEquals(RemoteControlClient.PLAYSTATE_PLAYING, (int) lockScreen("mPlaybackState"));

        // Plugging a headset in (state 1) leaves playback alone; pulling it out (state 0) pauses.
        broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        assertEquals(2, status());
        broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        assertEquals(3, status());
        assertEquals(RemoteControlClient.PLAYSTATE_PAUSED, (int) lockScreen("mPlaybackState"));
        click(activity, R.id.player_controller_play);
        assertEquals(2, status());
        assertEquals("三字经（一）", this.<MediaMetadata>lockScreen("mMediaMetadata").getString(MediaMetadata.METADATA_KEY_TITLE));
        broadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        assertEquals(3, status());

        click(activity, R.id.player_controller_play);
        AudioManager audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(3, status());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(2, status());
        // After a permanent loss, regaining focus must not resume playback, unlike after a
        // transient loss.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(3, status());
    }

    @Test
    public void programCommandQueuesItsAudiosBehindCurrent() throws Exception {
        click(host.openPlayer(), R.id.player_controller_next);
        host.waitFor("second track playing", () -> playing() == 102 && status() == 2);
        List<Integer> before = ids();
        // Counting finished requests lets the test wait for each answer, including the one for an
        // unknown program.
        RequestQueue queue = ReflectionHelpers.getField(host.app, "requestQueue");
        int[] answered = {0};
        queue.addRequestFinishedListener(request -> answered[0]++);

        queueProgram(99);
        host.waitFor("unknown program answered", () -> answered[0] == 1);
        assertEquals(before, ids());
        queueProgram(21);
        host.waitFor("program 21 answered", () -> answered[0] == 2);
        // The list becomes the current track followed by the program's audios, and 102 keeps
        // playing.
        assertEquals(Arrays.asList(102, 201, 202, 203), ids());
        assertEquals(102, playing());
    }

    private void queueProgram(int program) {
        host.app.startService(PlayCommands.buildCommandIntent(108).putExtra("type", program));
        host.idle();
    }

    private List<Integer> ids() {
        List<Integer> ids = new ArrayList<Integer>();
        for (Audio audio : host.player().getPlayList().getPlayList()) {
            ids.add(audio.getId());
        }
        return ids;
    }
}

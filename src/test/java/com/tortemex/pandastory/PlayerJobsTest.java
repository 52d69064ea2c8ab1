/*
 * Tests the player screen and its audio service. It covers start-up through the splash, play and
 * pause, progress and seeking, and next-track rules for online and native lists. It also covers
 * category tabs, mobile-data prompts, the exit dialog and track ends. Clicks go through press,
 * which advances the host clock 10 ms afterwards so work posted by the click runs before
 * assertions. Asynchronous steps are awaited with waitFor on the player's status and current
 * audio. list() and status() read host.player() afresh each call, since reloads swap in a new
 * PlayList.
 */
package com.tortemex.pandastory;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static android.net.ConnectivityManager.TYPE_MOBILE;
import static android.net.ConnectivityManager.TYPE_WIFI;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.tortemex.pandastory.activity.PlayerActivity;
import com.tortemex.pandastory.activity.WelcomeActivity;
import com.tortemex.pandastory.mediaplayer.AndroidMediaPlayer;
import com.tortemex.pandastory.mediaplayer.AudioPlayService;
import com.tortemex.pandastory.mediaplayer.PlayCommands;
import com.tortemex.pandastory.mediaplayer.PlayList;
import com.tortemex.pandastory.mediaplayer.PlaybackController;
import com.tortemex.pandastory.model.Audio;
import com.tortemex.pandastory.model.DemandAudio;
import com.tortemex.pandastory.util.ActivityNavigator;
import com.tortemex.pandastory.util.CoverAnimator;
import com.tortemex.pandastory.util.PreferenceHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class PlayerJobsTest {

    @Rule
    public final AppHost host = new AppHost();

    /**
     * Opens the player and starts its first track, 101, returning only once it plays.
     */
    private PlayerActivity play() throws Exception {
        PlayerActivity a = host.openPlayer();
        click(a, R.id.player_controller_play);
        waitPlaying(101);
        return a;
    }

    private PlayList list() {
        return host.player().getPlayList();
    }

    private int status() {
        return host.player().getPlayerStatus();
    }

    private void waitPlaying(int id) throws Exception {
        // Checks both values, so a switch counts only once the new id is current and at status 2.
        host.waitFor("playing " + id, () -> status() == 2 && list().getPlayAudio().getId() == id);
    }

    private View click(PlayerActivity a, int id) {
        return press(a.findViewById(id));
    }

    private View press(View view) {
        view.performClick();
        // The 10 ms advance lets work the click posted to the main looper run before the caller
        // asserts.
        host.advance(10);
        return view;
    }

    private String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private void assertToast(int id) {
        assertEquals(host.app.getString(id), ShadowToast.getTextOfLatestToast());
    }

    private String ids() {
        // Turns the playlist into an id string such as [101, 102, 103, 104] to compare the whole
        // order at once.
        return list().getPlayList().stream().map(Audio::getId).collect(Collectors.toList()).toString();
    }

    @Test
    public void launchOpensPlayerAfterSplash() throws Exception {
        // The player service binds late here; next, tapped meanwhile, does nothing.
        shadowOf(host.app).declareComponentUnbindable(new ComponentName(host.app, AudioPlayService.class));
        WelcomeActivity splash = (WelcomeActivity) host.launch();
        // Back on the splash does not cut its delay: the player is still absent at 400 ms, present
        // by 600 ms, and the splash is then finishing.
        splash.onBackPressed();
        host.advance(400);
        assertNull(host.activity(PlayerActivity.class));
        host.advance(200);
        assertNotNull(host.activity(PlayerActivity.class));
        assertTrue(splash.isFinishing());
        // The test ends with this click; it fails only if the tap throws.
        click(host.activity(PlayerActivity.class), R.id.player_controller_next);
    }

    @Test
    public void playerOpensWithSinologyLoadedUnplayed() throws Exception {
        PlayerActivity a = host.openPlayer();
        // Opening loads the sinology list without playing: status 0, ids 101 to 104, and only the
        // sinology tab selected.
        assertTrue(host.player() instanceof AndroidMediaPlayer);
        assertEquals(0, status());
        assertEquals("[101, 102, 103, 104]", ids());
        assertTrue(a.findViewById(R.id.activity_player_sinology_textView).isSelected());
        assertFalse(a.findViewById(R.id.activity_player_story_textView).isSelected());
    }

    @Test
    public void playPauseResume() throws Exception {
        PlayerActivity a = host.openPlayer();
        // Reads the private coverAnimator by reflection to check the cover turns only while
        // playing.
        Field field = PlayerActivity.class.getDeclaredField("coverAnimator");
        field.setAccessible(true);
        CoverAnimator cover = (CoverAnimator) field.get(a);
        click(a, R.id.player_controller_play);
        waitPlaying(101);
        View root = a.getWindow().getDecorView();
        assertEquals("国学启蒙", text(root, R.id.player_controller_program_name));
        assertEquals("三字经（一）", text(root, R.id.player_controller_program_info));
        assertTrue(cover.isRunning());
        AudioPlayService service = host.running(AudioPlayService.class);
        // Inflates the remote view of the service's last foreground notification to check it names
        // the current track.
        View shown = shadowOf(service).getLastForegroundNotification().contentView.apply(host.app, null);
        assertEquals("三字经（一）", text(shown, R.id.title));
        // Play toggles: from status 2 it moves to 3, and the next tap returns it to 2.
        click(a, R.id.player_controller_play);
        assertEquals(3, status());
        assertFalse(cover.isRunning());
        click(a, R.id.player_controller_play);
        assertEquals(2, status());
        // A service holding no audio yet, with no network:
        service.setPlayer(null);
        host.setNetwork(null);
        click(a, R.id.player_controller_play);
        assertToast(R.string.NETWORK_ERROR);
    }

    @Test
    public void progressFollowsPlaybackAndSeekBarSeeks() throws Exception {
        PlayerActivity a = play();
        // After 2 s the bar's max is the 60000 ms duration and progress is at least 1000; the
        // label shows whole seconds, e.g. progress 2000 gives 00:02.
        host.advance(2000);
        SeekBar bar = a.findViewById(R.id.player_controller_seek_bar);
        View root = a.getWindow().getDecorView();
        int progress = bar.getProgress();
        assertEquals(60000, bar.getMax());
        assertTrue(progress >= 1000);
        assertEquals("00:0" + progress / 1000, text(root, R.id.player_controller_current_position));
        assertEquals("01:00", text(root, R.id.player_controller_duration));
        host.advance(1000);
        // Exactly 1000 more after 1 s, so progress follows the clock.
        assertEquals(progress + 1000, bar.getProgress());
        bar.setProgress(30000);
        // Calls the stop-tracking hook by hand, as a finished drag would; it starts the service
        // with play command 107, and 10 ms later the position is at or past 30000.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals(107, shadowOf(host.app).peekNextStartedService().getExtras().getInt("key_play_command"));
        host.advance(10);
        assertTrue(host.player().getPlaybackPosition() >= 30000);
    }

    @Test
    public void nextAdvancesReloadsOnlineAndWrapsNative() throws Exception {
        PlayerActivity a = play();
        click(a, R.id.player_controller_next);
        waitPlaying(102);
        // Two quick nexts run from 102 to 104 with a single wait at the end.
        click(a, R.id.player_controller_next);
        click(a, R.id.player_controller_next);
        waitPlaying(104);
        PlayList online = list();
        // Next on the last online track loads a new PlayList instance and plays it from 101.
        click(a, R.id.player_controller_next);
        host.waitFor("fresh list", () -> list() != online && status() == 2);
        assertEquals(101, list().getPlayAudio().getId());
        ArrayList<Audio> files = new ArrayList<>(list().getPlayList());
        // Each track gets an empty file in the app files directory as its download path, so the
        // list can be played natively.
        for (Audio audio : files) {
            File file = new File(host.app.getFilesDir(), audio.getId() + ".mp3");
            assertTrue(file.createNewFile());
            ((DemandAudio) audio).setDownloadPath(file.getPath());
        }
        // Native list starting at index 3, track 104; next on its last track wraps to 101 and
        // keeps the same PlayList instead of reloading.
        PlayCommands.playPlayList(new PlayList(files, 3, true));
        ActivityNavigator.openPlayerWithIntent(a, new Intent().putExtra("IS_NATIVE_PLAY", true));
        host.idle();
        waitPlaying(104);
        PlayList local = list();
        click(a, R.id.player_controller_next);
        waitPlaying(101);
        assertSame(local, list());
    }

    @Test
    public void categoryTabsSwitchAndPlay() throws Exception {
        PlayerActivity a = host.openPlayer();
        // A tap on the tab already selected is ignored, so status stays 0.
        click(a, R.id.activity_player_sinology_textView);
        Thread.sleep(300); // a reload, had the tap counted, would arrive meanwhile
        host.advance(100);
        assertEquals(0, status());
        // Switching to story reloads and plays its first track, 201, from ids 201 to 205.
        View story = click(a, R.id.activity_player_story_textView);
        waitPlaying(201);
        assertEquals("[201, 202, 203, 204, 205]", ids());
        assertTrue(story.isSelected());
        host.setNetwork(null);
        // Offline the tap only toasts; online it shows an alert dialog, and the tab turns selected
        // only after the positive button.
        View encyclopedia = click(a, R.id.activity_player_encyclopedia_textView);
        assertToast(R.string.NETWORK_ERROR);
        host.setNetwork(TYPE_WIFI);
        click(a, R.id.activity_player_encyclopedia_textView);
        assertFalse(encyclopedia.isSelected());
        press(ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE));
        waitPlaying(301);
        assertTrue(encyclopedia.isSelected());
        assertFalse(story.isSelected());
        // The positive button also clears the first-remind-evaluation preference and sends an
        // external intent with a market URI for this package.
        assertFalse(PreferenceHelper.getInstance().getBoolean("KEY_FIRST_REMIND_EVALUATION", true));
        assertEquals("market://details?id=" + host.app.getPackageName(), host.external.get(0).getDataString());
    }

    @Test
    public void mobileDataAsksFirst() throws Exception {
        PlayerActivity a = host.openPlayer();
        host.setNetwork(TYPE_MOBILE);
        // On mobile data play asks first; the negative button leaves status 0 with 101 current.
        click(a, R.id.player_controller_play);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        press(dialog.getButton(BUTTON_NEGATIVE));
        assertEquals(0, status());
        assertEquals(101, list().getPlayAudio().getId());
        host.switchNetwork(TYPE_WIFI);
        click(a, R.id.player_controller_play);
        waitPlaying(101);
        // Moving to mobile while playing pauses at status 3 and asks again; the positive button
        // resumes at 2.
        host.switchNetwork(TYPE_MOBILE);
        host.advance(10);
        assertEquals(3, status());
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        press(dialog.getButton(BUTTON_POSITIVE));
        assertEquals(2, status());
    }

    @Test
    public void exitDialogPlaysInBackgroundOrExits() throws Exception {
        PlayerActivity a = play();
        a.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Background play closes the dialog and moves the task back without finishing, keeping
        // status 2.
        press(dialog.findViewById(R.id.dialog_exit_bottom_background_play));
        assertFalse(dialog.isShowing());
        assertTrue(shadowOf(a).isTaskMovedToBack());
        assertFalse(a.isFinishing());
        assertEquals(2, status());
        // Kept in a local so its state can still be checked after the service is gone.
        PlaybackController player = host.player();
        a.onBackPressed();
        press(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_exit_bottom_exit_app));
        // Exit stops the service, returns the controller to status 0 and closes the player.
        assertNull(host.running(AudioPlayService.class));
        assertEquals(0, player.getPlayerStatus());
        assertNull(host.activity(PlayerActivity.class));
        // Covers still loading at exit neither bring the notification back nor take audio focus;
        // a fresh load of the cover (its own cache key) settles after them.
        boolean[] settled = {false};
        String cover = player.getPlayList().getPlayAudio().getNotificationBigImage();
        Picasso.with(host.app).load(cover).stableKey("exit").fetch(new Callback() {
            // Both callbacks set the flag, as only completion matters, not whether the load
            // succeeded.
            public void onSuccess() { settled[0] = true; }
            public void onError() { settled[0] = true; }
        });
        host.waitFor("covers settled", () -> settled[0]);
        // Notification 1331 must stay absent and the controller's private hasAudioFocus must be
        // false, read by reflection.
        assertNull(shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1331));
        assertFalse(ReflectionHelpers.<Boolean>getField(player, "hasAudioFocus"));
    }

    @Test
    public void trackEndPlaysNextAndListEndReloads() throws Exception {
        play();
        // 61 s passes the 01:00 shown for 101, so it ends by itself and 102 plays.
        host.advance(61000);
        waitPlaying(102);
        // These two nexts go straight through PlayCommands, not the screen, reaching 104.
        PlayCommands.sendNext();
        PlayCommands.sendNext();
        host.idle();
        waitPlaying(104);
        // The end of the last track does not reload: it toasts no_next and drops to status 0; an
        // explicit next then loads a fresh list from 101.
        host.advance(61000);
        assertToast(R.string.no_next);
        assertEquals(0, status());
        PlayList old = list();
        PlayCommands.sendNext();
        host.waitFor("fresh list", () -> list() != old && status() == 2);
        assertEquals(101, list().getPlayAudio().getId());
    }
}

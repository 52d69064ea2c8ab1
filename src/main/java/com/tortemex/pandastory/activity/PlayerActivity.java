/*
 * Drives the full-screen audio player: it binds to AudioPlayService, reads the status and current
 * Audio from the service's PlaybackController, and mirrors them in the title, download flag, seek
 * bar, play button and rotating cover. Four broadcast receivers feed it player status, download
 * completion, the end of a list and network changes, while a one-second DelayTimer polls the
 * position only while the activity is resumed. Category taps, the play button, the next button and
 * the end-of-list broadcast load a PlayList through the shared PlayListLoader and pass it to
 * startPlayList, which goes through confirmNetworkPlay so mobile-data playback needs consent once.
 * Native mode, set by the IS_NATIVE_PLAY extra, hides the category bar and swaps the downloaded
 * icon for a back button. Receivers and the binding are set up in onCreate and torn down in
 * onDestroy.
 */
package com.tortemex.pandastory.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tortemex.pandastory.MainApplication;
import com.tortemex.pandastory.R;
import com.tortemex.pandastory.delete.AudioDao;
import com.tortemex.pandastory.download.DownloadManager;
import com.tortemex.pandastory.mediaplayer.AndroidMediaPlayer;
import com.tortemex.pandastory.mediaplayer.AudioPlayService;
import com.tortemex.pandastory.mediaplayer.PlayCommands;
import com.tortemex.pandastory.mediaplayer.PlayList;
import com.tortemex.pandastory.mediaplayer.PlayListLoader;
import com.tortemex.pandastory.mediaplayer.PlayListLoader.PlayListCallback;
import com.tortemex.pandastory.mediaplayer.PlaybackController;
import com.tortemex.pandastory.mediaplayer.PlayerFlags;
import com.tortemex.pandastory.model.Audio;
import com.tortemex.pandastory.model.DemandAudio;
import com.tortemex.pandastory.analytics.UmengHelper;
import com.tortemex.pandastory.util.ActivityNavigator;
import com.tortemex.pandastory.util.CoverAnimator;
import com.tortemex.pandastory.util.DelayTimer;
import com.tortemex.pandastory.util.DelayTimer.TimerCallback;
import com.tortemex.pandastory.util.DialogHelper;
import com.tortemex.pandastory.util.DimenUtils;
import com.tortemex.pandastory.util.NetworkUtils;
import com.tortemex.pandastory.util.PreferenceHelper;
import com.tortemex.pandastory.util.TimeFormatter;
import com.tortemex.pandastory.util.ToastUtils;
import com.tortemex.pandastory.widget.CircleImageView;
import com.squareup.picasso.Picasso;

/**
 * Also serves as the click listener for the play, next, download, native-back and downloaded-icon
 * buttons. The category texts use a separate listener built in onCreate.
 */
public class PlayerActivity extends Activity implements View.OnClickListener {

    /**
     * Each receiver is created and registered at most once by registerReceivers, then unregistered
     * and set to null in onDestroy. The null checks in both places depend on that pairing.
     */
    private PlayerStatusReceiver statusReceiver;
    private NetworkChangeReceiver networkReceiver;
    private NoNextReceiver noNextReceiver;
    private UpdateReceiver updateReceiver;

    private TextView programNameText;
    private TextView programInfoText;
    private SeekBar seekBar;

    private TextView currentPositionText;
    private TextView durationText;

    private LinearLayout categoryLayout;
    private TextView sinologyText;
    private TextView storyText;
    private TextView encyclopediaText;

    private Button nativePlayBackButton;
    private Button playButton;
    private Button downloadButton;
    private Button downloadedIconButton;
    private ImageView downloadedRedDot;
    private CircleImageView coverView;
    /**
     * Created once in onCreate for coverView and driven by updateCover from player status. It is
     * released in resetPlayerViews and onDestroy, and set to null only in onDestroy.
     */
    private CoverAnimator coverAnimator;

    /**
     * Created lazily by startTimer, cancelled (but kept) by stopTimer in onPause, and released and
     * set to null in onDestroy.
     */
    private DelayTimer refreshTimer;

    private PlayListLoader playListLoader;
    /**
     * Read from the IS_NATIVE_PLAY extra in onCreate and again in onNewIntent. It decides the view
     * mode, what happens at the end of the list in playNext, and the back-key behaviour.
     */
    private boolean nativePlay = false;
    /**
     * Holds the integer tag of the selected category view and is the key passed to every
     * loadPlayList call here. It starts at 1, and the play button sets it back to 1 when nothing
     * is loaded.
     */
    private int currentCategory = 1;
    /**
     * Latches after the first update_finish broadcast, so the red dot is shown at most once per
     * activity instance even after the user hides it.
     */
    private boolean redDotShown = false;
    private Context context;

    /**
     * Only PlayerStatusReceiver writes this, so it stays 0 until the first status broadcast
     * arrives. It is passed on to the program list when that list is opened.
     */
    private int playStatus;
    /**
     * Null until onServiceConnected runs and again after onDestroy. Most readers go through
     * getPlayer, which turns that null into a null player.
     */
    private AudioPlayService playService;


    /**
     * Takes the shared loader when the instance is built, so it is ready before onCreate and
     * before the service binds.
     */
    public PlayerActivity() {
        playListLoader = PlayListLoader.getInstance();
    }

    /**
     * Set to null in onDestroy after unbinding, so the null check there runs the unbind only once.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        // Runs once the service binds. When the player has no current audio, it starts loading the
        // list for currentCategory (1 unless a category was picked) and marks that category. It
        // then pushes the current status to the UI; a status of 3 is toggled, and a status of 0
        // only refreshes the notification.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            AudioPlayService.LocalBinder binder = (AudioPlayService.LocalBinder) service;
            if (binder != null) {
                playService = binder.getService();
                if (playService != null) {
                    if (getCurrentAudio() == null) {
                        playListLoader.loadAndPlay(playService, currentCategory, false);
                        selectCategory(currentCategory);
                    }
                    PlaybackController player = playService.getPlayer();
                    onStatusChanged(getPlayStatus());
                    if (player != null) {
                        int status = player.getPlayerStatus();
                        if (status == 3) {
                            playService.togglePlayPause();
                        } else if (status == 0) {
                            playService.refreshNotification();
                        }
                    }
                }
            }
        }
    };

    /**
     * On a switch to mobile data while the player reports status 2, it asks before continuing,
     * reusing the shared mobile-data consent flow.
     */
    public class NetworkChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(
                        Context.CONNECTIVITY_SERVICE);
                // getActiveNetworkInfo can be null when no network is up; in that case, and on
                // networks that are not mobile, nothing happens.
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                if (networkInfo != null && networkInfo.isAvailable()) {
                    if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                        // Status 2 is the state in which the play button shows the pause icon and
                        // a click sends pause. Only that state triggers the prompt, and
                        // confirmNetworkPlay pauses playback before showing it.
                        if (PlayCommands.getServicePlayerStatus(playService) == 2) {
                            confirmNetworkPlay(new PlayCallback() {

                                @Override
                                public void onConfirm() {
                                    // Passes null, the same call the play button makes at status 0
                                    // when a current audio exists, so no new list is handed over
                                    // here.
                                    PlayCommands.playPlayList(null);
                                }

                                @Override
                                public void onCancel() {
                                }
                            });
                        }
                    }
                }
            }
        }
    }

    /**
     * Reacts to the player's end-of-list broadcast by loading a fresh list for currentCategory and
     * starting it through startPlayList, so the mobile-data prompt still applies. A failed load is
     * ignored and playback stays stopped.
     */
    private class NoNextReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.tortemex.pandastory.ACTION_NO_NEXT".equals(intent.getAction())) {
                playListLoader.loadPlayList(currentCategory, new PlayListCallback() {

                    @Override
                    public void onFailure() {
                    }

                    @Override
                    public void onLoaded(PlayList playList) {
                        startPlayList(playList);
                    }
                });
            }
        }
    }

    /**
     * Only the status-change action has an effect: it caches the status and refreshes the button,
     * info and cover. The other two actions are accepted and ignored.
     */
    public class PlayerStatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                if ("action_player_status_changed_panda_story".equals(intent.getAction())) {
                    // The status comes from the intent's extras, and getExtras returns null when
                    // the intent has none.
                    playStatus = intent.getExtras().getInt("key_player_status");
                    onStatusChanged(playStatus);
                } else if ("action_player_audio_info_panda_story".equals(intent.getAction())) {
                } else if ("com.download.checkMemorysize".equals(intent.getAction())) {
                }
            }
        }

    }

    /**
     * Only update_finish changes the UI; the other four registered actions are received and
     * ignored.
     */
    private class UpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("update_finish".equals(action)) {
                Audio audio = getCurrentAudio();
                if (audio != null) {
                    // Marks the download button as done only when the audio now playing reports a
                    // completed download. A download finishing for a different audio leaves the
                    // button as it was.
                    downloadButton.setSelected(audio.isDownloadComplete());
                    // The dot appears only if it is currently gone and has not been shown before
                    // in this instance.
                    if (!redDotShown) {
                        if (downloadedRedDot.getVisibility() == View.GONE) {
                            downloadedRedDot.setVisibility(View.VISIBLE);
                            redDotShown = true;
                        }
                    }
                }
            } else if ("update_total".equals(action)) {
            } else if ("update_progress".equals(action)) {
            } else if ("update".equals(action)) {
            } else if ("update_delete".equals(action)) {
            }
        }
    }

    /**
     * Syncs the seek bar and time labels in the units the player reports. For example, position 60
     * with duration 180 puts the thumb one third along. While the user holds the bar, the thumb
     * and current-time label are left alone so the drag is not overwritten.
     */
    private void updateProgress(int currentPosition, int duration) {
        boolean pressed = false;
        if (seekBar != null) {
            seekBar.setMax(duration);
            // pressed stays false when seekBar is null, so the time label is still updated in that
            // case.
            pressed = seekBar.isPressed();
            if (!pressed) {
                seekBar.setProgress(currentPosition);
            }
        }
        if (currentPositionText != null) {
            currentPositionText.setVisibility(View.VISIBLE);
            if (!pressed) {
                currentPositionText.setText(TimeFormatter.format(currentPosition));
            }
        }
        if (durationText != null) {
            durationText.setVisibility(View.VISIBLE);
            // The duration label is updated even while the bar is pressed, since dragging does not
            // change it.
            durationText.setText(TimeFormatter.format(duration));
        }
    }

    /**
     * On API 15 and later, callOnClick runs the listener directly. Older versions fall back to
     * performClick, which also plays the click sound. Either way the category listener runs, not
     * just a change to the view state.
     */
    private void performClick(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            view.callOnClick();
        } else {
            view.performClick();
        }
    }

    /**
     * Asks only when on mobile data and PlayerFlags.mobilePlayConfirmed is false; once the user
     * chooses to continue, the flag stays true, so later calls run onConfirm straight away.
     * Playback is paused before the dialog is shown, so cancelling leaves it paused. On Wi-Fi, or
     * after consent, onConfirm runs synchronously.
     */
    private void confirmNetworkPlay(final PlayCallback callback) {
        if (NetworkUtils.isMobileNetwork() && !PlayerFlags.mobilePlayConfirmed) {
            PlayCommands.sendPause();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.toast_title)
                    .setMessage(R.string.wifi_mobile_change_remind)
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if (callback != null) {
                                callback.onCancel();
                            }
                        }
                    })
                    .setPositiveButton("继续播放", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            PlayerFlags.mobilePlayConfirmed = true;
                            if (callback != null) {
                                callback.onConfirm();
                            }
                        }
                    }).create().show();
        } else {
            if (callback != null) {
                callback.onConfirm();
            }
        }
    }

    /**
     * Routes a list through the mobile-data check. On consent the list is played. On cancel the
     * list is still installed on the player, replacing its list or building a new
     * AndroidMediaPlayer around it, but no play command is sent.
     */
    private void startPlayList(final PlayList playList) {
        confirmNetworkPlay(new PlayCallback() {

            @Override
            public void onConfirm() {
                PlayCommands.playPlayList(playList);
            }

            @Override
            public void onCancel() {
                // A null list, a list with no items, or an unbound service makes cancel do
                // nothing. The play button relies on this when it passes null.
                if (playList != null && playList.getPlayList() != null && playService != null) {
                    PlaybackController player = playService.getPlayer();
                    if (player != null) {
                        player.replacePlayList(playList);
                    } else {
                        AndroidMediaPlayer mediaPlayer = new AndroidMediaPlayer(playList);
                        playService.setPlayer(mediaPlayer);
                    }
                }
            }
        });
    }

    /**
     * Only DemandAudio can be downloaded. On mobile data, the shared wifi-change dialog must be
     * accepted first. The "queued" toast appears only when DownloadManager.download returns true.
     */
    private void downloadAudio(final Audio audio) {
        if (audio instanceof DemandAudio) {
            if (NetworkUtils.isMobileNetwork()) {
                DialogHelper.getInstance().showWifiChangeDialog(this, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (DownloadManager.download(PlayerActivity.this, (DemandAudio) audio, " desc")) {
                            ToastUtils.show(MainApplication.getInstance(), R.string.download_queued);
                        }
                    }
                });
            } else {
                if (DownloadManager.download(this, (DemandAudio) audio, " desc")) {
                    ToastUtils.show(MainApplication.getInstance(), R.string.download_queued);
                }
            }
        }
    }

    /**
     * Native mode hides the category bar and clears its selection, shows the back button and hides
     * the downloaded icon. Category mode shows the bar and blanks the player views. The red dot is
     * hidden in both modes.
     */
    private void updateViewMode(boolean isNativePlay) {
        categoryLayout.setVisibility(isNativePlay ? View.GONE : View.VISIBLE);
        if (isNativePlay) {
            int count = categoryLayout.getChildCount();
            for (int i = 0; i < count; i++) {
                View view = categoryLayout.getChildAt(i);
                if (view.isSelected()) {
                    view.setSelected(false);
                }
            }
        } else {
            resetPlayerViews();
        }
        nativePlayBackButton.setVisibility(isNativePlay ? View.VISIBLE : View.GONE);
        downloadedIconButton.setVisibility(isNativePlay ? View.GONE : View.VISIBLE);
        downloadedRedDot.setVisibility(View.GONE);
    }

    /**
     * Blanks the texts, sets both times to time_init, clears the downloaded flag, restores the
     * default cover and releases the animator. The previous audio's info does not linger after a
     * mode switch.
     */
    private void resetPlayerViews() {
        programNameText.setText("");
        programInfoText.setText("");
        downloadButton.setSelected(false);
        currentPositionText.setText(R.string.time_init);
        durationText.setText(R.string.time_init);
        coverView.setImageResource(R.mipmap.player_cover_bg);
        if (coverAnimator != null) {
            coverAnimator.release();
        }
    }

    /**
     * Selects each child whose integer tag equals category and clears the rest. For example,
     * category 1 selects the child tagged "1".
     */
    private void selectCategory(int category) {
        if (categoryLayout != null) {
            int count = categoryLayout.getChildCount();
            for (int i = 0; i < count; i++) {
                View view = categoryLayout.getChildAt(i);
                try {
                    // A child with a null or non-numeric tag throws here; the exception is
                    // swallowed and that child's selection stays as it was.
                    int tag = Integer.valueOf(view.getTag().toString());
                    view.setSelected(category == tag);
                } catch (Exception e) {

                }
            }
        }
    }

    /**
     * Highlights exactly the clicked view. currentCategory changes only when the view's tag parses
     * as an integer; otherwise the previous category stays.
     */
    private void selectCategoryView(View categoryView) {
        if (categoryLayout != null) {
            int count = categoryLayout.getChildCount();
            for (int i = 0; i < count; i++) {
                View view = categoryLayout.getChildAt(i);
                view.setSelected(categoryView == view);
            }
            try {
                currentCategory = Integer.valueOf(categoryView.getTag().toString());
            } catch (Exception e) {

            }
        }
    }

    /**
     * Null before the service binds, after onDestroy, or when the service has no player yet.
     * Callers treat that as nothing to do.
     */
    private PlaybackController getPlayer() {
        return playService != null ? playService.getPlayer() : null;
    }

    /**
     * Status 2 shows the pause drawable. Every other status, including 0 for an unbound service,
     * shows the play drawable.
     */
    private void updatePlayButton(int playerStatus) {
        if (playButton != null) {
            int playPause = R.drawable.player_controller_play_selector;
            if (playerStatus == 2) {
                playPause = R.drawable.player_controller_pause_selector;
            }
            playButton.setBackgroundResource(playPause);
        }
    }

    /**
     * Returns 0 when there is no player, so callers cannot tell an unbound service apart from a
     * player at status 0.
     */
    private int getPlayStatus() {
        PlaybackController player = getPlayer();
        if (player != null) {
            return player.getPlayerStatus();
        }
        return 0;
    }

    /**
     * Status 1 loads the current DemandAudio's cover and starts rotation once the image has
     * loaded, 2 starts rotation, 3 pauses it, and any other value stops it.
     */
    private void updateCover(int status) {
        if (status == 1) {
            Audio audio = getCurrentAudio();
            if (audio != null && audio instanceof DemandAudio) {
                // The default cover is the placeholder and the error image. On error the animator
                // is not started, so a failed load leaves the cover still.
                Picasso.with(context).load(((DemandAudio) audio).getPlayImg())
                        .placeholder(R.mipmap.player_cover_bg).error(R.mipmap.player_cover_bg).into(coverView, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                        if (coverAnimator != null && !coverAnimator.isRunning()) {
                            coverAnimator.start();
                        }
                    }

                    @Override
                    public void onError() {
                    }
                });
            }
        } else if (status == 2) {
            if (coverAnimator != null && !coverAnimator.isRunning()) {
                coverAnimator.start();
            }
        } else if (status == 3) {
            if (coverAnimator != null && coverAnimator.isRunning()) {
                coverAnimator.pause();
            }
        } else {
            if (coverAnimator != null) {
                coverAnimator.stop();
            }
        }
    }

    /**
     * Null whenever any link in the chain service, player, list is missing.
     */
    private Audio getCurrentAudio() {
        PlayList playList = getPlayList();
        if (playList != null) {
            return playList.getPlayAudio();
        }
        return null;
    }

    private PlayList getPlayList() {
        PlaybackController player = getPlayer();
        if (player != null) {
            return player.getPlayList();
        }
        return null;
    }

    /**
     * Fills the title and subtitle from the current audio, then sets the downloaded flag on the
     * download button. It does nothing when there is no current audio.
     */
    private void updateInfo() {
        Audio audio = getCurrentAudio();
        if (audio != null) {
            if (programNameText != null) {
                programNameText.setText(audio.getProgramName());
            }
            if (programInfoText != null) {
                programInfoText.setText(audio.getTitle());
            }
            // The button counts as downloaded if the audio has a download path, the activity is in
            // native mode, or AudioDao records the download as finished. For example, a streamed
            // audio with an empty path in category mode shows not downloaded unless AudioDao says
            // finished.
            if (TextUtils.isEmpty(audio.getDownloadPath()) && !nativePlay && !AudioDao.isFinished(audio.getId())) {
                downloadButton.setSelected(false);
            } else {
                downloadButton.setSelected(true);
            }
        }
    }

    /**
     * BIND_AUTO_CREATE starts the service if it is not running. The result arrives later through
     * serviceConnection on the main thread, not during this call.
     */
    private void bindPlayService() {
        Intent serviceIntent = new Intent(this, AudioPlayService.class);
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Safe to call more than once: each receiver is registered only while its field is null.
     */
    private void registerReceivers() {
        if (updateReceiver == null) {
            updateReceiver = new UpdateReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("update");
            intentFilter.addAction("update_finish");
            intentFilter.addAction("update_progress");
            intentFilter.addAction("update_total");
            intentFilter.addAction("update_delete");
            registerReceiver(updateReceiver, intentFilter);
        }
        if (statusReceiver == null) {
            statusReceiver = new PlayerStatusReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("action_player_status_changed_panda_story");
            intentFilter.addAction("action_player_audio_info_panda_story");
            registerReceiver(statusReceiver, intentFilter);
        }
        if (noNextReceiver == null) {
            noNextReceiver = new NoNextReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.tortemex.pandastory.ACTION_NO_NEXT");
            registerReceiver(noNextReceiver, intentFilter);
        }
        if (networkReceiver == null) {
            networkReceiver = new NetworkChangeReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(networkReceiver, intentFilter);
        }
    }

    /**
     * Goes through getPlayer(), so nothing happens if the button is pressed before the
     * service binds. Outside native mode, the end of the list loads a fresh list for the category
     * instead of skipping. In native mode the index is set to -1, presumably so that sendNext
     * wraps to the first item.
     */
    private void playNext() {
        PlaybackController player = getPlayer();
        if (player != null) {
            if (!player.hasNext()) {
                if (!nativePlay) {
                    playListLoader.loadPlayList(currentCategory, new PlayListCallback() {
                        @Override
                        public void onFailure() {

                        }

                        @Override
                        public void onLoaded(PlayList playList) {
                            startPlayList(playList);
                        }
                    });
                    return;
                } else {
                    if (getPlayList() != null) {
                        if (getPlayList().isNativePlay()) {
                            getPlayList().setPlayIndex(-1);
                        }
                    }
                }
            }
            confirmNetworkPlay(new PlayCallback() {
                @Override
                public void onConfirm() {
                    PlayCommands.sendNext();
                }

                @Override
                public void onCancel() {

                }
            });
        }
    }

    /**
     * Falls back to 0 without a player, as does getDuration.
     */
    private int getCurrentPosition() {
        PlaybackController player = getPlayer();
        if (player != null) {
            return player.getPlaybackPosition();
        }
        return 0;
    }

    private int getDuration() {
        PlaybackController player = getPlayer();
        if (player != null) {
            return player.getDuration();
        }
        return 0;
    }

    /**
     * Polls only at status 2 or 3, so at any other status the bar and labels keep their last
     * values.
     */
    private void refreshProgress() {
        int status = getPlayStatus();
        if (status == 3 || status == 2) {
            int currentPosition = getCurrentPosition();
            int duration = getDuration();
            updateProgress(currentPosition, duration);
        }
    }

    /**
     * The first tick fires after one second and each tick schedules the next, which turns the
     * one-shot delay into a steady one-second poll. Reusing the existing timer on later resumes
     * avoids creating a new one each time.
     */
    private void startTimer() {
        if (refreshTimer == null) {
            refreshTimer = new DelayTimer(new TimerCallback() {

                @Override
                public void onTick(Object o, DelayTimer timer) {
                    // The timer runs before the service binds, so the tick skips the poll until
                    // playService is set but still reschedules.
                    if (playService != null) {
                        refreshProgress();
                    }
                    // Rescheduling inside the tick is what keeps polling going. stopTimer's cancel
                    // is what breaks the loop.
                    timer.schedule(1000L);
                }
            }, 0);
        }
        refreshTimer.schedule(1000L);
    }

    /**
     * Cancels without releasing, so onResume can reschedule the same timer.
     */
    private void stopTimer() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
    }

    /**
     * The field is cleared even when it was already null, so a later startTimer would build a new
     * timer.
     */
    private void releaseTimer() {
        if (refreshTimer != null) {
            refreshTimer.release();
        }
        refreshTimer = null;
    }

    /**
     * Setup order matters. The mode comes from the intent before updateViewMode uses it, every
     * view is found before the mode is applied, and binding comes last because onServiceConnected
     * updates those views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_player);
        Intent intent = getIntent();
        if (intent != null) {
            nativePlay = intent.getBooleanExtra("IS_NATIVE_PLAY", false);
        }
        registerReceivers();
        programNameText = (TextView) findViewById(R.id.player_controller_program_name);
        programInfoText = (TextView) findViewById(R.id.player_controller_program_info);
        seekBar = (SeekBar) findViewById(R.id.player_controller_seek_bar);
        seekBar.setProgress(0);
        // A drag updates only the time label. The seek is sent once, with the final progress, when
        // the finger lifts. Because onProgressChanged also fires for setProgress calls, the label
        // follows the polled position too.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                PlayCommands.seekTo(seekBar.getProgress());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                currentPositionText.setVisibility(View.VISIBLE);
                currentPositionText.setText(TimeFormatter.format(progress));
            }
        });
        currentPositionText = (TextView) findViewById(R.id.player_controller_current_position);
        durationText = (TextView) findViewById(R.id.player_controller_duration);
        categoryLayout = (LinearLayout) findViewById(R.id.activity_player_category_layout);
        sinologyText = (TextView) findViewById(R.id.activity_player_sinology_textView);
        storyText = (TextView) findViewById(R.id.activity_player_story_textView);
        encyclopediaText = (TextView) findViewById(R.id.activity_player_encyclopedia_textView);
        // With no network it only shows a toast. Tapping the category already selected does
        // nothing. The first tap on the encyclopedia category, while KEY_FIRST_REMIND_EVALUATION
        // is still true, shows the evaluation dialog instead and only switches category from its
        // callback. Every other tap selects the category and loads and starts its list.
        View.OnClickListener categoryClickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                {
                    if (!NetworkUtils.isNetworkConnected()) {
                        ToastUtils.show(PlayerActivity.this, R.string.NETWORK_ERROR);
                    } else if (!view.isSelected()) {
                        if (PreferenceHelper.getInstance().getBoolean("KEY_FIRST_REMIND_EVALUATION", true) && view == encyclopediaText) {
                            Dialog dialog = DialogHelper.getInstance().createEvaluationDialog(PlayerActivity.this, new Handler.Callback() {
                                @Override
                                public boolean handleMessage(Message msg) {
                                    // The preference is cleared before anything else in the
                                    // callback, so the dialog is not offered again on later taps.
                                    PreferenceHelper.getInstance().putBoolean("KEY_FIRST_REMIND_EVALUATION", false);
                                    MainApplication.getInstance().requestEvaluation();
                                    // selectCategoryView must run before loadPlayList, because it
                                    // is what updates currentCategory to the tapped view's tag.
                                    selectCategoryView(view);
                                    playListLoader.loadPlayList(currentCategory, new PlayListCallback() {
                                        @Override
                                        public void onFailure() {

                                        }

                                        @Override
                                        public void onLoaded(PlayList playList) {
                                            startPlayList(playList);
                                        }
                                    });
                                    return false;
                                }
                            });
                            dialog.show();
                        } else {
                            selectCategoryView(view);
                            playListLoader.loadPlayList(currentCategory, new PlayListCallback() {
                                @Override
                                public void onFailure() {

                                }

                                @Override
                                public void onLoaded(PlayList playList) {
                                    startPlayList(playList);
                                }
                            });
                        }

                    }
                }
            }
        };
        sinologyText.setOnClickListener(categoryClickListener);
        storyText.setOnClickListener(categoryClickListener);
        encyclopediaText.setOnClickListener(categoryClickListener);
        coverView = (CircleImageView) findViewById(R.id.player_cover_bg);
        // Shows the default cover until updateCover loads the audio's own image.
        Picasso.with(this).load(R.mipmap.player_cover_bg).into(coverView);
        // The animator is built only when the cover view exists; every later use checks it for
        // null.
        if (coverAnimator == null && coverView != null) {
            coverAnimator = new CoverAnimator(coverView);
        }
        playButton = (Button) findViewById(R.id.player_controller_play);
        Button nextButton = (Button) findViewById(R.id.player_controller_next);
        downloadButton = (Button) findViewById(R.id.player_controller_download);
        nativePlayBackButton = (Button) findViewById(R.id.activity_player_native_play_back);
        downloadedIconButton = (Button) findViewById(R.id.activity_player_downloaded_icon);
        downloadedRedDot = (ImageView) findViewById(R.id.activity_player_downloaded_icon_red_dot);
        downloadedRedDot.setVisibility(View.GONE);
        playButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        downloadButton.setOnClickListener(this);
        nativePlayBackButton.setOnClickListener(this);
        downloadedIconButton.setOnClickListener(this);
        updateViewMode(nativePlay);
        bindPlayService();
    }
    /**
     * Offers two choices. Background play dismisses the dialog and sends the task to the back
     * without stopping the service. Exit hands over to ActivityNavigator.startPlayerAndExit.
     */
    public void showExitDialog(){
        final Dialog dialog = new Dialog(this, R.style.DialogTransparent);
        dialog.setCanceledOnTouchOutside(false);
        LayoutInflater factory = LayoutInflater.from(this);
        View dialogView = factory.inflate(R.layout.dialog_exit_layout, null);
        dialog.setContentView(dialogView);
        // This later call overrides the false set above, so a tap outside dismisses the dialog.
        dialog.setCanceledOnTouchOutside(true);
        TextView backgroundPlay = (TextView) dialogView.findViewById(R.id.dialog_exit_bottom_background_play);
        TextView exitApp = (TextView) dialogView.findViewById(R.id.dialog_exit_bottom_exit_app);
        backgroundPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                moveTaskToBack(true);
            }
        });
        exitApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                ActivityNavigator.startPlayerAndExit();
            }
        });
        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            // Fixes the dialog at 290 by 140 dp, converted to pixels for this screen's density,
            // and centres it.
            lp.width = DimenUtils.dp2px(this, 290);
            lp.height = DimenUtils.dp2px(this, 140);
            lp.gravity = Gravity.CENTER;
            window.setAttributes(lp);
        }

        dialog.show();
    }

    /**
     * Called both from status broadcasts and from onServiceConnected. The button, the text and
     * download flag, and the cover are refreshed in that order.
     */
    void onStatusChanged(int playerStatus) {
        updatePlayButton(playerStatus);
        updateInfo();
        updateCover(playerStatus);
    }

    /**
     * Tears down in reverse of setup: timer and animator, then the binding, then the four
     * receivers. All fields are then set to null, so their guards stop a second release.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseTimer();
        if (coverAnimator != null) {
            coverAnimator.release();
        }
        coverAnimator = null;
        if (serviceConnection != null) {
            unbindService(serviceConnection);
        }
        if (statusReceiver != null) {
            unregisterReceiver(statusReceiver);
        }
        if (updateReceiver != null) {
            unregisterReceiver(updateReceiver);
        }
        if (networkReceiver != null) {
            unregisterReceiver(networkReceiver);
        }
        if (noNextReceiver != null) {
            unregisterReceiver(noNextReceiver);
        }
        playService = null;
        serviceConnection = null;
        statusReceiver = null;
        updateReceiver = null;
        networkReceiver = null;
        noNextReceiver = null;
    }

    /**
     * Does not call super, so the back key never finishes the activity directly. Native mode opens
     * the program list with the current audio id (or -1) and the cached status, and category mode
     * shows the exit dialog.
     */
    @Override
    public void onBackPressed() {
        if (nativePlay) {
            Audio audio = getCurrentAudio();
            ActivityNavigator.openProgramList(this, audio != null ? audio.getId() : -1, playStatus, nativePlay);
        }else{
            showExitDialog();
        }
    }

    /**
     * An intent with appExit set stops the playback service and finishes the activity. Any other
     * intent re-reads the mode, and in category mode simulates a tap on the first category so its
     * list loads through the normal listener.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            boolean isExit = intent.getBooleanExtra("appExit", false);
            if (isExit) {
                PlayCommands.stopService();
                finish();
                return;
            }
            nativePlay = intent.getBooleanExtra("IS_NATIVE_PLAY", false);
            updateViewMode(nativePlay);
            if (!nativePlay) {
                if (sinologyText != null) {
                    // Goes through the category listener, so nothing loads when that category is
                    // already selected or there is no network.
                    performClick(sinologyText);
                }
            }
        }
    }

    /**
     * Polling stops whenever the activity leaves the foreground, and onResume restarts it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        UmengHelper.onPause(this);
        stopTimer();
    }

    @Override
    protected void onResume() {
        super.onResume();
        UmengHelper.onResume(this);
        startTimer();
    }

    /**
     * Receives the outcome of confirmNetworkPlay. onConfirm also runs without a dialog when no
     * prompt is needed.
     */
    private interface PlayCallback {

        void onConfirm();

        void onCancel();
    }

    /**
     * Play toggles based on the live player status. Next goes through playNext. Download checks
     * several conditions before queuing. The two navigation buttons open the program list.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.player_controller_play:
                // Status 2 pauses and 3 resumes. At 0 it either replays the current audio or, if
                // none is loaded, starts category 1. Any other status does nothing.
                int status = getPlayStatus();
                if (status == 2) {
                    PlayCommands.sendPause();
                } else if (status == 3) {
                    PlayCommands.sendResume();
                } else if (status == 0) {
                    Audio audio = getCurrentAudio();
                    if (audio != null) {
                        // Passes null, so on consent playPlayList gets no new list. On cancel,
                        // startPlayList ignores the null list.
                        startPlayList(null);
                    } else {
                        if (!NetworkUtils.isNetworkConnected()) {
                            ToastUtils.show(this, R.string.NETWORK_ERROR);
                            return;
                        }
                        // Forces category 1 and highlights its view directly, without going
                        // through selectCategory.
                        if (sinologyText != null) {
                            sinologyText.setSelected(true);
                        }
                        currentCategory = 1;
                        playListLoader.loadPlayList(currentCategory, new PlayListCallback() {
                            @Override
                            public void onFailure() {

                            }

                            @Override
                            public void onLoaded(PlayList playList) {
                                startPlayList(playList);
                            }
                        });
                    }
                }
                break;
            case R.id.player_controller_next:
                playNext();
                break;
            case R.id.player_controller_download:
                // The selected state, set by updateInfo and the update_finish broadcast, means the
                // audio already counts as downloaded.
                if (view.isSelected()) {
                    ToastUtils.show(this, R.string.downloaded);
                    return;
                }
                if (!NetworkUtils.isNetworkConnected()) {
                    ToastUtils.show(this, R.string.NETWORK_ERROR);
                    return;
                }
                Audio audio = getCurrentAudio();
                // An audio that AudioDao already has is treated as still downloading, and no
                // second download is started.
                if (audio != null && AudioDao.existsAudio(audio.getId())) {
                    ToastUtils.show(this, R.string.status_downloading);
                    return;
                }
                // Only DemandAudio with a non-empty download URL reaches downloadAudio. Other
                // audio falls through with no message.
                if (audio != null && audio instanceof DemandAudio) {
                    if (!TextUtils.isEmpty(((DemandAudio) audio).getDownloadUrl())) {
                        downloadAudio(audio);
                    }
                }
                break;
            case R.id.activity_player_native_play_back:
            // Both buttons hide the red dot first and then open the program list with the current
            // audio id (or -1), the cached status and the mode.
            case R.id.activity_player_downloaded_icon:
                if (downloadedRedDot != null) {
                    if (downloadedRedDot.getVisibility() == View.VISIBLE) {
                        downloadedRedDot.setVisibility(View.GONE);
                    }
                }
                Audio currentAudio = getCurrentAudio();
                ActivityNavigator.openProgramList(this, currentAudio != null ? currentAudio.getId() : -1, playStatus, nativePlay);
                break;
            default:
                break;
        }
    }

}

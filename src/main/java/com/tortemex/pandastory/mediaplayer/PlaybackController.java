/*
 * Keeps the state behind playback: a status number, the current PlayList and its index, audio
 * focus, wake and Wi-Fi locks, and the lock-screen RemoteControlClient. play() asks for focus,
 * sets status 1 and publishes metadata. For that, the cover is fetched with Picasso, and
 * applyMetadata then registers the remote control and writes title, track numbers and artwork.
 * resume(), pause(), stop() and reset() set statuses 2, 3, 0 and 0, taking or freeing the locks
 * and remote control to match. Status and track changes go out as app broadcasts, which
 * PlayerNotification listens for.
 */
package com.tortemex.pandastory.mediaplayer;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;

import com.tortemex.pandastory.MainApplication;
import com.tortemex.pandastory.R;
import com.tortemex.pandastory.model.Audio;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.List;

public class PlaybackController {
    /**
     * Both locks stay null if the system service is missing. The acquire methods check for null,
     * and the release methods rely on their catch.
     */
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;
    private AudioManager audioManager;
    /**
     * Target of the media-button registration and of the remote control client's PendingIntent.
     */
    private final ComponentName mediaButtonReceiver;
    private RemoteControlClient remoteControlClient;
    // Picasso holds its targets weakly, so the one loading the lock-screen cover is kept here.
    private Target coverTarget;
    /**
     * Cached focus state: requestAudioFocus asks the system only while this is false. The focus
     * listener and unregisterRemoteControl clear it.
     */
    private boolean hasAudioFocus;
    // 0 stopped, 1 play requested, 2 playing, 3 paused
    private int playerStatus = 0;
    private PlayList playList;

    /**
     * Package-private constructor. The locks are created here but not acquired; resume() acquires
     * them.
     */
    PlaybackController(PlayList list) {
        MainApplication application = MainApplication.getInstance();

        this.playList = list;

        audioManager = (AudioManager) application.getSystemService(Context.AUDIO_SERVICE);

        mediaButtonReceiver = new ComponentName(application.getPackageName(), MediaButtonReceiver.class.getName());

        PowerManager powerMgr = (PowerManager) application.getSystemService(Context.POWER_SERVICE);
        if (powerMgr != null) {
            wakeLock = powerMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wake_lock");
        }

        WifiManager wifiMgr = (WifiManager) application.getSystemService(Context.WIFI_SERVICE);
        if (wifiMgr != null) {
            wifiLock = wifiMgr.createWifiLock(WifiManager.WIFI_MODE_FULL, "wifi_lock");
        }
    }

    /**
     * Example: a call takes focus briefly while status is 2. pause() runs and resumeOnFocusGain is
     * set; on AUDIOFOCUS_GAIN, resume() runs once and the flag clears. A permanent loss pauses in
     * any status and clears the flag, so a later gain does not resume. Any other focus change
     * value leaves everything as it was.
     */
    private final OnAudioFocusChangeListener audioFocusListener = new OnAudioFocusChangeListener() {
        private boolean resumeOnFocusGain;

        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    if (getPlayerStatus() == 2) {
                        pause();
                        resumeOnFocusGain = true;
                    }
                    hasAudioFocus = false;
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    pause();
                    resumeOnFocusGain = false;
                    hasAudioFocus = false;
                    break;
                case AudioManager.AUDIOFOCUS_GAIN:
                    if (resumeOnFocusGain) {
                        resume();
                        resumeOnFocusGain = false;
                    }
                    hasAudioFocus = true;
                    break;
            }
        }
    };

    /**
     * Any exception while building metadata, such as one from a null PlayList in
     * loadCoverAndPublish, is swallowed, so play() still returns normally.
     */
    private void updateNowPlayingInfo() {
        try {
            if (getCurrentAudio() != null) {
                Audio audio = getCurrentAudio();
                if(audio  == null){
                    return;
                }
                loadCoverAndPublish(audio);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * playNext sends this when no later track exists, and playPrevious sends the matching
     * broadcast below at the start of the list.
     */
    private void broadcastNoNext() {
        Intent noNextIntent = new Intent("com.tortemex.pandastory.ACTION_NO_NEXT");
        MainApplication.getInstance().sendBroadcast(noNextIntent);
    }

    private void broadcastNoPrevious() {
        Intent noPreviousIntent = new Intent("com.tortemex.pandastory.ACTION_NO_PREVIOUS");
        MainApplication.getInstance().sendBroadcast(noPreviousIntent);
    }

    /**
     * Values are captured before the asynchronous load, so the metadata published matches the
     * track as it was at request time even if the index moves on. onPrepareLoad publishes the
     * default cover while the image loads, and onBitmapLoaded or onBitmapFailed publishes again
     * once the load ends. With no cover URL, the default is published synchronously.
     */
    private void loadCoverAndPublish(Audio audio) {
        final String trackName = audio.getTitle();
        final String programName = audio.getProgramName();
        final String albumName = programName;
        final int duration = audio.getMillisDuration();
        final int playIndex = getPlayList().getPlayIndex() ;
        final int listSize = getPlayList().getPlayList().size();

        String albumUrl = audio.getPlayerBg();

        if(!TextUtils.isEmpty(albumUrl)){
            Picasso.with(MainApplication.getInstance())
                    .load(albumUrl)
                    .error(R.drawable.player_default_640)
                    .noFade()
                    .into(coverTarget = new Target() {
                                @Override
                                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                    if ( bitmap == null) {
                                        applyMetadata(trackName, albumName, programName, duration, playIndex ,listSize,
                                                BitmapFactory.decodeResource(MainApplication.getInstance().getResources(), R.drawable.player_default_640));
                                    } else {
                                        // apply() recycles the artwork it replaces, so the lock screen gets its own copy and Picasso's cached cover stays usable.
                                        applyMetadata(trackName, albumName, programName, duration, playIndex ,listSize, bitmap.copy(bitmap.getConfig(), false));
                                    }
                                }

                                @Override
                                public void onBitmapFailed(Drawable drawable) {
                                    applyMetadata(trackName, albumName, programName, duration, playIndex ,listSize,
                                            BitmapFactory.decodeResource(MainApplication.getInstance().getResources(), R.drawable.player_default_640));
                                }

                                @Override
                                public void onPrepareLoad(Drawable drawable) {
                                    applyMetadata(trackName, albumName, programName, duration, playIndex ,listSize,
                                            BitmapFactory.decodeResource(MainApplication.getInstance().getResources(), R.drawable.player_default_640));
                                }
                            }
                    );
        }
        else{
            applyMetadata(trackName, albumName, programName, duration, playIndex ,listSize,
                    BitmapFactory.decodeResource(MainApplication.getInstance().getResources(), R.drawable.player_default_640));
        }
    }

    /**
     * Can run twice per track: once with the placeholder and once with the cover.
     * registerRemoteControl runs first so that focus is held and the client exists. If focus is
     * refused, handleError stops the player, and when no client was ever made the null check skips
     * writing.
     */
    private void applyMetadata(String trackName, String albumName, String programName, long duration, long playIndex, long playSize, Bitmap bitmap) {
        registerRemoteControl();

        if (remoteControlClient != null) {
            // Passing true starts from an empty metadata set, so fields from the previous track do
            // not carry over.
            RemoteControlClient.MetadataEditor metadataEditor = remoteControlClient.editMetadata(true);
            metadataEditor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, trackName);
            metadataEditor.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, albumName);
            metadataEditor.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, programName);
            metadataEditor.putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, duration);

            // The track number is the stored zero-based index, so the first item publishes 0.
            metadataEditor.putLong(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER,playIndex);
            // An IllegalArgumentException for the track count is dropped so that the artwork and
            // apply() still run.
            try {
                metadataEditor.putLong(MediaMetadataRetriever.METADATA_KEY_NUM_TRACKS,playSize);
            }catch (IllegalArgumentException e){
            }

            metadataEditor.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, bitmap);

            metadataEditor.apply();
            updatePlaybackState(getPlaybackPosition());
        }
    }

    /**
     * The isHeld check avoids a second acquire, which a reference-counted lock would need a second
     * release to undo.
     */
    private void acquireWifiLock() {
        try {
            if (wifiLock != null && !wifiLock.isHeld()) {
                wifiLock.acquire();
            }
        } catch (UnsupportedOperationException ignored) {

        }
    }

    /**
     * Releasing a lock that is not held, or a null one, throws. The catch lets stop() and
     * release() call this in any state.
     */
    private void releaseWifiLock() {
        try {
            wifiLock.release();
        } catch (Exception ignored) {

        }
    }

    /**
     * A partial wake lock keeps the CPU running with the screen off; like the Wi-Fi lock, it is
     * acquired only when not already held.
     */
    private void acquireWakeLock() {
        if (wakeLock != null && !wakeLock.isHeld()) {
            wakeLock.acquire();
        }
    }

    private void releaseWakeLock() {
        try {
            wakeLock.release();
        } catch (Exception ignored) {

        }
    }

    /**
     * The message is not read: every error ends in stop(), which frees the locks, drops the remote
     * control and reports status 0.
     */
    void handleError(String errorMsg) {
        stop();
    }

    public void notifyTrackChanged() {
        broadcastAudioInfo();
    }

    /**
     * The current Audio goes as a Parcelable under key_audio; PlayerNotification reads it to
     * refresh its text and images.
     */
    private void broadcastAudioInfo() {
        Intent intent = new Intent("action_player_audio_info_panda_story");
        Bundle bundle = new Bundle();
        bundle.putParcelable("key_audio", getCurrentAudio());
        intent.putExtras(bundle);
        MainApplication.getInstance().sendBroadcast(intent);
    }

    /**
     * Sends the raw status number, which PlayerNotification uses to swap its play and pause
     * buttons.
     */
    private void broadcastStatus() {
        Intent intent = new Intent("action_player_status_changed_panda_story");
        Bundle bundle = new Bundle();
        bundle.putInt("key_player_status", playerStatus);
        intent.putExtras(bundle);
        MainApplication.getInstance().sendBroadcast(intent);
    }

    /**
     * The first call makes the RemoteControlClient; later calls register the same client again, so
     * metadata published before a resume stays on it.
     */
    private void registerRemoteControl() {
        if (audioManager == null) {
            return;
        }
        if (requestAudioFocus()) {
            audioManager.registerMediaButtonEventReceiver(mediaButtonReceiver);

            Intent it = new Intent(Intent.ACTION_MEDIA_BUTTON);
            it.setComponent(mediaButtonReceiver);
            PendingIntent mediaButtonIntent = PendingIntent.getBroadcast(MainApplication.getInstance(), 0, it, 0);
            if (remoteControlClient == null) {
                remoteControlClient = new RemoteControlClient(mediaButtonIntent);
            }
            audioManager.registerRemoteControlClient(remoteControlClient);
            // The transport flags are set again on each registration and declare which buttons the
            // lock screen may offer.
            remoteControlClient.setTransportControlFlags(
                    RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE |
                            RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
                            RemoteControlClient.FLAG_KEY_MEDIA_PAUSE |
                            RemoteControlClient.FLAG_KEY_MEDIA_STOP |
                            RemoteControlClient.FLAG_KEY_MEDIA_NEXT |
                            RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS);
            // Position reporting and seeking through the client exist only from API 18. The
            // reported position is real only while paused (3) or playing (2), and 0 otherwise.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                remoteControlClient.setOnGetPlaybackPositionListener(new RemoteControlClient.OnGetPlaybackPositionListener() {
                    @Override
                    public long onGetPlaybackPosition() {
                        if ((playerStatus == 3) || (playerStatus == 2)) {
                            return getPlaybackPosition();
                        } else {
                            return 0;
                        }
                    }
                });
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                remoteControlClient.setPlaybackPositionUpdateListener(new RemoteControlClient.OnPlaybackPositionUpdateListener() {
                    @Override
                    public void onPlaybackPositionUpdate(long newPositionMs) {
                        seekTo((int) newPositionMs);
                    }
                });
            }
        } else {
            handleError("获取音频焦点失败");
        }
    }

    public void seekTo(int newPositionMs) {

    }

    /**
     * Example: the first play() asks for permanent music-stream focus and, if it is granted, sets
     * the flag. Later calls return true without asking the system until a focus loss or an abandon
     * clears the flag.
     */
    private boolean requestAudioFocus() {
        if (!hasAudioFocus) {
            int result = audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            hasAudioFocus = (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        }

        return hasAudioFocus;
    }

    /**
     * The flag is cleared only when abandonAudioFocus returns AUDIOFOCUS_REQUEST_GRANTED.
     */
    private void unregisterRemoteControl() {
        if (audioManager == null) {
            return;
        }

        audioManager.unregisterMediaButtonEventReceiver(mediaButtonReceiver);
        audioManager.unregisterRemoteControlClient(remoteControlClient);

        int result = audioManager.abandonAudioFocus(audioFocusListener);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            hasAudioFocus = false;
        }
    }

    /**
     * At the end of the list nothing is played; the player is stopped only when
     * stopAtEnd is true, and ACTION_NO_NEXT is sent either way.
     */
    public void playNext(boolean stopAtEnd) {
        // Exceptions anywhere in the sequence are swallowed, and any state set by steps that
        // already ran stays.
        try {
            if (hasNext()) {
                // reset() runs before the index moves, so the old cover load is cancelled and
                // status drops to 0. Then the new audio is broadcast, and play() publishes its
                // metadata.
                reset();
                incrementPlayIndex();
                notifyTrackChanged();
                play();
            } else {
                if (stopAtEnd) {
                    stop();
                }

                broadcastNoNext();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Copies into the current PlayList object instead of swapping it, so anyone holding that
     * object sees the new items; the index returns to 0. An exception after clear() returns false
     * with the list possibly left empty.
     */
    public boolean replacePlayList(PlayList pl){
        if(pl == null || pl.getPlayList() == null || pl.getPlayList().size() == 0 || playList == null || playList.getPlayList() == null ){
            return false;
        }
        try {
            playList.getPlayList().clear();
            playList.getPlayList().addAll(pl.getPlayList());
            playList.setPlayIndex(0);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Sets only status 1; status 2 comes from resume(), which is also the method that takes the
     * locks.
     */
    public void play() {
        if (requestAudioFocus()) {
            playerStatus = 1;
            broadcastStatus();
            updateNowPlayingInfo();
        } else {
            handleError("获取音频焦点失败");
        }
    }
    /**
     * Reports PAUSED while paused (3), else PLAYING; stop() and reset() set their own states.
     */
    public void updatePlaybackState(int newPositionMs) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (remoteControlClient != null) {
                remoteControlClient.setPlaybackState(playerStatus == 3 ? RemoteControlClient.PLAYSTATE_PAUSED : RemoteControlClient.PLAYSTATE_PLAYING, newPositionMs, 1.0F);
            }
        }
    }

    /**
     * Swaps the reference without copying it or resetting the index. With null, getCurrentAudio
     * returns null and both hasNext and hasPrevious return false.
     */
    public void setPlayList(PlayList list){
        this.playList = list;
    }

    /**
     * Takes both locks and re-registers the remote control before marking status 2 and
     * broadcasting.
     */
    public void resume() {
        acquireWifiLock();
        acquireWakeLock();
        registerRemoteControl();

        playerStatus = 2;

        broadcastStatus();
    }

    /**
     * Keeps the locks, focus and remote control, so resume() only needs to re-register. The lock
     * screen shows PAUSED at the current position.
     */
    public void pause() {
        playerStatus = 3;

        broadcastStatus();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (remoteControlClient != null) {
                remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED, getPlaybackPosition(), 1.0F);
            }
        }
    }

    /**
     * Cancels the pending cover first so it cannot publish after the stop. unregisterRemoteControl
     * keeps the client object, so the STOPPED state below is still set on it.
     */
    public void stop() {
        Picasso.with(MainApplication.getInstance()).cancelRequest(coverTarget);
        releaseWifiLock();
        releaseWakeLock();
        unregisterRemoteControl();

        playerStatus = 0;

        broadcastStatus();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (remoteControlClient != null) {
                remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED, 0, 1.0F);
            }
        }
    }

    /**
     * Unlike stop(), this keeps the locks, focus and remote-control registration; in playNext and
     * playPrevious a new track follows at once.
     */
    public void reset() {
        // The old track's cover must not publish its metadata over the next track's.
        Picasso.with(MainApplication.getInstance()).cancelRequest(coverTarget);
        playerStatus = 0;
        broadcastStatus();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (remoteControlClient != null) {
                remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED, 0, 1.0F);
            }
        }

    }

    /**
     * Returns -1 in this class. The lock-screen position listener forwards that value unchanged
     * while status is 2 or 3.
     */
    public int getPlaybackPosition() {
        return -1;
    }

    /**
     * Frees the locks, the remote control and audio focus before this player is dropped or its list
     * swapped; subclasses also free their decoder.
     */
    public void release() {
        releaseWifiLock();
        releaseWakeLock();
        unregisterRemoteControl();
    }

    public int getDuration() {
        return -1;
    }

    public int getPlayerStatus() {
        return playerStatus;
    }

    public void clearPlayList(){
        if(playList!=null) {
            playList.clearData();
        }
    }

    public PlayList getPlayList(){
        return  playList;
    }

    /**
     * No bounds check here; playNext and playPrevious check hasNext or hasPrevious first. A null
     * list goes through handleError, which means stop().
     */
    public void incrementPlayIndex() {
        if(playList == null){
            handleError(MainApplication.getInstance().getString(R.string.empty_playlist));
        }
        else{
            playList.setPlayIndex(playList.getPlayIndex()+1);
        }
    }
    public void decrementPlayIndex() {
        if(playList == null){
            handleError(MainApplication.getInstance().getString(R.string.empty_playlist));
        }
        else{
            playList.setPlayIndex(playList.getPlayIndex()-1);
        }
    }

    public void playPrevious() {
        if (hasPrevious()) {
            reset();
            decrementPlayIndex();
            notifyTrackChanged();
            play();
        } else {
            broadcastNoPrevious();
        }
    }

    /**
     * Example: with three items at index 1, this gives true (1 < 2) and playNext moves to index 2.
     * At index 2 it gives false, and null or empty lists also give false.
     */
    public boolean hasNext() {
        PlayList pl = getPlayList();
        if(pl!=null){
            List<Audio> dataSource = pl.getPlayList();
            if(dataSource != null && dataSource.size() > 0 && pl.getPlayIndex() < dataSource.size() -1){
                return true;
            }
        }
        return false;
    }
    /**
     * Needs at least two items and an index above 0, so index 0 or a single-item list gives false.
     */
    public boolean hasPrevious() {
        PlayList pl = getPlayList();
        if(pl!=null){
            List<Audio> dataSource = pl.getPlayList();
            if(dataSource != null && dataSource.size() > 1 && pl.getPlayIndex() > 0){
                return true;
            }
        }
        return false;
    }

    Audio getCurrentAudio() {
        return playList!=null?playList.getPlayAudio():null;
    }

}

/*
 * Adapts a platform MediaPlayer to the PlaybackController base class, which keeps the play list
 * and the player status. notifyTrackChanged builds a fresh engine with this object as every
 * listener, play() hands it the current audio's URL and prepares it asynchronously, and onPrepared
 * then calls resume(), which starts sound. stop() and reset() release the engine and null it, so
 * another track needs notifyTrackChanged before play(). On completion the engine is released and
 * the next track is chosen; engine errors go through handleError.
 */
package com.tortemex.pandastory.mediaplayer;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.text.TextUtils;

import com.tortemex.pandastory.MainApplication;
import com.tortemex.pandastory.R;
import com.tortemex.pandastory.model.Audio;
import com.tortemex.pandastory.util.DeviceUtils;
import com.tortemex.pandastory.util.ToastUtils;

import java.io.IOException;

public class AndroidMediaPlayer extends PlaybackController implements OnCompletionListener, OnErrorListener, OnInfoListener, OnPreparedListener {

	private MediaPlayer mediaPlayer;
	/**
	 * Set by onError and cleared whenever a new engine is built or the old one is released.
	 */
	private boolean hasError;
	private boolean isCompleted;

	public AndroidMediaPlayer(PlayList playList) {
		super(playList);
	}

	@Override
	public void notifyTrackChanged() {
		hasError = false;

		// A MediaPlayer accepts setDataSource only once in its idle state, so each track gets a
		// new instance.
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setLooping(false);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnInfoListener(this);

		super.notifyTrackChanged();
	}

	@Override
	public void seekTo(int position) {
		// The base state is updated first, so the requested position is kept even when no engine
		// exists.
		updatePlaybackState(position);
		if (mediaPlayer != null) {
			mediaPlayer.seekTo(position);

		}
	}

	@Override
	public void play() {
		if (null == mediaPlayer) {
			handleError(MainApplication.getInstance().getString(R.string.mediaplayer_not_init));
		} else {
			// Network type 0 only triggers a toast; playback is still attempted.
			if (DeviceUtils.getNetworkType() == 0) {
				ToastUtils.show(MainApplication.getInstance(), R.string.no_connection_error);
			}
			Audio audio = getCurrentAudio();
			if (audio != null) {
				isCompleted = false;
				String path = audio.getPlayUrl();
				if (!TextUtils.isEmpty(path)) {
					try {
						mediaPlayer.setDataSource(path);
						// 异步的方式装载流媒体文件
						mediaPlayer.prepareAsync();
						// The base status moves to playing before the stream is actually ready.
						super.play();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
						handleError(e.getMessage());
					} catch (IOException e) {
						e.printStackTrace();
						handleError(e.getMessage());
					}
				} else {
					// An empty URL is reported through handleError with the track title and
					// nothing is prepared.
					handleError(audio.getTitle() + "播放地址为空");
				}
			}
		}
	}

	@Override
	public void resume() {
		if (null == mediaPlayer) {
			handleError(MainApplication.getInstance().getString(R.string.mediaplayer_not_init));
		} else {
			super.resume();
			// A NullPointerException from start() is swallowed, so the base status may say resumed
			// while the engine is silent.
			try {
				mediaPlayer.start();
			} catch (NullPointerException e) {
			}
		}
	}

	@Override
	public void pause() {
		// Only acts in status 2, which the service treats as playing; in any other status the call
		// does nothing.
		if (getPlayerStatus() == 2) {
			if (null == mediaPlayer) {
				handleError(MainApplication.getInstance().getString(R.string.mediaplayer_not_init));
			} else {
				super.pause();
				mediaPlayer.pause();
			}
		}
	}

	@Override
	public void stop() {
		// The engine is released, not just stopped, and the base stop runs only if an engine
		// existed.
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.release();
			mediaPlayer = null;
			hasError = false;
			super.stop();
		}
	}

	@Override
	public void reset() {
		// Same teardown as stop(), but ends in the base reset.
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.release();
			mediaPlayer = null;
			hasError = false;
			super.reset();
		}
	}

	@Override
	public void release() {
		// The base release runs even when no engine exists.
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		super.release();
	}

	@Override
	public int getPlaybackPosition() {
		if (mediaPlayer != null) {
			// Keeps the base position in step with the engine on every read.
			updatePlaybackState(mediaPlayer.getCurrentPosition());
			return mediaPlayer.getCurrentPosition();
		}
		return super.getPlaybackPosition();
	}

	@Override
	public int getDuration() {
		if (mediaPlayer != null) {
			return mediaPlayer.getDuration();
		}
		return super.getDuration();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		/*
		 * the MediaPlayer engine has finished playing the data source. This can
		 * only be the case is looping is not set. If loopin is set, the player
		 * will restart automatically.
		 */
		stop();
		// stop() has already released the engine, so playNext must build a new one before it can
		// play.
		if (hasNext()) {
			playNext(true);
		} else if (getPlayList().isNativePlay()) {
			// Index -1 is the value from which PlayList.getNextAudio yields the first entry, so a
			// native list wraps around to its start.
			getPlayList().setPlayIndex(-1);
			playNext(true);
		} else {
			ToastUtils.show(MainApplication.getInstance(), R.string.no_next);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning true marks the error as handled, so MediaPlayer does not follow it with
		// onCompletion.
		hasError = true;
		handleError(MainApplication.getInstance().getString(R.string.media_player_error, String.valueOf(what), String.valueOf(extra)));
		switch (what) {
			case MediaPlayer.MEDIA_ERROR_IO :
				break;
			case MediaPlayer.MEDIA_ERROR_MALFORMED :
				break;
			case MediaPlayer.MEDIA_ERROR_UNSUPPORTED :
				break;
			case MediaPlayer.MEDIA_ERROR_TIMED_OUT :
				break;
			case MediaPlayer.MEDIA_ERROR_SERVER_DIED :
				break;
			case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK :
				break;
			case MediaPlayer.MEDIA_ERROR_UNKNOWN :
				// Only an unknown error whose extra code is the IO error gets an extra toast,
				// telling offline apart from a slow or unreachable URL.
				if (extra == MediaPlayer.MEDIA_ERROR_IO) {
					if (DeviceUtils.getNetworkType() == 0) {
						ToastUtils.show(MainApplication.getInstance(), R.string.no_connection_error);
					} else {
						ToastUtils.show(MainApplication.getInstance(), R.string.url_waited);
					}
				}
				break;
			default :
				break;
		}
		return true;
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		switch (what) {
			case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START :
				break;
			case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING :
				break;
			case MediaPlayer.MEDIA_INFO_BUFFERING_START :
				break;
			case MediaPlayer.MEDIA_INFO_BUFFERING_END :
				break;
			default :
				break;
		}
		// Returning false leaves every info event unhandled.
		return false;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Called once async preparation ends, so resume() starts the engine only when it is ready.
		resume();
	}
}

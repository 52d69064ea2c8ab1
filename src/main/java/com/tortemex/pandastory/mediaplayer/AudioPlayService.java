/*
 * Started and bound service that owns the single PlaybackController for the app. Commands arrive
 * as intents with action "action_play_command" and an integer code under "key_play_command";
 * onStartCommand sends each code to play, pause, toggle, stop, next, previous, seek, fetching a
 * program's audio list, or leaving the foreground. Starting a list creates an AndroidMediaPlayer,
 * and refreshNotification then builds the engine, plays, and posts the foreground notification.
 * Headset unplug and audio-becoming-noisy broadcasts pause playback. Bound clients reach this same
 * instance through LocalBinder.
 */
package com.tortemex.pandastory.mediaplayer;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.tortemex.pandastory.MainApplication;
import com.tortemex.pandastory.model.Audio;
import com.tortemex.pandastory.model.DemandAudio;
import com.tortemex.pandastory.model.http.HttpResponse;
import com.tortemex.pandastory.util.ApiClient;
import com.tortemex.pandastory.util.JsonUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class AudioPlayService extends Service {

	public class HeadsetReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getAction();
				if (!TextUtils.isEmpty(action)) {
					if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
						if (intent.hasExtra("state")) {
							// For the headset plug broadcast, a state of 0 means the headset was
							// unplugged; plugging one in does nothing.
							if (intent.getIntExtra("state", 0) == 0) {
								pauseIfPlaying();
							}
						}
					} else if (action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
						pauseIfPlaying();
					}
				}
			}
		}
	}

	public class LocalBinder extends Binder {
		public AudioPlayService getService() {
			return AudioPlayService.this;
		}
	}

	/**
	 * Returned to every bound client so they all share this service instance.
	 */
	private final IBinder binder = new LocalBinder();

	private HeadsetReceiver headsetReceiver;
	private PlaybackController player;
	private ScreenOffReceiver screenOffReceiver;

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		registerReceivers();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		PlayerFlags.mobilePlayConfirmed = false;
		// The tag matches the one passed by fetchDemandAudios, so a pending program-list request
		// is dropped with the service.
		MainApplication.getInstance().cancelPendingRequests("AudioPlayService");
		unregisterReceivers();
		// Stopping first hides the notification and leaves the foreground before the player is
		// released.
		stopAll();
		releasePlayer();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("action_play_command".equals(action)) {
				Bundle data = intent.getExtras();
				if (data != null) {
					switch (data.getInt("key_play_command")) {
						// With no play list the current player is restarted if in status 0 or
						// toggled if in status 3; the same list restarts only from status 0; a
						// different list stops everything and replaces the player. Because equals
						// compares index and items, the same items at another index count as a
						// different list.
						case 101 :
							PlayList playList = data.getParcelable("key_play_fmplayer");
							if (playList == null) {
								if (player != null) {
									if (player.getPlayerStatus() == 0) {
										refreshNotification();
									} else if (player.getPlayerStatus() == 3) {
										togglePlayPause();
									}
								}
							} else {
								if (player == null) {// 首次直接加载数据播放
									play(playList);
								} else {
									if (playList.equals(player.getPlayList())) {
										// 相同播放列表
										if (player.getPlayerStatus() == 0) {
											refreshNotification();
										}
									} else {
										// 不同播放列表，应该处理当前播放
										stopAll();
										// 非首次加载数据播放
										play(playList);
									}
								}
							}
							break;
						case 102 :
							pauseIfPlaying();
							break;
						case 103 :
							togglePlayPause();
							break;
						case 104 :
							stopAll();
							break;
						case 105 :
							playNext();
							break;
						case 106 :
							playPrevious();
							break;
						case 107 :
							// The seek position is read from the intent's extras under
							// "key_seek_position", defaulting to 0.
							int position = intent.getIntExtra("key_seek_position", 0);
							seekTo(position);
							break;
						case 108 :
							// The program id is read from the "type" key.
							int programId = data.getInt("type");
							fetchDemandAudios(programId);
							break;
						case 111 :
							stopForeground(true);
							break;
						default :
							break;
					}
				}
			}
		}
		// START_STICKY lets the system restart the service with a null intent, which the null
		// check above ignores.
		return START_STICKY;
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			super.onTaskRemoved(rootIntent);
		}
		// Removing the app's task stops the service.
		stopSelf();
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
	}

	public PlaybackController getPlayer() {
		return player;
	}

	public void seekTo(int position) {
		if (player != null) {
			player.seekTo(position);
		}
	}

	/**
	 * Any old player is released first, so only one engine exists; refreshNotification then starts
	 * the new one.
	 */
	public void play(PlayList playList) {
		if (player != null) {
			player.release();
			player = null;
		}
		player = new AndroidMediaPlayer(playList);
		refreshNotification();
	}

	/**
	 * Swaps in a controller without starting it or touching the notification.
	 */
	public void setPlayer(PlaybackController controller) {
		if (player != null) {
			player.release();
			player = null;
		}
		player = controller;
	}

	public void refreshNotification() {
		try {
			if (player != null) {
				PlayList playList = player.getPlayList();
				// This order is required: notifyTrackChanged builds the engine that play() needs.
				// Any exception is swallowed, leaving the notification unchanged.
				player.notifyTrackChanged();
				player.play();
				if (playList != null) {
					Audio playAudio = playList.getPlayAudio();
					if (playAudio != null) {
						showForegroundNotification(playAudio.getNotificationBigImage(), playAudio.getNotificationSmallImage(), playAudio.getTitle(), playAudio.getProgramName(), player.getPlayerStatus(), playAudio.getId());
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * The engine is released but not restarted; with no player this does nothing.
	 */
	public void updatePlaylist(PlayList playList) {
		if (player != null) {
			player.release();
			player.setPlayList(playList);
		}
	}

	/** 停止播放 */
	public void stopAll() {
		if (player != null) {
			player.stop();
			hideNotification();
		}
	}

	/** 触发播放暂停等状态切换 */
	public void togglePlayPause() {
		// 状态 2 为播放中，3 为已暂停
		if (player != null) {
			if (player.getPlayerStatus() == 2) {
				player.pause();
			} else if (player.getPlayerStatus() == 3) {
				player.resume();
			}
		}
	}

	private void playNext() {
		if (player != null) {
			player.playNext(false);
		}
	}

	private void fetchDemandAudios(final int programId) {
		Response.Listener<String> listener = new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				final HttpResponse resp = ApiClient.parseResponse(response);
				if (resp != null && ApiClient.isSuccess(resp.getCode())) {
					JsonElement data = resp.getData();
					if (data != null && !data.isJsonNull() && !data.isJsonPrimitive() && data.isJsonObject()) {
						JsonElement dataResourceList = data.getAsJsonObject().get("resourceList");
						if (dataResourceList != null && !dataResourceList.isJsonNull() && !dataResourceList.isJsonPrimitive()) {

							Type type = new TypeToken<ArrayList<DemandAudio>>() {
							}.getType();
							ArrayList<DemandAudio> playList = JsonUtils.fromJson(dataResourceList.toString(), type);
							// The current DemandAudio is put at index 0 ahead of the fetched
							// items, and the new list starts at index 0, so the current track
							// stays current: playing A, fetched [B, C], gives [A, B, C] with B
							// next. The list is built as non-native, so it does not wrap at its
							// end.
							if (playList != null && playList.size() > 0 && getPlayer() != null && getPlayer().getPlayList() != null) {
								Audio playAudio = getPlayer().getPlayList().getPlayAudio();
								if (playAudio != null && playAudio instanceof DemandAudio) {
									playList.add(0, (DemandAudio) playAudio);
								}
								ArrayList<Audio> list = new ArrayList<Audio>();
								list.addAll(playList);
								PlayList p = new PlayList(list, 0, false);
								if (player != null) {
									player.setPlayList(p);
								}
							}
						}
					}
				}
			}
		};
		Response.ErrorListener error = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {

			}
		};
		// Seconds since the epoch, passed to the request as an int.
		String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
		int time = Integer.valueOf(timestamp).intValue();
		ApiClient.requestProgramAudios(programId, -1, time, listener, error, "AudioPlayService");
	}

	private void playPrevious() {
		if (player != null) {
			player.playPrevious();
		}
	}

	/**
	 * Destroys the notification and leaves the foreground, removing it from the status bar.
	 */
	private void hideNotification() {
		PlayerNotification.getInstance(getApplicationContext()).destroy();
		stopForeground(true);
	}

	private void pauseIfPlaying() {
		if (player != null) {
			if (player.getPlayerStatus() == 2) {
				player.pause();
			}
		}
	}

	private void registerReceivers() {
		headsetReceiver = new HeadsetReceiver();
		IntentFilter headsetFilter = new IntentFilter();
		headsetFilter.addAction(Intent.ACTION_HEADSET_PLUG);
		headsetFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
		registerReceiver(headsetReceiver, headsetFilter);

		screenOffReceiver = new ScreenOffReceiver();
		final IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		screenFilter.addAction(Intent.ACTION_USER_PRESENT);
		registerReceiver(screenOffReceiver, screenFilter);
	}

	private void releasePlayer() {
		// 释放资源
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void showForegroundNotification(String imageUrlBig, String imageUrlSmall, String title, String content, final int playbackStatus, final int audioId) {
		PlayerNotification.getInstance(AudioPlayService.this).showNotification(AudioPlayService.this, imageUrlBig, imageUrlSmall, title, content, playbackStatus, audioId);
		// The notification is built first, then posted with a fixed id that stopForeground(true)
		// later removes.
		startForeground(1331, PlayerNotification.getInstance(AudioPlayService.this).getNotification());
	}

	private void unregisterReceivers() {
		if (headsetReceiver != null) {
			unregisterReceiver(headsetReceiver);
		}
		if (screenOffReceiver != null) {
			unregisterReceiver(screenOffReceiver);
		}
	}

}

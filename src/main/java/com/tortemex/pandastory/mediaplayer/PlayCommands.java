/*
 * Drives AudioPlayService from elsewhere in the app in two ways. Pause, resume, stop, next and
 * seek go as start intents that carry an int under key_play_command; buildCommandIntent builds
 * them and startService delivers them. Playlist changes instead bind with BIND_AUTO_CREATE, act on
 * the service object once connected, and unbind in the same callback. Each of those binds is
 * followed by startService, so the service is still started after the unbind.
 */
package com.tortemex.pandastory.mediaplayer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.tortemex.pandastory.MainApplication;

public class PlayCommands {

    /**
     * Reads the status straight from the service's PlaybackController. A null service or player
     * gives 0, the same value a stopped player reports.
     */
    public static int getServicePlayerStatus(AudioPlayService service) {
        if (service != null) {
            PlaybackController player = service.getPlayer();
            if (player != null) {
                return player.getPlayerStatus();
            }
        }
        return 0;

    }

    /**
     * Every command intent has the same component and action and differs only in the
     * key_play_command extra. The service has to read that extra to tell the commands apart, and
     * PlayerNotification builds its button intents here as well.
     */
    public static Intent buildCommandIntent(int command) {
        Intent intent = new Intent(MainApplication.getInstance(), AudioPlayService.class);
        intent.setAction("action_play_command");
        Bundle bundle = new Bundle();
        bundle.putInt("key_play_command", command);
        intent.putExtras(bundle);
        return intent;
    }

    /**
     * A plain start with no action. It puts the service in the started state, so it stays up after
     * the one-shot bindings below release it.
     */
    public static void startService() {
        Context context = MainApplication.getInstance();
        Intent intent = new Intent(context, AudioPlayService.class);
        context.startService(intent);
    }

    /**
     * Runs asynchronously: the method returns before the binding connects. The current player is
     * stopped before updatePlaylist is called, and this method itself issues no play.
     */
    public static void replacePlayList(final PlayList playList) {

        ServiceConnection conn = new ServiceConnection() {

            @Override
            public void onServiceDisconnected(ComponentName name) {

            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                AudioPlayService.LocalBinder binder = (AudioPlayService.LocalBinder) service;
                if (binder != null) {
                    AudioPlayService playerService = binder.getService();
                    if (playerService != null) {
                        if (playerService.getPlayer() != null) {
                            playerService.getPlayer().stop();
                        }
                        playerService.updatePlaylist(playList);
                    }
                }
                // Unbinding inside the callback makes the binding one-shot. The startService call
                // after bindService keeps the service alive once this unbind happens.
                MainApplication.getInstance().unbindService(this);
            }
        };

        Intent intent = new Intent(MainApplication.getInstance(), AudioPlayService.class);
        MainApplication.getInstance().bindService(intent, conn, Context.BIND_AUTO_CREATE);
        startService();
    }

    public static void sendPause() {
        Intent intent = buildCommandIntent(102);
        MainApplication.getInstance().startService(intent);
    }

    /**
     * A null list, or one equal to the loaded list, acts on the current playback. Status 0 only
     * refreshes the notification, status 3 (what pause() sets) toggles play/pause, and any other
     * status does nothing. A different list stops everything first and is then played. With no
     * player yet, the list is played directly.
     */
    public static void playPlayList(final PlayList playList) {

        ServiceConnection conn = new ServiceConnection() {

            @Override
            public void onServiceDisconnected(ComponentName name) {

            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                AudioPlayService.LocalBinder binder = (AudioPlayService.LocalBinder) service;
                if (binder != null) {
                    AudioPlayService playerService = binder.getService();
                    if (playerService != null) {
                        PlaybackController player = playerService.getPlayer();
                        if (playList == null) {
                            if (player != null) {
                                if (player.getPlayerStatus() == 0) {
                                    playerService.refreshNotification();
                                } else if (player.getPlayerStatus() == 3) {
                                    playerService.togglePlayPause();
                                }
                            }
                        } else {
                            if (player == null) {
                                playerService.play(playList);
                            } else {
                                if (!playList.equals(player.getPlayList())) {
                                    playerService.stopAll();
                                    playerService.play(playList);
                                } else {
                                    if (player.getPlayerStatus() == 0) {
                                        playerService.refreshNotification();
                                    } else if (player.getPlayerStatus() == 3) {
                                        playerService.togglePlayPause();
                                    }
                                }
                            }
                        }
                    }
                }
                MainApplication.getInstance().unbindService(this);
            }
        };
        Intent intent = new Intent(MainApplication.getInstance(), AudioPlayService.class);
        MainApplication.getInstance().bindService(intent, conn, Context.BIND_AUTO_CREATE);
        startService();
    }

    public static void sendStop() {
        Intent intent = buildCommandIntent(104);
        MainApplication.getInstance().startService(intent);
    }

    public static void sendResume() {
        Intent intent = buildCommandIntent(103);
        MainApplication.getInstance().startService(intent);
    }

    public static void sendNext() {
        Intent intent = buildCommandIntent(105);
        MainApplication.getInstance().startService(intent);
    }

    /**
     * The position travels as an int extra next to command 107.
     */
    public static void seekTo(int position) {
        Intent intent = buildCommandIntent(107);
        intent.putExtra("key_seek_position", position);
        MainApplication.getInstance().startService(intent);
    }

    /**
     * This ends the started state only; a binding still open at that moment keeps the service
     * alive until it is released.
     */
    public static void stopService() {
        Context context = MainApplication.getInstance();
        Intent intent = new Intent(context, AudioPlayService.class);
        context.stopService(intent);
    }
}

/*
 * Keeps one ongoing media notification, id 1331, with a small and an expanded RemoteViews layout.
 * The first instance registers a receiver for the status and audio-info broadcasts that
 * PlaybackController sends. A status broadcast swaps the play and pause buttons and re-posts the
 * notification; an audio broadcast rewrites the title, subtitle and images. showNotification
 * builds the Notification and wires the buttons; until it runs, updates only change the views.
 * destroy() tears this down and lets getInstance build a fresh instance.
 */
package com.tortemex.pandastory.mediaplayer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.tortemex.pandastory.MainApplication;
import com.tortemex.pandastory.R;
import com.tortemex.pandastory.activity.PlayerActivity;
import com.tortemex.pandastory.model.Audio;
import com.tortemex.pandastory.util.DeviceUtils;
import com.squareup.picasso.Picasso;

public class PlayerNotification {
    private static PlayerNotification instance;
    private Notification notification;
    private RemoteViews smallView, bigView;
    private Context context;
    private NotificationReceiver receiver;

    private PlayerNotification(Context context) {
        initialize(context);
    }

    /**
     * Only the first call's context is kept; later calls ignore theirs until destroy() clears the
     * instance.
     */
    public static synchronized PlayerNotification getInstance(Context context) {
        if (instance == null) {
            instance = new PlayerNotification(context);
        }
        return instance;
    }

    private class NotificationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("action_player_status_changed_panda_story".equals(intent.getAction())) {
                // A status key missing from the bundle reads as 0, which shows the play button.
                int playerStatus = intent.getExtras().getInt("key_player_status");
                updatePlayState(playerStatus);
            } else if ("action_player_audio_info_panda_story".equals(intent.getAction())) {
                Audio audio = intent.getExtras().getParcelable("key_audio");
                try {
                    updateContent(audio.getNotificationBigImage(), audio.getNotificationSmallImage(), audio.getTitle(), audio.getProgramName());
                } catch (Exception e) {
                }
            }
        }
    }


    /**
     * Status 2 shows pause, and any other status shows play. Once a notification exists, notify
     * with the same id replaces the one already posted.
     */
    private void updatePlayState(int playerStatus) {
        try {
            // 2 is the playing status
            if (playerStatus == 2) {
                if (smallView != null) {
                    smallView.setViewVisibility(R.id.play, View.GONE);
                    smallView.setViewVisibility(R.id.pause, View.VISIBLE);
                }
                if (bigView != null) {
                    bigView.setViewVisibility(R.id.play, View.GONE);
                    bigView.setViewVisibility(R.id.pause, View.VISIBLE);
                }
            } else {
                smallView.setViewVisibility(R.id.play, View.VISIBLE);
                smallView.setViewVisibility(R.id.pause, View.GONE);

                bigView.setViewVisibility(R.id.play, View.VISIBLE);
                bigView.setViewVisibility(R.id.pause, View.GONE);
            }

            if (notification != null) {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(1331, notification);
            }

        } catch (Exception e) {
        }
    }

    /**
     * Text is set synchronously. Picasso loads each image into its view and re-posts notification
     * 1331 when the image arrives, and an empty URL loads a bundled default drawable instead.
     */
    private void updateContent(String bigImageUrl, String smallImageUrl, String title, String content) {
        if (smallView != null) {
            smallView.setTextViewText(R.id.title, title);
            smallView.setTextViewText(R.id.tip, content);
        }
        if (bigView != null) {
            bigView.setTextViewText(R.id.title, title);
            bigView.setTextViewText(R.id.tip, content);
        }

        if(TextUtils.isEmpty(bigImageUrl)){
            if (bigView != null) {
                Picasso.with(MainApplication.getInstance()).
                        load(R.drawable.player_default_370).
                        into(bigView, R.id.image, 1331, notification);
            }
        } else {
            if (bigView != null) {
                Picasso.with(MainApplication.getInstance()).
                        load(bigImageUrl).
                        into(bigView, R.id.image, 1331, notification);
            }
        }
        if (TextUtils.isEmpty(smallImageUrl)) {
            if (smallView != null) {
                Picasso.with(MainApplication.getInstance()).
                        load(R.drawable.player_default_100).
                        into(smallView, R.id.image, 1331, notification);
            }
        } else {
            if (smallView != null) {
                try {
                    Picasso.with(MainApplication.getInstance()).
                            load(smallImageUrl).
                            into(smallView, R.id.image, 1331, notification);
                }catch (Exception e){
                }
            }
        }
    }

    /**
     * The receiver goes on the application context rather than on the context passed in; destroy()
     * unregisters it from that same context.
     */
    private void initialize(Context context) {
        this.context = context;
        smallView = new RemoteViews(context.getPackageName(), R.layout.notification_play_samll_layout);
        bigView = new RemoteViews(this.context.getPackageName(), R.layout.notification_play_big_layout);

        receiver = new NotificationReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_player_status_changed_panda_story");
        filter.addAction("action_player_audio_info_panda_story");
        context.getApplicationContext().registerReceiver(receiver, filter);
    }

    /**
     * Unregisters first so that no later broadcast reaches views about to be nulled. It then
     * cancels image loads into both views, drops the singleton, and removes the posted
     * notification.
     */
    public void destroy() {
        if (receiver != null) {
            context.getApplicationContext().unregisterReceiver(receiver);
            receiver = null;
        }
        Picasso.with(MainApplication.getInstance()).cancelRequest(smallView, R.id.image);
        Picasso.with(MainApplication.getInstance()).cancelRequest(bigView, R.id.image);
        smallView = null;
        bigView = null;
        instance = null;

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(1331);
    }

    public void showNotification(Context context, String bigImageUrl, String smallImageUrl, String title, String content, int playerStatus, int audioId) {
        // Rebuilds the whole notification on each call. It is posted by updateContent's image
        // loads and by updatePlayState, both under id 1331.
        Intent playIntent = PlayCommands.buildCommandIntent(101);
        Intent pauseIntent = PlayCommands.buildCommandIntent(102);
        Intent nextIntent = PlayCommands.buildCommandIntent(105);
        Intent preIntent = PlayCommands.buildCommandIntent(106);
        // Exit opens PlayerActivity with appExit set to true and FLAG_ACTIVITY_CLEAR_TOP; what the
        // extra does is up to that activity.
        Intent exitIntent = new Intent(MainApplication.getInstance(), PlayerActivity.class);
        exitIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        exitIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        exitIntent.putExtra("appExit", true);

        // The command intents differ only in extras, which PendingIntent matching ignores. The
        // distinct request codes, requestCode up to requestCode + 9, keep FLAG_UPDATE_CURRENT from
        // merging them into one.
        int requestCode = (int) System.currentTimeMillis();
        smallView.setOnClickPendingIntent(R.id.play, PendingIntent.getService(context, requestCode, playIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        smallView.setOnClickPendingIntent(R.id.pause, PendingIntent.getService(context, requestCode + 1, pauseIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        smallView.setOnClickPendingIntent(R.id.next, PendingIntent.getService(context, requestCode + 2, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        smallView.setOnClickPendingIntent(R.id.exit, PendingIntent.getActivity(context, requestCode + 3, exitIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        bigView.setOnClickPendingIntent(R.id.play, PendingIntent.getService(context, requestCode + 4, playIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        bigView.setOnClickPendingIntent(R.id.pause, PendingIntent.getService(context, requestCode + 5, pauseIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        // Only the expanded view gets the previous button, command 106.
        bigView.setOnClickPendingIntent(R.id.pre, PendingIntent.getService(context, requestCode + 6, preIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        bigView.setOnClickPendingIntent(R.id.next, PendingIntent.getService(context, requestCode + 7, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        bigView.setOnClickPendingIntent(R.id.exit, PendingIntent.getActivity(context, requestCode + 8, exitIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        Intent intent = new Intent();
        intent.setClass(context, PlayerActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent playActivityIntent = PendingIntent.getActivity(context,
                requestCode + 9, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        notification = new NotificationCompat.Builder(context)
                .setContent(smallView)
                .setSmallIcon(DeviceUtils.getAppIconResId())
                .setOngoing(true)
                .setContentIntent(playActivityIntent)
                .getNotification();
        // The expanded view and maximum priority exist only from API 16, so earlier versions show
        // just the small layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notification.priority = Notification.PRIORITY_MAX;
            notification.bigContentView = bigView;
        }
        notification.contentIntent = playActivityIntent;

        // Images post asynchronously, while updatePlayState posts at once with the right button
        // showing.
        updateContent(bigImageUrl, smallImageUrl, title, content);
        updatePlayState(playerStatus);
    }

    /**
     * Null until showNotification has run.
     */
    public Notification getNotification() {
        return notification;
    }

}

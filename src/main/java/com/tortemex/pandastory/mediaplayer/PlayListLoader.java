/*
 * Fetches a category's audio list over HTTP through ApiClient and turns it into a PlayList that
 * starts at index 0. requestPlayList parses the Volley response and reports the outcome to a
 * PlayListCallback. loadPlayList passes that outcome through to the caller's callback, while
 * loadAndPlay hands the list either to PlayCommands.playPlayList or straight to a service's
 * PlaybackController. One shared instance is created when the class loads.
 */
package com.tortemex.pandastory.mediaplayer;

import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.tortemex.pandastory.model.Audio;
import com.tortemex.pandastory.model.DemandAudio;
import com.tortemex.pandastory.model.http.HttpResponse;
import com.tortemex.pandastory.util.ApiClient;
import com.tortemex.pandastory.util.JsonUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class PlayListLoader {
    private static PlayListLoader instance;

    static {
        instance = new PlayListLoader();
    }

    private PlayListLoader() {
    }

    public static PlayListLoader getInstance() {
        return instance;
    }

    /**
     * An empty body calls neither callback method. An unparsable response, a non-success code, an
     * empty list, or any exception while reading data.list calls onFailure. Otherwise onLoaded
     * gets a new PlayList of the parsed items, and network errors reach onFailure through the
     * error listener.
     */
    private void requestPlayList(final int categoryId, final PlayListCallback callback) {
        final Response.Listener<String> response = new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                // an empty body reports nothing to the callback
                if (!TextUtils.isEmpty(s)) {
                    HttpResponse result = ApiClient.parseResponse(s);
                    if (result == null || !ApiClient.isSuccess(result.getCode())) {
                        if (callback != null) {
                            callback.onFailure();
                        }
                        return;
                    }
                    try {
                        // A missing data object or list field throws here, and the catch below
                        // turns that into onFailure.
                        com.google.gson.JsonArray list = result.getData().getAsJsonObject().getAsJsonArray("list");
                        Type type = new com.google.gson.reflect.TypeToken<ArrayList<DemandAudio>>() {
                        }.getType();
                        final List<DemandAudio> audios = JsonUtils.fromJson(list.toString(), type);
                        if (audios != null && audios.size() > 0) {
                            // The DemandAudio items go into a list typed by their supertype Audio,
                            // which the PlayList built below takes.
                            ArrayList<Audio> audiosList = new ArrayList<>();
                            audiosList.addAll(audios);
                            if (callback != null) {
                                callback.onLoaded(new PlayList(audiosList,0,false));
                            }
                        } else {
                            if (callback != null) {
                                callback.onFailure();
                            }
                        }
                    } catch (Exception ex) {
                        if (callback != null) {
                            callback.onFailure();
                        }
                    }
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null) {
                    callback.onFailure();
                }
            }
        };
        // The current time is passed in whole seconds; it is converted to an Integer through its
        // string form.
        ApiClient.requestAudioList(categoryId, -1, Integer.valueOf(String.valueOf(System.currentTimeMillis() / 1000)), response, errorListener, "PlayListController");
    }

    public void loadPlayList(int categoryId, final PlayListCallback callback) {
        requestPlayList(categoryId, new PlayListCallback() {
            @Override
            public void onFailure() {
                if (callback != null) {
                    callback.onFailure();
                }
            }

            @Override
            public void onLoaded(PlayList pl) {
                if (callback != null) {
                    callback.onLoaded(pl);
                }
            }
        });
    }

    /**
     * Failures are dropped silently. With needPlayOnFinish, the list goes through the
     * bind-and-play path. Otherwise it replaces the list in the service's player, or the service
     * gets a new AndroidMediaPlayer built for the list, and no play call is made here.
     */
    public void loadAndPlay(final AudioPlayService playService, int categoryId, final boolean needPlayOnFinish) {
        requestPlayList(categoryId, new PlayListCallback() {
            @Override
            public void onFailure() {
            }

            @Override
            public void onLoaded(PlayList pl) {
                if(needPlayOnFinish){
                    PlayCommands.playPlayList(pl);
                }
                else{
                    if(playService != null){
                        PlaybackController player = playService.getPlayer();
                        if(player!=null){
                            // This copies the items into the player's existing list. It returns
                            // false and changes nothing when either list is null or the new one is
                            // empty, and that result is not checked here.
                            player.replacePlayList(pl);
                        }
                        else{
                            player = new AndroidMediaPlayer(pl);
                            playService.setPlayer(player);
                        }
                    }
                }
            }
        });
    }

    public interface PlayListCallback {
        void onFailure();

        void onLoaded(PlayList pl);
    }
}

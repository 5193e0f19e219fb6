/*
 * Builds web service URLs from string resource templates by swapping named placeholders such as
 * :id or :user_id for argument values, and sends one request. Methods without placeholders return
 * the template unchanged. The user-scoped builders insert the id from PreferencesManager.getUserId
 * at call time, so they reflect whichever user id was stored last. sendListenDownloadUpdate is the
 * only method here that touches the network, issuing a PUT through Ion.
 */
package com.gartadex.app.djmix.vip.utils;

import android.content.Context;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.bteam.app.mixmusic.vip.R;

public class WebServiceUrls {

    public static String getTrendUrl(Context context) {
        return context.getResources().getString(R.string.ws_get_trend);
    }

    /**
     * String.replace swaps every occurrence of each placeholder and leaves the template as it is
     * when a placeholder is absent; a null filter throws NullPointerException. Type 3 fills
     * :number with 3.
     */
    public static String getRankDetailUrl(Context context, int type, String filter) {
        return context.getResources().getString(R.string.ws_get_rank_detail)
                .replace(":number", String.valueOf(type))
                .replace(":sort", filter);
    }
    public static String getTrendDetailUrl(Context context, String trendId) {
        return context.getResources().getString(R.string.ws_get_trend_detail)
                .replace(":id", trendId);
    }

    /**
     * limit and skip are written as decimal text, so limit 20 with skip 40 puts 20 and 40 into
     * their slots.
     */
    public static String getRecentTracksUrl(Context context, String cateId, int limit, int skip) {
        return context.getResources().getString(R.string.ws_get_recent_tracks)
                .replace(":cate_id", cateId)
                .replace(":limit", String.valueOf(limit))
                .replace(":skip", String.valueOf(skip));
    }
    /**
     * Replaces :id before :attribute; the request runs asynchronously, the method returns right
     * away, and the empty callback drops both the response and any error, so callers learn nothing
     * about the outcome.
     */
    public static void sendListenDownloadUpdate(Context context, String attribute, String trackId){
        String strUrl = context.getResources().getString(R.string.ws_put_update_listen_download)
                .replace(":id", trackId)
                .replace(":attribute", attribute);
        Ion.with(context).load("PUT", strUrl)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                    }
                });

    }
    public static String getRanksUrl(Context context) {
        return context.getResources().getString(R.string.ws_get_ranks);
    }

    /**
     * Both the stored user id and the given playlist objectId go into the path.
     */
    public static String getUserPlaylistDetailUrl(Context context, String objectId) {
        return context.getResources().getString(R.string.ws_sync_get_user_playlist_detail)
                .replace(":user_id", PreferencesManager.getUserId())
                .replace(":playlist_objectId", objectId);
    }

    /**
     * This and the following create, remove, edit and search builders return their templates with
     * nothing substituted.
     */
    public static String getCreateDownloadUrl(Context context) {
        return context.getResources().getString(R.string.ws_sync_post_create_download);
    }

    public static String getRemoveDownloadUrl(Context context) {
        return context.getResources().getString(R.string.ws_sync_delete_remove_download);
    }

    public static String getCreateFavoriteUrl(Context context) {
        return context.getResources().getString(R.string.ws_sync_post_create_favorite);
    }

    public static String getRemoveFavoriteUrl(Context context) {
        return context.getResources().getString(R.string.ws_sync_delete_remove_favorite);
    }

    public static String getCreatePlaylistUrl(Context context) {
        return context.getResources().getString(R.string.ws_sync_post_create_playlist);
    }

    public static String getRemovePlaylistUrl(Context context) {
        return context.getResources().getString(R.string.ws_sync_delete_remove_playlist);
    }

    public static String getEditPlaylistUrl(Context context) {
        return context.getResources().getString(R.string.ws_sync_put_edit_playlist);
    }

    public static String getEditPlaylistDetailUrl(Context context) {
        return context.getResources().getString(R.string.ws_sync_put_edit_playlist_detail);
    }

    public static String getSearchTrackUrl(Context context) {
        return context.getResources().getString(R.string.ws_post_search_track);
    }

    public static String getCreateUserUrl(Context context) {
        return context.getResources().getString(R.string.ws_post_create_user);
    }

    /**
     * Before setUserId has run, the :user_id slot gets the default value of getUserId.
     */
    public static String getUserFavoriteUrl(Context context) {
        return context.getResources().getString(R.string.ws_sync_get_user_favorite).replace(":user_id", PreferencesManager.getUserId());
    }

    public static String getUserDownloadUrl(Context context) {
        return context.getResources().getString(R.string.ws_sync_get_user_download).replace(":user_id", PreferencesManager.getUserId());
    }

    public static String getUserPlaylistUrl(Context context) {
        return context.getResources().getString(R.string.ws_sync_get_user_playlist).replace(":user_id", PreferencesManager.getUserId());
    }

}

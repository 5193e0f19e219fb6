/*
 * Holds a remote playlist entry that can be parsed from server JSON, created from explicit values,
 * or passed between Android components as a Parcelable. writeToParcel and the Parcel constructor
 * must handle fields in the same order (id, categoryId, title, subtitle, thumbnail) so that
 * CREATOR can rebuild an equal object.
 */
package com.gartadex.app.djmix.vip.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.bteam.app.mixmusic.vip.R;
import com.google.gson.JsonObject;

public class PlaylistOnline implements Parcelable {
    public String id;
    public String title;
    public String subtitle;
    public String thumbnail;
    public int categoryId;
    public int count;
    /**
     * Reads fields in the same order writeToParcel writes them; count is not in the parcel, so a
     * rebuilt object has count 0.
     */
    protected PlaylistOnline(Parcel in) {
        id = in.readString();
        categoryId = in.readInt();
        title = in.readString();
        subtitle = in.readString();
        thumbnail = in.readString();
    }

    //Parse json returned by server
    public PlaylistOnline(JsonObject input, Context mContext){
        if  (input.has("_id")) {
            id = input.get("_id").getAsString();
        }

        if  (input.has("title")) {
            title = input.get("title").getAsString();
        }

        if  (input.has("thumb")) {
            thumbnail = input.get("thumb").getAsString();
        }

        if  (input.has("count")) {
            count = input.get("count").getAsInt();
        }

        // trending category
        categoryId = 14;
        subtitle = mContext.getResources().getString(R.string.lbl_main_tab_trending);
    }

    public PlaylistOnline( String id, int categoryId, String title, String subtitle,
    String thumbnail){
        this.id = id;
        this.categoryId = categoryId;
        this.subtitle = subtitle;
        this.title = title;
        this.thumbnail = thumbnail;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeInt(categoryId);
        dest.writeString(title);
        dest.writeString(subtitle);
        dest.writeString(thumbnail);
    }

    public static final Creator<PlaylistOnline> CREATOR = new Creator<PlaylistOnline>() {
        public PlaylistOnline createFromParcel(Parcel in) {
            return new PlaylistOnline(in);
        }

        public PlaylistOnline[] newArray(int size) {
            return new PlaylistOnline[size];
        }
    };
}

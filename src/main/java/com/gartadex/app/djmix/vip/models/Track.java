/*
 * Models a music track that can be read from a database cursor, parsed from server JSON, or sent
 * between Android components as a Parcelable, and can be written back to database columns. The
 * cursor and JSON sources share most key names but name the id differently: objectId in the
 * database and _id in JSON. Each source fills a different subset of fields, so which fields are
 * set depends on where the object came from.
 */
package com.gartadex.app.djmix.vip.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;

public class Track implements Parcelable {
    public String id;
    public String title;
    public String playUrl;
    public String thumbnail;
    public int categoryId;
    public int playTime;
    public int downloadTime;
    public String author;
    public int selectionState;
    public int loved;

    /**
     * Field order here must match writeToParcel exactly (four strings, three ints, a string, then
     * two ints); any mismatch would shift every later value.
     */
    protected Track(Parcel in) {
        id = in.readString();
        title = in.readString();
        playUrl = in.readString();
        thumbnail = in.readString();
        categoryId = in.readInt();
        playTime = in.readInt();
        downloadTime = in.readInt();
        author = in.readString();
        selectionState = in.readInt();
        loved = in.readInt();
    }

    /**
     * Columns missing from the cursor (index -1) are skipped, so a partial projection leaves those
     * fields null or 0. The selection state is never read from the cursor.
     */
    public Track(Cursor cursor){
        int _id = cursor.getColumnIndex("objectId");
        if (_id > -1){
            id = cursor.getString(_id);
        }

        _id = cursor.getColumnIndex("title");
        if (_id > -1){
            title = cursor.getString(_id);
        }

        _id  = cursor.getColumnIndex("link_play");
        if (_id > -1){
            playUrl = cursor.getString(_id);
        }


        _id  = cursor.getColumnIndex("playTime");
        if (_id > -1){
            playTime = cursor.getInt(_id);
        }

        _id  = cursor.getColumnIndex("downloadTime");
        if (_id > -1){
            downloadTime = cursor.getInt(_id);
        }

        _id  = cursor.getColumnIndex("thumb");
        if (_id > -1){
            thumbnail = cursor.getString(_id);
        }

        _id  = cursor.getColumnIndex("author");
        if (_id > -1){
            author = cursor.getString(_id);
        }

        _id  = cursor.getColumnIndex("cateId");
        if (_id > -1){
            categoryId = cursor.getInt(_id);
        }

        _id  = cursor.getColumnIndex("love");
        if (_id > -1){
            loved = cursor.getInt(_id);
        }
    }

    //Parse json returned by server
    public Track(JsonObject input){
        if  (input.has("_id")) {
            id = input.get("_id").getAsString();
        }

        if  (input.has("title")) {
            title = input.get("title").getAsString();
        }

        if  (input.has("author")) {
            author = input.get("author").getAsString().trim();
        }

        if  (input.has("link_play")) {
            playUrl = input.get("link_play").getAsString();
        }

        if  (input.has("thumb")) {
            thumbnail = input.get("thumb").getAsString();
        }

        if  (input.has("cateId")) {
            categoryId = input.get("cateId").getAsInt();
        }

        if  (input.has("playTime")) {
            playTime = input.get("playTime").getAsInt();
        }

        if  (input.has("downloadTime")) {
            downloadTime = input.get("downloadTime").getAsInt();
        }

        if  (input.has("love")) {
            loved = input.get("love").getAsInt();
        }

    }

    /**
     * Only the five string columns are written. Category, play and download times, love and
     * selection state are not stored by this method.
     */
    public ContentValues toContentValues() {
        ContentValues trackValues = new ContentValues();
        // The id goes under objectId, the same column the cursor constructor reads, so a stored
        // row reads back with the same id.
        trackValues.put("objectId", id);
        trackValues.put("thumb", thumbnail);
        trackValues.put("link_play", playUrl);
        trackValues.put("author", author);
        trackValues.put("title", title);
        return trackValues;
    }
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(playUrl);
        dest.writeString(thumbnail);
        dest.writeInt(categoryId);
        dest.writeInt(playTime);
        dest.writeInt(downloadTime);
        dest.writeString(author);
        dest.writeInt(selectionState);
        dest.writeInt(loved);
    }

    /**
     * Rebuilds tracks through the protected Parcel constructor, so receiving components get every
     * field that writeToParcel wrote.
     */
    public static final Creator<Track> CREATOR = new Creator<Track>() {
        public Track createFromParcel(Parcel in) {
            return new Track(in);
        }

        public Track[] newArray(int size) {
            return new Track[size];
        }
    };
}

/*
 * Represents a playlist that is read from a database cursor, parsed from sync-server JSON, or
 * built by hand, and turns its name and creation time back into database columns.
 */
package com.gartadex.app.djmix.vip.models;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.JsonObject;

public class Playlist {
    public String createdAt, name, syncId;
    public int selectionState;
    public int id;

    /**
     * Columns are read by name, so the cursor must include all four; only the database id is read
     * as an int.
     */
    public Playlist(Cursor cursor){
        id = cursor.getInt(cursor.getColumnIndex("_id"));
        syncId = cursor.getString(cursor.getColumnIndex("sync_id"));
        name = cursor.getString(cursor.getColumnIndex("name"));
        createdAt = cursor.getString(cursor.getColumnIndex("createdAt"));
    }

    //Parse json return by sync web
    public Playlist(JsonObject input){
        if  (input.has("_id")) {
            syncId = input.get("_id").getAsString();
        }

        if  (input.has("_created_at")) {
            createdAt = input.get("_created_at").getAsString();
        }

        if  (input.has("playlist_name")) {
            name = input.get("playlist_name").getAsString().trim();
        }
    }

    public Playlist(String name, String createdAt) {
        this.name = name;
        this.createdAt = createdAt;
    }

    /**
     * Only name and createdAt are written, so the id, syncId and selection state never reach the
     * row.
     */
    public ContentValues toContentValues(){
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("createdAt", createdAt);
        return values;
    }
}

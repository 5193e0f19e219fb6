/*
 * Defines the app's local SQLite schema: opening main.db for the first time runs onCreate, which
 * creates six tables for favorites, downloads, playlists, playlist entries, sync records and play
 * history. Every table has an INTEGER PRIMARY KEY AUTOINCREMENT _id and no other unique column,
 * and DatabaseManager reads and writes these tables through this helper.
 */
package com.gartadex.app.djmix.vip.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    public DatabaseHelper(Context context) {
        // onCreate runs only when main.db does not exist yet, so on an installed copy, schema
        // edits here take effect only with a version number higher than 1, which makes
        // SQLiteOpenHelper call onUpgrade instead.
        super(context, "main.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS Table_Favorites ( " +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "objectId TEXT, " +
                "thumb TEXT, " +
                "cateId INTEGER, " +
                "author TEXT, " +
                "link_play TEXT, " +
                "sync_id TEXT, " +
                "title TEXT " +
                ")");
        // createdAt is stored as TEXT, so ordering by it is string ordering; zero-padded
        // year-first values such as those from AppUtils.getCurrentDateTime sort in time order.
        db.execSQL("CREATE TABLE IF NOT EXISTS Table_Download ( " +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "objectId TEXT, " +
                "thumb TEXT, " +
                "author TEXT, " +
                "status TEXT, " +
                "sync_id TEXT, " +
                "link_play TEXT, " +
                "createdAt TEXT, " +
                "title TEXT " +
                ")");
        db.execSQL("CREATE TABLE IF NOT EXISTS Table_Playlist ( " +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "name TEXT," +
                "sync_id TEXT, " +
                "createdAt TEXT " +
                ")");
        // playlistId holds a Table_Playlist _id, and DatabaseManager.isTrackInPlaylist matches
        // entries on playlistId together with objectId.
        db.execSQL("CREATE TABLE IF NOT EXISTS Table_Playlist_Detail ( " +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "playlistId INTEGER," +
                "objectId TEXT, " +
                "sync_id TEXT, " +
                "thumb TEXT, " +
                "author TEXT, " +
                "link_play TEXT, " +
                "title TEXT " +
                ")");
        db.execSQL("CREATE TABLE IF NOT EXISTS Table_Sync ( " +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "sync_data TEXT," +
                "sync_action TEXT, " +
                "sync_type TEXT, " +
                "sync_ref_table TEXT, " +
                "sync_ref_id TEXT, " +
                "createdAt TEXT, " +
                "sync_status TEXT " +
                ")");
        db.execSQL("CREATE TABLE IF NOT EXISTS Table_Histories ( " +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "objectId TEXT, " +
                "thumb TEXT, " +
                "author TEXT, " +
                "link_play TEXT, " +
                "createdAt TEXT, " +
                "title TEXT " +
                ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

}

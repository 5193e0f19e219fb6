/*
 * Gives the app one shared access point to main.db: a lazily created instance owns a
 * DatabaseHelper and passes insert, update, delete, count and query calls for any table straight
 * to SQLite, plus a few playlist lookups. Each method asks the helper for a readable or writable
 * database on every call, and SQLiteOpenHelper keeps that connection open and reuses it. Methods
 * that run their own query close their cursor before returning.
 */
package com.gartadex.app.djmix.vip.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.gartadex.app.djmix.vip.AppApplication;
import com.gartadex.app.djmix.vip.models.Playlist;

public class DatabaseManager {
    private static final String TAG = DatabaseManager.class.getSimpleName();

    private static DatabaseManager instance = null;

    private DatabaseHelper dbHelper;

    private DatabaseManager() {
        dbHelper = new DatabaseHelper(AppApplication.appContext);
    }

    /**
     * Builds the instance on the first call, so AppApplication.appContext has to be set by then;
     * later calls return the same object and the same helper.
     */
    public static DatabaseManager getInstance() {
        if (instance == null) instance = new DatabaseManager();
        return instance;
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return this.dbHelper.getWritableDatabase().update(table, values, whereClause, whereArgs);
    }

    /**
     * Selects only the _id column and counts the cursor's rows; a null whereClause counts the
     * whole table.
     */
    public int countRows(String table, String whereClause, String[] whereArgs) {
        Cursor cursor = this.dbHelper.getReadableDatabase()
                .query(
                table,
                new String[]{"_id"},
                whereClause,
                whereArgs,
                null,
                null,
                null
        );
        int result = cursor.getCount();
        cursor.close();
        return result;
    }

    /**
     * Replace fires only on a clash of the primary key, because no table has another unique
     * column: values carrying an existing _id overwrite that row, and values without _id always
     * add a new row.
     */
    public long insert(String table, ContentValues values) {
        // Khi insert sẽ cho phép update khi có trùng id
        return this.dbHelper.getWritableDatabase().insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return this.dbHelper.getWritableDatabase().delete(table, whereClause, whereArgs);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return this.dbHelper.getReadableDatabase().rawQuery(sql, selectionArgs);
    }

    /**
     * Same as rawQuery: the caller closes the returned cursor.
     */
    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        return this.dbHelper.getReadableDatabase().query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    /**
     * Returns the first row whose name matches exactly, or null when none does; names are not
     * unique in Table_Playlist, so duplicates resolve to whichever matching row SQLite yields
     * first.
     */
    public Playlist getPlaylistByName(String name) {
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        Cursor c = db.query(
                "Table_Playlist",
                null,
                "name = ?",
                new String[]{name},
                null,
                null,
                null
        );
        Playlist playlist = null;
        if (c.getCount() > 0 && c.moveToFirst()) {
            playlist = new Playlist(c);
        }
        c.close();
        return playlist;
    }

    /**
     * The int id is bound as text, and the INTEGER affinity of playlistId converts it back for the
     * comparison, so 5 still matches a stored 5.
     */
    public boolean isTrackInPlaylist(int playlistId, String objectId) {
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        Cursor c = db.query(
                "Table_Playlist_Detail",
                null,
                "playlistId=? AND objectId=?",
                new String[]{String.valueOf(playlistId), objectId},
                null,
                null,
                null
        );
        boolean inPlaylist = c.getCount() > 0;
        c.close();
        return inPlaylist;
    }

    public Playlist getPlaylistById(String id) {
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        Cursor c = db.query(
                "Table_Playlist",
                null,
                "_id = ?",
                new String[]{id},
                null,
                null,
                null
        );
        Playlist playlist = null;
        if (c.getCount() > 0 && c.moveToFirst()) {
            playlist = new Playlist(c);
        }
        c.close();
        return playlist;
    }

}

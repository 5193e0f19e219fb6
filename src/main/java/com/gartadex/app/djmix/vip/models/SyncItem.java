/*
 * Represents one row of the Table_Sync table, describing a pending change by its action, payload,
 * status and the table and row it refers to. Items are either loaded from a cursor or created in
 * code and stored with save, which converts them to ContentValues and hands them to the shared
 * DatabaseManager.
 */
package com.gartadex.app.djmix.vip.models;

import android.content.ContentValues;
import android.database.Cursor;

import com.gartadex.app.djmix.vip.database.DatabaseManager;

public class SyncItem {
    public int id;
    public String action;
    public String data;
    public String refTable;
    public long refId;
    public String status;
    public String type;
    public String createdAt;


    /**
     * Each column index is looked up first and read only if it is present, so a partial query
     * leaves the missing fields null or 0.
     */
    public SyncItem(Cursor cursor){
        int _id = cursor.getColumnIndex("_id");
        if (_id > -1){
            id = cursor.getInt(_id);
        }

        _id = cursor.getColumnIndex("sync_action");
        if (_id > -1){
            action = cursor.getString(_id);
        }

        _id  = cursor.getColumnIndex("sync_data");
        if (_id > -1){
            data =  cursor.getString(_id);
        }

        _id  = cursor.getColumnIndex("sync_ref_id");
        if (_id > -1){
            refId = cursor.getLong(_id);
        }

        _id  = cursor.getColumnIndex("sync_ref_table");
        if (_id > -1){
            refTable =  cursor.getString(_id);
        }

        _id  = cursor.getColumnIndex("sync_status");
        if (_id > -1){
            status =  cursor.getString(_id);
        }

        _id  = cursor.getColumnIndex("sync_type");
        if (_id > -1){
            type =  cursor.getString(_id);
        }

        _id  = cursor.getColumnIndex("createdAt");
        if (_id > -1){
            createdAt =  cursor.getString(_id);
        }
    }

    /**
     * Without a referenced row, refTable stays null and refId stays 0, and save still writes both.
     */
    public SyncItem(String type, String action, String status, String data){
        this.action = action;
        this.data = data;
        this.status = status;
        this.type = type;
        // The creation time is the current epoch milliseconds turned into a decimal string, so
        // createdAt holds digits rather than a formatted date.
        createdAt = System.currentTimeMillis() + "";
    }

    public SyncItem(String type, String action, String status, String data, String refTable, long refId){
        this.action = action;
        this.data = data;
        this.refId = refId;
        this.refTable = refTable;
        this.status = status;
        this.type = type;
        createdAt = System.currentTimeMillis() + "";
    }

    /**
     * Returns whatever DatabaseManager's insert returns; the id field is neither written nor
     * updated from the result.
     */
    public long save(){
        return DatabaseManager.getInstance().insert("Table_Sync", toContentValues());
    }

    private ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("createdAt", createdAt);
        values.put("sync_action", action);
        values.put("sync_data", data);
        values.put("sync_ref_id", refId);
        values.put("sync_ref_table", refTable);
        values.put("sync_status", status);
        values.put("sync_type", type);
        return values;
    }
}

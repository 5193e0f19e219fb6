/*
 * Pairs a tab position with its title, resolved from a string resource at construction.
 */
package com.gartadex.app.djmix.vip.models;

import android.content.Context;

public class TabEntry {
    public int position;
    public String title;

    public TabEntry(Context mContext, int res_id, int position){
        title = mContext.getResources().getString(res_id);
        this.position = position;
    }
}

/*
 * Supplies the side-menu list with rows built from icon and label resource pairs, and inflates its
 * own row layouts instead of using an ArrayAdapter resource. The stored application status decides
 * the menu: when it is set, a downloads entry sits between favorites and settings; otherwise that
 * entry is left out, so every position after favorites shifts up by one. Pairs with a negative
 * first value render as divider rows, which are made non-clickable when inflated.
 */
package com.gartadex.app.djmix.vip.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.bteam.app.mixmusic.vip.R;
import com.gartadex.app.djmix.vip.models.IntPair;
import com.gartadex.app.djmix.vip.utils.PreferencesManager;

import java.util.ArrayList;

public class DrawerMenuAdapter extends ArrayAdapter {
    private ArrayList<IntPair> items;

    public DrawerMenuAdapter(Context context) {
        // No layout resource is passed because getView inflates its own layouts, and getCount and
        // getItem read the local list rather than ArrayAdapter's.
        super(context, -1);
        this.items = new ArrayList<>();
        if (PreferencesManager.isApplicationStatus()) {
            items.add(new IntPair(R.mipmap.mix_ic_user_panel_history, R.string.lbl_left_menu_history));
            items.add(new IntPair(R.mipmap.mix_ic_user_panel_playlist, R.string.lbl_left_menu_playlist));
            items.add(new IntPair(R.mipmap.mix_ic_user_panel_like, R.string.lbl_left_menu_favorites));
            items.add(new IntPair(R.mipmap.mix_ic_user_panel_download, R.string.lbl_left_menu_downloads));
            items.add(new IntPair(R.mipmap.mix_ic_user_panel_setting, R.string.lbl_left_menu_settings));
            items.add(new IntPair(R.mipmap.mix_ic_user_panel_rate, R.string.lbl_left_menu_rate));
            items.add(new IntPair(R.mipmap.mix_ic_user_panel_invite, R.string.lbl_left_menu_invite));
        } else {
            items.add(new IntPair(R.mipmap.mix_ic_user_panel_history, R.string.lbl_left_menu_history));
            items.add(new IntPair(R.mipmap.mix_ic_user_panel_playlist, R.string.lbl_left_menu_playlist));
            items.add(new IntPair(R.mipmap.mix_ic_user_panel_like, R.string.lbl_left_menu_favorites));
            items.add(new IntPair(R.mipmap.mix_ic_user_panel_setting, R.string.lbl_left_menu_settings));
            items.add(new IntPair(R.mipmap.mix_ic_user_panel_rate, R.string.lbl_left_menu_rate));
            items.add(new IntPair(R.mipmap.mix_ic_user_panel_invite, R.string.lbl_left_menu_invite));
        }
    }

    public IntPair getMenuItem(int position) {
        return items.get(position);
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return getMenuItem(position);
    }

    @Override
    public int getViewTypeCount() {
        // Must match the two values getItemViewType returns, 0 and 1, so the list only hands
        // getView a recycled view built from the same layout.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // The icon slot doubles as a type flag: a negative first value means a divider, and
        // anything else means a titled row.
        if (getMenuItem(position).first < 0) {
            return 1;
        }
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        switch (getItemViewType(position)) {
            case 0:
                if (convertView == null) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_left_menu, parent, false);
                }
                TextView title = (TextView) convertView.findViewById(R.id.tvTitle);
                title.setText(getMenuItem(position).second);
                // first is a drawable resource drawn to the left of the title; second is the
                // string resource for its text.
                title.setCompoundDrawablesWithIntrinsicBounds(getMenuItem(position).first, 0, 0, 0);
                break;
            case 1:
                if (convertView == null) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.divider, parent, false);
                    convertView.setClickable(false);
                }
                break;
        }

        return convertView;
    }
}

/*
 * Lets the user pick the app language from a list built from two string-array resources: display
 * names and the keys stored in preferences. onCreate inflates the layout, initViews loads both
 * arrays and attaches the adapter, and then the toolbar is set up. The adapter marks the row whose
 * key equals the saved language as selected. Tapping another row saves that row's key and rebinds
 * every row, so the check mark moves. One index reads both arrays, so they must match in length
 * and order.
 */
package com.gartadex.app.djmix.vip.activities.language;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bteam.app.mixmusic.vip.R;
import com.gartadex.app.djmix.vip.activities.BaseActivity;
import com.gartadex.app.djmix.vip.utils.PreferencesManager;

public class LanguageActivity extends BaseActivity {
    /**
     * Display names shown in the rows; its length sets how many rows the adapter reports.
     */
    private String[] languageValues;
    /**
     * Keys written to preferences, read at the same index as languageValues.
     */
    private String[] languageKeys;
    private RecyclerView recyclerView;
    private LanguageAdapter adapter;

    private void initViews() {
        // Both arrays are loaded before the adapter is attached, because getItemCount and binding
        // dereference them straight away.
        languageValues = getResources().getStringArray(R.array.language_value);
        languageKeys = getResources().getStringArray(R.array.language_key);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        adapter = new LanguageAdapter();
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void setupToolbar() {
        super.setupToolbar();
        android.support.v7.app.ActionBar ab = getSupportActionBar();
        // Replaces the built-in title with a custom view holding the language label, with its
        // compound drawables cleared, and keeps a back arrow as the home-as-up indicator.
        LayoutInflater inflator = (LayoutInflater)  this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflator.inflate(R.layout.view_custom_action_bar_logo, null);
        TextView titleTv = (TextView) v.findViewById(R.id.tvActionBar);
        titleTv.setCompoundDrawablesWithIntrinsicBounds( 0, 0, 0, 0 );
        titleTv.setText(R.string.lbl_setting_language);
        ab.setCustomView(v);
        ab.setHomeAsUpIndicator(R.mipmap.mix_ic_common_arrow_back);
        ab.setDisplayShowCustomEnabled(true);
        ab.setDisplayShowTitleEnabled(false);
        ab.setDisplayShowHomeEnabled(false);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language);

        // initViews must follow setContentView so findViewById can locate the RecyclerView.
        initViews();

        setupToolbar();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bRet = false;

        int itemId = item.getItemId();
        // Only search is handled here; every other item, including home, goes to the base class.
        if (itemId == R.id.action_search) {
            openSearch();
            bRet = true;
        } else {
            bRet = super.onOptionsItemSelected(item);
        }
        return bRet;
    }

    /**
     * Row holder; position is rewritten on every bind so the click handler knows which key the row
     * stands for.
     */
    class LanguageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public int position;
        public ImageView imageChoice;
        public TextView textLanguage;

        public LanguageViewHolder(View itemView) {
            super(itemView);

            imageChoice = (ImageView) itemView.findViewById(R.id.imgChoice);
            textLanguage = (TextView) itemView.findViewById(R.id.tvLanguage);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The holder is read back from the row view's tag, which createLanguageViewHolder sets
            // to this same holder.
            LanguageViewHolder holder = (LanguageViewHolder) v.getTag();
            // Tapping the language already saved does nothing. Otherwise the key is stored and all
            // rows rebind: choosing row 2 clears the old row's check and checks row 2.
            if (!languageKeys[holder.position].equals(PreferencesManager.getLanguage())) {
                // change language
                PreferencesManager.setLanguage(languageKeys[holder.position]);
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Untyped adapter; the typed onBindViewHolder overload below does the real binding.
     */
    class LanguageAdapter extends RecyclerView.Adapter {
        @Override
        public int getItemCount() {
            return languageValues.length;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return createLanguageViewHolder(viewGroup, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int pos) {
            // The cast holds because every holder is created by createLanguageViewHolder.
            onBindViewHolder((LanguageViewHolder) viewHolder, pos);
        }

        public void onBindViewHolder(LanguageViewHolder viewHolder, int pos) {
            viewHolder.position = pos;
            viewHolder.textLanguage.setText(languageValues[pos]);
            // Both branches set an image, because a recycled row would otherwise keep the icon
            // from its previous position.
            if (PreferencesManager.getLanguage().equals(languageKeys[pos])) {
                viewHolder.imageChoice.setImageResource(R.mipmap.mix_ic_category_selected);
            } else {
                viewHolder.imageChoice.setImageResource(R.mipmap.mix_ic_category_unselected);
            }
        }

        public LanguageViewHolder createLanguageViewHolder(ViewGroup viewGroup, int viewType) {
            View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.row_language, viewGroup, false);

            LanguageViewHolder holder = new LanguageViewHolder(v);
            // Storing the holder as the tag lets onClick recover it from the clicked view.
            v.setTag(holder);

            return holder;
        }
    }
}

/*
 * Creates a new playlist or renames an existing one, depending on PARAM_TYPE_ACTIVITY in the
 * launch intent. onCreate reads the type, id and name from the intent before setupToolbar, because
 * the title depends on the type. It then wires both the keyboard's Done action and the Done menu
 * item to savePlaylist. savePlaylist validates the name, writes Table_Playlist, queues a pending
 * SyncItem carrying a JSON payload, starts SyncService and finishes with RESULT_OK. The back arrow
 * and the back key close with the same slide transition.
 */
package com.gartadex.app.djmix.vip.activities.playlist;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bteam.app.mixmusic.vip.R;
import com.gartadex.app.djmix.vip.activities.BaseActivity;
import com.gartadex.app.djmix.vip.database.DatabaseManager;
import com.gartadex.app.djmix.vip.models.Playlist;
import com.gartadex.app.djmix.vip.models.SyncItem;
import com.gartadex.app.djmix.vip.service.SyncService;
import com.gartadex.app.djmix.vip.utils.AppUtils;
import com.gartadex.app.djmix.vip.utils.PreferencesManager;

public class CreateNewPlaylistActivity extends BaseActivity {
    private EditText playlistNameInput;
    private ImageView clearButton;
    /**
     * 0 takes the create path in savePlaylist; any other value takes the edit path.
     */
    private int activityType;
    /**
     * Table_Playlist _id used on the edit path; stays null when the extra is missing.
     */
    private String playlistId;
    /**
     * Pre-fills the field in edit mode; savePlaylist reads its own local name from the field
     * instead.
     */
    private String playlistName;


    private void savePlaylist() {
        // hide soft keyboard
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        // Trimmed, so a whitespace-only name counts as empty.
        String playlistName = playlistNameInput.getText().toString().trim();

        // An empty name, or a name matching an existing playlist, stops with a snackbar and keeps
        // the screen open.
        if (TextUtils.isEmpty(playlistName)) {
            AppUtils.showSnackbar(findViewById(android.R.id.content), R.string.msg_playlist_cannot_empty,
                    Snackbar.LENGTH_SHORT);
        } else if (DatabaseManager.getInstance().getPlaylistByName(playlistName) != null) {
            AppUtils.showSnackbar(findViewById(android.R.id.content), R.string.msg_create_playlist_exist,
                    Snackbar.LENGTH_SHORT);
        } else {
            // save to database
            if (activityType == 0) {
                // create new playlist
                Playlist newPlaylist = new Playlist(playlistName, AppUtils.getCurrentDateTime());
                // A returned row id of -1 means the insert failed, so no sync item is queued.
                long row = DatabaseManager.getInstance().insert(
                        "Table_Playlist", newPlaylist.toContentValues());

                // sync to server
                if (row > -1) {
                    // auto sync to server
                    com.google.gson.JsonObject jsonObject = new com.google.gson.JsonObject();
                    // The JSON payload carries the user id and the new name, as a string in the
                    // sync item.
                    jsonObject.addProperty("user_id", PreferencesManager.getUserId());
                    jsonObject.addProperty("playlist_name", newPlaylist.name);

                    String params = jsonObject.toString();
                    // Create new sync item
                    SyncItem syncItem = new SyncItem("sync_type_playlist",
                            "sync_action_create", "sync_status_pending", params,
                            "Table_Playlist", row);
                    // The create item also records the table name and the new row id; the update
                    // item below omits them.
                    syncItem.save();
                }
            } else {
                // Loaded before the update so its syncId can decide whether to queue a sync.
                Playlist playlist = DatabaseManager.getInstance().getPlaylistById(playlistId);

                // update exist playlist
                ContentValues cv = new ContentValues();
                cv.put("name", playlistName);

                String[] whereArgs = new String[]{playlistId};
                // Changes only the name column of the row with this _id.
                int updatedRows = DatabaseManager.getInstance().update("Table_Playlist",
                        cv, "_id=?", whereArgs);

                // A sync is queued only when a row changed and the playlist has a syncId; a
                // playlist with an empty syncId is renamed locally only.
                if(updatedRows > 0 && !TextUtils.isEmpty(playlist.syncId)){
                    // auto sync to server
                    com.google.gson.JsonObject jsonObject = new com.google.gson.JsonObject();
                    jsonObject.addProperty("user_id", PreferencesManager.getUserId());
                    jsonObject.addProperty("playlist_objectId", playlist.syncId);
                    jsonObject.addProperty("playlist_name", playlistName);

                    String params = jsonObject.toString();
                    // Create new sync item
                    SyncItem syncItem = new SyncItem("sync_type_playlist", "sync_action_update",
                            "sync_status_pending", params);
                    syncItem.save();
                }
            }

            // start sync to server if needed
            startService(new Intent(this, SyncService.class));

            // release UI
            setResult(RESULT_OK);
            // RESULT_OK is set only after a save; validation failures return earlier and never
            // reach here.
            finish();
        }
    }

    @Override
    protected void setupToolbar() {
        super.setupToolbar();

        android.support.v7.app.ActionBar ab = getSupportActionBar();
        LayoutInflater inflate = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflate.inflate(R.layout.view_custom_action_bar_logo, null);
        TextView tvTitle = (TextView) v.findViewById(R.id.tvActionBar);

        tvTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        // The title depends on activityType, which is why onCreate reads the intent before calling
        // this.
        if (activityType == 0) {
            tvTitle.setText(R.string.title_activity_create_new_playlist);
        } else {
            tvTitle.setText(R.string.title_activity_edit_playlist);
        }

        ab.setCustomView(v);
        ab.setHomeAsUpIndicator(R.mipmap.mix_ic_common_arrow_back);
        ab.setDisplayShowCustomEnabled(true);
        ab.setDisplayShowTitleEnabled(false);
        ab.setDisplayShowHomeEnabled(false);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(false);
    }

    @Override
    protected void goBack() {
        super.goBack();

        // Uses the same slide transition as onBackPressed.
        overridePendingTransition(R.anim.layout7, R.anim.layout2);
    }

    @Override
    public void onBackPressed() {
        // Back finishes directly rather than through goBack, then applies the same transition.
        finish();

        overridePendingTransition(R.anim.layout7, R.anim.layout2);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_new_playlist);

        // 0 creates a new playlist, 1 edits an existing one
        activityType = getIntent().getIntExtra("PARAM_TYPE_ACTIVITY", 0);

        // Both extras are optional; each field stays null when its extra is absent.
        if (getIntent().hasExtra("PARAM_PLAYLIST_ID")) {
            playlistId = getIntent().getStringExtra("PARAM_PLAYLIST_ID");
        }

        if (getIntent().hasExtra("PARAM_PLAYLIST_NAME")) {
            playlistName = getIntent().getStringExtra("PARAM_PLAYLIST_NAME");
        }

        setupToolbar();

        clearButton = (ImageView)findViewById(R.id.imgClear);
        playlistNameInput = (EditText) findViewById(R.id.edtNewPlaylistName);
        // Only edit mode pre-fills the field with the passed name.
        if (activityType == 1) {
            playlistNameInput.setText(playlistName);
        }

        playlistNameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;

                // Only the Done action saves; other actions return false so the default editor
                // handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    savePlaylist();

                    handled = true;
                }

                return handled;
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears only the text; nothing is saved or deleted.
                playlistNameInput.setText("");
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_create_playlist, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bRet = false;

        int itemId = item.getItemId();
        // Runs the same save as the keyboard's Done action.
        if (itemId == R.id.action_done) {
            savePlaylist();
            bRet = true;
        } else {
            bRet = super.onOptionsItemSelected(item);
        }
        return bRet;
    }
}

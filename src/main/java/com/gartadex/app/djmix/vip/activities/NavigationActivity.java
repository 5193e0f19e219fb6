/*
 * Builds the left navigation drawer for the screens that extend this activity. Its header shows
 * either login buttons or the signed-in user's name and avatar, and its menu rows open other
 * screens. Facebook login runs as a chain: setupFacebookCallback registers a callback, the header
 * button starts login, and onActivityResult hands the result to callbackManager, which reaches
 * requestUserProfile. That method reads the Graph profile, posts it to the create-user web
 * service, stores the returned name and avatar in preferences, updates the header, and then calls
 * syncLocalTracks. setupDrawer must run before any login completes, because it assigns the header
 * views that the callbacks change.
 */
package com.gartadex.app.djmix.vip.activities;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.bteam.app.mixmusic.vip.R;
import com.gartadex.app.djmix.vip.adapters.DrawerMenuAdapter;
import com.gartadex.app.djmix.vip.activities.download.DownloadActivity;
import com.gartadex.app.djmix.vip.activities.favorite.FavoriteActivity;
import com.gartadex.app.djmix.vip.activities.history.HistoryActivity;
import com.gartadex.app.djmix.vip.activities.playlist.PlaylistActivity;
import com.gartadex.app.djmix.vip.activities.setting.SettingActivity;
import com.gartadex.app.djmix.vip.database.DatabaseManager;
import com.gartadex.app.djmix.vip.utils.AppUtils;
import com.gartadex.app.djmix.vip.utils.PreferencesManager;
import com.gartadex.app.djmix.vip.utils.WebServiceUrls;
import com.gartadex.app.djmix.vip.models.SyncItem;
import com.gartadex.app.djmix.vip.models.Track;
import com.gartadex.app.djmix.vip.models.player.PlayerCommand;
import com.gartadex.app.djmix.vip.service.SyncService;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.gson.JsonObject;

import java.util.Arrays;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

public class NavigationActivity extends BasePlaybackActivity {
    protected ListView leftDrawer;
    protected DrawerLayout drawerLayout;
    /**
     * Created in setupFacebookCallback and null until then, which is why onActivityResult checks
     * it before forwarding results.
     */
    protected CallbackManager callbackManager;

    /**
     * The header views below are looked up in setupDrawer and stay null before it runs.
     * loginContainer, loadingView and infoLayout act as three exclusive header states (buttons,
     * progress, user info) that the login code toggles.
     */
    private ImageView facebookLoginButton;
    private ImageView googleLoginButton;
    private TextView displayNameText;
    private View loginContainer;
    private View infoLayout;
    private ImageView avatarImage;
    private View loadingView;

    // Queues all local favorites and downloads for upload, then starts the sync service
    private void syncLocalTracks() {
        // Reads every favorite row. The cursor may be null, so both the loop and the close are
        // guarded.
        Cursor favoriteCursor = DatabaseManager.getInstance().rawQuery(
                "SELECT * FROM Table_Favorites", null);
        if (favoriteCursor != null && favoriteCursor.moveToFirst()) {
            do {
                // rowId stays -1 when the result has no _id column; otherwise it carries the local
                // row number into the SyncItem as its reference to the source table.
                int rowId = -1;
                int idIndex = favoriteCursor.getColumnIndex("_id");
                if (idIndex > -1) {
                    rowId = favoriteCursor.getInt(idIndex);
                }

                // A full Track is built from the current row, but only its id goes into the
                // payload.
                Track track = new Track(favoriteCursor);
                JsonObject data = new JsonObject();
                // Reads the user id from preferences, which requestUserProfile writes just before
                // it calls this method. The payload looks like {"user_id":…, "song_id":…}.
                data.addProperty("user_id", PreferencesManager.getUserId());
                data.addProperty("song_id", track.id);

                String json = data.toString();
                SyncItem syncItem = new SyncItem("sync_type_favorite",
                        "sync_action_create", "sync_status_pending", json,
                        "Table_Favorites", rowId);

                // Each favorite row becomes one pending create item for the favorite type.
                syncItem.save();

            } while (favoriteCursor.moveToNext());
        }
        // Closed whether or not any rows were found, but only when the query returned a cursor.
        if (favoriteCursor != null) favoriteCursor.close();

        // Same pass as for favorites, but over the download table, tagging items with the download
        // type and table name.
        Cursor downloadCursor = DatabaseManager.getInstance().rawQuery(
                "SELECT * FROM Table_Download", null);
        if (downloadCursor != null && downloadCursor.moveToFirst()) {
            do {
                int rowId = -1;
                int idIndex = downloadCursor.getColumnIndex("_id");
                if (idIndex > -1) {
                    rowId = downloadCursor.getInt(idIndex);
                }

                Track track = new Track(downloadCursor);
                JsonObject data = new JsonObject();
                data.addProperty("user_id", PreferencesManager.getUserId());
                data.addProperty("song_id", track.id);

                String json = data.toString();
                SyncItem syncItem = new SyncItem("sync_type_download",
                        "sync_action_create", "sync_status_pending", json,
                        "Table_Download", rowId);

                syncItem.save();

            } while (downloadCursor.moveToNext());
        }
        if (downloadCursor != null) downloadCursor.close();

        // The sync service starts only after both tables have been queued, so items from both
        // exist when it starts.
        Intent syncServiceIntent = new Intent(getBaseContext(), SyncService.class);
        getBaseContext().startService(syncServiceIntent);
    }

    /**
     * Switches the header from the login buttons to the progress view, then asks the Graph API for
     * the user's id and name. Every failure path (missing fields, a failed request, a failed or
     * unsuccessful server reply) puts the login buttons back and hides the progress view.
     */
    protected void requestUserProfile(LoginResult loginResult) {
        loginContainer.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);

        GraphRequest request = GraphRequest.newMeRequest(
                loginResult.getAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject jsonObject, GraphResponse response) {
                        try {
                            // A failed request has no answer object: the same path as a bad one.
                            if (response.getJSONObject() == null) throw new JSONException("no profile");
                            Profile profile = Profile.getCurrentProfile();

                            // getString throws JSONException when a field is missing, so a profile
                            // without id, first_name or last_name ends in the catch block below.
                            final String userId = response.getJSONObject().getString("id");
                            String avatar = "http://graph.facebook.com/" + userId + "/picture?type=large";
                            if (profile != null) {
                                avatar = profile.getProfilePictureUri(200, 200).toString();
                            }
                            String firstName = response.getJSONObject().getString("first_name");
                            String lastName = response.getJSONObject().getString("last_name");

                            // The id is sent under both _id and user_id. The display name joins
                            // first and last name with one space, so "Ana" and "Lee" give "Ana
                            // Lee".
                            JsonObject data = new JsonObject();
                            data.addProperty("_id", userId);
                            data.addProperty("user_id", userId);
                            data.addProperty("avatar", avatar);
                            data.addProperty("display_name", firstName + " " + lastName);

                            // Ion sends the POST asynchronously, and the result arrives in the
                            // callback below.
                            Ion.with(getBaseContext())
                                    .load("POST", WebServiceUrls.getCreateUserUrl(getBaseContext()))
                                    .setStringBody(data.toString())
                                    .asJsonObject()
                                    .setCallback(new FutureCallback<JsonObject>() {
                                @Override
                                public void onCompleted(Exception e, JsonObject result) {
                                    // Success needs all three conditions: no exception, a non-null
                                    // body and a true success flag. Anything else goes to the else
                                    // branch.
                                    if (e == null && result != null && result.get("success").getAsBoolean()) {
                                        JsonObject createUserResult = result.get("result").getAsJsonObject();

                                        // The stored and displayed name and avatar come from the
                                        // server's reply, not from the Graph response.
                                        String resultName = createUserResult.get("display_name").getAsString();
                                        String resultAvatar = createUserResult.get("avatar").getAsString();

                                        // The user id must be saved before syncLocalTracks below,
                                        // because that method reads it back from preferences for
                                        // every payload.
                                        PreferencesManager.setUserId(userId);
                                        PreferencesManager.setUserAvatar(resultAvatar);
                                        PreferencesManager.setUserName(resultName);

                                        infoLayout.setVisibility(View.VISIBLE);
                                        loadingView.setVisibility(View.GONE);
                                        // An empty name from the server shows the placeholder text
                                        // instead.
                                        if (!TextUtils.isEmpty(resultName)) {
                                            displayNameText.setText(resultName);
                                        } else {
                                            displayNameText.setText(R.string.common_unknown);
                                        }

                                        Ion.with(avatarImage)
                                                .error(R.mipmap.mix_default_image_loading)
                                                .placeholder(R.mipmap.mix_default_image_loading)
                                                .centerCrop()
                                                .fadeIn(true)
                                                .load(resultAvatar);
                                        // Local favorites and downloads are queued only after the
                                        // server has confirmed the user.
                                        syncLocalTracks();
                                    } else {
                                        loginContainer.setVisibility(View.VISIBLE);
                                        loadingView.setVisibility(View.GONE);
                                    }
                                }
                            });

                        } catch (JSONException ex) {
                            // Reached for a missing Graph answer or missing profile fields, before
                            // any server call is made.
                            loginContainer.setVisibility(View.VISIBLE);
                            loadingView.setVisibility(View.GONE);
                        }
                    }
                });
        Bundle parameters = new Bundle();
        // Limits the Graph request to exactly the three fields read in the callback.
        parameters.putString("fields", "id,first_name,last_name");
        request.setParameters(parameters);
        // Runs off the caller's thread, so this method returns before the profile arrives.
        request.executeAsync();
    }

    /**
     * Acts only on the start-edge drawer. closeDrawers also handles the end edge.
     */
    public void setDrawerOpen(boolean isOpen) {
        if (isOpen) {
            drawerLayout.openDrawer(Gravity.START);
        } else {
            drawerLayout.closeDrawer(Gravity.START);
        }
    }

    protected void setupDrawer() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        leftDrawer = (ListView) findViewById(R.id.left_drawer);
        View headerView = LayoutInflater.from(this).inflate(R.layout.header_list_left_menu, null);

        facebookLoginButton = (ImageView) headerView.findViewById(R.id.btnFacebookLogin);
        facebookLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks only for public_profile. The result comes back through onActivityResult,
                // which forwards it to callbackManager.
                LoginManager.getInstance().logInWithReadPermissions(
                        NavigationActivity.this,
                        Arrays.asList("public_profile"));
            }
        });

        googleLoginButton = (ImageView) headerView.findViewById(R.id.btnGoogleLogin);
        displayNameText = (TextView) headerView.findViewById(R.id.tvDisplayName);
        loginContainer = headerView.findViewById(R.id.container);
        infoLayout = headerView.findViewById(R.id.layoutInfo);
        loadingView = headerView.findViewById(R.id.prgLoading);
        avatarImage = (ImageView) headerView.findViewById(R.id.imgAvatar);

        // Added as a non-selectable header. A header takes list position 0, so the menu rows
        // handled by the click listeners below start at position 1.
        leftDrawer.addHeaderView(headerView, null, false);

        // The position numbers in the listeners below assume this adapter lists its rows in the
        // matching order.
        leftDrawer.setAdapter(new DrawerMenuAdapter(this));

        // Restores the signed-in header from stored preferences without any network call whenever
        // a user id is saved.
        if (!TextUtils.isEmpty(PreferencesManager.getUserId())) {
            infoLayout.setVisibility(View.VISIBLE);
            loginContainer.setVisibility(View.GONE);
            if (!TextUtils.isEmpty(PreferencesManager.getUserName())) {
                displayNameText.setText(PreferencesManager.getUserName());
            } else {
                displayNameText.setText(R.string.common_unknown);
            }

            Ion.with(avatarImage)
                    .error(R.mipmap.mix_default_image_loading)
                    .placeholder(R.mipmap.mix_default_image_loading)
                    .centerCrop()
                    .fadeIn(true)
                    .load(PreferencesManager.getUserAvatar());
        }

        // The application status flag is read once here to choose one of two position maps. With
        // the flag, 4 is Download, 5 Settings, 6 the store page and 7 a toast. Without it, 4 is
        // Settings, 5 the store page and 6 a snackbar.
        if (PreferencesManager.isApplicationStatus()) {
            leftDrawer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Intent startIntent = null;
                    switch (position) {
                        case 1:
                            startIntent = new Intent(NavigationActivity.this, HistoryActivity.class);
                            startActivity(startIntent);
                            break;

                        case 2:
                            startIntent = new Intent(NavigationActivity.this, PlaylistActivity.class);
                            startActivity(startIntent);
                            break;

                        case 3:
                            startIntent = new Intent(NavigationActivity.this, FavoriteActivity.class);
                            startActivity(startIntent);
                            break;

                        case 4:
                            // Reads the flag again at click time. If it has turned false since
                            // setup, a toast is shown instead of the Download screen.
                            if (PreferencesManager.isApplicationStatus()) {
                                startIntent = new Intent(NavigationActivity.this, DownloadActivity.class);
                                startActivity(startIntent);
                            } else {
                                AppUtils.showToast(getBaseContext(), R.string.msg_building_function);
                            }
                            break;

                        case 5:
                            startIntent = new Intent(NavigationActivity.this, SettingActivity.class);
                            startActivity(startIntent);
                            break;

                        case 6:
                            AppUtils.openAppInStore(NavigationActivity.this);
                            break;

                        case 7:
                            AppUtils.showToast(getBaseContext(), R.string.msg_building_function);
                            break;
                    }
                    // The drawer closes after every click, including positions that match no case.
                    setDrawerOpen(false);
                }
            });
        } else {
            leftDrawer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Intent startIntent = null;
                    switch (position) {
                        case 1:
                            startIntent = new Intent(NavigationActivity.this, HistoryActivity.class);
                            startActivity(startIntent);
                            break;

                        case 2:
                            startIntent = new Intent(NavigationActivity.this, PlaylistActivity.class);
                            startActivity(startIntent);
                            break;

                        case 3:
                            startIntent = new Intent(NavigationActivity.this, FavoriteActivity.class);
                            startActivity(startIntent);
                            break;

                        case 4:
                            startIntent = new Intent(NavigationActivity.this, SettingActivity.class);
                            startActivity(startIntent);
                            break;

                        case 5:
                            AppUtils.openAppInStore(NavigationActivity.this);
                            break;

                        case 6:
                            // Shows a snackbar on the activity's content view, where the other map
                            // shows a toast for the same message.
                            AppUtils.showSnackbar(findViewById(android.R.id.content), R.string.msg_building_function, Snackbar.LENGTH_SHORT);
                            break;
                    }
                    setDrawerOpen(false);
                }
            });
        }
    }

    @Subscribe
    public void onEvent(PlayerCommand event) {
    }

    /**
     * Checks the end drawer first and closes at most one drawer per call. If both are open, only
     * the end one closes and the start one needs a second call. Returns true only when something
     * was closed.
     */
    protected boolean closeDrawers() {
        boolean close = false;
        if (drawerLayout.isDrawerOpen(Gravity.END)) {
            drawerLayout.closeDrawer(Gravity.END);
            close = true;
        } else if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
            close = true;
        }

        return close;
    }

    protected void setupFacebookCallback() {
        // The SDK is initialized before the callback manager is created and registered with the
        // login manager.
        FacebookSdk.sdkInitialize(getApplicationContext());
        callbackManager = CallbackManager.Factory.create();

        // The callback is registered without a type argument, so onSuccess receives a plain Object
        // and casts it to LoginResult.
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback() {
                    public void handleLoginResult(LoginResult loginResult) {
                        Log.d("Login", "Success");
                        requestUserProfile(loginResult);
                    }

                    @Override
                    public void onSuccess(Object result) {
                        handleLoginResult((LoginResult) result);
                    }

                    @Override
                    public void onCancel() {
                        // A cancelled login only shows a toast and leaves the header unchanged.
                        Toast.makeText(getBaseContext(), "Login Cancel", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        // Shows the SDK's error message. The header keeps the login buttons
                        // because nothing was hidden yet.
                        Toast.makeText(getBaseContext(), exception.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Login results are forwarded only after setupFacebookCallback has run. When the manager
        // handles the result, the method returns early.
        if (callbackManager != null) {
            if (callbackManager.onActivityResult(requestCode, resultCode, data)) {
                return;
            }
        }
    }
}

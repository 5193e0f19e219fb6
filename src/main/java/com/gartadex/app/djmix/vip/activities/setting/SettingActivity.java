package com.gartadex.app.djmix.vip.activities.setting;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.Menu;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.bteam.app.mixmusic.vip.R;
import com.gartadex.app.djmix.vip.activities.BaseActivity;
import com.gartadex.app.djmix.vip.activities.language.LanguageActivity;
import com.gartadex.app.djmix.vip.models.player.PlayerCommand;
import com.gartadex.app.djmix.vip.utils.PreferencesManager;

import org.greenrobot.eventbus.EventBus;

/**
 * Settings: the language row opens LanguageActivity; the sleep timer is a switch plus a minutes
 * chooser, stored in PreferencesManager and read by PlayMusicService on every tick.
 */
public class SettingActivity extends BaseActivity {
    private static final int[] SLEEP_MINUTES = {5, 10, 15, 30, 45, 60, 90, 120};

    private TextView languageView;
    private SwitchCompat sleepSwitch;
    private TextView sleepTimeView;

    private void initViews() {
        languageView = (TextView) findViewById(R.id.tvCurrentLanguage);
        sleepSwitch = (SwitchCompat) findViewById(R.id.swSleepTimer);
        sleepTimeView = (TextView) findViewById(R.id.tvSleepTime);

        findViewById(R.id.layoutLanguage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingActivity.this, LanguageActivity.class));
            }
        });

        sleepSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setSleepTimerEnabled(isChecked);
            }
        });

        findViewById(R.id.layoutSleepTime).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseSleepTime();
            }
        });
    }

    /**
     * Shows the stored values; the timer may have run out while the screen was away.
     */
    private void bindSettings() {
        String[] languageKeys = getResources().getStringArray(R.array.language_key);
        String[] languageValues = getResources().getStringArray(R.array.language_value);
        for (int i = 0; i < languageKeys.length; i++) {
            if (languageKeys[i].equals(PreferencesManager.getLanguage())) {
                languageView.setText(languageValues[i]);
            }
        }

        sleepTimeView.setText(getString(R.string.format_sleep_minutes,
                Integer.parseInt(PreferencesManager.getScheduleTime())));
        sleepSwitch.setChecked(PreferencesManager.isScheduleStatus());
    }

    /**
     * Only a change of status is stored and posted: the service starts one ticking task for each
     * CHOOSE_CHANGE_SCHEDULE while the status is on, and reads the minutes on every tick.
     */
    private void setSleepTimerEnabled(boolean enabled) {
        if (PreferencesManager.isScheduleStatus() != enabled) {
            // The count restarts, so the time runs from now.
            PreferencesManager.setScheduleTimeCounting(0);
            PreferencesManager.setScheduleStatus(enabled);
            EventBus.getDefault().post(new PlayerCommand(PlayerCommand.CommandType.CHOOSE_CHANGE_SCHEDULE));
        }
    }

    private void chooseSleepTime() {
        String[] labels = new String[SLEEP_MINUTES.length];
        int checkedItem = -1;
        for (int i = 0; i < SLEEP_MINUTES.length; i++) {
            labels[i] = getString(R.string.format_sleep_minutes, SLEEP_MINUTES[i]);
            if (String.valueOf(SLEEP_MINUTES[i]).equals(PreferencesManager.getScheduleTime())) {
                checkedItem = i;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.lbl_setting_sleep_time);
        builder.setSingleChoiceItems(labels, checkedItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                PreferencesManager.setScheduleTime(String.valueOf(SLEEP_MINUTES[which]));
                // The new time runs from now.
                PreferencesManager.setScheduleTimeCounting(0);
                sleepTimeView.setText(getString(R.string.format_sleep_minutes, SLEEP_MINUTES[which]));
                // Choosing a time switches the timer on; the switch's listener tells the service.
                sleepSwitch.setChecked(true);
            }
        });
        builder.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        initViews();

        setupTitleToolbar(getString(R.string.lbl_left_menu_settings));
    }

    @Override
    protected void onResume() {
        super.onResume();
        bindSettings();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }
}

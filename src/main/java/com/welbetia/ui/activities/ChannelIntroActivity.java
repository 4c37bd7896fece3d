package com.welbetia.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import com.zennonix.app.R;

/**
 * Activity to show an introduction to the channels feature the
 * first time that it is shown.
 */
public class ChannelIntroActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_channel_intro_overlay);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch(event.getAction()) {
        // Only a finger lift counts. It opens the main screen, stores false so the intro is
        // skipped next time, and closes this activity. apply writes the preference in the
        // background.
        case MotionEvent.ACTION_UP:
            // user touched the screen
            startActivity(new Intent(this, MainActivity.class));

            // set pref so this won't show the next time
            final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putBoolean("show_channels_intro_screen", false);
            editor.apply();

            finish();
            break;

        default:
            break;
        }

        return super.onTouchEvent(event);
    }
}

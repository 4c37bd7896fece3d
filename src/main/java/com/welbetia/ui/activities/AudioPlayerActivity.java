/*
 * Plays one audio URI with a MediaPlayer that is prepared synchronously in onCreate and started at
 * once. The play button toggles pause and resume, and its label follows the state. Completion and
 * onPause set the label back to play, and onDestroy releases the player.
 */
package com.welbetia.ui.activities;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.bali.ui.main.base.BaliWatchedActivity;

import java.io.IOException;

/**
 * Plays an audio file of a chat (a voice note, an audio file received): the intent's data is the
 * file, "extra_suggested_filename" its name. It plays at once; the button pauses and resumes.
 */
public class AudioPlayerActivity extends BaliWatchedActivity {

    private MediaPlayer player;
    private Button playButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_player);
        TextView nameView = (TextView) findViewById(R.id.audio_player_name);
        playButton = (Button) findViewById(R.id.audio_player_play);
        Uri audio = getIntent().getData();
        String name = getIntent().getStringExtra("extra_suggested_filename");
        // The title falls back from the extra to the URI's last path segment, then to an empty
        // string when there is no URI; with no URI the screen closes just below.
        nameView.setText(name != null ? name : (audio != null ? audio.getLastPathSegment() : ""));
        if (audio == null) {
            finish();
            return;
        }
        player = new MediaPlayer();
        try {
            player.setDataSource(this, audio);
            player.prepare();
        } catch (IOException | RuntimeException e) {
            // An unreadable or unsupported source closes the screen; the player created above is
            // still released in onDestroy.
            AppLogger.logError(e);
            finish();
            return;
        }
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // After completion the player stays prepared, so the next tap on the button plays
                // it again from the beginning.
                playButton.setText(R.string.audio_player_play);
            }
        });
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player.isPlaying()) {
                    player.pause();
                    playButton.setText(R.string.audio_player_play);
                } else {
                    player.start();
                    playButton.setText(R.string.audio_player_pause);
                }
            }
        });
        player.start();
        playButton.setText(R.string.audio_player_pause);
    }

    @Override
    public void onPause() {
        super.onPause();
        // player is null when onCreate finished early for a missing URI; pausing here stops
        // playback once the screen leaves the foreground.
        if (player != null && player.isPlaying()) {
            player.pause();
            playButton.setText(R.string.audio_player_play);
        }
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }
}

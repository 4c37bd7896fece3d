package com.welbetia.util;

import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.welbetia.model.Appointment;

import java.io.IOException;

/**
 * Plays the voice notes of a chat, one at a time: which note is loaded, whether it plays, and how
 * far it got (milliseconds) are observable values that the note bubbles follow.
 */
public class VoicePlayerState {

    private static final String TAG = "VoicePlayerState";
    private static final long TICK_MS = 100L;

    /** The uri of the note loaded, "" when none. */
    public final ObservableValue<String> currentId = new ObservableValue<String>("");
    public final ObservableValue<Boolean> playing = new ObservableValue<Boolean>(false);
    /** How far the note got, in milliseconds. */
    public final ObservableValue<Integer> position = new ObservableValue<Integer>(0);

    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (player != null && playing.get()) {
                position.set(player.getCurrentPosition());
                handler.postDelayed(this, TICK_MS);
            }
        }
    };

    public VoicePlayerState() {
    }

    /** The length of the note in milliseconds, read from its file; 0 when it can't be read. */
    public static int getDurationMs(Appointment note) {
        if (note == null || note.path == null || note.path.isEmpty()) {
            return 0;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(FileUtils2.resolvePath(note.path));
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration == null ? 0 : Integer.parseInt(duration);
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // Nothing held.
            }
        }
    }

    /**
     * A click on note: the note loaded pauses or plays on; another one stops the loaded note and
     * plays from its start.
     */
    public void load(Appointment note, int durationMs) {
        if (note.uri.equals(currentId.get()) && player != null) {
            if (playing.get()) {
                player.pause();
                playing.set(false);
            } else {
                player.start();
                playing.set(true);
                handler.post(tick);
            }
            return;
        }
        release();
        currentId.set(note.uri);
        position.set(0);
        player = new MediaPlayer();
        try {
            player.setDataSource(FileUtils2.resolvePath(note.path));
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    playing.set(false);
                    position.set(0);
                }
            });
            player.prepare();
            player.start();
            playing.set(true);
            handler.post(tick);
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Could not play " + note.path, e);
            release();
        }
    }

    /** Stops the note and goes back to its start. */
    public void stop() {
        if (player != null && playing.get()) {
            player.pause();
            player.seekTo(0);
        }
        playing.set(false);
        position.set(0);
    }

    /** Frees the player; no note is loaded afterwards. */
    public void release() {
        handler.removeCallbacks(tick);
        if (player != null) {
            player.release();
            player = null;
        }
        playing.set(false);
        currentId.set("");
    }
}

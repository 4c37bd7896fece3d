/*
 * Checks the analytics event maps that Events builds for playback errors, load errors and
 * buffering. It runs under Robolectric with a plain Application, so the app's own startup code is
 * not run.
 */
package com.jalsafen.videoplayer.analytics;

import static org.junit.Assert.assertEquals;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.upstream.HttpDataSource;
import com.jalsafen.videoplayer.Video;

import java.io.IOException;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EventsTest {

    @Test
    public void errorsAreLabelledByPlaybackCauseOrLoadClass() {
        // A playback exception is labelled "Playback." plus the class of its cause, and in this
        // live error map embed is false.
        Map<String, Object> playback = Events.createLiveError("uuid", 5, new ExoPlaybackException(new IllegalStateException("codec")));
        assertEquals("Playback.IllegalStateException", playback.get("message"));
        assertEquals(false, playback.get("embed"));

        Video video = new Video(Video.Type.VOD_HLS, 9, "http://localhost/v.m3u8", null, 60);
        // A load failure is labelled "Load." plus the exception's own class, full_message holds
        // its message, and the video id is returned as a long.
        Map<String, Object> load = Events.vodError("uuid", video, new HttpDataSource.InvalidResponseCodeException(404, null)).properties;
        assertEquals("Load.InvalidResponseCodeException", load.get("message"));
        assertEquals("Response code: 404", load.get("full_message"));
        assertEquals(9L, load.get("video_id"));

        // Buffer time is passed in milliseconds and reported in whole seconds, so 2500 ms
        // truncates to 2.
        assertEquals(2500L / 1000, Events.vodBufferFinished("uuid", video, 2500).properties.get("seconds"));
        // An exception without a message leaves no full_message value.
        assertEquals(null, Events.createLiveError("uuid", 5, new IOException()).get("full_message"));
    }
}

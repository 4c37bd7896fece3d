/*
 * Exercises a channel's video post under Robolectric against a local MockWebServer that serves a
 * one-variant HLS playlist and records the names of uploaded events. setUp clears two static
 * fields and points the plenty.base_url property at the server, and tearDown undoes both, so no
 * test sees another's core or upload target. The helpers chain: videoPost puts the post into the
 * main model, channelShowing opens the channel and waits for its rows, videoView picks a row's
 * post view, and play taps it and waits for playback. Each test builds its own owned channel,
 * joins it and adds its posts before opening any screen.
 */
package com.welbetia.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.SeekBar;

import com.jalsafen.plentycore.LoadEventsTask;
import com.jalsafen.plentycore.PlentyCore;
import com.jalsafen.plentycore.executor.PlentyExecutors;
import com.jalsafen.videoplayer.KmkExoVideoView;
import com.welbetia.model.DataStore;
import com.welbetia.ui.views.VideoPostView;
import com.welbetia.util.ChannelUtils;
import com.zennonix.app.Alaska;
import com.zennonix.app.AppStart;
import com.zennonix.app.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A video post of a subscribed channel, from the program's start: a tap on its preview plays it
 * inline through the on-demand controller, which pauses and seeks it and hands it to the fullscreen
 * player; the tracked events are stored and uploaded to the analytics server (the setting
 * plenty.base_url, this machine). The post's own screen plays it too and pauses it when left.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelVideoPostTest {
    private final MockWebServer server = new MockWebServer();
    /**
     * The dispatcher appends to this list on the server's threads while the test thread polls it,
     * so it is wrapped as a synchronized list.
     */
    private final List<String> uploaded = Collections.synchronizedList(new ArrayList<String>());

    /** A new store and upload target, not what an earlier test made. */
    static void resetStatics() throws Exception {
        // Both fields are static, so set(null, null) clears them without an object, and code that
        // reads them later finds nothing left by an earlier test.
        Field instance = PlentyCore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field api = KmkExoVideoView.class.getDeclaredField("plentyApi");
        api.setAccessible(true);
        api.set(null, null);
    }

    @Before
    public void setUp() throws Exception {
        resetStatics();
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) {
                // The playlist names a single 640x360 variant, low.m3u8, which falls through to
                // the empty 200 reply below.
                if (request.getPath().equals("/master.m3u8")) {
                    return new MockResponse().setBody("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=400000,RESOLUTION=640x360\nlow.m3u8\n");
                }
                if (request.getPath().equals("/events")) {
                    try {
                        // The body is read as a JSON array of events, and each event's "name" is
                        // recorded; the tests later look for names such as VIDEO::START.
                        org.json.JSONArray events = new org.json.JSONArray(request.getBody().readUtf8());
                        for (int i = 0; i < events.length(); i++) {
                            uploaded.add(events.getJSONObject(i).getString("name"));
                        }
                    } catch (org.json.JSONException e) {
                        // A body that is not a JSON array of objects with names gets a 400. A body
                        // that parses falls through to the empty 200 reply below.
                        return new MockResponse().setResponseCode(400);
                    }
                }
                return new MockResponse();
            }
        });
        server.start();
        // The property is set only after start(), so the URL carries the server's real port.
        System.setProperty("plenty.base_url", server.url("/").toString());
    }

    @After
    public void tearDown() throws Exception {
        // The property and statics are cleared before the server goes down, so nothing built later
        // still points at the old server.
        System.clearProperty("plenty.base_url");
        resetStatics();
        server.shutdown();
    }

    /** A post of the channel with a video (and its preview picture), as the core sends it. */
    private void videoPost(String channelUri, String id, long videoId) throws Exception {
        // A durationMs of 60000 is what the row's duration label later shows as "1:00".
        JSONObject video = new JSONObject().put("id", videoId).put("url", server.url("/master.m3u8").toString()).put("durationMs", 60000);
        // The preview image's id is the post id with a "t" prefix, so two posts never share an
        // image id.
        JSONObject preview = new JSONObject().put("id", "t" + id).put("url", server.url("/thumb.png").toString()).put("width", 640).put("height", 360);
        Alaska.getMainModel().send(DataStore.Requests.listAdd(Collections.singletonList(new JSONObject().put("channelUri", channelUri)
                .put("id", id).put("title", "Trailer").put("timestamp", "1").put("video", video)
                .put("images", new org.json.JSONArray().put(preview))), "channelPost"));
    }

    /** The subscribed channel's screen, once it shows this many posts. */
    private ViewSubscribedChannelActivity channelShowing(String uri, final int count) throws Exception {
        ChannelScreensBTest.posts(uri, count);
        ViewSubscribedChannelActivity screen = AppStart.screen(ViewSubscribedChannelActivity.class,
                ChannelScreensBTest.channelIntent(ViewSubscribedChannelActivity.class, uri)).get();
        final ListView posts = (ListView) screen.findViewById(R.id.channel_post_list);
        // The rows can appear after the screen is created, so the helper polls until the list has
        // exactly count children.
        ChannelScreensBTest.await(new Callable<Boolean>() {
            public Boolean call() {
                return posts.getChildCount() == count;
            }
        });
        return screen;
    }

    private static VideoPostView videoView(ViewSubscribedChannelActivity screen, int row) {
        return (VideoPostView) ((ListView) screen.findViewById(R.id.channel_post_list)).getChildAt(row).findViewById(R.id.video_post_view);
    }

    /** Taps the post's preview and waits until its inline player plays. */
    private static KmkExoVideoView play(final VideoPostView post) throws Exception {
        post.findViewById(R.id.video_preview_container).performClick();
        ChannelScreensBTest.await(new Callable<Boolean>() {
            public Boolean call() {
                // A kept-on screen is the signal that playback has started, and the tests read its
                // loss as a pause or stop.
                return post.player != null && post.player.getKeepScreenOn();
            }
        });
        return post.player;
    }

    @Test
    public void videoPostPlaysPausesSeeksAndUploadsItsEvents() throws Exception {
        final String uri = ChannelScreensBTest.ownedChannel("Films");
        ChannelUtils.joinChannel(false, uri, null);
        videoPost(uri, "v1", 42);
        ViewSubscribedChannelActivity screen = channelShowing(uri, 1);
        VideoPostView post = videoView(screen, 0);
        assertEquals("1:00", ((android.widget.TextView) post.findViewById(R.id.video_duration_text)).getText().toString());

        KmkExoVideoView player = play(post);
        // The action icon toggles playback; tapped while playing, it pauses, so keep-screen-on
        // drops to false.
        player.findViewById(R.id.actionIcon).performClick();
        assertFalse(player.getKeepScreenOn());

        SeekBar seekBar = player.findViewById(R.id.seekbar);
        // Calling the seek bar's own listener in start, change, stop order acts like a user drag
        // to 30000 ms, and the asserted position shows the seek took effect.
        SeekBar.OnSeekBarChangeListener seek = shadowOf(seekBar).getOnSeekBarChangeListener();
        seek.onStartTrackingTouch(seekBar);
        seek.onProgressChanged(seekBar, 30000, true);
        seek.onStopTrackingTouch(seekBar);
        assertEquals(30000, player.getCurrentPosition());

        final PlentyCore core = PlentyCore.getInstance(screen);
        // The wait ends only when START, PAUSE and SEEK have all reached the server and a load of
        // stored events on the db executor comes back empty, which shows the events were uploaded
        // and also removed from the store.
        ChannelScreensBTest.await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return uploaded.contains("VIDEO::START") && uploaded.contains("VIDEO::PAUSE") && uploaded.contains("VIDEO::SEEK")
                        && PlentyExecutors.dbExecutor.submit(new LoadEventsTask(core, 100)).get().isEmpty();
            }
        });

        // Once playing, the player's fullscreen button hands the video over at its position.
        player.findViewById(R.id.fullscreenButton).performClick();
        android.content.Intent fullscreen = shadowOf(screen).getNextStartedActivity();
        assertEquals(FullscreenVideoActivity.class.getName(), fullscreen.getComponent().getClassName());
        // The position passed on is the 30000 ms set by the seek, and the video id is the 42 given
        // to videoPost.
        assertEquals(30000L, fullscreen.getLongExtra(".position", 0));
        assertEquals(42L, fullscreen.getLongExtra(".video_id", 0));
        screen.finish();
    }

    @Test
    public void postScreenPlaysItsVideoAndPausesItWhenLeft() throws Exception {
        final String uri = ChannelScreensBTest.ownedChannel("Films");
        ChannelUtils.joinChannel(false, uri, null);
        videoPost(uri, "v1", 42);
        ChannelUtils.openChannelPost(AppStart.application(), ChannelScreensBTest.posts(uri, 1).get(0).id, uri, false);
        android.content.Intent open = shadowOf(AppStart.application()).getNextStartedActivity();
        org.robolectric.android.controller.ActivityController<ViewChannelPostActivity> controller = AppStart.screen(ViewChannelPostActivity.class, open);
        final VideoPostView post = (VideoPostView) controller.get().findViewById(R.id.video_post_view);
        ChannelScreensBTest.await(new Callable<Boolean>() {
            public Boolean call() {
                return post.isShown();
            }
        });

        KmkExoVideoView player = play(post);
        // Pausing the activity controller runs onPause, which must stop playback, seen as
        // keep-screen-on dropping to false.
        controller.pause();
        assertFalse(player.getKeepScreenOn());
    }

    @Test
    @Config(qualifiers = "h1600dp") // both rows on screen
    public void playingAnotherVideoPostStopsTheFirst() throws Exception {
        final String uri = ChannelScreensBTest.ownedChannel("Films");
        ChannelUtils.joinChannel(false, uri, null);
        videoPost(uri, "v1", 42);
        videoPost(uri, "v2", 43);
        ViewSubscribedChannelActivity screen = channelShowing(uri, 2);
        KmkExoVideoView first = play(videoView(screen, 0));

        KmkExoVideoView second = play(videoView(screen, 1));
        // Starting the second post detaches the first player from its row and resets it to
        // position 0, so only one inline player plays at a time.
        assertNull(first.getParent());
        assertEquals(0, first.getCurrentPosition());
        assertTrue(second.getParent() != null);
        screen.finish();
    }
}

/*
 * Drives KmkExoVideoView through video on demand, live and mp4 playback against a MockWebServer
 * that serves a two-variant HLS master playlist, a 404 playlist and an event endpoint. A listener
 * records play, pause, resume and stop in order. The server collects the names of uploaded events,
 * and KmkExoVideoView.plentyApi is pointed at it so the view's tracking uploads land there.
 * Because playback and uploads finish on other threads, each test polls with await, idling the
 * main looper between tries, until the expected listener calls, uploads or requests appear.
 */
package com.jalsafen.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.jalsafen.json.GsonHolder;
import com.jalsafen.plentycore.LoadEventsTask;
import com.jalsafen.plentycore.PlentyCore;
import com.jalsafen.plentycore.api.PlentyApi;
import com.jalsafen.plentycore.executor.PlentyExecutors;
import com.zennonix.app.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * An on-demand HLS video served from this machine plays, pauses and seeks through its controller,
 * and the tracked events are stored and uploaded to the local server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class KmkExoVideoViewTest {
    /**
     * Fields belong to the test instance and JUnit creates one per test, so the server, the upload
     * list and the heard list start fresh each time.
     */
    private final MockWebServer server = new MockWebServer();
    /**
     * Filled by the dispatcher on the server's threads and read by the tests, so every access
     * holds its lock.
     */
    private final List<String> uploaded = new ArrayList<>();
    /**
     * The order of listener calls matters: tests read the last entry or compare the whole list.
     */
    private final List<String> heard = new ArrayList<>();
    private final KmkVideoEventsListener recorder = new KmkVideoEventsListener() {
        @Override public void onPlay() { heard.add("play"); }
        @Override public void onPause() { heard.add("pause"); }
        @Override public void onResumed() { heard.add("resumed"); }
        @Override public void onStop() { heard.add("stop"); }
    };

    @Before
    public void setUp() throws Exception {
        // The singleton store is reset so events from an earlier test cannot count as uploaded or
        // stored here.
        Field instance = PlentyCore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) {
                // The master playlist has two variants: 640x360 at 400000 bps and 1920x1080 at
                // 2000000 bps.
                if (request.getPath().equals("/master.m3u8")) {
                    return new MockResponse().setBody("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=400000,RESOLUTION=640x360\nlow.m3u8\n"
                            + "#EXT-X-STREAM-INF:BANDWIDTH=2000000,RESOLUTION=1920x1080\nhigh.m3u8\n");
                }
                // This path is refused so the view takes its network error path.
                if (request.getPath().equals("/gone.m3u8")) {
                    return new MockResponse().setResponseCode(404);
                }
                if (request.getPath().equals("/events")) {
                    synchronized (uploaded) {
                        // Each uploaded event's name is recorded; the body is a JSON array of
                        // objects with a name field.
                        for (JsonElement event : JsonParser.parseString(request.getBody().readUtf8()).getAsJsonArray()) {
                            uploaded.add(event.getAsJsonObject().get("name").getAsString());
                        }
                    }
                }
                // Every other path, including the variant playlists and the mp4 files, gets an
                // empty 200 answer.
                return new MockResponse();
            }
        });
        server.start();
        // A static field, set before any view is made, so every view's uploads go to this server.
        KmkExoVideoView.plentyApi = new Retrofit.Builder().baseUrl(server.url("/")).addConverterFactory(
                GsonConverterFactory.create(GsonHolder.gson)).build().create(PlentyApi.class);
    }

    @After
    public void tearDown() throws Exception {
        // Cleared so a later test class does not upload to a server that has been shut down.
        KmkExoVideoView.plentyApi = null;
        server.shutdown();
    }

    /**
     * Tries up to 500 times, sleeping 10 ms and idling the main looper between tries, which gives
     * about five seconds, and then asserts the condition so a timeout fails the test.
     */
    private void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.call());
    }

    @Test
    public void vodPlaysPausesSeeksAndUploadsItsEvents() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final KmkExoVideoView view = new KmkExoVideoView(activity);
        activity.setContentView(view);
        // The listener is set before loading, so the first play is recorded.
        view.setVideoEventsListener(recorder);

        view.loadVideo(new Video(Video.Type.VOD_HLS, 42, server.url("/master.m3u8").toString(), null, 60));
        // Nothing is checked until playback has started and reported play.
        await(() -> heard.contains("play"));
        // No variant fits the small test display, so the fallback offers both, and an adaptive track first.
        assertEquals("Track #1", ((TextView) view.findViewById(R.id.bitrateSwitcher)).getText().toString());

        view.findViewById(R.id.actionIcon).performClick();
        // Clicking the action icon while playing pauses, and pause is the latest call heard.
        assertEquals("pause", heard.get(heard.size() - 1));

        SeekBar seekBar = view.findViewById(R.id.seekbar);
        SeekBar.OnSeekBarChangeListener seek = shadowOf(seekBar).getOnSeekBarChangeListener();
        // A touch is started, moved to 30000 and released, as a user's drag would be; the position
        // is set by then.
        seek.onStartTrackingTouch(seekBar);
        seek.onProgressChanged(seekBar, 30000, true);
        seek.onStopTrackingTouch(seekBar);
        assertEquals(30000, view.getCurrentPosition());

        final PlentyCore core = PlentyCore.getInstance(RuntimeEnvironment.getApplication());
        // The check waits both for the three event names at the server and for the local store to
        // empty, which shows the uploaded events were marked sent.
        await(() -> {
            synchronized (uploaded) {
                // The store query runs on the db executor while the lock on uploaded is held.
                return uploaded.contains("VIDEO::START") && uploaded.contains("VIDEO::PAUSE") && uploaded.contains("VIDEO::SEEK")
                        && PlentyExecutors.dbExecutor.submit(new LoadEventsTask(core, 100)).get().isEmpty();
            }
        });

        view.stop();
        // stop() reports stop to the listener as its last call.
        assertEquals("stop", heard.get(heard.size() - 1));
    }

    @Test
    public void refusedPlaylistShowsTheNetworkErrorAndRetriesOnTap() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final KmkExoVideoView view = new KmkExoVideoView(activity);
        activity.setContentView(view);

        // No listener is set here; the test watches the view and the server instead.
        view.loadVideo(new Video(Video.Type.VOD_HLS, 43, server.url("/gone.m3u8").toString(), null, 60));
        // The message view is null-checked first because it is looked up on each try and may not
        // be there yet.
        await(() -> view.findViewById(R.id.actionMessage) != null && view.findViewById(R.id.actionMessage).isShown());
        TextView message = view.findViewById(R.id.actionMessage);
        assertEquals(activity.getString(R.string.kmk_network_error), message.getText().toString());
        // A playback error is tracked and uploaded as VIDEO::ERROR.
        await(() -> {
            synchronized (uploaded) {
                return uploaded.contains("VIDEO::ERROR");
            }
        });

        // The request count is taken before the tap so that any new request proves the retry
        // reloaded the stream.
        int loads = server.getRequestCount();
        ((android.view.View) message.getParent()).performClick();
        await(() -> server.getRequestCount() > loads);
        view.stop();
    }

    @Test
    public void liveStreamPlaysSwitchesTrackFromItsMenuAndUploadsItsEvents() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final KmkExoVideoView view = new KmkExoVideoView(activity);
        activity.setContentView(view);
        view.setVideoEventsListener(recorder);

        // The live type uses the same master playlist, so the same two variants are offered.
        view.loadVideo(new Video(Video.Type.LIVE_STREAMING_HLS, 45, server.url("/master.m3u8").toString(), null, 0));
        await(() -> heard.contains("play"));
        TextView switcher = view.findViewById(R.id.bitrateSwitcher);
        assertEquals("Track #1", switcher.getText().toString());

        switcher.performClick();
        android.widget.PopupMenu menu = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        // Item 2 of the switcher's menu is the 1080p variant, taken from the playlist's 1920x1080
        // entry.
        assertEquals("1080p", menu.getMenu().getItem(2).getTitle().toString());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(2));
        // Picking a menu item shows its title on the switcher.
        assertEquals("1080p", switcher.getText().toString());

        await(() -> {
            synchronized (uploaded) {
                // Live playback is tracked under LIVESTREAM names rather than VIDEO ones.
                return uploaded.contains("LIVESTREAM::START") && uploaded.contains("LIVESTREAM::PLAY");
            }
        });
        view.stop();
    }

    @Test
    public void mp4PlaysAndItsControlsPauseIt() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final KmkExoVideoView view = new KmkExoVideoView(activity);
        activity.setContentView(view);
        view.setVideoEventsListener(recorder);

        // The mp4 path gets the dispatcher's empty 200 answer.
        view.loadVideo(new Video(Video.Type.NORMAL_VIDEO, 44, server.url("/clip.mp4").toString(), null, 60));
        await(() -> heard.contains("play"));
        view.performClick();
        view.findViewById(R.id.actionIcon).performClick();
        assertEquals("pause", heard.get(heard.size() - 1));
        view.stop();
    }

    @Test
    public void aNextVideoLoadedIntoTheViewReportsItsOwnPlay() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final KmkExoVideoView view = new KmkExoVideoView(activity);
        activity.setContentView(view);
        view.setVideoEventsListener(recorder);

        view.loadVideo(new Video(Video.Type.NORMAL_VIDEO, 44, server.url("/clip.mp4").toString(), null, 60));
        await(() -> heard.contains("play"));
        view.loadVideo(new Video(Video.Type.NORMAL_VIDEO, 46, server.url("/next.mp4").toString(), null, 60));
        // Exact list equality shows that loading a second video stops the first and then reports a
        // single new play, with no other calls between them.
        await(() -> heard.equals(Arrays.asList("play", "stop", "play")));
        view.stop();
    }
}

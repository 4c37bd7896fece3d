/*
 * Runs the app's analytics tracker end to end against a local MockWebServer, which answers /events
 * with a status the test sets. startServer clears the PlentyCore singleton and points
 * plenty.base_url at the server before the app starts. setUp makes uploads fail with 503 and
 * switches tracking on through the live remote-config values, and tearDown removes that switch.
 * The test tracks two events and waits until both uploads are refused while both stay in the event
 * database. It then lets the server accept uploads, fires PlentyUpdates, and waits for both names
 * to arrive and the database to empty.
 */
package com.welbetia.analytics2;

import static com.zennonix.app.AppStart.await;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.jalsafen.plentycore.LoadEventsTask;
import com.jalsafen.plentycore.PlentyCore;
import com.jalsafen.plentycore.executor.PlentyExecutors;
import com.welbetia.analytics.AnalyticsTracker;
import com.welbetia.analytics.BBMEvent;
import com.welbetia.receiver.PlentyUpdates;
import com.zennonix.app.Alaska;
import com.zennonix.app.AppStart;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's analytics tracker (the di component's, with its PlentyTracker), from the program's
 * start: tracked events are stored in the event database; an upload the server refuses keeps them,
 * and the next scheduled upload (the PlentyUpdates broadcast) sends both and marks them sent. The
 * analytics server is the setting plenty.base_url, here this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class PlentyTrackerTest {
    /**
     * Shared by the whole class and used from the dispatcher's thread; it is started once in
     * startServer.
     */
    private static final MockWebServer server = new MockWebServer();
    /**
     * Names of accepted events, appended on the server's thread, which is why the list is
     * synchronized; it is never cleared between tests.
     */
    private static final List<String> uploaded = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Properties of the last accepted event; volatile because the dispatcher writes it on another
     * thread.
     */
    private static volatile JSONObject properties;
    /**
     * Status the dispatcher answers /events with; any value other than 200 is a refusal.
     */
    private static volatile int eventsStatus;
    /**
     * Count of refused /events requests; only the dispatcher increments it.
     */
    private static volatile int refused;

    /** The remote configuration's answers (the stand-in's values of the app's namespace). */
    @SuppressWarnings("unchecked")
    public static Map<String, String> remoteValues() throws Exception {
        // Reaches FirebaseRemoteConfig's private activeValues map by reflection, so tests can edit
        // the live values in place and must undo their edits.
        Field field = FirebaseRemoteConfig.class.getDeclaredField("activeValues");
        field.setAccessible(true);
        FirebaseRemoteConfig.getInstance().setDefaults("configns:firebase");
        return ((Map<String, Map<String, String>>) field.get(FirebaseRemoteConfig.getInstance())).get("configns:firebase");
    }

    /** The server is up, and the setting names it, before the app starts (it makes its tracker then). */
    @BeforeClass
    public static void startServer() throws Exception {
        // Clears PlentyCore's static instance, so the next app start creates its core afresh after
        // plenty.base_url is set below.
        Field instance = PlentyCore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                if (request.getPath().equals("/events")) {
                    // A refusal returns the chosen status with no body and counts toward refused.
                    if (eventsStatus != 200) {
                        refused++;
                        return new MockResponse().setResponseCode(eventsStatus);
                    }
                    try {
                        // The body is a JSON array of events: each name is recorded in array
                        // order, and properties ends up holding the last event's map.
                        JSONArray events = new JSONArray(request.getBody().readUtf8());
                        for (int i = 0; i < events.length(); i++) {
                            uploaded.add(events.getJSONObject(i).getString("name"));
                            properties = events.getJSONObject(i).getJSONObject("properties");
                        }
                    } catch (org.json.JSONException e) {
                        // A body that does not parse as such an array is answered with 400.
                        return new MockResponse().setResponseCode(400);
                    }
                }
                // Accepted uploads and every other path get an empty 200.
                return new MockResponse();
            }
        });
        server.start();
        // Set after start because url() needs the bound port; the app must start after this so its
        // tracker picks up the address.
        System.setProperty("plenty.base_url", server.url("/").toString());
    }

    @AfterClass
    public static void stopServer() throws Exception {
        System.clearProperty("plenty.base_url");
        server.shutdown();
    }

    @Before
    public void setUp() throws Exception {
        // Each test starts with the server refusing, so tracked events stay stored until the test
        // switches the status to 200.
        eventsStatus = 503;
        remoteValues().put("enable_plenty_tracking", "true");
    }

    @After
    public void tearDown() throws Exception {
        remoteValues().remove("enable_plenty_tracking");
    }

    private static void track(AnalyticsTracker tracker, String name) {
        // Builds an event marked for Plenty with one caller property, source=test, which the
        // assertions later find in the uploaded properties.
        BBMEvent.Builder builder = new BBMEvent.Builder();
        builder.eventName = name;
        builder.sendToPlenty = true;
        Map<String, Object> properties = new HashMap<>();
        properties.put("source", "test");
        builder.properties = properties;
        tracker.track(builder.build());
    }

    @Test
    public void trackedEventsAreStoredKeptWhenRefusedThenSentAndMarkedSent() throws Exception {
        final Alaska app = AppStart.application();
        // Both the tracker and the Plenty core come from the app component; the core is needed to
        // query the event database directly.
        AnalyticsTracker tracker = app.getAppComponent().getRequestQueue();
        final PlentyCore core = app.getAppComponent().getMessageQueue().plentyConfig;
        track(tracker, "BBMFeeds::all::get");
        track(tracker, "BBMFeeds::channels::get");

        // Each tracked event tries an upload at once; the server refuses both, so both stay stored.
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Runs LoadEventsTask for up to 100 events on the database executor; two rows
                // after two refusals show that the refused events were kept.
                return refused == 2 && PlentyExecutors.dbExecutor.submit(new LoadEventsTask(core, 100)).get().size() == 2;
            }
        });

        // Accepting uploads before the broadcast means the upload started by onReceive sends both
        // stored events.
        eventsStatus = 200;
        new PlentyUpdates().onReceive(app, new Intent(app, PlentyUpdates.class));
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Done when both names have arrived and the database holds no unsent events,
                // meaning they were marked sent.
                return uploaded.size() == 2 && PlentyExecutors.dbExecutor.submit(new LoadEventsTask(core, 100)).get().isEmpty();
            }
        });
        // Upload order matches tracking order.
        assertEquals(Arrays.asList("BBMFeeds::all::get", "BBMFeeds::channels::get"), uploaded);
        // The caller's properties go out with the app's and device's fields.
        assertEquals("test", properties.getString("source"));
        // platform is not among the caller's properties, so the tracker added it.
        assertEquals("app-android", properties.getString("platform"));
    }
}

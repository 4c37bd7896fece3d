/*
 * Checks the upload paths against a local MockWebServer, using a Retrofit PlentyApi that points at
 * it and a store that starts with two events each time. sendEvents posts stored events with
 * visitor and visit headers and marks them sent on a 2xx answer. A 429, a 503, another error
 * status or a connection failure fails its future with a matching exception and leaves the events
 * stored. sendVisit posts the visit's platform and screen data and marks the visit sent.
 */
package com.jalsafen.plentycore.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalsafen.json.GsonHolder;
import com.jalsafen.plentycore.LoadEventsTask;
import com.jalsafen.plentycore.PlentyCore;
import com.jalsafen.plentycore.exception.NetworkException;
import com.jalsafen.plentycore.exception.ServiceUnavailableException;
import com.jalsafen.plentycore.exception.TooManyRequestsException;
import com.jalsafen.plentycore.executor.PlentyExecutors;
import com.jalsafen.plentycore.api.PlentyApi;
import com.jalsafen.plentycore.storage.Visit;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutionException;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The upload branches against a local server: a sent batch is marked sent, a refused or failed one
 * stays stored.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UploaderTest {
    /**
     * A new server per test instance, started in setUp and shut down in tearDown.
     */
    private final MockWebServer server = new MockWebServer();
    private PlentyCore core;
    private PlentyApi api;

    @Before
    public void setUp() throws Exception {
        // The store is rebuilt so the two events inserted below are the only ones present.
        Field instance = PlentyCore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        core = PlentyCore.getInstance(RuntimeEnvironment.getApplication());
        server.start();
        // The API's base URL is the local server's root, so request paths can be checked as
        // written.
        api = new Retrofit.Builder().baseUrl(server.url("/")).addConverterFactory(
                GsonConverterFactory.create(GsonHolder.gson)).build().create(PlentyApi.class);
        // The inserts are awaited so both events are stored before any upload reads them.
        core.insertEvent("VIDEO::START", "{\"video_id\":7}").get();
        core.insertEvent("VIDEO::PAUSE", "{\"video_id\":7}").get();
    }

    @After
    public void tearDown() throws Exception {
        // Shutting down a second time after the refused-uploads test has already done so is
        // allowed by MockWebServer.
        server.shutdown();
    }

    /**
     * A limit of 100 is well above the two events inserted, so this counts every stored event.
     */
    private int storedEvents() throws Exception {
        return PlentyExecutors.dbExecutor.submit(new LoadEventsTask(core, 100)).get().size();
    }

    @Test
    public void sentEventsAreMarkedSent() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(200));
        Visit visit = core.getVisit().get();

        // A limit of 5 covers both stored events, so the request carries two items.
        Uploader.sendEvents(core, api, 5).get();

        // Gives the request the server received, with its path, headers and body.
        RecordedRequest request = server.takeRequest();
        assertEquals("/events", request.getPath());
        assertEquals(visit.visitorId, request.getHeader("Ahoy-Visitor"));
        assertEquals(visit.id, request.getHeader("Ahoy-Visit"));
        JsonArray body = JsonParser.parseString(request.getBody().readUtf8()).getAsJsonArray();
        assertEquals(2, body.size());
        JsonObject first = body.get(0).getAsJsonObject();
        assertEquals("VIDEO::START", first.get("name").getAsString());
        // The stored JSON string is sent as a nested properties object, not as text, so video_id
        // reads as the number 7.
        assertEquals(7, first.getAsJsonObject("properties").get("video_id").getAsInt());
        assertEquals(visit.id, first.get("visit_id").getAsString());
        // The EventSentTasks are queued behind the upload's own db work.
        assertEquals(0, storedEvents());
    }

    @Test
    public void refusedOrFailedUploadsKeepTheEvents() throws Exception {
        // The queued answers are used in order: the first call gets 429 and the second gets 503.
        server.enqueue(new MockResponse().setResponseCode(429));
        server.enqueue(new MockResponse().setResponseCode(503));
        assertUploadFails(TooManyRequestsException.class);
        assertUploadFails(ServiceUnavailableException.class);
        // With the server down the third call cannot connect, which is reported as a
        // NetworkException.
        server.shutdown();
        assertUploadFails(NetworkException.class);
        // Three failed uploads, for different reasons, still leave both events stored.
        assertEquals(2, storedEvents());
    }

    /**
     * The helper compares classes exactly, so a subclass of the expected exception would fail the
     * check, and an upload that succeeds fails through fail().
     */
    private void assertUploadFails(Class<? extends Exception> expected) throws Exception {
        try {
            Uploader.sendEvents(core, api, 5).get();
            fail();
        } catch (ExecutionException e) {
            // The upload's exception reaches the caller wrapped in ExecutionException, so its
            // cause is what gets checked.
            assertEquals(expected, e.getCause().getClass());
        }
    }

    @Test
    public void otherErrorStatusesKeepTheEvents() throws Exception {
        // A 500 has no exception of its own and is reported as a NetworkException.
        server.enqueue(new MockResponse().setResponseCode(500));
        assertUploadFails(NetworkException.class);
        assertEquals(2, storedEvents());
    }

    @Test
    public void sentVisitIsMarkedSent() throws Exception {
        // Any 2xx, here 201, counts as a sent visit.
        server.enqueue(new MockResponse().setResponseCode(201));
        Visit visit = core.getVisit().get();

        // sendVisit takes the application, from which the screen size in the body is read.
        Uploader.sendVisit(RuntimeEnvironment.getApplication(), core, api).get();

        RecordedRequest request = server.takeRequest();
        assertEquals("/ahoy/visits", request.getPath());
        assertEquals(visit.id, request.getHeader("Ahoy-Visit"));
        JsonObject body = JsonParser.parseString(request.getBody().readUtf8()).getAsJsonObject();
        assertEquals("app-android", body.get("platform").getAsString());
        assertTrue(body.get("screen_width").getAsInt() > 0);
        // The visit is marked sent by the time the future completes, unlike events, whose sent
        // tasks may still be queued.
        assertTrue(core.getVisit().get().alreadySent);
    }
}

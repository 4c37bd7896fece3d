/*
 * Tests StickerPackDetailFetcher against a local MockWebServer. Each test queues one response,
 * fetches a pack, waits for the callback, and checks the request path and either the parsed
 * details or the error ID. The callback fields are the only link between the fetch and the
 * assertions.
 */
package com.welbetia.store.http;

import android.os.Looper;

import com.welbetia.store.dataobjects.WebStickerPackDetails;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import retrofit2.converter.gson.GsonConverterFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// The store is served on this machine by a MockWebServer; a plain Application hosts the fetch.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StickerPackDetailFetcherTest {
    private MockWebServer server;
    private StickerPackDetailFetcher fetcher;
    private WebStickerPackDetails result;
    /**
     * Stays -1 until onFailure stores an error ID. Either callback sets done, which ends the wait
     * loop.
     */
    private int error = -1;
    private boolean done;

    private final FetchCallback<WebStickerPackDetails> callback = new FetchCallback<WebStickerPackDetails>() {
        @Override
        public void onSuccess(WebStickerPackDetails details) {
            result = details;
            done = true;
        }

        @Override
        public void onFailure(int errorId) {
            error = errorId;
            done = true;
        }
    };

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        server.start();
        // The base URL carries the server's local port and the API path, and the pack ID is
        // appended to it.
        fetcher = new StickerPackDetailFetcher(server.url("/goods/api/v1/sticker_packs/").toString(),
                GsonConverterFactory.create(), new OkHttpClient());
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Polls at most 500 times, 10 ms each, so about 5 s in all. Each round idles the main looper
     * so a callback posted there can run, and the loop stops early once done is set.
     */
    private void await() throws InterruptedException {
        for (int i = 0; i < 500 && !done; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void freePackDetailsCarryItsStickers() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"id\":\"pack1\",\"name\":\"Cats\",\"priceType\":\"FREE\",\"sku\":\"sku.pack1\","
                + "\"stickers\":[{\"id\":\"s1\",\"imageUrl\":\"http://localhost/s1.png\"},{\"id\":\"s2\",\"imageUrl\":\"http://localhost/s2.png\"}]}"));
        fetcher.fetch("pack1", true, callback);
        await();

        // Waits up to 5 s for the request the server received.
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        // The pack ID follows the base path, and the true passed to fetch shows up as
        // preview=true.
        assertEquals("/goods/api/v1/sticker_packs/pack1?preview=true", request.getPath());
        assertEquals("pack1", result.getPackId());
        assertEquals(2, result.stickers.size());
        assertEquals("s2", result.stickers.get(1).id);
        // A FREE price type makes the pack not subscription-only.
        assertFalse(result.isSubscriptionOnly());
    }

    @Test
    public void unknownPackIsReportedAsInvalidId() throws Exception {
        // A 404 response is reported through onFailure as ERROR_INVALID_PACK_ID rather than as a
        // generic failure.
        server.enqueue(new MockResponse().setResponseCode(404));
        fetcher.fetch("nope", false, callback);
        await();
        assertTrue(done);
        assertEquals(StickerPackDetailFetcher.ERROR_INVALID_PACK_ID, error);
    }
}

/*
 * Tests StickerPackPresenter's paged loading of sticker packs against a MockWebServer. The
 * presenter dispatches into a Store whose reducer runs on a direct executor. The network call
 * finishes on another thread, so each test polls until the status leaves Loading. The tests then
 * check the resulting state and the exact request paths, and they show that only one request goes
 * out at a time and none after the last page.
 */
package com.welbetia.ui.presenter;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.welbetia.store.http.StickerPackFetcher;
import com.welbetia.ui.action.PackLoadAction;
import com.welbetia.ui.picker.PackLoadState;
import com.welbetia.ui.state.Store;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import retrofit2.converter.gson.GsonConverterFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.Executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// The store is served on this machine by a MockWebServer; a plain Application hosts the load.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StickerPackPresenterTest {
    private MockWebServer server;
    private StickerPackPresenter presenter;

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        server.start();
        // Store updates run on the calling thread, so the status is already Loading when loadPacks
        // returns.
        Executor direct = new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        };
        Store<PackLoadState, PackLoadAction> store =
                new Store<>(new PackLoadState.Builder().build(), new PackLoadAction.PackLoadReducer(), direct);
        Application app = RuntimeEnvironment.getApplication();
        // The base URL points at the mock server, so request paths start with /goods/api/v1/.
        presenter = new StickerPackPresenter(store,
                new StickerPackFetcher(server.url("/goods/api/v1/").toString(), GsonConverterFactory.create(), new OkHttpClient()),
                app.getSharedPreferences("test", Context.MODE_PRIVATE));
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Polls for up to 500 rounds of 10 ms, about 5 seconds, idling the main looper so posted
     * results get delivered. On timeout it returns quietly and the assertions that follow fail.
     */
    private void awaitStatusOtherThan(PackLoadState.LoadStatus status) throws InterruptedException {
        for (int i = 0; i < 500 && presenter.store.state.status == status; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void freePacksLoadAsOneLastPage() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"newContentTs\":42,\"stickerpacks\":["
                + "{\"id\":\"p1\",\"name\":\"Cats\",\"priceType\":\"FREE\"},{\"id\":\"p2\",\"name\":\"Dogs\",\"priceType\":\"FREE\"}]}"));
        presenter.loadPacks("free_stickerpacks", null);
        assertEquals(PackLoadState.LoadStatus.Loading, presenter.store.state.status);
        // A second request while loading is ignored.
        presenter.loadPacks("free_stickerpacks", null);
        awaitStatusOtherThan(PackLoadState.LoadStatus.Loading);

        PackLoadState state = presenter.store.state;
        assertEquals(PackLoadState.LoadStatus.Loaded, state.status);
        assertEquals(2, state.loadedPacks.size());
        assertEquals("p2", state.loadedPacks.get(1).getPackId());
        // Page 1 after the first load; 42 comes from newContentTs; hasMore is false because 2
        // packs is fewer than a full page.
        assertEquals(1, state.page);
        assertEquals(42, state.timestamp);
        assertFalse(state.hasMore);
        // The first page asks for start=0 with a limit of one page.
        assertEquals("/goods/api/v1/sticker_packs?collectionId=free_stickerpacks&start=0&limit=20",
                server.takeRequest().getPath());

        // After the last page nothing more is asked.
        presenter.loadPacks("free_stickerpacks", null);
        // The count is still 1, so no request went out after the last page.
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void failedLoadEndsInError() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(500));
        // With no collection id the category goes into the query instead.
        presenter.loadPacks(null, "animals");
        awaitStatusOtherThan(PackLoadState.LoadStatus.Loading);
        assertEquals(PackLoadState.LoadStatus.Error, presenter.store.state.status);
        assertTrue(presenter.store.state.loadedPacks.isEmpty());
        assertEquals("/goods/api/v1/sticker_packs?category=animals&start=0&limit=20", server.takeRequest().getPath());
    }

    /**
     * Builds a body of `count` packs with ids p{first} onward and newContentTs equal to `first`;
     * page(20, 3) gives p20, p21, p22 with timestamp 20.
     */
    private static String page(int first, int count) {
        StringBuilder body = new StringBuilder("{\"newContentTs\":" + first + ",\"stickerpacks\":[");
        for (int i = 0; i < count; i++) {
            body.append(i == 0 ? "" : ",").append("{\"id\":\"p").append(first + i).append("\"}");
        }
        return body.append("]}").toString();
    }

    @Test
    public void fullPagesAskForTheNextOne() throws Exception {
        // A full first page sets hasMore, which permits the second load; the path literal below
        // assumes PAGE_SIZE is 20.
        server.enqueue(new MockResponse().setBody(page(0, StickerPackFetcher.PAGE_SIZE)));
        server.enqueue(new MockResponse().setBody(page(StickerPackFetcher.PAGE_SIZE, 3)));
        presenter.loadPacks("stickerpacks", null);
        awaitStatusOtherThan(PackLoadState.LoadStatus.Loading);
        assertTrue(presenter.store.state.hasMore);

        presenter.loadPacks("stickerpacks", null);
        awaitStatusOtherThan(PackLoadState.LoadStatus.Loading);
        PackLoadState state = presenter.store.state;
        assertEquals(StickerPackFetcher.PAGE_SIZE + 3, state.loadedPacks.size());
        assertEquals(2, state.page);
        assertFalse(state.hasMore);
        // The timestamp comes from the second page's newContentTs, so the latest page replaces the
        // 0 from the first.
        assertEquals(StickerPackFetcher.PAGE_SIZE, state.timestamp);
        // The first request is discarded so that the next one checked is the second-page request.
        server.takeRequest();
        assertEquals("/goods/api/v1/sticker_packs?collectionId=stickerpacks&start=20&limit=20", server.takeRequest().getPath());
    }
}

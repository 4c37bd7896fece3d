package com.welbetia.util;

import android.app.Activity;
import android.os.AsyncTask;

import com.zennonix.app.Alaska;
import com.zennonix.app.UiLogger;
import com.welbetia.ui.lifecycle.ActivityLifecycleDispatcher;
import com.welbetia.ui.lifecycle.ActivityLifecycleListener;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Handles limiting the maximum number of concurrent HTTP(S) connections, including caching and
 * advisory priority rules (there is no preemption).
 * <p>
 * The fetch methods block the calling thread until a result is ready, so they should not be
 * called on the UI thread.
 */
public class HttpFetcher {
    /** Maximum number of fetches that may run at the same time. */
    private static int maxConcurrent = 5;
    /** The priority queue of fetches to execute */
    private static PriorityQueue<FetchRequest> queue = new PriorityQueue<FetchRequest>(maxConcurrent, FetchRequest.priorityComparator);
    /**
     * Requests holding one of the maxConcurrent slots. A woken caller checks membership here to
     * tell "may run" from "dropped". It is read and written only while the queue monitor is held.
     */
    private static HashSet<FetchRequest> active = new HashSet<FetchRequest>(maxConcurrent);
    /**
     * The one running preload, or null when none is running. At most one preload is in flight at a
     * time.
     */
    private static SimpleHttpAsyncTask preloadTask = null;
    /**
     * Pending preloads, ordered like queue. An entry leaves when a normal fetch for the same URL
     * is enqueued, when its activity stops, or when drainQueue starts it.
     */
    private static PriorityQueue<FetchRequest> preloadQueue = new PriorityQueue<FetchRequest>(maxConcurrent, FetchRequest.priorityComparator);
    protected final Activity activity;
    protected final ActivityLifecycleDispatcher dispatcher;
    protected final int maxAge;
    protected final Priority priority;
    protected boolean useCache = true;
    /**
     * Priority hint for {@link #enqueue(URL)}; queued requests are run in this order.
     */
    public enum Priority {
        /**
         * Declaration order is the scheduling order, because enum compareTo uses ordinals. HIGH is
         * polled before MEDIUM, and MEDIUM before LOW, so reordering the constants reorders the
         * queue.
         */
        HIGH,
        MEDIUM,
        LOW;
    }

    /**
     * Constructs a new cache-aware HTTP fetcher which will consider the priority ordering among all
     * requests concurrently.
     *
     * @param activity the context of this request; its queued requests are dropped when it stops.
     * @param dispatcher the lifecycle dispatcher for the above context.
     * @param useCache controls whether to read or write to the cache
     * @param maxAge the time in seconds sent as the 'max-age' value of the 'Cache-Control'
     * request header.
     * @param priority the priority hint for this request.
     */
    public HttpFetcher(final Activity activity, final ActivityLifecycleDispatcher dispatcher, final boolean useCache, final int maxAge, final Priority priority) {
        this.activity = activity;
        this.dispatcher = dispatcher;
        this.useCache = useCache;
        this.maxAge = maxAge;
        this.priority = priority;

        // Each fetcher registers its own listener. The listener purges by the activity it is told
        // has stopped, not by this fetcher.
        dispatcher.addLifecycleListener(new ActivityStopListener());
    }

    /**
     * Fetches the requested URL similar to {@link URL#openStream()} but without the headers.
     * This will block the calling thread until a result is ready.
     *
     * @param url the source url to download.
     * @return the complete requested bytes of the URL or null if the request was dropped before
     * it could run.
     * @throws IOException if it was unable to read the whole URL.
     * @throws OutOfMemoryError if it was unable to allocate enough memory for the whole request.
     */
    public final byte[] fetchBytes(final URL url) throws IOException, OutOfMemoryError {
        // This returns only once the request has either moved into active or been removed because
        // its activity stopped. Both paths set ready, so active membership is the only difference.
        final FetchRequest request = enqueue(url);
        synchronized (queue) {
            if (!active.contains(request)) {
                return null;
            }
        }

        InputStream input = null;
        byte[] bytes = null;
        try {
            final URLConnection connection = openConnection(url);
            input = new BufferedInputStream(connection.getInputStream());
            // getContentLength is -1 when the length is unknown, and readAll then reserves its
            // 1024-byte minimum.
            bytes = StreamUtils.readAll(input, connection.getContentLength());
        } finally {
            // This also runs on IOException and OutOfMemoryError. Without it the slot is never
            // returned, and after five such failures every later fetch waits forever.
            release(request);
            StreamUtils.closeQuietly(input);
        }

        return bytes;
    }

    /**
     * Fetches the requested URL similar to {@link URL#openStream()} but also provides a copy
     * of the HTTP response code. This will block the calling thread until a result is ready.
     *
     * @param url the source url to download.
     * @return the complete requested bytes of the URL as the first object of a two-item array
     * and the HTTP response code (or -1) as the second item, or null if the request was dropped
     * before it could run.
     * @throws IOException if it was unable to read the whole URL.
     * @throws OutOfMemoryError if it was unable to allocate enough memory for the whole request.
     */
    public final Object[] fetchWithStatus(final URL url) throws IOException, OutOfMemoryError {
        final FetchRequest request = enqueue(url);
        synchronized (queue) {
            if (!active.contains(request)) {
                return null;
            }
        }

        InputStream input = null;
        byte[] bytes = null;
        int responseCode = -1;
        try {
            final URLConnection connection = openConnection(url);

            if (connection instanceof HttpURLConnection) {
                // This is read before the body. For an error status getInputStream throws
                // IOException, so the code is not returned in that case.
                responseCode = ((HttpURLConnection) connection).getResponseCode();
            } else {
                UiLogger.logError("Not able to get the response code. Expected a HttpURLConnection");
            }

            input = new BufferedInputStream(connection.getInputStream());
            bytes = StreamUtils.readAll(input, connection.getContentLength());
        } finally {
            release(request);
            StreamUtils.closeQuietly(input);
        }

        return (new Object[]{bytes, responseCode});
    }

    /**
     * Fetches the requested URL similar to {@link URL#openStream()} but also provide a copy of
     * the headers which were returned from the request. This will block the calling thread until
     * a result is ready.
     *
     * @param url the source url to download.
     * @return the complete requested bytes of the URL as the first object of a two-item array
     * and the headers of the response as the second item, or null if the request was dropped
     * before it could run.
     * @throws IOException if it was unable to read the whole URL.
     * @throws OutOfMemoryError if it was unable to allocate enough memory for the whole request.
     */
    public final Object[] fetchWithHeaders(final URL url) throws IOException, OutOfMemoryError {
        final FetchRequest request = enqueue(url);
        synchronized (queue) {
            if (!active.contains(request)) {
                return null;
            }
        }

        InputStream input = null;
        try {
            final URLConnection connection = openConnection(url);
            input = new BufferedInputStream(connection.getInputStream());
            final byte[] bytes = StreamUtils.readAll(input, connection.getContentLength());
            final Map<String, List<String>> headers = connection.getHeaderFields();
            return new Object[]{bytes, headers};
        } finally {
            release(request);
            StreamUtils.closeQuietly(input);
        }
    }

    /**
     * Opens the connection and sets the advisory cache headers, protected so subclasses
     * can override.
     *
     * @param url the url to open.
     * @return the connection object.
     * @throws IOException
     */
    protected URLConnection openConnection(final URL url) throws IOException {
        // The cast requires an http or https URL. Any other scheme throws ClassCastException, and
        // the callers' finally blocks still release the slot.
        final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // With maxAge 3600 the header is "Cache-Control: max-age=3600"; with useCache false it is
        // "no-cache".
        connection.addRequestProperty("Cache-Control", useCache ? "max-age=" + maxAge : "no-cache");
        return connection;
    }

    /**
     * Enqueue the fetch request and block until request can be run or has been dropped.
     *
     * @param url the source url to download.
     * @return a request object.
     */
    private FetchRequest enqueue(final URL url) {
        // A fresh request is made per call. Equality is by sequence, so two calls for one URL are
        // two distinct queue entries.
        final FetchRequest request = new FetchRequest(activity, priority, this, url);
        synchronized (queue) {
            UiLogger.logVerbose("Queue add " + url);
            queue.add(request);

            // If the queue item was preloaded, get rid of it.
            final Iterator<FetchRequest> i = preloadQueue.iterator();
            while(i.hasNext()) {
                final FetchRequest next = i.next();
                if (next.url.equals(url)) {
                    UiLogger.logVerbose("Preload remove existing " + url);
                    i.remove();
                    break;
                }
            }
            // This is called under the same lock as the add, so the new request can be scheduled
            // at once if a slot is free.
            drainQueue();
        }

        // drainQueue and the stop listener set ready inside this monitor and then call notifyAll.
        // Because ready is checked in a loop under the same monitor, a wake-up that happens before
        // wait() is not lost.
        synchronized (request) {
            while (!request.ready) {
                try {
                    // An interrupt does not abandon the request; the loop waits again until ready
                    // is set.
                    request.wait();
                } catch (final InterruptedException e) {
                    // Keep waiting until the request is ready.
                }
            }
        }
        return request;
    }

    /**
     * Release the fetch request and consider the queue for further action.
     *
     * @param request the request to consider.
     */
    private static void release(final FetchRequest request) {
        synchronized(queue) {
            UiLogger.logVerbose("Queue finished " + request.url);
            active.remove(request);
            drainQueue();
        }
    }

    /**
     * This method checks the status of the drain queue and if needed, fills from the priority queue.
     */
    private static void drainQueue() {
        // Remove from priority queue until we have maxConcurrent.
        synchronized(queue) {
            // Callers already hold the queue monitor on entry, which works because Java monitors
            // are reentrant. Slots are filled up to maxConcurrent, so with 5 active nothing is
            // taken.
            while ((active.size() < maxConcurrent) && !queue.isEmpty()) {
                // This takes the lowest priority ordinal first, and among equal priorities the
                // lowest sequence.
                final FetchRequest next = queue.poll();
                UiLogger.logVerbose("Queue scheduling " +  next.url);

                active.add(next);
                // Set to ready and wake the waiting thread
                synchronized (next) {
                    // ready is set under the request's own monitor, pairing with the wait loop in
                    // enqueue.
                    next.ready = true;
                    next.notifyAll();
                }
            }

            // When nothing is active and no preload is running, start one preload.
            if ((active.isEmpty() && !preloadQueue.isEmpty()) && (preloadTask == null)) {
                final FetchRequest next = preloadQueue.poll();
                UiLogger.logVerbose("Preload scheduling " +  next.url);
                // The preload runs with the fetcher that queued it, so its request carries that
                // fetcher's activity and priority.
                preloadTask = new SimpleHttpAsyncTask(next.fetcher, next.url, new FetchCallback() {
                    @Override
                    public final void onSuccess(byte[] data) {
                        // onPostExecute delivers this on the main thread. Clearing preloadTask
                        // lets drainQueue start the next preload.
                        synchronized (queue) {
                            preloadTask = null;
                            drainQueue();
                        }
                    }

                    @Override
                    public final void onError(Exception e) {
                        synchronized (queue) {
                            preloadTask = null;
                            drainQueue();
                        }
                    }
                });
                // The task blocks inside fetchWithHeaders, so it has to run off the main thread.
                preloadTask.executeOnExecutor(ThreadPools.executor);
            }
        }
    }

    /**
     * Http Fetch Request. Used by the priority queue to process fetchers.
     */
    private static final class FetchRequest {
        /**
         * The activity that made the request; its queued requests are dropped when it stops.
         */
        public final Activity activity;

        /**
         * The priority of the request, used for ordering.
         */
        public final Priority priority;

        /**
         * Object which supports making HTTP requests to a server.
         */
        public final HttpFetcher fetcher;

        /**
         * The source url.
         */
        public final URL url;

        /**
         * Source of the monotonically increasing ids.
         */
        static final AtomicLong nextId = new AtomicLong(Long.MIN_VALUE);

        /**
         * Monotonically increasing id for the active fetch requests.
         */
        final long sequence;

        /**
         * Set to true once this request may run or has been dropped.
         */
        public boolean ready = false;

        /**
         * Constructs a new fetch request actor.
         *
         * @param activity the activity making the request.
         * @param priority the semantic priority of the request.
         * @param fetcher the fetcher that made the request.
         * @param url the source url.
         */
        public FetchRequest(final Activity activity, final Priority priority, final HttpFetcher fetcher, final URL url) {
            // Starting at Long.MIN_VALUE uses the full long range. getAndIncrement gives every
            // request a distinct, increasing value across threads.
            this.sequence = nextId.getAndIncrement();
            this.activity = activity;
            this.priority = priority;
            this.fetcher = fetcher;
            this.url = url;
        }

        @Override
        public final int hashCode() {
            // This parses as sequence ^ (sequence >>> 32), since >>> binds tighter than ^. Both
            // halves are folded, so the hash agrees with equals.
            return (int)(this.sequence ^ this.sequence >>> 32);
        }

        @Override
        public final boolean equals(final Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final FetchRequest other = (FetchRequest) obj;
            // Identity is the sequence alone; URL, activity and priority are not compared.
            if (this.sequence != other.sequence) {
                return false;
            }
            return true;
        }

        /**
         * Order by priority, then sequence.
         */
        public static final Comparator<FetchRequest> priorityComparator = new Comparator<FetchRequest>() {
            @Override
            public final int compare(final FetchRequest r1, final FetchRequest r2) {
                final int pc = r1.priority.compareTo(r2.priority);
                if (pc == 0) {
                    // At equal priority the older request has the smaller sequence, so the
                    // difference is negative.
                    return UiUtils.signum(r1.sequence - r2.sequence);
                }
                return pc;
            }
        };
    }

    /**
     * Watches Activity lifecycle events and ensures we purge queued requests.
     */
    private static final class ActivityStopListener extends ActivityLifecycleListener {
        @Override
        public final void onActivityStopped(Activity activity) {
            synchronized (queue) {
                // Only queued requests are dropped; requests already in active run to completion.
                final Iterator<FetchRequest> i = queue.iterator();
                while (i.hasNext()) {
                    final FetchRequest next = i.next();
                    if (activity.equals(next.activity)) {
                        UiLogger.logVerbose("Queue remove stopped " +  next.url);
                        i.remove();
                        // Set to ready and wake the waiting thread
                        synchronized (next) {
                            // This wakes the waiting caller. The request never entered active, so
                            // its fetch method returns null.
                            next.ready = true;
                            next.notifyAll();
                        }
                    }
                }
                // No thread waits on a preload entry, so these are removed without a notify.
                final Iterator<FetchRequest> j = preloadQueue.iterator();
                while (j.hasNext()) {
                    final FetchRequest next = j.next();
                    if (activity.equals(next.activity)) {
                        UiLogger.logVerbose("Preload remove stopped " +  next.url);
                        j.remove();
                    }
                }
                drainQueue();
            }
        }
    }

    /**
     * Callback interface for {@link SimpleHttpAsyncTask}.
     */
    public interface FetchCallback {
        /**
         * Called when the download results are ready.
         *
         * @param data the downloaded data.
         */
        public void onSuccess(final byte[] data);

        /**
         * Called when the download fails.
         *
         * @param cause the underlying cause of failure.
         */
        public void onError(final Exception cause);
    }

    /**
     * Async task used to run a preload. It takes one of the maxConcurrent slots while running.
     */
    private static final class SimpleHttpAsyncTask extends AsyncTask<Void, Void, FetchResult> {
        private final HttpFetcher fetcher;
        private final URL url;
        private final FetchCallback callback;

        public SimpleHttpAsyncTask(final HttpFetcher fetcher, final URL url, final FetchCallback callback) {
            this.fetcher = fetcher;
            this.url = url;
            this.callback = callback;
        }

        @Override
        protected final FetchResult doInBackground(final Void... params) {
            // This blocks the background thread until the slot-limited fetch finishes or is
            // dropped.
            return fetch();
        }

        @Override
        protected final void onPostExecute(final FetchResult result) {
            if(callback != null) {
                // fetch never returns null. A dropped request leaves both data and error null, so
                // onSuccess receives null data.
                if(result.error == null) {
                    callback.onSuccess(result.data);
                } else {
                    callback.onError(result.error);
                }
            }
        }

        /**
         * @return a fetch result encapsulation.
         */
        private FetchResult fetch() {
            final FetchResult fetchResult = new FetchResult();
            try {
                final Object[] response = fetcher.fetchWithHeaders(url);
                if(response != null) {
                    if(response[0] != null) {
                        fetchResult.data = (byte[])response[0];
                    }
                    if(response[1] != null) {
                        fetchResult.headers = (Map<String, List<String>>)response[1];
                    }
                }
                // note: if response is null do nothing; this happens when the activity is gone.
            } catch (final IOException e) {
                fetchResult.error = e;
                UiLogger.logError(e, "SimpleHttpAsyncTask failed by IOE");
            } catch (final OutOfMemoryError e) {
                // OutOfMemoryError is not an Exception, so only its message is carried in a new
                // Exception; the full error is logged here.
                fetchResult.error = new Exception(e.getMessage());
                UiLogger.logError(e, "SimpleHttpAsyncTask failed by OOM");
                Alaska.getEventTracker().trackOutOfMemory();
            } catch (final Exception e) {
                fetchResult.error = new Exception(e.getMessage());
                UiLogger.logError(e, "SimpleHttpAsyncTask failed");
            }
            return fetchResult;
        }
    }

    /**
     * Container for returning a bit more information from a fetch, but keeps the interface simpler
     * as used by {@link SimpleHttpAsyncTask}.
     */
    private static final class FetchResult {
        public byte[] data;
        public Map<String, List<String>> headers;
        public Exception error;
    }

    /** A {@link FetchCallback} under the name the asset loaders give it. */
    public interface Callback extends FetchCallback {
    }

    /**
     * A one-off fetch of url through fetcher (as a preload is run), reported to the callback on
     * the main thread; run it on an executor.
     */
    public static final class FetchTask {
        private final SimpleHttpAsyncTask task;

        public FetchTask(final HttpFetcher fetcher, final URL url, final FetchCallback callback) {
            task = new SimpleHttpAsyncTask(fetcher, url, callback);
        }

        public final FetchTask executeOnExecutor(final java.util.concurrent.Executor executor, final Void... params) {
            task.executeOnExecutor(executor, params);
            return this;
        }
    }
}

package com.welbetia.analytics;

import android.app.Application;
import android.content.Context;
import android.os.SystemClock;

import com.welbetia.async.BackgroundTask;
import com.welbetia.nativeservice.EventListener;
import com.welbetia.nativeservice.ServiceMessage;
import com.welbetia.network.AppLifecycleHook;
import com.welbetia.network.ConfigEntries;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.EnumMap;
import java.util.Map;

/**
 * The app's event tracker as Alaska starts it: the metrics and reports of ConfigEntries, plus the
 * session it times (paused while no screen of the app is in front) and the hooks Alaska wires into
 * the activity lifecycle and the main model.
 */
public class EventTracker extends ConfigEntries {
    private final Context context;

    /**
     * Registered with the application by Alaska.onCreate.
     */
    public final AppLifecycleHook lifecycleHook;

    public final SessionTimer sessionTimer = new SessionTimer();

    /**
     * Added to the main model's link by Alaska.onCreate: counts the messages the core sends and
     * the resyncs it asks for in this session.
     */
    public final EventListener eventListener = new EventListener() {
        @Override
        public void onEvent(ServiceMessage message) {
            coreEventCount++;
        }

        @Override
        public void onResync() {
            coreResyncCount++;
        }
    };

    /**
     * Reports the user's settings once they have changed (Alaska.refreshSettings starts it).
     */
    public final BackgroundTask mixpanelUser = new BackgroundTask() {
        @Override
        protected void run() {
            trackEvent(context, "mixpanel_user_settings");
        }
    };

    private final Map<Metric, Long> timers = new EnumMap<>(Metric.class);
    int coreEventCount;
    int coreResyncCount;

    public EventTracker(Context context) {
        this.context = context;
        lifecycleHook = new AppLifecycleHook((Application) context.getApplicationContext());
    }

    /**
     * Stops timing the session while no screen is in front.
     */
    public void pause() {
        sessionTimer.tracker.pause();
    }

    public void resume() {
        sessionTimer.tracker.resume();
    }

    /**
     * The app went to the background: the session's length and the counts gathered so far are
     * reported.
     */
    public void onAppBackgrounded(Context context) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("sessionMillis", sessionTimer.tracker.elapsedMillis());
            properties.put("coreEvents", coreEventCount);
            properties.put("coreResyncs", coreResyncCount);
        } catch (JSONException e) {
            return;
        }
        report("session", properties);
        sendUpdate(context);
    }

    /**
     * A session starts (the main screen opened): the session clock starts again.
     */
    public void trackSessionStart() {
        sessionTimer.tracker.start();
        report("session_start", null);
    }

    /**
     * Reports an event with no properties.
     */
    public void trackEvent(String name) {
        report(name, null);
    }

    /**
     * Counts an out of memory error in the counts kept across runs.
     */
    public void trackOutOfMemory() {
        trackCount(context, "mixpanel_out_of_memory_count");
    }

    /**
     * Starts timing the metric; a second start restarts it.
     */
    public void startTimer(Metric metric) {
        synchronized (timers) {
            timers.put(metric, SystemClock.elapsedRealtime());
        }
    }

    /**
     * Reports the time since the metric's start; a metric never started is not reported.
     */
    public void stopTimer(Metric metric) {
        Long start;
        synchronized (timers) {
            start = timers.remove(metric);
        }
        if (start == null) {
            return;
        }
        JSONObject properties = new JSONObject();
        try {
            properties.put("durationMillis", SystemClock.elapsedRealtime() - start);
        } catch (JSONException e) {
            return;
        }
        report(metric.toString(), properties);
    }

    /**
     * Times the app's session.
     */
    public static final class SessionTimer {
        public final Clock tracker = new Clock();
    }

    /**
     * A stopwatch that can be paused; elapsedMillis counts only the time it ran.
     */
    public static final class Clock {
        private long elapsed;
        private long startedAt = -1L;

        public synchronized void start() {
            elapsed = 0L;
            startedAt = SystemClock.elapsedRealtime();
        }

        public synchronized void pause() {
            if (startedAt >= 0L) {
                elapsed += SystemClock.elapsedRealtime() - startedAt;
                startedAt = -1L;
            }
        }

        public synchronized void resume() {
            if (startedAt < 0L) {
                startedAt = SystemClock.elapsedRealtime();
            }
        }

        public synchronized long elapsedMillis() {
            return startedAt >= 0L ? elapsed + SystemClock.elapsedRealtime() - startedAt : elapsed;
        }
    }

    /** How many times the Glympse viewer was opened in this run. */
    public int glympseViewCount;

    private com.welbetia.tracking.payment.PaymentState lastPaymentState;

    /** An out of memory error happened again after the caches were freed: counted separately. */
    public void onOutOfMemoryAfterRetry() {
        trackCount(context, "mixpanel_out_of_memory_after_retry_count");
    }

    /** The user reached a screen this way (a swipe between tabs, ...). */
    public void trackNavigation(NavigationSource source) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("source", source.toString());
        } catch (JSONException e) {
            return;
        }
        report("navigation", properties);
    }

    /** The state of the carrier payment reported last; a new one starts with each result. */
    public com.welbetia.tracking.payment.PaymentState getLastPaymentState() {
        if (lastPaymentState == null) {
            lastPaymentState = new com.welbetia.tracking.payment.PaymentState();
        }
        return lastPaymentState;
    }

    /** Reports the outcome of a carrier payment (and the subscription it was for, when one). */
    public void trackPaymentResult(String responseCode, String transactionId, boolean success, boolean failed,
            String subscriptionId) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("responseCode", responseCode);
            properties.put("transactionId", transactionId);
            properties.put("result", success ? PurchaseResult.True : failed ? PurchaseResult.Failed : PurchaseResult.False);
            if (subscriptionId != null) {
                properties.put("subscriptionId", subscriptionId);
            }
            if (lastPaymentState != null) {
                properties.put("lastResponseCode", lastPaymentState.responseCode);
            }
        } catch (JSONException e) {
            return;
        }
        report("paymentResult", properties);
        lastPaymentState = null;
    }

    /** The store was opened from here (its tab, a link, ...). */
    public void trackStoreInvoke(InvokeSource source) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("source", source.toString());
        } catch (JSONException e) {
            return;
        }
        report("storeInvoke", properties);
    }
    /** Whether the user is in the feeds tab now. */
    public boolean inFeedsTab;
    /** Visits of the feeds tab counted this session. */
    public int feedsVisitCount;
    /** Ads placed in the feed this session: client (network) ads and sponsored ads. */
    public int clientAdsPositioned;
    public int adsPositioned;

    private long updatesShownAt;
    private long webViewsShownAt;

    public void trackClientAdPositioned() {
        clientAdsPositioned++;
        report("ClientAdPositioned", null);
    }

    public void trackAdPositioning(com.welbetia.ads.SponsoredAd ad) {
        adsPositioned++;
        JSONObject properties = new JSONObject();
        try {
            properties.put("adId", ad == null ? "" : ad.adId);
        } catch (JSONException e) {
            return;
        }
        report("AdPositioned", properties);
    }

    /** Starts timing how long the feed's updates are on screen. */
    public void startUpdateTracking() {
        updatesShownAt = SystemClock.elapsedRealtime();
    }

    /** Reports how long the feed's updates were on screen; nothing when not started. */
    public void stopUpdateTracking() {
        updatesShownAt = reportDuration("TimeViewingUpdates", updatesShownAt);
    }

    /** Starts timing how long the feed's web content is on screen. */
    public void startWebViewTracking() {
        webViewsShownAt = SystemClock.elapsedRealtime();
    }

    public void stopWebViewTracking() {
        webViewsShownAt = reportDuration("TimeViewingWebContent", webViewsShownAt);
    }

    /** Reports the time since start (when started) and gives the cleared start. */
    private long reportDuration(String name, long start) {
        if (start == 0L) {
            return 0L;
        }
        JSONObject properties = new JSONObject();
        try {
            properties.put("durationMillis", SystemClock.elapsedRealtime() - start);
        } catch (JSONException e) {
            return 0L;
        }
        report(name, properties);
        return 0L;
    }

    /** People were added to a conversation: its new number of participants. */
    public void onParticipantsAdded(String conversationUri, int participantCount) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("participants", participantCount);
        } catch (JSONException e) {
            return;
        }
        report("participantsAdded", properties);
    }

    /** A picture or video was shared from the attachment panel (its position there). */
    public void onMediaShared(int position) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("position", position);
        } catch (JSONException e) {
            return;
        }
        report("mediaShared", properties);
    }

    /** A sent message was edited. */
    public void trackMessageEdit(com.welbetia.model.Message2 message) {
        report("messageEdited", null);
    }

    /** Conversations started this session. */
    public int newConversations;

    public void onNewConversation() {
        newConversations++;
        report("NewConversation", null);
    }

    /** Reports the length of a video the user sent, in seconds. */
    public void recordVideoDuration(int seconds) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("durationSeconds", seconds);
        } catch (JSONException e) {
            return;
        }
        report("VideoDuration", properties);
    }

    /** Reports a conversation the user started, with how many people are in it. */
    public void logConversationStarted(String conversationUri, int participants) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("participants", participants);
        } catch (JSONException e) {
            return;
        }
        newConversations++;
        report("ConversationStarted", properties);
    }

    /** Reports a group chat (or channel) the user created, with how many contacts it started with. */
    public void trackCreate(String id, int contacts) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("contacts", contacts);
        } catch (JSONException e) {
            return;
        }
        report("Create", properties);
    }
}

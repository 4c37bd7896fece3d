/*
 * Listens on the main model's message bus for the core's channel answer that carries one request
 * id, then runs the completion on the owner activity's main thread. start adds the bus listener
 * and app-wide activity lifecycle callbacks. release removes both, either once the answer is
 * matched or when the owner activity is destroyed; in that second case onComplete never runs.
 * start has to come before the request is sent so that a fast answer is not missed.
 */
package com.welbetia.ui.actions;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.zennonix.app.Alaska;
import com.zennonix.app.R;
import com.welbetia.model.DataStore;
import com.welbetia.nativeservice.EventListener;
import com.welbetia.nativeservice.ServiceMessage;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Waits for the core's answer to one channel join request (known by its request id, see
 * ChannelConstants.ChannelKind.ChannelScope): once the channel comes back with it, the user is
 * told (when showJoinedMessage) and onComplete runs, on the main thread.
 */
public abstract class ChannelJoinHandler {
    protected final Activity activity;
    protected final String channelUri;
    private final boolean showJoinedMessage;
    /**
     * Set by start; while it is null the listener ignores every message.
     */
    private String requestId;
    private Activity owner;

    private final EventListener listener = new EventListener() {
        @Override
        public void onEvent(ServiceMessage message) {
            if (requestId != null && answers(message)) {
                // Unregisters before posting the completion, so the handler stops hearing the bus
                // and stops watching activities once its answer has been found.
                ChannelJoinHandler.this.release();
                // Bus events may arrive off the main thread, so showMessage and onComplete are
                // posted to the owner activity's UI thread.
                owner.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (showJoinedMessage) {
                            showMessage(R.string.join_channel_toast_string);
                        }
                        onComplete();
                    }
                });
            }
        }

        @Override
        public void onResync() {
        }
    };

    private final Application.ActivityLifecycleCallbacks lifecycle = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity a, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity a) {
        }

        @Override
        public void onActivityResumed(Activity a) {
        }

        @Override
        public void onActivityPaused(Activity a) {
        }

        @Override
        public void onActivityStopped(Activity a) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity a, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity a) {
            // The callbacks fire for every activity of the app; only the owner's destruction ends
            // the wait.
            if (a == owner) {
                release();
            }
        }
    };

    public ChannelJoinHandler(Activity activity, String channelUri, boolean showJoinedMessage) {
        this.activity = activity;
        this.channelUri = channelUri;
        this.showJoinedMessage = showJoinedMessage;
    }

    /** Starts listening for the answer to the request of this id; send the request after this. */
    public void start(String requestId, Activity activity) {
        this.requestId = requestId;
        this.owner = activity;
        DataStore store = Alaska.getMainModel();
        store.messageBus.listeners.add(listener);
        activity.getApplication().registerActivityLifecycleCallbacks(lifecycle);
    }

    private void release() {
        Alaska.getMainModel().messageBus.listeners.remove(listener);
        owner.getApplication().unregisterActivityLifecycleCallbacks(lifecycle);
    }

    private boolean answers(ServiceMessage message) {
        // An answer is a message whose data has type "channel" and an "elements" array holding an
        // object with this request id. For example, data
        // {"type":"channel","elements":[{"requestId":"r1"}]} matches start("r1"). Missing data,
        // another type or a missing array all give false.
        if (message.data == null || !"channel".equals(message.data.optString("type"))) {
            return false;
        }
        JSONArray elements = message.data.optJSONArray("elements");
        for (int i = 0; elements != null && i < elements.length(); i++) {
            JSONObject element = elements.optJSONObject(i);
            if (element != null && requestId.equals(element.optString("requestId"))) {
                return true;
            }
        }
        return false;
    }

    /** The channel is joined. */
    public abstract void onComplete();

    /** Tells the user the text of this resource. */
    public abstract void showMessage(int messageId);
}

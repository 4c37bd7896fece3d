package com.welbetia.model;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.welbetia.nativeservice.EventListener;
import com.welbetia.nativeservice.NativeModel;
import com.welbetia.nativeservice.ServiceMessage;
import com.welbetia.ui.listeners.CommentStatusListener;
import com.zennonix.app.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Tells a screen how the comment it sent (a "channelPostComment" list add) ended: the core's
 * listAdd holding the comment is success; an error answer naming the list and the comment is a
 * failure. Each comment is told once, on the main thread, and only while its screen is alive.
 */
public final class ChannelCommentTracker implements EventListener {

    private static final String COMMENT_LIST = "channelPostComment";

    private final Map<String, Tracked> tracked = new HashMap<>();
    private final Handler mainThread = new Handler(Looper.getMainLooper());

    private static final class Tracked {
        final CommentStatusListener listener;
        final WeakReference<Activity> activity;

        Tracked(CommentStatusListener listener, Activity activity) {
            this.listener = listener;
            this.activity = new WeakReference<>(activity);
        }
    }

    ChannelCommentTracker(NativeModel connection) {
        connection.addListener(this);
    }

    /**
     * Watches the comment with this id; the listener hears its outcome while the activity lives.
     */
    public synchronized void track(String commentId, CommentStatusListener listener, Activity activity) {
        if (commentId != null && listener != null) {
            tracked.put(commentId, new Tracked(listener, activity));
        }
    }

    /**
     * Stops watching a comment (its screen went away).
     */
    public synchronized void untrack(String commentId) {
        tracked.remove(commentId);
    }

    @Override
    public void onEvent(ServiceMessage message) {
        if (message == null || message.data == null || !COMMENT_LIST.equals(message.data.optString("type"))) {
            return;
        }
        final boolean success = "listAdd".equals(message.type) || "listElements".equals(message.type);
        final boolean failure = message.type != null && message.type.endsWith("Error");
        if (!success && !failure) {
            return;
        }
        JSONArray elements = message.data.optJSONArray("elements");
        if (elements == null) {
            elements = new JSONArray();
            if (message.data.has("commentId")) {
                elements.put(message.data);
            }
        }
        for (int i = 0; i < elements.length(); i++) {
            JSONObject element = elements.optJSONObject(i);
            if (element != null) {
                // the comment's id ends in the id the screen made (see ChannelConstants.ChannelKind.CommentRequest)
                String commentId = element.optString("commentId");
                report(commentId.substring(commentId.lastIndexOf(' ') + 1), success);
            }
        }
    }

    private void report(String commentId, final boolean success) {
        final Tracked entry;
        synchronized (this) {
            entry = tracked.remove(commentId);
        }
        if (entry == null) {
            return;
        }
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                Activity activity = entry.activity.get();
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                if (success) {
                    entry.listener.onSuccess();
                } else {
                    entry.listener.onError(R.string.channel_comment_post_failed);
                }
            }
        });
    }
}

package com.welbetia.ui.messages;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.ProgressBar;
import com.zennonix.app.Alaska;
import com.welbetia.model.Conversation2;
import com.welbetia.model.FileTransfer;
import com.welbetia.ui.activities.EphemeralViewActivity;
import com.welbetia.util.Cancelable;
import com.welbetia.util.ObservableValue;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The timed (ephemeral) messages of a conversation screen: a long press on one holds it open in
 * {@link EphemeralViewActivity} for its duration, with a countdown shown in the viewer and in the
 * bubble's progress bar; when the time is up the viewer closes and the content counts as viewed.
 */
public final class TimedMessageController {
    private static final long TICK_MS = 1000L;

    final Activity activity;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /** Countdowns posted on the handler. */
    public final List<ExpiryRunnable> pendingTimers = new ArrayList<>();
    /** The countdown of each held content id. */
    public final Map<String, Cancelable> runningTasks = new HashMap<>();
    /** Ids whose time ran out while this screen was open. */
    public final Set<String> expiredMessages = new HashSet<>();
    /** Ids being held (viewed) now. */
    public final Set<String> trackedMessages = new HashSet<>();
    private final Map<String, ProgressBar> progressViews = new HashMap<>();
    public final ObservableValue<Boolean> headerState = new ObservableValue<>(Boolean.FALSE);
    public final ObservableValue<Boolean> footerState = new ObservableValue<>(Boolean.FALSE);
    /** A timed message is being held, and its content is shown in the viewer. */
    public final ObservableValue<Boolean> pressed = new ObservableValue<>(Boolean.FALSE);
    public final ObservableValue<Boolean> viewing = new ObservableValue<>(Boolean.FALSE);

    public TimedMessageController(Activity activity) {
        this.activity = activity;
    }

    public boolean isHeld(String id) {
        return trackedMessages.contains(id);
    }

    /** Shows the countdown of the held content in this bubble's progress bar. */
    public void bindProgress(String id, ProgressBar progress) {
        progressViews.values().remove(progress);
        progressViews.put(id, progress);
        Cancelable task = runningTasks.get(id);
        if (task instanceof ExpiryRunnable) {
            ((ExpiryRunnable) task).showProgress(progress);
        }
    }

    /**
     * Holds the content open: a text message (item) or a picture (transfer). Holding it again while
     * it is held only brings the viewer back.
     */
    public void showMenu(Conversation2 conversation, MessageItem item, FileTransfer transfer) {
        if (conversation.expired && !isHeld(conversation.id)) {
            return;
        }
        if (transfer != null) {
            EphemeralViewActivity.start(activity, transfer, conversation);
        } else if (item != null) {
            EphemeralViewActivity.start(activity, item, conversation);
        }
        if (isHeld(conversation.id) || conversation.expired) {
            return;
        }
        trackedMessages.add(conversation.id);
        ExpiryRunnable timer = new ExpiryRunnable(this, conversation.id, Math.max(1, conversation.durationSeconds));
        runningTasks.put(conversation.id, timer);
        pendingTimers.add(timer);
        ProgressBar progress = progressViews.get(conversation.id);
        if (progress != null) {
            timer.showProgress(progress);
        }
        handler.postDelayed(timer, TICK_MS);
        pressed.set(Boolean.TRUE);
        viewing.set(Boolean.TRUE);
    }

    void expire(ExpiryRunnable timer) {
        pendingTimers.remove(timer);
        runningTasks.remove(timer.id);
        trackedMessages.remove(timer.id);
        expiredMessages.add(timer.id);
        progressViews.remove(timer.id);
        EphemeralViewActivity.stop(activity);
        Alaska.getMainModel().markEphemeralViewed(timer.id);
        if (trackedMessages.isEmpty()) {
            pressed.set(Boolean.FALSE);
            viewing.set(Boolean.FALSE);
        }
    }

    /** One second of a held content's countdown. */
    public static final class ExpiryRunnable implements Runnable, Cancelable {
        final TimedMessageController controller;
        final String id;
        final int durationSeconds;
        int remainingSeconds;
        /** Row of the bubble in the list, -1 once the list no longer shows it. */
        int position = -1;

        ExpiryRunnable(TimedMessageController controller, String id, int durationSeconds) {
            this.controller = controller;
            this.id = id;
            this.durationSeconds = durationSeconds;
            this.remainingSeconds = durationSeconds;
        }

        public static void setPosition(ExpiryRunnable timer, int position) {
            timer.position = position;
        }

        void showProgress(ProgressBar progress) {
            progress.setMax(durationSeconds);
            progress.setProgress(remainingSeconds);
        }

        @Override
        public void run() {
            remainingSeconds--;
            ProgressBar progress = controller.progressViews.get(id);
            if (progress != null) {
                showProgress(progress);
            }
            if (remainingSeconds <= 0) {
                controller.expire(this);
                return;
            }
            EphemeralViewActivity.updateProgress(controller.activity, remainingSeconds, durationSeconds);
            controller.handler.postDelayed(this, TICK_MS);
        }

        @Override
        public void cancel() {
            controller.handler.removeCallbacks(this);
            controller.pendingTimers.remove(this);
        }
    }
}

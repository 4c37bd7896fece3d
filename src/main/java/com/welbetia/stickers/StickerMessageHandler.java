/*
 * Watches service events for received sticker messages and records an analytics event for each one
 * it can confirm. onEvent keeps only "listAdd" events whose payload type is "message". It parses
 * the first entry of "elements" into a Message2 and, for a sticker message, queues a Task2 on
 * TaskRunner. That task asks the DataStore whether the sticker pack id is known and, once it is,
 * sends the sticker id and pack id to the AnalyticsTracker.
 */
package com.welbetia.stickers;

import com.welbetia.async.Task2;
import com.welbetia.async.TaskException;
import com.welbetia.async.TaskRunner;
import com.welbetia.analytics.AnalyticsTracker;
import com.welbetia.analytics.BBMEvent;
import com.welbetia.model.DataStore;
import com.welbetia.model.Message2;
import com.welbetia.model.StickerPack;
import com.welbetia.nativeservice.EventListener;
import com.welbetia.nativeservice.ServiceMessage;
import com.welbetia.util.TriState;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Handles new sticker messages being received.
 * Used for analytics.
 */
public final class StickerMessageHandler implements EventListener {

    /**
     * Store that the queued task asks whether the pack id is known and from which it reads the
     * pack's details.
     */
    final DataStore stickerStore;
    /**
     * Tracker that receives the built received-sticker event.
     */
    final AnalyticsTracker eventBus;

    public StickerMessageHandler(DataStore stickerStore, AnalyticsTracker eventBus) {
        this.stickerStore = stickerStore;
        this.eventBus = eventBus;
    }

    @Override
    public final void onEvent(final ServiceMessage msg) {
        // Any type other than "listAdd" matches no case, so the event is ignored.
        switch (msg.type) {
            case "listAdd": {
                if (msg.data != null) {
                    JSONObject payload = msg.data;
                    switch (payload.optString("type")) {
                        case "message":
                            // Only element 0 is parsed, so a list add carrying several messages
                            // yields at most one task.
                            JSONArray jsonArray = payload.optJSONArray("elements");
                            if (jsonArray != null) {
                                Message2 message = new Message2();
                                message.parse(jsonArray.optJSONObject(0));
                                // The parsed type and the isSticker flag must both mark a sticker;
                                // either one alone is not enough.
                                if (message.type == Message2.MessageType.Sticker && message.isSticker) {
                                    // Copied to a final local so the anonymous task can still read
                                    // it after onEvent has returned.
                                    final String stickerPackId = message.stickerPackId;
                                    TaskRunner.run(new Task2() {
                                        @Override
                                        public boolean run() throws TaskException {
                                            // YES ends the task as done whether or not details
                                            // come back, so a null pack gives no event and is not
                                            // looked up again by this task; NO also reports done
                                            // below, and only MAYBE reports not done.
                                            if (stickerStore.hasSticker(stickerPackId) == TriState.YES) {
                                                StickerPack sticker = stickerStore.getSticker(stickerPackId);
                                                if (sticker != null) {
                                                    Map<String, Object> params = new HashMap<>();
                                                    params.put("sticker_id", sticker.stickerId);
                                                    params.put("sticker_pack_id", sticker.stickerPackId);
                                                    BBMEvent.Builder builder = new BBMEvent.Builder();
                                                    builder.eventName = "BBM::STICKER::RECEIVED";
                                                    builder.properties = params;
                                                    // Only this received event sets sendToPlenty; the
                                                    // download event in StickerPackDownloadCheck leaves
                                                    // it unset.
                                                    builder.sendToPlenty = true;
                                                    eventBus.track(builder.build());
                                                }
                                                return true;
                                            }
                                            // Not done while the sticker state is still unknown
                                            return (stickerStore.hasSticker(stickerPackId) == TriState.MAYBE) ? false : true;
                                        }
                                    });
                                }
                            }
                        // The "message" case has no break and falls through to here, so both paths
                        // leave the inner switch the same way.
                        default:
                            break;
                    }
                }
                break;
            }
        }
    }

    /**
     * The handler keeps no per-message state, so a resync has nothing to rebuild.
     */
    @Override
    public final void onResync() {

    }
}

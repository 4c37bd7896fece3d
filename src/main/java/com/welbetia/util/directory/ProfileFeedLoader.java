/*
 * Loads one profile at a time. load makes a new cookie, adds the listener, sets LOADING and sends
 * the request. The listener accepts only the answer carrying the current cookie, stores its
 * entries, then sets LOADED or FAILED. close clears the cookie and removes the listener. The items
 * keep the last accepted answer's entries until another answer replaces them.
 */
package com.welbetia.util.directory;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.welbetia.model.Contact2;
import com.welbetia.nativeservice.EventListener;
import com.welbetia.nativeservice.ServiceMessage;
import com.welbetia.util.ObservableValue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Loads another user's enterprise directory profile through the core ("cloudDsProfileLookup",
 * answered by "cloudDsProfileLookupResult" with the same cookie). Its state is a value a task
 * follows: 0 before loading, 1 while loading, 2 when loaded, 3 when it failed.
 */
public final class ProfileFeedLoader {
    public static final int IDLE = 0;
    public static final int LOADING = 1;
    public static final int LOADED = 2;
    public static final int FAILED = 3;

    private final ObservableValue<Integer> state = new ObservableValue<Integer>(IDLE);
    private List<ProfileFeedItem> items = Collections.emptyList();
    private String cookie;

    private final EventListener listener = new EventListener() {
        @Override
        public void onEvent(ServiceMessage message) {
            if (!"cloudDsProfileLookupResult".equals(message.type) || cookie == null
                    || !cookie.equals(message.data.optString("cookie"))) {
                return;
            }
            // Entries are kept even when the result is not Success, so getItems may return entries
            // while the state is FAILED. Elements that are not objects are skipped.
            List<ProfileFeedItem> loaded = new ArrayList<ProfileFeedItem>();
            JSONArray entries = message.data.optJSONArray("entries");
            for (int i = 0; entries != null && i < entries.length(); i++) {
                JSONObject entry = entries.optJSONObject(i);
                if (entry != null) {
                    loaded.add(new ProfileFeedItem(entry));
                }
            }
            // The items are replaced before the state changes, so a follower reacting to LOADED
            // reads the new entries.
            items = loaded;
            state.set("Success".equalsIgnoreCase(message.data.optString("result")) ? LOADED : FAILED);
        }

        @Override
        public void onResync() {
        }
    };

    public void load(Contact2 user) {
        cookie = UUID.randomUUID().toString();
        // Each load call adds the listener, and close removes it.
        Alaska.getMainModel().service.eventSource.addListener(listener);
        JSONObject data = new JSONObject();
        try {
            // The request names the user by both uri and regId.
            data.put("cookie", cookie).put("userUri", user.uri).put("regId", user.regId);
        } catch (JSONException e) {
            AppLogger.logError(e);
        }
        state.set(LOADING);
        Alaska.getMainModel().send(new ServiceMessage("cloudDsProfileLookup", data));
    }

    public int getState() {
        return state.get();
    }

    public int getCount() {
        // The number of entries from the last accepted answer, or 0 until one arrives.
        return items.size();
    }

    public List<ProfileFeedItem> getItems() {
        return items;
    }

    /** Stops hearing answers. */
    public void close() {
        // With the cookie null the listener ignores every answer, even one already on its way.
        cookie = null;
        Alaska.getMainModel().service.eventSource.removeListener(listener);
    }
}

/*
 * Runs one directory query at a time and matches its answer to the query by a fresh random cookie.
 * search clears the old values, starts listening through resume, sets SEARCHING and then sends the
 * request. The listener fills in results and the total count before it sets the state. pause and
 * resume add or remove the listener at most once each, kept in step by the listening flag.
 */
package com.welbetia.util.directory;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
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
 * Searches the enterprise directory through the core ("cloudDsSearch", answered by
 * "cloudDsSearchResult" with the same cookie). Its state, results and total count are values a
 * task follows: state 0 when a search has ended, 1 while one runs, 2 when it failed.
 */
public final class DirectorySearch {
    public static final int DONE = 0;
    public static final int SEARCHING = 1;
    public static final int FAILED = 2;

    private final ObservableValue<Integer> state = new ObservableValue<Integer>(DONE);
    private final ObservableValue<List<DirectoryUser>> results = new ObservableValue<List<DirectoryUser>>(
            Collections.<DirectoryUser>emptyList());
    private final ObservableValue<Integer> totalCount = new ObservableValue<Integer>(0);
    private String cookie;
    private boolean listening;

    private final EventListener listener = new EventListener() {
        @Override
        public void onEvent(ServiceMessage message) {
            // Drops other message types and any answer whose cookie is not the current one. After
            // clear the cookie is null, so a late answer to an old search is ignored.
            if (!"cloudDsSearchResult".equals(message.type) || cookie == null
                    || !cookie.equals(message.data.optString("cookie"))) {
                return;
            }
            // A failed answer changes only the state. Results and count keep the empty values that
            // clear set.
            if (!"Success".equalsIgnoreCase(message.data.optString("result"))) {
                state.set(FAILED);
                return;
            }
            List<DirectoryUser> users = new ArrayList<DirectoryUser>();
            JSONArray array = message.data.optJSONArray("users");
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject element = array.optJSONObject(i);
                if (element != null) {
                    // Elements that are not objects are skipped. Each user is linked to the user's
                    // contact with that userUri, when one is known.
                    users.add(DirectoryUser.parse(element, DirectoryUsers.contactOf(element.optString("userUri"))));
                }
            }
            results.set(users);
            // Without a totalCount field the count falls back to the number of users read; twelve
            // parsed users give 12.
            totalCount.set(message.data.optInt("totalCount", users.size()));
            // The state is set last, so a follower reacting to DONE already reads the new list and
            // count.
            state.set(DONE);
        }

        @Override
        public void onResync() {
        }
    };

    public void search(String query, boolean includeNonActivated) {
        clear();
        // A null or blank query leaves the search cleared, in state DONE, with no request sent.
        if (query == null || query.trim().isEmpty()) {
            return;
        }
        // The new cookie replaces the old one before the request goes out, so only this search's
        // answer is accepted.
        cookie = UUID.randomUUID().toString();
        // Listening starts before the request is sent, so the answer cannot come before the
        // listener is in place.
        resume();
        JSONObject data = new JSONObject();
        try {
            // A JSONException is only logged, and the request is still sent with the fields
            // already put.
            data.put("cookie", cookie).put("query", query.trim()).put("includeNonActivatedUsers", includeNonActivated);
        } catch (JSONException e) {
            AppLogger.logError(e);
        }
        state.set(SEARCHING);
        Alaska.getMainModel().send(new ServiceMessage("cloudDsSearch", data));
    }

    /** Forgets the last search and its results. */
    public void clear() {
        // clear keeps the listener registered; only pause removes it.
        cookie = null;
        results.set(Collections.<DirectoryUser>emptyList());
        totalCount.set(0);
        state.set(DONE);
    }

    /** Stops hearing answers while the screen is away. */
    public void pause() {
        if (listening) {
            Alaska.getMainModel().service.eventSource.removeListener(listener);
            listening = false;
        }
    }

    public void resume() {
        if (!listening) {
            Alaska.getMainModel().service.eventSource.addListener(listener);
            listening = true;
        }
    }

    public int getState() {
        return state.get();
    }

    public List<DirectoryUser> getResults() {
        return results.get();
    }

    public int getTotalCount() {
        return totalCount.get();
    }
}

/*
 * Gives each lookup its own random cookie and keeps its callback in the pending map. The manager
 * registers itself as an event listener when a lookup is added while it is not listening, and
 * unregisters once the map is empty. The map's lock guards both the map and the listening flag, so
 * lookups and answers on different threads agree about registration. An answer with an unknown or
 * already used cookie is dropped, so each callback is called at most once.
 */
package com.welbetia.util.directory;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.welbetia.nativeservice.EventListener;
import com.welbetia.nativeservice.ServiceMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Asks the core for the PINs of directory users by their registration ids ("regIdToPinLookup",
 * answered by "regIdToPinLookupResult" with the same cookie) and hands each answer to its
 * lookup's callback once. It hears the core's answers while a lookup is pending.
 */
public final class PinLookupManager implements EventListener {

    public interface Callback {
        void onResult(boolean success, HashMap<Long, String> regIdToPin);

        /** A name for the lookup, for the logs. */
        String getName();
    }

    private final Map<String, Callback> pending = new HashMap<String, Callback>();
    private boolean listening;

    public void lookup(List<Long> regIds, Callback callback) {
        String cookie = UUID.randomUUID().toString();
        synchronized (pending) {
            pending.put(cookie, callback);
            if (!listening) {
                Alaska.getMainModel().service.eventSource.addListener(this);
                listening = true;
            }
        }
        JSONObject data = new JSONObject();
        try {
            // The ids go as a JSON array. A JSONException is only logged, and the request is still
            // sent.
            data.put("cookie", cookie).put("regIds", new JSONArray(regIds));
        } catch (JSONException e) {
            AppLogger.logError(e);
        }
        Alaska.getMainModel().send(new ServiceMessage("regIdToPinLookup", data));
    }

    @Override
    public void onEvent(ServiceMessage message) {
        if (!"regIdToPinLookupResult".equals(message.type)) {
            return;
        }
        Callback callback;
        synchronized (pending) {
            // Removing the callback under the lock is what makes a repeated answer with the same
            // cookie find nothing and return.
            callback = pending.remove(message.data.optString("cookie"));
            if (callback == null) {
                return;
            }
            if (pending.isEmpty() && listening) {
                Alaska.getMainModel().service.eventSource.removeListener(this);
                listening = false;
            }
        }
        // Users without a PIN are left out of the map, and a missing users array leaves it empty.
        HashMap<Long, String> pins = new HashMap<Long, String>();
        JSONArray users = message.data.optJSONArray("users");
        for (int i = 0; users != null && i < users.length(); i++) {
            JSONObject user = users.optJSONObject(i);
            if (user != null && !user.optString("pin").isEmpty()) {
                pins.put(user.optLong("regId"), user.optString("pin"));
            }
        }
        // Success needs both a Success result and at least one PIN. A Success answer with no PINs
        // reaches the callback as a failure with an empty map.
        boolean success = "Success".equalsIgnoreCase(message.data.optString("result")) && !pins.isEmpty();
        AppLogger.logInfo("%s: %d of the pins found", callback.getName(), pins.size());
        // The callback runs outside the lock, so other lookups and answers are not held up while
        // it works.
        callback.onResult(success, pins);
    }

    @Override
    public void onResync() {
    }
}

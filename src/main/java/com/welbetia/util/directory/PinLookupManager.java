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
import java.util.UUID;

/**
 * Asks the core for the PINs of directory users by their registration ids ("regIdToPinLookup",
 * answered by "regIdToPinLookupResult" with the same cookie) and hands the answer to a callback
 * once.
 */
public final class PinLookupManager {

    public interface Callback {
        void onResult(boolean success, HashMap<Long, String> regIdToPin);

        /** A name for the lookup, for the logs. */
        String getName();
    }

    public void lookup(List<Long> regIds, final Callback callback) {
        final String cookie = UUID.randomUUID().toString();
        Alaska.getMainModel().service.eventSource.addListener(new EventListener() {
            @Override
            public void onEvent(ServiceMessage message) {
                if (!"regIdToPinLookupResult".equals(message.type) || !cookie.equals(message.data.optString("cookie"))) {
                    return;
                }
                Alaska.getMainModel().service.eventSource.removeListener(this);
                HashMap<Long, String> pins = new HashMap<Long, String>();
                JSONArray users = message.data.optJSONArray("users");
                for (int i = 0; users != null && i < users.length(); i++) {
                    JSONObject user = users.optJSONObject(i);
                    if (user != null && !user.optString("pin").isEmpty()) {
                        pins.put(user.optLong("regId"), user.optString("pin"));
                    }
                }
                boolean success = "Success".equalsIgnoreCase(message.data.optString("result")) && !pins.isEmpty();
                AppLogger.info("%s: %d of the pins found", callback.getName(), pins.size());
                callback.onResult(success, pins);
            }

            @Override
            public void onResync() {
            }
        });
        JSONObject data = new JSONObject();
        try {
            data.put("cookie", cookie).put("regIds", new JSONArray(regIds));
        } catch (JSONException e) {
            AppLogger.logError(e);
        }
        Alaska.getMainModel().sendRequest(new ServiceMessage("regIdToPinLookup", data));
    }
}

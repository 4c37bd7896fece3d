package com.welbetia.model.datastore;

import com.welbetia.model.protocol.requests.AppState;
import com.welbetia.nativeservice.ServiceMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests about the app itself that the app sends to the core.
 */
public final class AppRequestFactory {
    private AppRequestFactory() {
    }

    /**
     * Tells the core the app's state, e.g. that it came to the foreground.
     */
    public static ServiceMessage create(AppState.Phase phase) {
        JSONObject data = new JSONObject();
        try {
            data.put("phase", phase.name());
        } catch (JSONException e) {
            // a fixed name never fails
        }
        return new ServiceMessage("appState", data);
    }
}

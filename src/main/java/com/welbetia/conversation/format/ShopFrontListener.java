/*
 * Waits for the service's answer to one shop-front request, identified by a cookie, and publishes
 * the outcome through an ObservableValue. Only "virtualGoodsContent" events carrying the same
 * cookie are handled. A successful ShopFront reply has its JSON read from the file at "path". A
 * failed reply or a JSON error publishes an empty JSONObject. After a matching event is handled,
 * the listener removes itself from the main store's event dispatcher.
 */
package com.welbetia.conversation.format;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.welbetia.nativeservice.EventListener;
import com.welbetia.nativeservice.ServiceMessage;
import com.welbetia.util.FileUtils;
import com.welbetia.util.ObservableValue;

import org.json.JSONException;
import org.json.JSONObject;

public final class ShopFrontListener implements EventListener {
    final String cookie;
    final ObservableValue observable;
    public ShopFrontListener(String cookie, ObservableValue observable) {
        this.cookie = cookie;
        this.observable = observable;
    }

    // Data was returned by the service
    @Override
    public void onEvent(ServiceMessage s) {
        try {
            // JSONObject.get throws JSONException when "cookie" is missing, which sends the event
            // to the catch below rather than ignoring it.
            if ("virtualGoodsContent".equals(s.type) && cookie.equals(s.data.get("cookie"))) {
                JSONObject response = s.data;
                String responseResult = response.optString("result", "");
                if ("Success".equals(responseResult)) {
                    if ("ShopFront".equals(response.get("type"))) {
                        String path = response.getString("path");
                        JSONObject shopFront = FileUtils.readJson(path);
                        // When the file gives no JSON, nothing is published, though the listener
                        // is still removed.
                        if (shopFront != null) {
                            observable.set(com.google.common.base.Optional.of(shopFront));
                        }
                    }
                } else {
                    AppLogger.logWarning("Failed ShopFront fetching: " + responseResult);
                    observable.set(com.google.common.base.Optional.of(new JSONObject()));
                }
                // Reached for both success and failure replies. A JSONException skips this line,
                // so the listener stays registered in that case.
                Alaska.getMainModel().service.eventDispatcher.removeListener(this);
            }
        } catch (JSONException ex) {
            AppLogger.logError(ex);
            observable.set(com.google.common.base.Optional.of(new JSONObject()));
        }
    }

    @Override
    public void onResync() {
        // Ignore this one
    }
}

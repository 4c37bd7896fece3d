/*
 * Handles the outcome of one service-details fetch that the assets monitor in ServicesAssetsLoader
 * starts. On success it builds a JSON record from the fetched invocation URL and the service's own
 * fields, stores it in the loader's savedDetails under the service id and persists the whole map.
 * Both outcomes remove the service from pendingDetails and clear assetsLoading, so the monitor's
 * next run can start the next fetch.
 */
package com.welbetia.store;

import android.text.TextUtils;

import com.zennonix.app.AppLogger;
import com.zennonix.app.Alaska;
import com.welbetia.store.dataobjects.ServiceDetails;
import com.welbetia.store.dataobjects.WebApp;
import com.welbetia.store.http.DetailCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ServiceDetailCallback implements DetailCallback {
    /**
     * The loader whose savedDetails, pendingDetails and assetsLoading this callback updates.
     */
    final ServicesAssetsLoader loader;
    /**
     * The service whose details were requested; it supplies the id and the fields stored next to
     * the fetched URL.
     */
    final WebApp webApp;

    ServiceDetailCallback(ServicesAssetsLoader servicesAssetsLoader, WebApp webApp) {
        this.loader = servicesAssetsLoader;
        this.webApp = webApp;
    }

    @Override
    public final void onSuccess(Object result) {
        ServiceDetails details = (ServiceDetails) result;
        AppLogger.logDebug("%sSuccessfully loaded details of service %s", this.loader.logPrefix, details.toString());
        String invocationUrl = details.invocationUrl;
        JSONObject invocationJson;
        JSONObject detailsJson;
        // With no service or an empty URL nothing is saved, but the clean-up below still runs, so
        // the monitor is not left waiting on this fetch.
        if (this.webApp == null) {
            AppLogger.logError("%sThe service should not be null. Failed to save service details", this.loader.logPrefix);
        } else if (TextUtils.isEmpty(invocationUrl)) {
            AppLogger.logError("%sInvalid invocationUrl of service id %s.", this.loader.logPrefix, this.webApp.getId());
        } else {
            detailsJson = new JSONObject();
            try {
                invocationJson = new JSONObject();
                invocationJson.put("url", invocationUrl);
                invocationJson.put("authUrl", this.webApp.authUrl);
                if (this.webApp.altUrls != null) {
                    invocationJson.put("altUrls", new JSONArray(this.webApp.altUrls));
                }
                if (this.webApp.deepLinkUrls != null) {
                    invocationJson.put("deepLinkUrls", new JSONArray(this.webApp.deepLinkUrls));
                }
                detailsJson.put("id", this.webApp.getId());
                detailsJson.put("invocationUrl", invocationUrl);
                detailsJson.put("invocation", invocationJson);
                detailsJson.put("type", this.webApp.type);
                detailsJson.put("name", this.webApp.name);
                // Replaces any earlier record for this id, then rewrites the whole persisted array
                // from the map.
                this.loader.savedDetails.put(this.webApp.getId(), detailsJson);
                this.loader.saveServiceDetails();
            } catch (JSONException e) {
                AppLogger.logError(e, "%sFailed to save details for service id=%s", this.loader.logPrefix, this.webApp.getId());
            }
        }
        if (this.webApp != null) {
            this.loader.pendingDetails.remove(this.webApp.getId());
            // Dropping the id from the persisted services_to_update set stops the next services
            // parse from queuing these details again.
            CookieStore.removePending(Alaska.getPreferences(), this.webApp.getId(), "services_to_update");
        }
        this.loader.assetsLoading.set(false);
    }

    @Override
    public final void onFailure(int errorCode) {
        AppLogger.logError("%sDetails for service id=%s failed to load with errorCode=%d", this.loader.logPrefix, this.webApp.getId(), errorCode);
        // Failure does not touch services_to_update, so the id stays there and a later parse can
        // queue the details again.
        this.loader.pendingDetails.remove(this.webApp.getId());
        this.loader.assetsLoading.set(false);
    }
}

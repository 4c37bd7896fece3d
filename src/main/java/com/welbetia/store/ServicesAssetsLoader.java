/*
 * Keeps the list of store services together with their icons and invocation details. loadServices
 * asks the main model for shop-front and services content, tagged with a random cookie, and the
 * two listeners pick out the replies; the services reply gives the path of a JSON file that
 * ServicesFetchTask parses off the main thread. Parsing compares timestamps saved in shared
 * preferences to decide which icons and details are pending, then publishes the list in
 * servicesState. assetsMonitor fetches the pending items one at a time, with assetsLoading as the
 * busy flag, and getServicesLoader builds the display list from servicesState or a built-in
 * default list.
 */
package com.welbetia.store;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.zennonix.app.AppLogger;
import com.zennonix.app.Alaska;
import com.zennonix.app.R;
import com.welbetia.conversation.format.CachedLoader;
import com.welbetia.nativeservice.EventListener;
import com.welbetia.nativeservice.ServiceMessage;
import com.welbetia.async.TaskException;
import com.welbetia.async.TaskRunner;
import com.welbetia.store.dataobjects.ServiceItem;
import com.welbetia.store.dataobjects.ServiceList;
import com.welbetia.store.dataobjects.ServiceType;
import com.welbetia.store.dataobjects.WebApp;
import com.welbetia.store.http.AppLinkDetailFetcher;
import com.welbetia.store.http.SubscriptionsDetailFetcher;
import com.welbetia.ui.lifecycle.ActivityLifecycleDispatcher;
import com.welbetia.util.FileUtils;
import com.welbetia.util.HttpFetcher;
import com.welbetia.util.ObservableValue;
import com.welbetia.util.StreamUtils;
import com.welbetia.util.TlsHttpFetcher;
import com.welbetia.util.ThreadPools;
import com.google.common.base.Optional;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ServicesAssetsLoader {
    /**
     * Held weakly, so the cached list loader can be collected once no caller keeps it;
     * getServicesLoader then builds a new one, and invalidation is skipped while it is gone.
     */
    private WeakReference<CachedLoader<ServiceItem>> servicesCacheRef = new WeakReference<>(null);
    private final HttpFetcher iconLoader;
    /**
     * Set to true when a fetch fails, is cancelled or no services path can be had, and to false
     * after a successful parse. loadServices always starts over while it is true, and the list
     * falls back to the defaults when it is true and no list exists.
     */
    ObservableValue<Boolean> servicesLoading;
    /**
     * True from loadServices until the fetch ends, fails or the path request fails; a second
     * loadServices is refused meanwhile.
     */
    boolean loading;
    /**
     * The current fetch, or null once it has finished or been cancelled.
     */
    ServicesFetchTask fetchTask;
    /**
     * Services whose icon must be downloaded, keyed by service id; filled by parseServices and
     * drained by the monitor and the icon callbacks.
     */
    final HashMap<String, WebApp> pendingIcons;
    /**
     * Services whose details must be fetched, keyed by service id; filled by parseServices and
     * drained by the monitor and ServiceDetailCallback.
     */
    final HashMap<String, WebApp> pendingDetails;
    /**
     * True while one detail or icon fetch is in flight; the monitor does nothing until a callback
     * or a rejected icon clears it.
     */
    final ObservableValue<Boolean> assetsLoading;
    SubscriptionsDetailFetcher subscriptionsFetcher;
    AppLinkDetailFetcher appLinkFetcher;
    /**
     * Detail records keyed by service id, restored from settings in the constructor and written
     * back whole by saveServiceDetails; getInvocationUrl reads them.
     */
    final HashMap<String, JSONObject> savedDetails;

    /**
     * Random for each instance; both listeners ignore any reply whose cookie differs, so replies
     * to other requests are not taken as their own.
     */
    final String cookie;
    final String logPrefix;
    /**
     * Ids and timestamp from the latest ShopFront reply, handed to CookieStore.setNewContent each
     * time splatServices runs.
     */
    HashSet<String> newContentIds;
    long newContentTs;
    /**
     * Whether the services are on screen; while true, removed services keep their saved details
     * and the monitor may hold back icon downloads.
     */
    ObservableValue<Boolean> servicesShown;
    final ObservableValue<Optional<ServiceList>> servicesState;
    /**
     * True while the built-in default list stands in for a list that has no path yet; the monitor
     * skips icons while this and servicesShown are both true.
     */
    ObservableValue<Boolean> useDefaultServices;
    /**
     * Path of the services JSON file, persisted in settings; empty until the first services reply
     * with a path arrives.
     */
    String servicesPath;
    /**
     * The built-in fallback list, filled in with localized names; see the constructor.
     */
    final String defaultServicesJson;

    public ServicesAssetsLoader(ObservableValue<Optional<ServiceList>> servicesState, ActivityLifecycleDispatcher activityLifecycleDispatcher, Activity activity, SubscriptionsDetailFetcher subscriptionsDetailFetcher, AppLinkDetailFetcher appLinkDetailFetcher) {
        // A fresh cookie per loader, so each instance only answers its own content requests.
        this.cookie = UUID.randomUUID().toString();
        this.pendingIcons = new HashMap<>();
        this.pendingDetails = new HashMap<>();
        this.assetsLoading = new ObservableValue<>(false);
        this.savedDetails = new HashMap<>();
        this.servicesLoading = new ObservableValue<>(false);
        this.newContentIds = new HashSet<>();
        this.servicesShown = new ObservableValue<>(false);
        this.useDefaultServices = new ObservableValue<>(false);

        this.servicesState = servicesState;

        this.subscriptionsFetcher = subscriptionsDetailFetcher;
        this.appLinkFetcher = appLinkDetailFetcher;

        this.iconLoader = new TlsHttpFetcher(activity, activityLifecycleDispatcher, HttpFetcher.Priority.HIGH);

        this.logPrefix = "Services Assets Loader: ";

        // Restores the saved details so invocation URLs are known before any fetch finishes.
        String detailsJson = Alaska.getSettings().getServicesDetails();
        if (!TextUtils.isEmpty(detailsJson)) {
            try {
                JSONArray array = new JSONArray(detailsJson);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    // getString throws when a record has no id; the catch then abandons the rest
                    // of the array, but records already put stay in the map.
                    this.savedDetails.put(obj.getString("id"), obj);
                }
                AppLogger.logDebug("%sThe saved details are %s", this.logPrefix, array.toString());
            } catch (JSONException e) {
                AppLogger.logError(e, "%sFailed to restore the services details from setting", this.logPrefix);
            }
        } else {
            AppLogger.logDebug("%sNo service details saved", this.logPrefix);
        }

        // Four entries whose ids are exactly those isBuiltInService accepts, all with empty icon
        // URLs, so they are listed without icons; only the WEB entry carries its own invocation
        // URL.
        this.defaultServicesJson = String.format("{id:\"bbm_services\",newContentTs: \"0\",updatedContentTs: \"0\",virtualGoods:[{id:\"%s\",\"iconUrl\":\"\",\"listIconUrl\":\"\",type:\"STK\",name:\"%s\"},{id:\"%s\",\"iconUrl\":\"\",\"listIconUrl\":\"\",type:\"COL\",name:\"%s\"},{id:\"%s\",\"iconUrl\":\"\",\"listIconUrl\":\"\",type:\"COL\",name:\"%s\"},{id:\"%s\",\"iconUrl\":\"\",\"listIconUrl\":\"\",type:\"WEB\",name:\"%s\",\"invocationUrl\":\"https://messenger.example/upgrade\"}]}", new Object[]{"stickerpacks", activity.getString(R.string.service_name_sticker_pack), "bbm_subscriptions", activity.getString(R.string.service_name_subscriptions), "bbmtoppicks", activity.getString(R.string.service_name_top_picks), "channelsmain", activity.getString(R.string.channels)});

        // A saved path lets loadServices start a fetch at once instead of waiting for the services
        // reply.
        this.servicesPath = Alaska.getSettings().getServicesPath();
    }

    /**
     * Hiding the services resets the default-list flag; showing them invalidates the cached list,
     * so it is computed again with the current state.
     */
    public final void setServicesShown(boolean shown) {
        this.servicesShown.set(shown);
        if (!shown) {
            this.useDefaultServices.set(false);
        } else if (this.servicesCacheRef.get() != null) {
            this.servicesCacheRef.get().invalidate();
        }
        this.servicesShown.notifyObservers();
    }

    public final void loadServices() {
        AppLogger.logDebug("%sStart loading services", this.logPrefix);
        // A load in progress, a running fetch, an active monitor or an asset in flight blocks a
        // new load, unless servicesLoading is true after a failed attempt, in which case
        // everything starts over.
        if (!this.servicesLoading.get().booleanValue() && (this.loading || isTaskRunning() || this.assetsMonitor.active || this.assetsLoading.get().booleanValue())) {
            AppLogger.logDebug("%sA request to load bbm services is in progress; ignore loading services assets request", this.logPrefix);
            return;
        }
        this.loading = true;
        // Pending work from an earlier load is dropped; the next parse fills the maps again.
        this.pendingDetails.clear();
        this.pendingIcons.clear();
        // A running monitor is stopped and its busy flag cleared, since the maps it drains were
        // just emptied.
        if (this.assetsMonitor.active) {
            this.assetsMonitor.stop();
            this.assetsLoading.set(false);
        }
        // Each listener is added before its request goes out, so a listener is waiting when the
        // reply comes; each removes itself when its matching reply arrives.
        Alaska.getMainModel().messageBus.listeners.add(this.shopFrontListener);
        Alaska.getMainModel().requestShopFrontContent(this.cookie);
        Alaska.getMainModel().messageBus.listeners.add(this.servicesPathListener);
        Alaska.getMainModel().requestServicesContent(this.cookie);

        // With a saved path the fetch starts now; the services reply only starts one itself when
        // no path was known.
        if (TextUtils.isEmpty(this.servicesPath)) {
            AppLogger.logDebug("%sServices path not set yet. Wait for services response to start WebServicesAsyncTask", this.logPrefix);
        } else {
            loadServicesFrom(this.servicesPath);
        }
    }

    /**
     * A fetch still running is cancelled so only the newest path is parsed.
     */
    final void loadServicesFrom(String path) {
        if (isTaskRunning()) {
            this.fetchTask.cancel(true);
        }
        this.fetchTask = new ServicesFetchTask();
        this.fetchTask.execute(new String[]{path});
    }

    /**
     * A task that is pending or running counts as running; null or finished does not.
     */
    private boolean isTaskRunning() {
        return this.fetchTask != null && this.fetchTask.getStatus() != AsyncTask.Status.FINISHED;
    }

    /**
     * Marks services whose content is newer than the last splat. Example: saved
     * services_content_time 100 and list newContentTs 200; a WEB service with contentTs 150 goes
     * into services_to_splat, an APP with contentTs 90 does not, and then services_content_time
     * becomes 200 and services_current_splat_time 100.
     */
    public final void splatServices() {
        AppLogger.logDebug("%sDo service splat", this.logPrefix);
        boolean commit = false;
        if (this.servicesState.get().isPresent()) {
            ServiceList serv = this.servicesState.get().get();
            SharedPreferences prefs = Alaska.getPreferences();
            SharedPreferences.Editor edit = prefs.edit();
            long lastSplattedContentTime = prefs.getLong("services_content_time", 0);
            long thisContentTime = serv.newContentTs;
            // Zero means the list has no content time, and equal times mean this content was
            // already handled; both leave the preferences as they are.
            if (!(thisContentTime == 0 || lastSplattedContentTime == thisContentTime)) {
                commit = true;
                edit.remove("stickers_to_splat");
                edit.remove("apps_to_splat");
                edit.remove("stickers_splat_cleared");
                edit.remove("apps_splat_cleared");
                HashSet<String> cb_stickers = new HashSet<>();
                HashSet<String> cb_apps = new HashSet<>();
                for (WebApp ct : serv.getServices()) {
                    switch (ServiceType.fromString(ct.type)) {
                        case WEB:
                        case ADVANCED_WEB:
                            // isPending reads prefs, not the editor, so it sees the earlier
                            // services_to_splat set: web services still pending there are carried
                            // over even when their content is not newer.
                            if (CookieStore.isPending(prefs, ct.getId(), "services_to_splat") || ct.contentTs > lastSplattedContentTime) {
                                cb_stickers.add(ct.getId());
                                break;
                            } else {
                                break;
                            }
                        case APP:
                        case SUB:
                            if (ct.contentTs > lastSplattedContentTime) {
                                cb_apps.add(ct.getId());
                                break;
                            } else {
                                break;
                            }
                    }
                }
                edit.putStringSet("services_to_splat", cb_stickers);
                edit.putStringSet("apps_to_splat", cb_apps);
            }
            // Same test as above: the new content time is saved only together with the new splat
            // sets.
            if (!(thisContentTime == 0 || lastSplattedContentTime == thisContentTime)) {
                edit.putLong("services_content_time", thisContentTime);
                // The time being replaced is kept as the current splat time.
                edit.putLong("services_current_splat_time", lastSplattedContentTime);
                commit = true;
            }
            if (commit) {
                edit.apply();
            }
        }
        // Runs even when no list has been loaded yet.
        CookieStore.setNewContent(this.newContentIds, this.newContentTs);
    }

    public final CachedLoader<ServiceItem> getServicesLoader() {
        // The same loader is returned while any caller still holds it, so its cached result is
        // shared.
        CachedLoader<ServiceItem> loader = this.servicesCacheRef.get();
        if (loader == null) {
            loader = new CachedLoader<ServiceItem>() {
                @Override
                protected final List<ServiceItem> compute() throws TaskException {
                    ServiceList services;
                    List<ServiceItem> coolList = new ArrayList<>();
                    Alaska.getAppModels();
                    // Until channelsState exists the result is an empty list, and no splat runs.
                    if (Alaska.getMainModel().channelsState.get() == null) {
                        AppLogger.logInfo("%sWaiting for channelsState to exist. Returning empty services list", logPrefix);
                    } else {
                        AppLogger.logDebug("%sCompute serviceItem list ", logPrefix);

                        Optional<ServiceList> serv = servicesState.get();
                        // Uses the loaded list unless defaults are forced, a fetch failed with no
                        // list, or the list is empty. Examples: no list and servicesLoading false
                        // gives null and an empty result; no list and servicesLoading true gives
                        // the defaults; a list with zero services also gives the defaults.
                        if (!useDefaultServices.get().booleanValue() && (!servicesLoading.get().booleanValue() || serv.isPresent())
                                && (!serv.isPresent() || serv.get().getServices() == null || serv.get().getServices().size() != 0)) {
                            services = serv.isPresent() ? serv.get() : null;
                        } else {
                            // Services aren't available; fall back to the hardcoded default list.
                            try {
                                // The flag is only raised when no path is known and the services
                                // are on screen, which makes the monitor hold back icons.
                                if (TextUtils.isEmpty(servicesPath) && servicesShown.get().booleanValue() && !useDefaultServices.get().booleanValue()) {
                                    useDefaultServices.set(true);
                                }
                                JSONObject servicesJSON = new JSONObject(defaultServicesJson);
                                services = new ServiceList().parse(servicesJSON);
                            } catch (JSONException e) {
                                AppLogger.logError(e, "%sFailed to create the default services list", logPrefix);
                                return coolList;
                            }
                        }
                        if (services != null) {
                            for (WebApp webApp : services.getServices()) {
                                String url;
                                // Services without their own URL use the one from saved details,
                                // which may be null.
                                if (TextUtils.isEmpty(webApp.invocationUrl)) {
                                    url = getInvocationUrl(webApp.getId());
                                } else {
                                    url = webApp.invocationUrl;
                                }
                                String iconPath = null;
                                if (webApp == null) {
                                    AppLogger.logError("%sThe service should not be null. Failed to get service icon path", logPrefix);
                                } else if (TextUtils.isEmpty(webApp.iconUrl)) {
                                    if (!isBuiltInService(webApp.getId())) {
                                        AppLogger.logError("%sThe service icon url should not be empty for service %s", logPrefix, webApp.toString());
                                    }
                                } else if (Uri.parse(webApp.iconUrl).getLastPathSegment() != null) {
                                    // Same location saveIcon writes to: images/<service id>/<last
                                    // URL segment>.
                                    File file = new File(getServiceAssetsDir("images", webApp.getId()), Uri.parse(webApp.iconUrl).getLastPathSegment());
                                    if (file.exists() && file.isFile()) {
                                        iconPath = file.getAbsolutePath();
                                    }
                                }
                                ServiceType type = ServiceType.fromString(webApp.type);
                                // Unknown types, web services with no URL, and channelsmain when
                                // Channels is not allowed are left out.
                                if (ServiceType.UNSPECIFIED == type) {
                                    AppLogger.logWarning("%sUnexpected service type; skipping service %s", logPrefix, webApp.name);
                                } else if ((ServiceType.WEB == type || ServiceType.ADVANCED_WEB == type) && TextUtils.isEmpty(url)) {
                                    AppLogger.logWarning("%sMissing invocation url; skipping service %s", logPrefix, webApp.name);
                                } else if ((ServiceType.WEB == type || ServiceType.ADVANCED_WEB == type) && "channelsmain".equals(webApp.getId()) && !Alaska.getMainModel().isChannelsAllowed()) {
                                    AppLogger.logInfo("%sSkipping Channels service because Channels is not allowed or blocked", logPrefix);
                                } else {
                                    // Built-in services are listed without an icon; any other
                                    // service appears only once its icon is on disk, and loadIcon
                                    // invalidates this list after a download.
                                    if (isBuiltInService(webApp.getId()) || !TextUtils.isEmpty(iconPath)) {
                                        coolList.add(new ServiceItem(webApp, iconPath, url));
                                    } else {
                                        AppLogger.logWarning("%sMissing icon; skipping service %s", logPrefix, webApp.name);
                                    }
                                }
                            }
                        }
                        // Each computation also refreshes the splat sets.
                        splatServices();
                    }
                    return coolList;
                }
            };
            this.servicesCacheRef = new WeakReference<>(loader);
        }
        return loader;
    }

    /**
     * HashMap order is unspecified, but the constructor keys records by id again on restore, so
     * the order does not matter.
     */
    final void saveServiceDetails() {
        JSONArray arr = new JSONArray();
        for (JSONObject details : this.savedDetails.values()) {
            arr.put(details);
        }
        AppLogger.logDebug("%sSave to Settings the following details: %s", this.logPrefix, arr.toString());
        Alaska.getSettings().setServicesDetails(arr.toString());
    }

    /**
     * Returns false when the service or its icon URL is unusable, with assetsLoading already
     * cleared; true means a download started and its callback will clear the flag. A false return
     * leaves the entry in pendingIcons.
     */
    public final boolean loadIcon(WebApp webApp) {
        if (webApp == null) {
            AppLogger.logError("%sThe service should not be null. Failed to load service icon", this.logPrefix);
            this.assetsLoading.set(false);
            return false;
        }
        AppLogger.logDebug("%s Load icon for service %s", this.logPrefix, webApp.name);
        // The last path segment becomes the file name, so a URL without one cannot be stored.
        if (TextUtils.isEmpty(webApp.iconUrl) || Uri.parse(webApp.iconUrl).getLastPathSegment() == null) {
            AppLogger.logError("%sThe icon URL should not be empty %s", this.logPrefix, webApp.name);
            this.assetsLoading.set(false);
            return false;
        }
        URL url;
        try {
            url = new URL(webApp.iconUrl);
        } catch (MalformedURLException e) {
            AppLogger.logError(e, "%sBad icon URL for service %s", this.logPrefix, webApp.name);
            this.assetsLoading.set(false);
            return false;
        }
        new HttpFetcher.FetchTask(this.iconLoader, url, new HttpFetcher.Callback() {
            @Override
            public final void onSuccess(byte[] bytes) {
                try {
                    // A save error is only logged: the id still leaves pendingIcons and
                    // services_icons_to_update, so a later parse queues it only if the file is
                    // missing on disk.
                    saveIcon(webApp.getId(), bytes, url.toString());
                } catch (IOException ioe) {
                    AppLogger.logError(ioe, "%sFailed to save icon for service %s by IOE", logPrefix, webApp.name);
                } catch (OutOfMemoryError oome) {
                    AppLogger.logError(oome, "%sFailed to save icon for service %s by OOM", logPrefix, webApp.name);
                    Alaska.getEventTracker().trackOutOfMemory();
                }
                ServicesAssetsLoader.this.pendingIcons.remove(webApp.getId());
                CookieStore.removePending(Alaska.getPreferences(), webApp.getId(), "services_icons_to_update");
                // The flag is cleared first so the monitor can move on, then the list is
                // invalidated to show the new icon.
                ServicesAssetsLoader.this.assetsLoading.set(false);
                // The list skipped this service while its icon was missing: compute it again.
                ServicesAssetsLoader.this.invalidateServicesList();
            }

            @Override
            public final void onError(Exception error) {
                // services_icons_to_update keeps the id here, so the next parse queues the icon
                // again.
                AppLogger.logError(error, "%sFailed to save icon for service %s", logPrefix, webApp.name);
                ServicesAssetsLoader.this.pendingIcons.remove(webApp.getId());
                ServicesAssetsLoader.this.assetsLoading.set(false);
            }
        }).executeOnExecutor(ThreadPools.backgroundExecutor, new Void[0]);
        return true;
    }

    /**
     * Keeps one icon per service. Returns the file path, or null when the directory cannot be had;
     * stream errors propagate to the caller after both streams are closed. Example: icon URL
     * ending in /img/logo_v2.png is stored as images/<id>/logo_v2.png.
     */
    final String saveIcon(String id, byte[] data, String url) throws IOException, OutOfMemoryError {
        File dir = getServiceAssetsDir("images", id);
        if (dir == null) {
            AppLogger.logDebug("%sNot able to get services icons directory. The icon of serviceId %s is not saved", this.logPrefix, id);
            return null;
        }
        // An older icon may have another file name, so the whole directory is emptied first.
        deleteRecursively(dir);
        Uri uri = Uri.parse(url);
        ByteArrayInputStream ins = new ByteArrayInputStream(data);
        FileOutputStream out = null;
        String filePath = null;
        try {
            File outputFile = new File(dir, uri.getLastPathSegment());
            out = new FileOutputStream(outputFile);
            StreamUtils.copy(ins, out);
            filePath = outputFile.getAbsolutePath();
            AppLogger.logDebug("%s Successfully store the icon for serviceId=%s at path %s", this.logPrefix, id, filePath);
            return filePath;
        } finally {
            StreamUtils.closeQuietly(ins);
            StreamUtils.closeQuietly(out);
        }
    }

    /**
     * Builds <app data dir>/bbm_services/<assetsDir>/<serviceId>, creating each missing level with
     * mkdir; returns null when a level cannot be created or exists as a plain file.
     */
    final File getServiceAssetsDir(String assetsDir, String serviceId) {
        if (TextUtils.isEmpty(assetsDir)) {
            AppLogger.logError("%sThe assets dir should not be empty. Failed to get services assets dir ", this.logPrefix);
            return null;
        }
        if (TextUtils.isEmpty(serviceId)) {
            AppLogger.logError("%sThe service id should not be empty. Failed to get services assets dir ", this.logPrefix);
            return null;
        }
        File assetsTypeDir;
        if (TextUtils.isEmpty(assetsDir)) {
            AppLogger.logError("%sThe assets dir should not be empty. Failed to get services assets dir ", this.logPrefix);
            assetsTypeDir = null;
        } else {
            File rootDirPath = new File(Alaska.getInstance().getApplicationContext().getApplicationInfo().dataDir);
            File servicesDir;
            if (!rootDirPath.exists()) {
                AppLogger.logError("%sThe application directory do not exists.", this.logPrefix);
                servicesDir = null;
            } else {
                servicesDir = new File(rootDirPath, "bbm_services");
                // If the directory is missing it fails when mkdir fails; if it exists it fails
                // when it is not a directory.
                if (!servicesDir.exists() ? !servicesDir.mkdir() : !servicesDir.isDirectory()) {
                    servicesDir = null;
                }
            }
            if (servicesDir == null) {
                AppLogger.logError("%sNot able to create services assets directory", this.logPrefix);
                assetsTypeDir = null;
            } else {
                assetsTypeDir = new File(servicesDir, assetsDir);
                if (!assetsTypeDir.exists() ? !assetsTypeDir.mkdir() : !assetsTypeDir.isDirectory()) {
                    assetsTypeDir = null;
                }
            }
        }
        if (assetsTypeDir == null) {
            AppLogger.logError("%sNot able to create service directory. Failed to get services assets dir for %s and serviceId=%s", this.logPrefix, assetsDir, serviceId);
            return null;
        }
        File serviceIdAssetDir = new File(assetsTypeDir, serviceId);
        // Unlike the checks above, this test is the success case: a directory just created or
        // already present.
        if (!serviceIdAssetDir.exists() ? serviceIdAssetDir.mkdir() : serviceIdAssetDir.isDirectory()) {
            return serviceIdAssetDir;
        }
        return null;
    }

    /**
     * Ends any work in flight; servicesPath, savedDetails and servicesState are kept, so a later
     * loadServices resumes from the saved path.
     */
    public final void stop() {
        this.assetsMonitor.stop();
        this.assetsLoading.set(false);
        Alaska.getDataModel().messageBus.listeners.removeListener(this.servicesPathListener);
        Alaska.getDataModel().messageBus.listeners.removeListener(this.shopFrontListener);
        if (this.fetchTask != null && this.fetchTask.getStatus() != AsyncTask.Status.FINISHED) {
            this.fetchTask.cancel(true);
        }
        this.pendingDetails.clear();
        this.pendingIcons.clear();
    }

    /**
     * Does nothing when the cached loader has been collected; the next getServicesLoader builds a
     * fresh one anyway.
     */
    public final void invalidateServicesList() {
        if (this.servicesCacheRef.get() != null) {
            this.servicesCacheRef.get().invalidate();
        }
    }

    /**
     * The four ids of the default list; these are shown without an icon and do not log a missing
     * icon URL.
     */
    static boolean isBuiltInService(String id) {
        return id != null && ("stickerpacks".equals(id) || "bbm_subscriptions".equals(id) || "bbmtoppicks".equals(id) || "channelsmain".equals(id));
    }

    /**
     * Returns null when no record exists; a record without invocationUrl makes getString throw,
     * which is logged and also gives null.
     */
    public final String getInvocationUrl(String webAppId) {
        JSONObject details = this.savedDetails.get(webAppId);
        String invocationUrl = null;
        if (details != null) {
            try {
                invocationUrl = details.getString("invocationUrl");
            } catch (JSONException e) {
                AppLogger.logError("%sMissing invocationUrl for service id=%s", this.logPrefix, webAppId);
            }
        }
        return invocationUrl;
    }

    /**
     * Deletes the contents of a directory but not the directory itself; subdirectories are emptied
     * first so their own delete can succeed. Returns false if any delete failed; when listFiles
     * gives null it returns true with nothing deleted.
     */
    private static boolean deleteRecursively(File file) {
        boolean success = true;
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    success &= deleteRecursively(f);
                }
                if (!f.delete()) {
                    AppLogger.logWarning("Failed to delete " + f);
                    success = false;
                } else {
                    AppLogger.logDebug("Deleted file  " + f);
                }
            }
        }
        return success;
    }

    /**
     * Parses the services file on a background thread; the result and cancel hooks run on the main
     * thread and reset the loader's flags.
     */
    private final class ServicesFetchTask extends AsyncTask<String, Void, ServiceList> {
        private ServicesFetchTask() {
        }

        @Override
        protected final ServiceList doInBackground(String[] infos) {
            return parseServices(infos);
        }

        @Override
        protected final void onCancelled(ServiceList serviceList) {
            AppLogger.logDebug("%sGet services task canceled", ServicesAssetsLoader.this.logPrefix);
            ServicesAssetsLoader.this.servicesLoading.set(true);
            ServicesAssetsLoader.this.loading = false;
            ServicesAssetsLoader.this.fetchTask = null;
        }

        @Override
        protected final void onPostExecute(ServiceList serviceList) {
            // Null means no path, an empty path or an unreadable file; the earlier servicesState
            // is left as it was.
            if (serviceList == null) {
                ServicesAssetsLoader.this.servicesLoading.set(true);
                ServicesAssetsLoader.this.loading = false;
                ServicesAssetsLoader.this.fetchTask = null;
                return;
            }
            // The list is published before the monitor starts, so list observers see it at once.
            ServicesAssetsLoader.this.servicesState.set(Optional.of(serviceList));
            if (ServicesAssetsLoader.this.pendingIcons.size() > 0 || ServicesAssetsLoader.this.pendingDetails.size() > 0) {
                AppLogger.logDebug("%sLoad the assets of services", ServicesAssetsLoader.this.logPrefix);
                // The busy flag is cleared before start, so the monitor's first run starts a fetch
                // at once.
                ServicesAssetsLoader.this.assetsLoading.set(false);
                ServicesAssetsLoader.this.assetsMonitor.start();
            } else {
                AppLogger.logDebug("%sNo asset to load. All icons and details are loaded for the services", ServicesAssetsLoader.this.logPrefix);
            }
            ServicesAssetsLoader.this.servicesLoading.set(false);
            ServicesAssetsLoader.this.loading = false;
            ServicesAssetsLoader.this.fetchTask = null;
        }

        /**
         * Reads the services file, decides which icons and details are pending, updates the saved
         * details and returns the parsed list, or null when nothing can be read.
         */
        private ServiceList parseServices(String... params) {
            if (params == null || params.length == 0) {
                AppLogger.logError("%sFailed to load services. Missing path", ServicesAssetsLoader.this.logPrefix);
                return null;
            }
            String path = params[0];
            if (TextUtils.isEmpty(path)) {
                AppLogger.logError("%sThe services path should not be empty, failed to update services", ServicesAssetsLoader.this.logPrefix);
                return null;
            }
            JSONObject json = FileUtils.readJson(path);
            if (json == null) {
                AppLogger.logError("%sFailed to load services from path=%s", ServicesAssetsLoader.this.logPrefix, path);
                return null;
            }
            AppLogger.logInfo("%sServices json is %s", ServicesAssetsLoader.this.logPrefix, json);
            ServiceList serv = new ServiceList().parse(json);
            SharedPreferences cbPrefs = Alaska.getPreferences();
            SharedPreferences.Editor edit = cbPrefs.edit();
            long newUpdatedTs = serv.updatedContentTs;
            // The update time from the previous successful parse; a different one in the file
            // means some services may have changed.
            long updatedTs = cbPrefs.getLong("services_content_updated_time", 0);

            boolean updateCouchbase = newUpdatedTs != updatedTs;
            boolean needsUpdate;
            HashSet<String> servicesToUpdate = new HashSet<>();
            HashSet<String> serviceIconsToUpdate = new HashSet<>();
            boolean needsIcon;

            // Both maps are rebuilt from this list alone.
            ServicesAssetsLoader.this.pendingIcons.clear();
            ServicesAssetsLoader.this.pendingDetails.clear();

            AppLogger.logInfo("%sServices size is %d", ServicesAssetsLoader.this.logPrefix, serv.getServices().size());
            for (WebApp webApp : serv.getServices()) {
                AppLogger.logInfo("%sService is : %s", ServicesAssetsLoader.this.logPrefix, webApp.toString());
                long timeUpdated = 0;
                if (!TextUtils.isEmpty(webApp.timeUpdated)) {
                    try {
                        timeUpdated = Long.parseLong(webApp.timeUpdated);
                    } catch (NumberFormatException e) {
                        AppLogger.logError("%sWrong format for timeUpdated of the service %s", ServicesAssetsLoader.this.logPrefix, webApp.toString());
                    }
                }
                // Example: saved time 1000, file time 2000, a service timeUpdated 1500 must be
                // refreshed; 900 must not; a missing or unparsable timeUpdated counts as 0 and
                // never forces a refresh, nor does anything when the file time equals the saved
                // one.
                needsUpdate = updateCouchbase && timeUpdated != 0 && timeUpdated > updatedTs;
                // Without a forced refresh or an earlier unfinished download, the icon is queued
                // only when its file is missing.
                if (!needsUpdate && !CookieStore.isPending(cbPrefs, webApp.getId(), "services_icons_to_update")) {
                    // Only load the icon when it's not stored on disk yet
                    boolean iconExists;
                    if (webApp == null) {
                        AppLogger.logError("%sThe service should not be null", ServicesAssetsLoader.this.logPrefix);
                        iconExists = false;
                    } else if (webApp.iconUrl == null) {
                        AppLogger.logError("%sThe service icon url should not be null", ServicesAssetsLoader.this.logPrefix);
                        iconExists = false;
                    } else if (Uri.parse(webApp.iconUrl).getLastPathSegment() == null) {
                        // No file name to store the icon under, so there is nothing to load.
                        AppLogger.logError("%sThe service icon url has no path %s", ServicesAssetsLoader.this.logPrefix, webApp.toString());
                        iconExists = true;
                    } else {
                        Uri uri = Uri.parse(webApp.iconUrl);
                        // Same path that saveIcon writes to.
                        File f = new File(ServicesAssetsLoader.this.getServiceAssetsDir("images", webApp.getId()), uri.getLastPathSegment());
                        iconExists = f.exists() && f.isFile();
                    }
                    needsIcon = !iconExists;
                } else {
                    needsIcon = true;
                }
                if (needsIcon) {
                    AppLogger.logDebug("%sThe icon for the service %s needs to be %s", ServicesAssetsLoader.this.logPrefix, webApp.name, needsUpdate ? "refreshed" : "loaded");
                    ServicesAssetsLoader.this.pendingIcons.put(webApp.getId(), webApp);
                    serviceIconsToUpdate.add(webApp.getId());
                }

                ServiceType type = ServiceType.fromString(webApp.type);
                // Only web services have invocation details; other types never enter
                // pendingDetails.
                if (type == ServiceType.WEB || type == ServiceType.ADVANCED_WEB) {
                    // The list carries the URL itself, so the record is built from it directly and
                    // no fetch is needed.
                    if (!TextUtils.isEmpty(webApp.invocationUrl)) {
                        String invocationUrl = webApp.invocationUrl;
                        if (webApp == null) {
                            AppLogger.logError("%sThe service should not be null. Failed to save service details", ServicesAssetsLoader.this.logPrefix);
                        } else if (TextUtils.isEmpty(invocationUrl)) {
                            AppLogger.logError("%sInvalid invocationUrl of service id %s.", ServicesAssetsLoader.this.logPrefix, webApp.getId());
                        } else {
                            JSONObject detailsJson = new JSONObject();
                            JSONObject invocationJson;
                            try {
                                invocationJson = new JSONObject();
                                invocationJson.put("url", invocationUrl);
                                invocationJson.put("authUrl", webApp.authUrl);
                                if (webApp.altUrls != null) {
                                    invocationJson.put("altUrls", new JSONArray(webApp.altUrls));
                                }
                                if (webApp.deepLinkUrls != null) {
                                    invocationJson.put("deepLinkUrls", new JSONArray(webApp.deepLinkUrls));
                                }
                                detailsJson.put("id", webApp.getId());
                                detailsJson.put("invocationUrl", invocationUrl);
                                detailsJson.put("invocation", invocationJson);
                                detailsJson.put("type", webApp.type);
                                detailsJson.put("name", webApp.name);
                                ServicesAssetsLoader.this.savedDetails.put(webApp.getId(), detailsJson);
                                ServicesAssetsLoader.this.saveServiceDetails();
                            } catch (JSONException e2) {
                                AppLogger.logError(e2, "%sFailed to save details for service id=%s", ServicesAssetsLoader.this.logPrefix, webApp.getId());
                            }
                        }
                    } else {
                        // Details are fetched on a forced refresh, when left pending by an earlier
                        // run, or when no saved record has a usable URL.
                        boolean needsDetails = needsUpdate || CookieStore.isPending(cbPrefs, webApp.getId(), "services_to_update") || ServicesAssetsLoader.this.savedDetails.get(webApp.getId()) == null || ServicesAssetsLoader.this.savedDetails.get(webApp.getId()).optString("invocationUrl").isEmpty();
                        if (!needsDetails) {
                            if (!(ServicesAssetsLoader.this.savedDetails.get(webApp.getId()) == null || ServicesAssetsLoader.this.savedDetails.get(webApp.getId()).optString("invocationUrl").isEmpty())) {
                                JSONObject details = ServicesAssetsLoader.this.savedDetails.get(webApp.getId());
                                // Older saved details lack the type; save them again
                                if (details.optString("type").isEmpty()) {
                                    String invocationUrl = details.optString("invocationUrl");
                                    if (webApp == null) {
                                        AppLogger.logError("%sThe service should not be null. Failed to save service details", ServicesAssetsLoader.this.logPrefix);
                                    } else if (TextUtils.isEmpty(invocationUrl)) {
                                        AppLogger.logError("%sInvalid invocationUrl of service id %s.", ServicesAssetsLoader.this.logPrefix, webApp.getId());
                                    } else {
                                        JSONObject detailsJson = new JSONObject();
                                        JSONObject invocationJson;
                                        try {
                                            invocationJson = new JSONObject();
                                            invocationJson.put("url", invocationUrl);
                                            invocationJson.put("authUrl", webApp.authUrl);
                                            if (webApp.altUrls != null) {
                                                invocationJson.put("altUrls", new JSONArray(webApp.altUrls));
                                            }
                                            if (webApp.deepLinkUrls != null) {
                                                invocationJson.put("deepLinkUrls", new JSONArray(webApp.deepLinkUrls));
                                            }
                                            detailsJson.put("id", webApp.getId());
                                            detailsJson.put("invocationUrl", invocationUrl);
                                            detailsJson.put("invocation", invocationJson);
                                            detailsJson.put("type", webApp.type);
                                            detailsJson.put("name", webApp.name);
                                            ServicesAssetsLoader.this.savedDetails.put(webApp.getId(), detailsJson);
                                            ServicesAssetsLoader.this.saveServiceDetails();
                                        } catch (JSONException e3) {
                                            AppLogger.logError(e3, "%sFailed to save details for service id=%s", ServicesAssetsLoader.this.logPrefix, webApp.getId());
                                        }
                                    }
                                }
                            }
                        } else {
                            AppLogger.logDebug("%sThe details for service %s needs to be %s", ServicesAssetsLoader.this.logPrefix, webApp.name, needsUpdate ? "refreshed" : "loaded");
                            // Queued for the monitor, and recorded for services_to_update below.
                            ServicesAssetsLoader.this.pendingDetails.put(webApp.getId(), webApp);
                            servicesToUpdate.add(webApp.getId());
                        }
                    }
                }
            }

            // The pending sets and the update time are written only when the file's update time
            // changed; otherwise the sets saved earlier stay, less the ids the callbacks removed.
            if (updateCouchbase) {
                edit.putStringSet("services_to_update", servicesToUpdate);
                edit.putStringSet("services_icons_to_update", serviceIconsToUpdate);
                edit.putLong("services_content_updated_time", newUpdatedTs);
                edit.apply();
            }
            if (serv != null) {
                // While the services are shown, records are kept so the visible list can still
                // find its URLs.
                if (ServicesAssetsLoader.this.servicesShown.get().booleanValue()) {
                    AppLogger.logDebug("%sServices are shown, not going to clear details of removed services", ServicesAssetsLoader.this.logPrefix);
                } else {
                    // Drop saved details of services that are no longer listed
                    List<String> toRemove = new ArrayList<>();
                    // Example: saved records for a, b and c with a list of a and c removes b, then
                    // rewrites the persisted array.
                    for (String key : ServicesAssetsLoader.this.savedDetails.keySet()) {
                        boolean found = false;
                        for (WebApp app : serv.getServices()) {
                            if (key.equals(app.getId())) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            toRemove.add(key);
                        }
                    }
                    for (String removedKey : toRemove) {
                        ServicesAssetsLoader.this.savedDetails.remove(removedKey);
                    }
                    ServicesAssetsLoader.this.saveServiceDetails();
                }
            }
            return serv;
        }
    }

    private final EventListener servicesPathListener = new EventListener() {
        @Override
        public final void onEvent(ServiceMessage sm) {
            try {
                // Only virtualGoodsContent replies carrying this loader's cookie are handled.
                if ("virtualGoodsContent".equals(sm.type) && cookie.equals(sm.data.get("cookie"))) {
                    JSONObject data = sm.data;
                    if ("Services".equals(data.get("type"))) {
                        // The listener removes itself on the first Services reply, whatever its
                        // result.
                        Alaska.getMainModel().messageBus.listeners.remove(this);
                        if ("Success".equals(data.get("result"))) {
                            String newServicesPath = data.getString("path");
                            // An empty path only fails the load when no earlier path exists;
                            // otherwise a fetch from the earlier path is already running.
                            if (newServicesPath.isEmpty()) {
                                AppLogger.logWarning("%svirtualGoodsContent request for Services failed. The path of services is empty.", logPrefix);
                                if (TextUtils.isEmpty(servicesPath)) {
                                    servicesLoading.set(true);
                                    ServicesAssetsLoader.this.loading = false;
                                }
                            } else if (!newServicesPath.equals(servicesPath)) {
                                if (TextUtils.isEmpty(servicesPath)) {
                                    loadServicesFrom(newServicesPath);
                                }
                                servicesPath = newServicesPath;
                                Alaska.getSettings().setServicesPath(servicesPath);
                            }
                        } else {
                            // A failed reply fails the load only when no path was saved earlier.
                            if (TextUtils.isEmpty(servicesPath)) {
                                servicesLoading.set(true);
                                ServicesAssetsLoader.this.loading = false;
                            }
                            AppLogger.logWarning("%svirtualGoodsContent request for Services failed. Result: %s", logPrefix, data.get("result"));
                        }
                    }
                }
            } catch (JSONException e) {
                AppLogger.logError(e, "%sNot able to get virtualGoodsContent Services parameters", logPrefix);
            }
        }

        @Override
        public final void onResync() {
        }
    };

    private final EventListener shopFrontListener = new EventListener() {
        @Override
        public final void onEvent(ServiceMessage sm) {
            try {
                // Only ShopFront replies carrying this loader's cookie are handled; the listener
                // removes itself on the first one.
                if ("virtualGoodsContent".equals(sm.type) && cookie.equals(sm.data.get("cookie"))) {
                    JSONObject data = sm.data;
                    if ("ShopFront".equals(data.get("type"))) {
                        Alaska.getMainModel().messageBus.listeners.remove(this);
                        if ("Success".equals(data.get("result"))) {
                            JSONObject shopFront = FileUtils.readJson(data.getString("path"));
                            if (shopFront == null) {
                                AppLogger.logError("%svirtualGoodsContent request for ShopFront failed to get json from file.", logPrefix);
                                return;
                            }
                            // Without newContent the earlier ids and time are kept.
                            JSONArray newContent = shopFront.optJSONArray("newContent");
                            if (newContent == null) {
                                AppLogger.logDebug("%sShopFront - missing the parameter newContent. No new service collections to splat", logPrefix);
                                return;
                            }
                            long newContentTs = shopFront.optLong("newContentTs", 0);
                            AppLogger.logDebug("%sSuccessfully received ShopFront, newContentTs=%d, newContent=%s", logPrefix, newContentTs, newContent.toString());
                            HashSet<String> contentIds = new HashSet<>();
                            // Empty entries and entries that are not strings are skipped, and
                            // duplicates collapse in the set.
                            for (int i = 0; i < newContent.length(); i++) {
                                String contentId = newContent.optString(i);
                                if (!contentId.isEmpty()) {
                                    contentIds.add(contentId);
                                }
                            }
                            newContentIds = contentIds;
                            ServicesAssetsLoader.this.newContentTs = newContentTs;
                            return;
                        }
                        // Reached only when the result is not Success.
                        AppLogger.logWarning("%svirtualGoodsContent request for ShopFront failed.", logPrefix);
                    }
                }
            } catch (JSONException e) {
                AppLogger.logError(e, "%sFailed to get parameters from ShopFront", logPrefix);
            }
        }

        @Override
        public final void onResync() {
        }
    };

    // Loads the pending service details first, then the pending icons, one at a time.
    TaskRunner assetsMonitor = new TaskRunner() {
        @Override
        protected final boolean runUntilTrue() throws TaskException {
            AppLogger.logDebug("%sRun LoadServiceAssetsMonitor", ServicesAssetsLoader.this.logPrefix);
            // A detail or icon fetch is still in flight; its callback clears the flag.
            if (ServicesAssetsLoader.this.assetsLoading.get().booleanValue()) {
                AppLogger.logDebug("%sLoad Service assets waiting to load asset", ServicesAssetsLoader.this.logPrefix);
                return false;
            }
            Iterator<WebApp> it = ServicesAssetsLoader.this.pendingDetails.values().iterator();
            // Details come first, one service per run; its callback removes it from
            // pendingDetails.
            if (it.hasNext()) {
                ServicesAssetsLoader servicesAssetsLoader = ServicesAssetsLoader.this;
                WebApp webApp = it.next();
                AppLogger.logDebug("%sLoad details for service id= %s", servicesAssetsLoader.logPrefix, webApp.getId());
                ServiceDetailCallback callBack = new ServiceDetailCallback(servicesAssetsLoader, webApp);
                // SUB services go to the subscriptions fetcher, all other queued types to the app
                // link fetcher.
                if (ServiceType.SUB == ServiceType.fromString(webApp.type)) {
                    String id = webApp.getId();
                    servicesAssetsLoader.subscriptionsFetcher.fetchDetails(id, callBack);
                } else {
                    String id = webApp.getId();
                    servicesAssetsLoader.appLinkFetcher.fetchDetails(id, callBack);
                }
                ServicesAssetsLoader.this.assetsLoading.set(true);
                return false;
            }
            // Icons are held back while the default list is on screen; both maps are kept and the
            // monitor returns false to check again later.
            if (!ServicesAssetsLoader.this.servicesShown.get().booleanValue() || !ServicesAssetsLoader.this.useDefaultServices.get().booleanValue()) {
                Iterator<String> itr = ServicesAssetsLoader.this.pendingIcons.keySet().iterator();
                while (itr.hasNext()) {
                    // A rejected icon returns false and the loop tries the next; the first
                    // accepted one ends this run.
                    if (ServicesAssetsLoader.this.loadIcon(ServicesAssetsLoader.this.pendingIcons.get(itr.next()))) {
                        ServicesAssetsLoader.this.assetsLoading.set(true);
                        return false;
                    }
                }
                // Reached only when no icon download started; pendingDetails is already empty
                // here.
                ServicesAssetsLoader.this.pendingIcons.clear();
                ServicesAssetsLoader.this.pendingDetails.clear();
                AppLogger.logDebug("%sFinish loading the details and icons of services. The details saved are %s", ServicesAssetsLoader.this.logPrefix, Alaska.getSettings().getServicesDetails());
                return true;
            }
            AppLogger.logDebug("%sThe services are shown, wait to update missing services assets later", ServicesAssetsLoader.this.logPrefix);
            return false;
        }
    };
}

package com.welbetia.coreconfig;

import android.app.Application;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.welbetia.ui.state.LooperExecutor;
import com.welbetia.util.ConfigDefaultsParser;
import com.welbetia.util.ObservableValue;
import com.welbetia.util.UiUtils;
import com.garrobex.ids.IDS;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Remote Configuration client used for feature toggles and various global configurations and parameters at runtime
 */
public final class RemoteConfig {

    /**
     * Set only by getInstance, since the constructor is private; fetch hands this static field,
     * not this, to RemoteConfigReader.
     */
    private static RemoteConfig instance;

    /**
     * One day in seconds, used to bound the configured cache expiry.
     */
    static final long ONE_DAY_SECONDS = TimeUnit.DAYS.toSeconds(1);

    /**
     * The number of times its been attempted to initialize the SDK
     */
    public int initAttempts = 0;

    /**
     * True if the remote config SDK has been initialized successfully, false otherwise
     */
    public boolean initialized = false;

    /**
     * True if the last fetch has returned successfully and configurations are up to date, false if configurations
     * failed to refresh
     */
    public boolean hasFetchedOnce;

    /**
     * Handler used for re-trigger re-initialization attempts of the firebase config client
     */
    private Handler handler;

    /**
     * Starts as an empty string and only changes when fetch refreshes core, so observers see ""
     * until the first core refresh.
     */
    public ObservableValue<String> baseUrl = new ObservableValue<>("");

    /**
     * Built once, on the first core refresh, and reused afterwards; its executor is started when
     * it is created.
     */
    public RemoteConfigReader coreDispatcher;
    /**
     * Wall-clock millis of the last core config hand-off; it stays 0 until the first one, so
     * shouldRefreshCore sees all elapsed time as since then.
     */
    public long lastCoreUpdate;

    /**
     * Loaded lazily by ensureDefaultsLoaded, only after a client lookup throws.
     */
    public Map<String, Object> defaults;

    /**
     * Set by ActivityLifecycleHook when MainActivity resumes and never cleared here, so from then
     * on every resume calls fetch(false).
     */
    boolean refreshOnResume;

    private RemoteConfig() {}

    /**
     * Retrieve request configuration returning a boolean indicating whether or not the configuration parameter is ON or
     * OFF
     *
     * @param key the feature flag to use for the switch value
     * @return true if the feature is on, false if the feature is off
     */
    public boolean getBoolean(String key) {
        boolean result;
        // Any exception from the client lookup falls back to the bundled defaults; defaults that
        // are missing, unloadable or of another type give false.
        try {
            result = com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance().getBoolean(key, "configns:firebase");
        } catch (Exception e) {
            AppLogger.logError(e, "RemoteConfig Unable to get feature configuration from FirebaseRemoteConfig getting value from map --> " + key);
            Crashlytics.logException(e);

            if (!ensureDefaultsLoaded()) {
                result = false;
            } else {
                Object booleanObj = getDefault(key);
                if (booleanObj == null) {
                    result = false;
                } else if (booleanObj instanceof Boolean) {
                    result = (boolean) booleanObj;
                } else if (booleanObj instanceof String) {
                    // Only "true" in any case counts, e.g. "TRUE" gives true and "yes" or "1"
                    // gives false.
                    String booleanText = (String) booleanObj;
                    result = booleanText.equalsIgnoreCase("true");
                } else {
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * Retrieve request configuration returning the long value for the specified key
     *
     * @param key          the configuration key
     * @param defaultValue the default value for the specified key
     * @return the remote configuration long value for the specified key
     */
    public long getLong(String key, long defaultValue) {
        // defaultValue is returned when defaults cannot be loaded, the key is missing, or the
        // default is neither a Long nor a parsable string; e.g. an Integer default of 5 still
        // returns defaultValue.
        long longResult = defaultValue;
        try {
            longResult = com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance().getLong(key, "configns:firebase");
        } catch (Exception e) {
            AppLogger.logError(e, "RemoteConfig Unable to get feature long from FirebaseRemoteConfig getting value from map --> " + key);
            Crashlytics.logException(e);

            if (!ensureDefaultsLoaded()) return longResult;

            Object longObj = getDefault(key);
            if (longObj == null) {
                String error = "RemoteConfig firebase config defaults map is missing value for keyname " + key;
                Crashlytics.log(error);
                AppLogger.logError(error);
            } else if (longObj instanceof Long) {
                longResult = (Long) longObj;
            } else if (longObj instanceof String) {
                try {
                    longResult = Long.parseLong((String) longObj);
                } catch (Exception nfe) {
                    AppLogger.logError(nfe, "RemoteConfig found a non long type in defaults map where long is excepted, class = " + longObj.getClass().getSimpleName() + " toString = " + longObj.toString());
                }
            }
        }
        return longResult;
    }

    /**
     * Retrieve request configuration returning the string value for the specified key
     *
     * @param key the configuration key
     * @return the remote configuration string value for the specified key
     */
    public String getString(String key) {
        // Returns null, not "", when the lookup throws and no String default exists.
        String stringResult;
        try {
            stringResult = com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance().getString(key, "configns:firebase");
            AppLogger.logDebug("RemoteConfig getString key=" + key + ", value=" + stringResult);
        } catch (Exception e) {
            AppLogger.logError(e, "RemoteConfig Unable to get feature string from FirebaseRemoteConfig getting value from map --> " + key);
            Crashlytics.logException(e);

            if (!ensureDefaultsLoaded()) {
                stringResult = null;
            } else {
                Object stringObj = getDefault(key);
                if (stringObj == null) {
                    stringResult = null;
                    String error = "RemoteConfig firebase config defaults map is missing value for keyname " + key;
                    Crashlytics.log(error);
                    AppLogger.logError(error);
                } else if (stringObj instanceof String) {
                    stringResult = (String) stringObj;
                } else {
                    stringResult = null;
                    AppLogger.logError("RemoteConfig found a non string type in defaults map where string is excepted, class = " + stringObj.getClass().getSimpleName() + " toString = " + stringObj.toString());
                }
            }
        }
        return stringResult;
    }

    /**
     * Callers must call ensureDefaultsLoaded first, because defaults is null until then.
     */
    private Object getDefault(String key) {
        return defaults.get(key);
    }

    /**
     * Returns false only when parsing throws; a loaded map is reused, and an empty map is parsed
     * again on every call.
     */
    private boolean ensureDefaultsLoaded() {
        boolean defaultsAreLoaded = false;

        if (defaults == null || defaults.isEmpty()) {
            try {
                defaults = ConfigDefaultsParser.parse(Alaska.getInstance().getApplicationContext());
                defaultsAreLoaded = true;
            } catch (Exception e) {
                AppLogger.logError(e, "RemoteConfig Error thrown parsing config defaults to map");
            }
        } else {
            defaultsAreLoaded = true;
        }
        return defaultsAreLoaded;
    }

    /**
     * Retrieve the cache expiration from the configuration, bounded using one day.  Falls back to a default when the
     * configuration is unavailable or invalid.
     *
     * @return the cache expiry in seconds
     */
    public long getCacheExpirySeconds() {
        // Falls back to 1800 seconds when not initialized, when the value is empty, or when it is
        // not a number; otherwise the parsed value goes through UiUtils.bound with the
        // 86400-second limit.
        long expiry;

        // Default expiry of 30 minutes
        long defaultSeconds = TimeUnit.MINUTES.toSeconds(30);

        if (initialized) {
            // getString can return null on failure; TextUtils.isEmpty treats null as empty, so
            // both cases take the default branch.
            final String seconds = getString("firebase_cache_expiry_time");
            if (!TextUtils.isEmpty(seconds)) {
                AppLogger.logDebug("RemoteConfigsetting ExpirationTime: " + seconds);
                try {
                    final long value = Long.parseLong(seconds);
                    expiry = UiUtils.bound(value, ONE_DAY_SECONDS);
                } catch (NumberFormatException nfe) {
                    AppLogger.logWarning(nfe, "RemoteConfigsetting ExpirationTime: " + seconds);
                    expiry = defaultSeconds;
                }
            } else {
                AppLogger.logError("RemoteConfig error fetching cache expiration, value is empty");
                expiry = defaultSeconds;
            }
        } else {
            AppLogger.logError("RemoteConfig error fetching cache expiration, config is not yet initialized");
            expiry = defaultSeconds;
        }
        return expiry;
    }

    /**
     * Checks to see if a core configuration should be refreshed or not.
     * <p>
     * Takes into consideration the most recent refresh time.  If the last refresh was outside of a specific window, a
     * refresh of core configs is warranted.
     *
     * @param lastCoreUpdate                 the last time the core configurations were updated via this remote config
     *                                       client.
     * @param currentLastRefreshTime         the current attempted refresh time.  This can be updated where as the first
     *                                       parameter is a constant.
     * @param mostRecentSuccessfulFetchTime  the most recent server fetch time reported by the remote config client.
     * @param remoteConfigCacheExpirationSecondsMs the amount of time without calling fetch will warrant a call to
     *                                       firebase to retrieve configs again to avoid local cache.  See {@link
     *                                       RemoteConfig#getCacheExpirySeconds()}
     * @return true if the update should be attempted, false if the update is to be skipped this time around
     */
    public static boolean shouldRefreshCore(long lastCoreUpdate,
                                            long currentLastRefreshTime,
                                            long mostRecentSuccessfulFetchTime,
                                            long remoteConfigCacheExpirationSecondsMs) {

        // Logging only; none of the formatted values affect the result.
        AppLogger.logDebug("RemoteConfig checking for core && bbid update required with values: "
                + " last core update: " + lastCoreUpdate + "  time " + DateFormat.format("mm:hh:ss", lastCoreUpdate)
                + " latest (or current) refresh " + currentLastRefreshTime + "  time " + DateFormat.format("mm:hh:ss", currentLastRefreshTime)
                + " most recent server fetch (could be current call) " + mostRecentSuccessfulFetchTime + "  time " + DateFormat.format("mm:hh:ss", mostRecentSuccessfulFetchTime)
                + " cache expiry in seconds " + remoteConfigCacheExpirationSecondsMs
                + "  time " + DateFormat.format("mm:hh:ss", TimeUnit.MILLISECONDS.toSeconds(remoteConfigCacheExpirationSecondsMs))
        );

        boolean shouldRefreshCore;
        // A fetch time at or after the refresh time means this call followed a server fetch.
        // Otherwise the elapsed time is compared with the expiry converted from seconds to millis,
        // e.g. lastCoreUpdate 0, current 2,000,000 and expiry 1800 gives 2,000,000 >= 1,800,000,
        // so true.
        if (mostRecentSuccessfulFetchTime >= currentLastRefreshTime) {
            /*
             * Fetch configs from server, allow update
             *
             */
            shouldRefreshCore = true;
            AppLogger.logDebug("RemoteConfig this current refresh is a server fetch, returning true ");
        } else if ((currentLastRefreshTime - lastCoreUpdate) >= TimeUnit.SECONDS.toMillis(remoteConfigCacheExpirationSecondsMs)) {
            /*
             * we have waited long enough for the cache to expire, refresh core
             *
             */
            shouldRefreshCore = true;
            AppLogger.logDebug("RemoteConfig this refresh call occurred after a period greater than the cache expiry, returning true ");
        } else {
            /*
             * Conditions not met, do not update
             *
             */
            shouldRefreshCore = false;
            AppLogger.logDebug("RemoteConfig no condition met, returning false ");
        }

        return shouldRefreshCore;
    }

    /**
     * Refresh the remote configurations
     *
     * @param forceRefresh <ul><li>True to ignore the remote configuration expiry</li><li>False to follow the remote
     *                     configuration expiry times and refresh if the configs are out of date</li></ul>
     */
    public void fetch(final boolean forceRefresh) {
        // When not initialized nothing is requested and hasFetchedOnce is cleared, so the first
        // fetch after initialization passes 1.
        if (initialized) {
            AppLogger.logInfo("RemoteConfig isForceRefresh " + forceRefresh);
            AppLogger.logInfo("RemoteConfig Have configs been fetched successfully once? " + hasFetchedOnce);

            // Clearing this makes the completion handler treat a forced refresh exactly like a
            // first fetch.
            if (forceRefresh) hasFetchedOnce = false;

            final boolean forceRefreshOrNeverFetched = forceRefresh || !hasFetchedOnce;
            final long fetchRequestTime = System.currentTimeMillis();

            // The argument is 1 when forced or never fetched, otherwise getCacheExpirySeconds().
            com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance()
                    .fetch(forceRefreshOrNeverFetched ? 1 : getCacheExpirySeconds())
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            // isTaskSuccessful also requires that the task carries no exception.
                            if (isTaskSuccessful(task)) {
                                AppLogger.logDebug("RemoteConfig onComplete: isForceRefresh=" + forceRefresh);
                                AppLogger.logDebug("RemoteConfig onComplete: mHasFetchedSuccessfullyOnce=" + hasFetchedOnce);
                                AppLogger.logDebug("RemoteConfig onComplete: forceRefreshOrNeverFetched=" + forceRefreshOrNeverFetched);

                                // Core && BBID Configurations
                                final com.google.firebase.remoteconfig.FirebaseRemoteConfig firebaseRemoteConfig = com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance();
                                firebaseRemoteConfig.activateFetched();

                                // After a forced or first fetch core is always updated; otherwise
                                // shouldRefreshCore decides.
                                if (forceRefreshOrNeverFetched || shouldRefreshCore(lastCoreUpdate, fetchRequestTime, getFetchIntervalSeconds(), getCacheExpirySeconds())) {
                                    if (coreDispatcher == null) {

                                        // run core updates on a dedicated executor
                                        final LooperExecutor dispatchLooperExecutor = new LooperExecutor();
                                        dispatchLooperExecutor.start();

                                        coreDispatcher = new RemoteConfigReader(Alaska.getMainModel(), instance, dispatchLooperExecutor, new BbmCoreConfigFileWriter());
                                    }
                                    final RemoteConfigReader dispatcher = coreDispatcher;

                                    // Global keys plus the sticker pack endpoint are handed to the core
                                    final Set<String> globalKeys = getGroupKeys("global");
                                    // A TreeSet sorts the keys and drops the sticker endpoint key
                                    // if the global group already holds it.
                                    final Set<String> keys = new TreeSet<>();
                                    keys.addAll(globalKeys);
                                    keys.add("fiji_sticker_pack_details_endpoint");

                                    final JSONObject config = new JSONObject(dispatcher.readValues(keys));
                                    try {
                                        // Put after readValues, so this value replaces any
                                        // same-named entry read from the group.
                                        config.put("enable_fiji_goods_endpoint", dispatcher.remoteConfig.getBoolean("enable_fiji_goods_endpoint"));
                                    } catch (JSONException jsonException) {
                                        AppLogger.logError("BbmCoreConfigDispatcher-", jsonException);
                                    }
                                    // The write runs on the dispatcher's executor; lastCoreUpdate
                                    // records when it was queued, not when it finished.
                                    dispatcher.executor.execute(new BbmCoreConfigDispatcherTask(dispatcher.model, config, dispatcher.fileWriter));
                                    lastCoreUpdate = System.currentTimeMillis();

                                    // BBID
                                    final String newUrl = getString("bbid_fqdn_baseurl");

                                    // getString may return null here when the lookup throws.
                                    IDS.refreshBaseUri(newUrl);
                                    if (baseUrl != null) {
                                        baseUrl.set(newUrl);
                                    }
                                }

                                // Set after any successful task, whether or not core was updated.
                                hasFetchedOnce = true;
                            } else {
                                AppLogger.logDebug("RemoteConfig onComplete: Resetting mHasFetchedSuccessfullyOnce to false");
                                // Cleared so the next fetch passes 1 again.
                                hasFetchedOnce = false;
                                if (task.getException() != null) {
                                    AppLogger.logError("RemoteConfig refresh complete however task was not successful", task.getException());
                                } else {
                                    AppLogger.logError("RemoteConfig refresh complete however task was not successful");
                                }
                            }
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            AppLogger.logDebug("RemoteConfig addOnFailureListener: Resetting mHasFetchedSuccessfullyOnce to false");
                            // A failed task reaches both listeners, so this flag is cleared in
                            // either path.
                            hasFetchedOnce = false;
                            AppLogger.logWarning(e, "Remote Config Refresh");
                            if (e instanceof com.google.firebase.remoteconfig.FirebaseRemoteConfigFetchThrottledException) {
                                Crashlytics.log("RemoteConfig Remote config fetch caused throttling exception.  Reduce the number of calls to fetch to avoid throttling exceptions ");
                                AppLogger.logError("RemoteConfig Remote config fetch caused throttling exception.  Reduce the number of calls to fetch to avoid throttling exceptions ");
                            }
                        }
                    });
        } else {
            AppLogger.logError("RemoteConfig could not refresh configurations because they are not initialized yet ");
            AppLogger.logDebug("RemoteConfig mIsInitialized false: Resetting mHasFetchedSuccessfullyOnce to false");
            hasFetchedOnce = false;
        }
    }

    /**
     * Helper method used to check if a Remote Configuration task was successful.
     *
     * @param task The remote config fetch task
     * @return true if successful, false otherwise
     */
    public static boolean isTaskSuccessful(Task<Void> task) {
        // A null task counts as a failure.
        return task != null && (task.isSuccessful() && (task.getException() == null));
    }

    /**
     * @return the most recent fetch time reported by the remote config client
     */
    public static long getFetchIntervalSeconds() {
        // fetch passes this result to shouldRefreshCore as the most recent successful fetch time.
        return com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance().getInfo().getFetchTimeMillis();
    }

    /**
     * Initializes the remote configuration {@link RemoteConfig}.
     * <p>
     * If the client is already initialized, this method does nothing.  Otherwise an initialization attempt is made,
     * up to 3 attempts in total.  On initialization failures, {@link Handler} is used to schedule the next attempt.
     *
     * @param application The Android application instance in question
     */
    public void initialize(final Application application) {
        // At most 3 attempts, the first call plus retries 100 ms apart; the counter is never
        // reset, so later calls only log.
        if (initAttempts >= 3) {
            Crashlytics.logException(new Throwable("RemoteConfig remote configuration failed to initialize after multiple attempts"));
            AppLogger.logError("RemoteConfig remote configuration failed to initialize after multiple attempts");
            return;
        }

        if (initialized) {
            AppLogger.logError("RemoteConfig skipping uneccesary attempt to initialize RemoteConfig");
            return;
        }

        // Counted before the try, so an attempt that throws still uses up one.
        initAttempts++;

        try {
            // Only continue when at least one firebase app has been initialized
            if (!com.google.firebase.FirebaseApp.getApps(application).isEmpty()) {
                com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance().setDefaults("configns:firebase");

                // The hook is registered only when initialization succeeds.
                application.registerActivityLifecycleCallbacks(new ActivityLifecycleHook(this));

                initialized = true;
                return;
            } else {
                AppLogger.logError("RemoteConfig initialization failed ");
            }
        } catch (Exception e) {
            AppLogger.logError(e, "RemoteConfig initialization error");
        }

        // Ensure not already initialized and re-fire the initialization task after a short delay
        if (!initialized) {
            if (handler == null) {
                // The no-argument Handler binds to the calling thread's Looper, which then runs
                // the retry; the same handler is reused for every retry.
                handler = new Handler();
            }

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    initialize(application);
                }
            }, 100);
        }
    }

    /**
     * Not synchronized; lazy creation assumes all callers are on one thread.
     */
    public static RemoteConfig getInstance() {
        if (instance == null) {
            instance = new RemoteConfig();
        }

        return instance;
    }

    public static Set<String> getGroupKeys(String group) {
        return com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance().getKeysByPrefix(group, "configns:firebase");
    }
}

/*
 * Builds analytics payloads and runs upload work for the Plenty event pipeline. buildEventJson
 * merges caller properties with app, device, network and user fields into one JSON string.
 * TrackTask and SendEventTask are Runnables that share a tracker's context, config and API. They
 * are meant for the tracker's single-thread executor, so submitted uploads run one at a time in
 * submission order. TrackTask first waits for the event insert and the visit lookup, then uploads
 * the visit if needed and flushes events.
 */
package com.welbetia.analytics2;

import android.content.Context;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.welbetia.util.NetworkUtils;
import com.jalsafen.plentycore.PlentyEvent;
import com.jalsafen.plentycore.api.PlentyApi;
import com.jalsafen.plentycore.storage.Visit;

import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Tracker that sends events and states about the application to Plenty
 */
public final class PlentyTracker {
    final Context context;
    public final com.jalsafen.plentycore.PlentyCore plentyConfig;
    final PlentyApi plentyApi;
    /**
     * A single worker thread, so tasks submitted here never overlap and run in the order they were
     * submitted.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    public PlentyTracker(final Context context, final com.jalsafen.plentycore.PlentyCore config, final PlentyApi api) {
        this.context = context;
        this.plentyConfig = config;
        this.plentyApi = api;
    }

    /**
     * Read from the app config flag at each call, so a config change takes effect on the next
     * check.
     */
    public static boolean isTrackingEnabled() {
        return Alaska.getInstance().getAppComponent().getConfig().getBoolean("enable_plenty_tracking");
    }

    private static DisplayMetrics getDisplayMetrics(Context context) {
        final Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        return metrics;
    }

    /**
     * The caller's map seeds the object, so any of its keys that match a field put below, such as
     * "user_id", are overwritten.
     */
    public final String buildEventJson(Map<String, ?> eventProps) {
        JSONObject obj = new JSONObject(eventProps);
        try {
            obj.put("app_name", "bbm");
            obj.put("platform", "app-android");
            obj.put("os_version", android.os.Build.VERSION.SDK_INT);
            obj.put("app_version", "3.3.7.97");
            obj.put("width_resolution", getDisplayMetrics(context).widthPixels);
            obj.put("height_resolution", getDisplayMetrics(context).heightPixels);
            // Stays 0 when there is no context, no NFC adapter or NFC is turned off; 1 only for an
            // adapter that is present and enabled.
            int hasNfc = 0;
            if (context != null && context.getApplicationContext() != null) {
                NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(context);
                if (nfcAdapter != null && nfcAdapter.isEnabled()) {
                    hasNfc = 1;
                }
            }
            obj.put("has_nfc", hasNfc);
            obj.put("country", Alaska.getMainModel().countryInfo.getCountryCode(true));
            // Holds the default time zone ID, for example "Europe/Paris", not a city name from
            // geolocation.
            obj.put("city", TimeZone.getDefault().getID());
            obj.put("device_brand", android.os.Build.MANUFACTURER);
            obj.put("device_model", android.os.Build.MODEL);
            String connection;
            // Connection types other than Wi-Fi, 2G, 3G and 4G all report "N/A".
            switch (NetworkUtils.getConnectionType(context)) {
                case WIFI:
                    connection = "Wifi";
                    break;
                case MOBILE_2G:
                    connection = "2G";
                    break;
                case MOBILE_3G:
                    connection = "3G";
                    break;
                case MOBILE_4G:
                    connection = "4G";
                    break;
                default:
                    connection = "N/A";
                    break;
            }
            obj.put("connection", connection);
            obj.put("carrier", ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName());
            obj.put("new_user", Alaska.getSettings().newUser);
            obj.put("user_id", Alaska.getMainModel().getMyUser().userId);
            obj.put("eco_id", Alaska.getMainModel().getMyUser().ecoId);
        } catch (JSONException e) {
            AppLogger.logError(e);
        }
        return obj.toString();
    }

    /**
     * Waits on the insert and visit futures, so calling run blocks until both finish; run it on
     * the tracker's executor, not the UI thread.
     */
    public static final class TrackTask implements Runnable {
        final Future insertFuture;
        final Future visitFuture;
        final PlentyEvent event;
        final PlentyTracker tracker;

        public TrackTask(PlentyTracker tracker, Future insertFuture, Future visitFuture, PlentyEvent event) {
            this.tracker = tracker;
            this.insertFuture = insertFuture;
            this.visitFuture = visitFuture;
            this.event = event;
        }

        @Override
        public final void run() {
            try {
                // Blocking here first means the uploads below start only after the insert has
                // finished or failed. A failure is only logged and does not stop the visit and
                // event uploads.
                insertFuture.get();
            } catch (ExecutionException | InterruptedException e) {
                AppLogger.logError(e, "Inserting Events");
            }
            try {
                // A failed lookup, or a null visit that causes a NullPointerException, falls into
                // the catch below and only logs at debug level.
                final Visit visit = (Visit) visitFuture.get();
                if (!visit.alreadySent) {
                    com.jalsafen.plentycore.sync.Uploader.sendVisit(tracker.context, tracker.plentyConfig, tracker.plentyApi);
                }
            } catch (Exception e) {
                AppLogger.logDebug(e, "Send Plenty Visit");
            }
            // Events are flushed only when the event asks for it; the visit upload above happens
            // regardless of this flag.
            if (event.sendToPlenty) {
                com.jalsafen.plentycore.sync.Uploader.sendEvents(tracker.plentyConfig, tracker.plentyApi, 1000);
            }
        }
    }

    /**
     * Flushes queued events without waiting on any insert or visit lookup, unlike TrackTask.
     */
    public static final class SendEventTask implements Runnable {
        final PlentyTracker tracker;

        public SendEventTask(PlentyTracker tracker) {
            this.tracker = tracker;
        }

        @Override
        public final void run() {
            com.jalsafen.plentycore.sync.Uploader.sendEvents(tracker.plentyConfig, tracker.plentyApi, 1000);
        }
    }
}

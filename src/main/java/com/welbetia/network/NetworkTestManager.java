package com.welbetia.network;

import android.os.Build;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.welbetia.analytics.AnalyticsTracker;
import com.welbetia.analytics.BBMEvent;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class starts and ends network performance tests. The tests evaluate the network connection
 * between the BBM client and the server.
 *
 * All of the network tests are executed on background threads and the results can be accessed
 * through callbacks.
 *
 * The manager requests the test configuration parameters from firebase, and only starts the test if
 * those conditions are satisfied.
 *
 * The manager has access to BBM singletons and services.
 */
public final class NetworkTestManager implements ResultCallback {

    // Latest platform state
    public String pfLatestState;

    // Time of the latest platform state
    public String pfLatestStateTime;

    // If the network test is currently running
    boolean testRunning;

    /**
     * This may be null; onResult then logs and sends nothing.
     */
    private AnalyticsTracker tracker;

    /**
     * Constructor.
     */
    public NetworkTestManager(final AnalyticsTracker tracker) {

        this.tracker = tracker;
    }

    /**
     * This method is the callback that is executed when the results of the network test are
     * returned. It makes a call to analisis to record the data.
     * @param errorCode Integer describing the connection error code returned by the Platform
     *                  framework.
     * @param sipResolve Result of the dns resolve for the SIP host
     * @param googleResolve Result of the dns resolve for www.google.com
     * @param vgHttps Result of the https request to virtual goods
     * @param bbmHttps Result of the https request to the app's website
     * @param duration Longest duration out of the 2 HTTPS requests
     * @param publicIp String containing the device public IP
     */
    @Override
    public void onResult(final int errorCode,
                         final String sipResolve,
                         final String googleResolve,
                         final String vgHttps,
                         final String bbmHttps,
                         final float duration,
                         final String publicIp) {

        // We make sure that all of the network request results are not null
        if (sipResolve == null || googleResolve == null || vgHttps == null || bbmHttps == null
                || publicIp == null) {
            // testRunning is cleared on both branches, so bad results do not block the next test.
            AppLogger.logError("NetworkTestManager: Network test returned invalid results");
            testRunning = false;

            // Each null field is logged separately so the log shows which ones were missing.
            if (sipResolve == null) {
                AppLogger.logError("NetworkTestManager: SIP dns result was null");
            }
            if (googleResolve == null) {
                AppLogger.logError("NetworkTestManager: Google dns result was null");
            }
            if (vgHttps == null) {
                AppLogger.logError("NetworkTestManager: Virtual goods https result was null");
            }
            if (bbmHttps == null) {
                AppLogger.logError("NetworkTestManager: www.messaging.example https result was null");
            }
            if (publicIp == null) {
                AppLogger.logError("NetworkTestManager: Device IP result was null");
            }
        } else {
            AppLogger.logInfo("NetworkTestManager: Network test completed");

            // These values are read at delivery time, not when the test started.
            final String appVersion = Alaska.getInstance().getVersionName();
            final String osVersion = Build.VERSION.RELEASE;
            final String countryCode = Alaska.getMainModel().countryInfo.getCountryCode(false);
            // pfLatestState and pfLatestStateTime are only read in this class and may still be
            // null; HashMap stores null values as given.
            final String pfState = pfLatestState;
            final String pfStateTime = pfLatestStateTime;

            //create properties map for analytics event
            final Map<String, Object> properties = new HashMap<>();

            // Numbers are sent as strings, e.g. errorCode 7 becomes "7" and duration 1.5f becomes
            // "1.5".
            properties.put("pf_error", Integer.toString(errorCode));
            properties.put("sip_resolve", sipResolve);
            properties.put("google_resolve", googleResolve);
            properties.put("vg_https", vgHttps);
            properties.put("bbm_https", bbmHttps);
            properties.put("duration", Float.toString(duration));
            properties.put("public_ip", publicIp);
            properties.put("pf_latest_state", pfState);
            properties.put("pf_latest_state_time", pfStateTime);
            properties.put("app_version", appVersion);
            properties.put("os_version", osVersion);
            properties.put("country_code", countryCode);
            properties.put("app_name", "bbm");
            properties.put("platform", "app-android");

            // HashMap order is unspecified, so the logged key order can differ between runs.
            for (Map.Entry<String, Object> e : properties.entrySet()) {
                AppLogger.logInfo("NetworkTestManager: " + e.getKey() + " = " + e.getValue());
            }

            if (tracker != null) {
                BBMEvent.Builder builder = new BBMEvent.Builder();
                builder.eventName = "connectivity";
                builder.sendToPlenty = false;
                builder.properties = properties;
                tracker.track(builder.build());
                AppLogger.logInfo("NetworkTestManager: Results sent to analisis.io");
            } else {
                AppLogger.logError("NetworkTestManager: BBMTracker is null. Results could not be " +
                        "sent to analisis.io");
            }
            testRunning = false;
        }
    }

    /**
     * Parses the registration id ranges from firebase
     * @param rawString Raw string value retrieved from firebase
     * @return 2-dimensional array with the registration id range(s). If the string can't be
     * parsed, null is returned.
     */
    public static long[][] parseRegIdRanges(final String rawString) {

        // 2-dimensional array containing a range of Registration Ids
        long[][] regIdRange = null;

        // Null input returns null without a parse attempt; callers must treat null as "no ranges".
        if (rawString == null) {
            AppLogger.logError(
                    "NetworkTestManager: rawString null, Unable to parse registration id ranges " +
                            "from firebase.");
        } else {
            try {
                // We use Gson to parse the JSON string into the 2-dimensional array
                com.google.gson.GsonBuilder builder = new com.google.gson.GsonBuilder();
                // The expected shape is an array of number pairs, e.g. "[[100,200],[500,600]]"
                // yields two ranges.
                regIdRange = builder.create().fromJson(rawString, long[][].class);

                // A null result is logged and returned the same way as a failed parse.
                if (regIdRange == null) {
                    AppLogger.logError(
                            "NetworkTestManager: result null, Unable to parse registration id " +
                                    "ranges from firebase.");
                }

            } catch (JsonIOException | JsonSyntaxException e) {
                // Parse errors are logged and swallowed, so this method returns null instead of
                // throwing for them.
                AppLogger.logError(e, "NetworkTestManager: Unable to parse registration id ranges" +
                        " from firebase.");
            }
        }
        return regIdRange;
    }
}

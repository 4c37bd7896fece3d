/*
 * Reports the device location to the core data store and works out a two-letter country code.
 * startLocationReporting reads the locationReporting setting, sets the update interval and
 * displacement from it and connects the client. On connection, location updates are requested, and
 * each update is stored in lastLocation and sent to core tagged with its provider. getCountryCode2
 * reverse-geocodes lastLocation, either inline or in a CountryCodeTask, caching the result by time
 * and distance, and falls back to the SIM and then the locale when location is off.
 * pushCountryToCore sends a code to the main model only when it differs from the last one sent.
 */
package com.welbetia.location;

import android.Manifest;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.welbetia.async.Task2;
import com.welbetia.async.TaskException;
import com.welbetia.async.TaskRunner;
import com.welbetia.coreconfig.RemoteConfig;
import com.welbetia.model.DataStore;
import com.welbetia.model.Messages;
import com.welbetia.network.ConfigEntries;
import com.welbetia.util.AdSetting;
import com.welbetia.util.NetworkUtils;
import com.welbetia.util.PermissionUtils;
import com.welbetia.util.StringUtils;
import com.welbetia.util.TriState;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Location manager based on Google's GoogleApiClient. It reports the device location to core and determines the country code.
 */
public final class LocationManager2 {

    /**
     * Set from getLastLocation on connect, which can be null, and from each listener update; read
     * by reportLocation and by the country lookups.
     */
    Location lastLocation;
    GoogleApiClient googleClient;
    /**
     * Both defaults are replaced by the remote setting in startLocationReporting before connect,
     * and they only take effect in the request built in onConnected.
     */
    float minDisplacement = 3000; // minimum distance in meters between location updates
    long reportInterval = 900000; // interval between location updates in milliseconds, 900000 is 15 min
    /**
     * 0 means no location-based code has been fetched, which disables the time-based cache check.
     */
    private long countryTime = 0; //timestamp for fetched country code
    private Location countryLocation; //location for fetched country code
    String countryCode; //last fetched country code 2 letters
    /**
     * Compared in pushCountryToCore so that an unchanged code is not sent again.
     */
    private String reportedCountry; //last reported country code 2 letters
    /**
     * Holds the latest async lookup so that an earlier one still running can be cancelled.
     */
    private AsyncTask<Context, Void, String> countryTask;
    /**
     * Receives the location updates and supplies the locationReporting setting.
     */
    final DataStore coreClient;

    public LocationManager2(final DataStore coreClient) {
        this.coreClient = coreClient;
        GoogleApiClient.ConnectionCallbacks connectionCallback = new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(Bundle bundle) {
                AppLogger.logInfo("BbmLocationManager: GoogleApiClient Connected");

                // Double-check that we have permission for this action
                boolean hasPermission = PermissionUtils.hasPermission(
                        Alaska.getInstance().getApplicationContext(),
                        Manifest.permission.ACCESS_COARSE_LOCATION);

                // Permission is checked again because it can be revoked between connect and this
                // callback; without it, no updates are requested.
                if (!hasPermission) {
                    AppLogger.logWarning("BbmLocationManager:  Cannot start location lookup. Permission Denied");
                    return;
                }

                try {
                    LocationRequest request = new LocationRequest();
                    // Low-power priority favours coarse, network-based fixes over GPS.
                    request.setPriority(LocationRequest.PRIORITY_LOW_POWER);

                    request.setInterval(reportInterval);
                    // Setting the fastest interval equal to the interval stops updates arriving
                    // faster when other requesters ask for more frequent locations.
                    request.setFastestInterval(reportInterval);
                    // Only receive a new location once the device moved more than minDisplacement meters
                    request.setSmallestDisplacement(minDisplacement);

                    // Take the last known location, then request updates with the request set above
                    lastLocation = LocationServices.FusedLocationApi.getLastLocation(googleClient);
                    // The last known location is only stored here and is not reported; core hears
                    // of a location first through the listener.
                    LocationServices.FusedLocationApi.requestLocationUpdates(googleClient, request,
                            locationListener);

                } catch (SecurityException ex) {
                    // Reached if the permission disappears between the check and the calls;
                    // updates are then not requested.
                    AppLogger.logWarning(ex, "BbmLocationManager:  missing location permission even though we just checked for it");
                }

            }

            @Override
            public void onConnectionSuspended(int i) {
                AppLogger.logError("BbmLocationManager: GoogleApiClient Suspended, Retrying...");
            }
        };

        GoogleApiClient.OnConnectionFailedListener connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(ConnectionResult result) {
                AppLogger.logError("BbmLocationManager: GoogleApiClient Failed" + result.toString());
            }
        };

        // Built but not connected; the only connect call is in the startLocationReporting task.
        googleClient = new GoogleApiClient.Builder(Alaska.getInstance().getApplicationContext())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(connectionCallback)
                .addOnConnectionFailedListener(connectionFailedListener)
                .build();
    }

    final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            AppLogger.logDebug("BbmLocationManager: GoogleApiClient Location Updated");
            // Stored before reporting, so later country lookups use this newest fix.
            lastLocation = location;
            reportLocation();
        }
    };

    /**
     * Does nothing until a location is known. Accuracy and coordinates are sent as strings, and
     * the timestamp in seconds.
     */
    private void reportLocation() {

        if (lastLocation != null) {

            String accuracy = Float.toString(lastLocation.getAccuracy());
            String latitude = Double.toString(lastLocation.getLatitude());
            String longitude = Double.toString(lastLocation.getLongitude());
            long timestamp = (System.currentTimeMillis() / 1000);

            Messages.Outgoing.LocationUpdate locationUpdate = new Messages.Outgoing.LocationUpdate(accuracy, latitude, longitude, timestamp);

            // Only network and GPS fixes get a source; any other provider name leaves the source
            // unset.
            if (lastLocation.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
                AppLogger.logInfo("BbmLocationManager: Send to core NETWORK PROVIDER as location");
                locationUpdate.setSource(Messages.Outgoing.LocationUpdate.Source.Wlan);
            } else if (lastLocation.getProvider().equals(LocationManager.GPS_PROVIDER)) {
                AppLogger.logInfo("BbmLocationManager: Send to core GPS PROVIDER as location");
                locationUpdate.setSource(Messages.Outgoing.LocationUpdate.Source.Gps);
            }

            this.coreClient.send(locationUpdate);
        }
    }

    /**
     * Marks the current location and time as the cache point for getCountryCode2 only when a code
     * is present; an empty code leaves the cache untouched.
     */
    final void updateFromLocation() {
        // Changing core country code to what we get from location services.
        if (!StringUtils.isEmpty(countryCode)) {
            AppLogger.logDebug("BbmLocationManager: Country Code updated from location service");
            countryLocation = lastLocation;
            countryTime = System.currentTimeMillis();
            pushCountryToCore(countryCode);
        } else {
            AppLogger.logDebug("BbmLocationManager: Country Code empty");
        }
    }

    /**
     * Connects the google api client when location reporting is enabled in the core settings. Once connected, the client
     * requests location updates, and each received location is sent to core, see "reportLocation".
     */
    public final void startLocationReporting() {
        // Double-check that we have permission for this action
        boolean hasPermission = PermissionUtils.hasPermission(
                Alaska.getInstance().getApplicationContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION);

        // Without the permission, the setting is not read and no client is connected.
        if (!hasPermission) {
            return;
        }

        // Prevents a second connect and a second setting write while the client is already up.
        if (googleClient.isConnected() || googleClient.isConnecting()) {
            AppLogger.logInfo("BbmLocationManager: GoogleApiClient already connected or connecting. Ignore location reporting call");
            return;
        }
        // get remote configuration from core. setting: locationReporting
        TaskRunner.run(new Task2() {
            @Override
            public boolean run() throws TaskException {
                try {
                    AdSetting adSettings = coreClient.getGlobal("locationReporting");
                    // A setting that does not exist, or whose state is still MAYBE, makes run
                    // return false without connecting.
                    if (adSettings.exists == TriState.YES) {
                        JSONObject json = adSettings.json.optJSONObject("value");
                        // Both values arrive as strings; sampleInterval is in seconds, so "900"
                        // becomes 900000 ms, the same as the default. A missing "value" object
                        // throws inside the outer try, is logged and leaves the client
                        // unconnected.
                        minDisplacement = Float.valueOf(json.getString("displacement"));
                        reportInterval = Long.valueOf(json.getString("sampleInterval")) * 1000;
                        // Connects before writing the setting back, so a failed write below is
                        // only logged and run still returns true.
                        googleClient.connect();
                        try {
                            JSONObject newsetting = new JSONObject();
                            List<JSONObject> settings = new LinkedList<>();

                            newsetting.put("enabled", true);
                            final JSONObject setting = new JSONObject();
                            setting.put("name", "locationReporting").put("value", newsetting);
                            settings.add(setting);
                            // Writes locationReporting back to the global list with enabled set to
                            // true.
                            Alaska.getMainModel().send(DataStore.AppRequestFactory.listChange(settings, "global"));
                        } catch (Exception ex) {
                            AppLogger.logError(ex);
                        }
                        return true;
                    }
                } catch (Exception e) {
                    AppLogger.logError(e);
                }
                return false;
            }
        });
    }


    /**
     * Returns the current country code and may start a refresh. With bAsync set and the remote
     * flag on, the value returned is the previous cached one, possibly null, and the new code
     * arrives later through CountryCodeTask.
     */
    public final String getCountryCode2(boolean bAsync) {
        Context context = Alaska.getInstance().getApplicationContext();
        LocationAvailability locationAvailability = googleClient.isConnected()
                ? LocationServices.FusedLocationApi.getLocationAvailability(googleClient) : null;
        // The geocoder path needs network, a connected client and a location reported as
        // available; otherwise the offline fallbacks are used.
        boolean isLocationOn = NetworkUtils.isConnected(context) && googleClient.isConnected() && locationAvailability!= null && locationAvailability.isLocationAvailable();

        if (isLocationOn) {
            // Cached for 12 hours: a code fetched at time T is reused by a call at T+11h without
            // any lookup.
            if (countryTime != 0 && (countryTime + 12 * 60 * 60 * 1000) >
                    System.currentTimeMillis() && countryCode != null) {
                AppLogger.logInfo("BbmLocationManager: Return cached Country code because it has not been more than 12 hours");
            } else if (countryLocation != null && lastLocation != null && countryLocation.distanceTo(lastLocation) < 25000 && countryCode != null) {
                AppLogger.logInfo("BbmLocationManager: Return cached Country code because user has not moved more than 25km");
            } else {
                if (bAsync && RemoteConfig.getInstance().getBoolean("enable_get_country_code_in_async")) {
                    // Only one lookup is kept in flight; a running one is cancelled before a new
                    // one starts.
                    if (countryTask != null && !countryTask.isCancelled()) {
                        countryTask.cancel(true);
                    }
                    countryTask = new CountryCodeTask().execute(context);
                } else {
                    // Geocoding runs on the calling thread and may wait on the network.
                    countryCode = lookupCountryCode(lastLocation, context);
                    updateFromLocation();
                }
            }
            return countryCode;
        } else {

            AppLogger.logDebug("BbmLocationManager: Location service off, clear cached country code");
            // Dropping the cache makes the next call with location on do a fresh lookup.
            countryCode = null;
            countryLocation = null;
            countryTime = 0;

            //If location service is off, try to get country from sim card
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // The SIM is used only on GSM phones with a ready SIM.
            if (StringUtils.isEmpty(countryCode) && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM &&
                    manager.getSimState() == TelephonyManager.SIM_STATE_READY) {
                AppLogger.logInfo("BbmLocationManager: Country Code updated from Sim Card");

                final String simCountryIso = manager.getSimCountryIso();
                if (simCountryIso != null) {
                    // Locale.US keeps the uppercasing independent of the device language.
                    countryCode = simCountryIso.toUpperCase(Locale.US);// 2 letters
                } else {
                    AppLogger.logWarning("BbmLocationManager: Unexpected null simCountryIso");
                }
            }

            //If location service is off, try to get country from context
            if (StringUtils.isEmpty(countryCode)) {
                AppLogger.logInfo("BbmLocationManager: Country Code updated from locale");
                // The locale's country can itself be an empty string, which the next check
                // catches.
                countryCode = context.getResources().getConfiguration().locale.getCountry();
            }

            if (StringUtils.isEmpty(countryCode)) {
                AppLogger.logError("BbmLocationManager: Fatal Error, Cannot get country code from all means");
                // Returns an empty string rather than null, and nothing is sent to core.
                return "";
            } else {
                pushCountryToCore(countryCode);
            }
            return countryCode;
        }
    }


    /**
     * Checks to see if value is different from the value last reported to Core. If so, will store off new value and report it.
     *
     * @param countryCode new value
     */
    private void pushCountryToCore(String countryCode) {
        // TextUtils.equals accepts nulls, so the first non-null code always differs from the
        // initial null.
        if (!TextUtils.equals(reportedCountry, countryCode)) {
            AppLogger.logDebug("BbmLocationManager: Country Code updated to core");
            // Recorded even without a model, so the same code is not sent later once a model
            // appears.
            reportedCountry = countryCode; // set even if the main model is null
            DataStore model = Alaska.getMainModel();
            if (model != null) {
                model.send(new Messages.Outgoing.CountryCodeUpdate().setCountryCode(countryCode));
            }
        }
    }

    /**
     * Looks up the country code of the given location with the Geocoder.
     *
     * @return Two letter country code, or null if there is no location or the lookup fails
     */
    static String lookupCountryCode(Location location, Context applicationContext) {
        // Stays null when there is no location, no match, or the lookup throws.
        String code = null;
        if (location != null) {
            AppLogger.logDebug("BbmLocationManager: getCountryCode accessing GeoCoder");
            Geocoder geoCoder = new Geocoder(applicationContext);
            try {
                // Only one result is requested, and its country code is used as is.
                List<Address> matches = geoCoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (matches != null && matches.size() > 0) {
                    final Address match = matches.get(0);
                    code = match.getCountryCode();
                }
            } catch (IOException ex) {
                AppLogger.logError(ex, "BbmLocationManager: GeoCoder fails getting country code from location");
            } catch (Exception ex) {
                // Any other exception is logged and also tracked as an event when a tracker
                // exists; the code stays null.
                AppLogger.logError("BbmLocationManager: Got exception when getCurrentCountry: " + ex.getMessage());
                if (Alaska.getEventTracker() != null) {
                    Alaska.getEventTracker().trackEvent(ConfigEntries.Defaults.BBMCH13828.toString());
                }
            }
        }
        return code;
    }

    /**
     * Looks up the country code in the background and applies it on the UI thread when it is ready
     */
    private final class CountryCodeTask extends AsyncTask<Context, Void, String> {

        @Override
        protected final String doInBackground(Context... contexts) {
            // execute is called with exactly one context in getCountryCode2.
            Context context = contexts[0];
            AppLogger.logDebug("BbmLocationManager: startingCountryCodeAsyncTask");

            String code = null;
            if (context != null) {
                // Reads lastLocation when the task runs, so a newer fix received after execute is
                // the one used.
                code = lookupCountryCode(lastLocation, context);
            }

            // With a null context, null is returned and the previous code is kept.
            return code;
        }

        @Override
        protected final void onPostExecute(String result) {
            super.onPostExecute(result);
            // An empty or null result keeps the previous code and cache point.
            if (!TextUtils.isEmpty(result)) {
                AppLogger.logDebug("BbmLocationManager: get result from CountryCodeAsyncTask" + result);
                countryCode = result;
                updateFromLocation();
            }

        }
    }
}

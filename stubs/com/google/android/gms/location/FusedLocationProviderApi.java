// Stand-in for Google Play services' com.google.android.gms.location.FusedLocationProviderApi (not
// served by Maven Central). There is no location provider behind it: no last location, location
// reported unavailable, and listeners are kept but never called.
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.List;

public class FusedLocationProviderApi {
    final List<LocationListener> listeners = new ArrayList<>();

    public Location getLastLocation(GoogleApiClient client) {
        return null;
    }

    public LocationAvailability getLocationAvailability(GoogleApiClient client) {
        return new LocationAvailability(false);
    }

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        listeners.add(listener);
    }
}

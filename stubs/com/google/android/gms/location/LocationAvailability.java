// Stand-in for Google Play services' com.google.android.gms.location.LocationAvailability (not
// served by Maven Central).
package com.google.android.gms.location;

public final class LocationAvailability {
    private final boolean available;

    public LocationAvailability(boolean available) {
        this.available = available;
    }

    public boolean isLocationAvailable() {
        return available;
    }
}

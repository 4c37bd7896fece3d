// Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesNotAvailableException
// (not on Maven Central): Google Play services are missing on the device.
package com.google.android.gms.common;

public final class GooglePlayServicesNotAvailableException extends Exception {
    public final int errorCode;

    public GooglePlayServicesNotAvailableException(int errorCode) {
        super("Google Play services not available: " + errorCode);
        this.errorCode = errorCode;
    }
}

// Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult (not served by
// Maven Central): the outcome of a failed GoogleApiClient connection.
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SERVICE_MISSING = 1;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public String toString() {
        return "ConnectionResult{statusCode=" + errorCode + "}";
    }
}

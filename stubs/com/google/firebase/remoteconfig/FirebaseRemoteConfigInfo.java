// Stand-in for Firebase Remote Config (a Google service Maven Central does not serve): only the
// members the project calls.
package com.google.firebase.remoteconfig;

public final class FirebaseRemoteConfigInfo {
    private final long fetchTimeMillis;

    FirebaseRemoteConfigInfo(long fetchTimeMillis) {
        this.fetchTimeMillis = fetchTimeMillis;
    }

    /** When values were last fetched; -1 when never. */
    public long getFetchTimeMillis() {
        return fetchTimeMillis;
    }
}

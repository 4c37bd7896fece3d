// Stand-in for Firebase Remote Config (a Google service Maven Central does not serve): only the
// members the project calls.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigFetchThrottledException extends Exception {
    public FirebaseRemoteConfigFetchThrottledException(String message) {
        super(message);
    }
}

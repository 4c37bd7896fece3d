// Stand-in for Firebase Remote Config (a Google service Maven Central does not serve): only the
// members the project calls. There is no config service here: a fetch fails, nothing is ever
// fetched, and reading a value that was never fetched throws, so the project's callers use
// their bundled defaults.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public final class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;

    private final Map<String, Map<String, String>> activeValues = new HashMap<String, Map<String, String>>();

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    /** Makes the namespace known (with no values). */
    public void setDefaults(String namespace) {
        if (!activeValues.containsKey(namespace)) {
            activeValues.put(namespace, new HashMap<String, String>());
        }
    }

    /** No config service answers here: the fetch fails. */
    public Task<Void> fetch(long cacheExpirationSeconds) {
        return Task.forException(new IllegalStateException("no remote config service"));
    }

    /** Nothing was fetched, so nothing changes. */
    public boolean activateFetched() {
        return false;
    }

    public FirebaseRemoteConfigInfo getInfo() {
        return new FirebaseRemoteConfigInfo(-1L);
    }

    public String getString(String key, String namespace) {
        Map<String, String> values = activeValues.get(namespace);
        String value = values == null ? null : values.get(key);
        if (value == null) {
            throw new IllegalStateException("no fetched value for " + key);
        }
        return value;
    }

    public boolean getBoolean(String key, String namespace) {
        return Boolean.parseBoolean(getString(key, namespace));
    }

    public long getLong(String key, String namespace) {
        return Long.parseLong(getString(key, namespace));
    }

    public Set<String> getKeysByPrefix(String prefix, String namespace) {
        Map<String, String> values = activeValues.get(namespace);
        if (values == null) {
            return Collections.emptySet();
        }
        Set<String> keys = new TreeSet<String>();
        for (String key : values.keySet()) {
            if (key.startsWith(prefix)) {
                keys.add(key);
            }
        }
        return keys;
    }
}

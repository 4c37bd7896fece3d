package com.welbetia.messages.validation;

import com.welbetia.coreconfig.RemoteConfig;

/**
 * Wrapper to provide a convenient operation to check values from the Remote Config store
 * without risking runtime exceptions.
 */
public final class SafeValidator {

    private final RemoteConfig validator;

    public SafeValidator(final RemoteConfig validator) {
        this.validator = validator;
    }

    /**
     * Returns the stored flag, or false if the lookup throws any RuntimeException, so a failed
     * lookup reads the same as a stored false.
     */
    public final boolean check(final String key) {
        boolean allowed = false;
        try {
            allowed = validator.getBoolean(key);
        } catch (RuntimeException e) {
            // The default is to return false.
        }
        return allowed;
    }
}

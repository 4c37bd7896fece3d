package com.zennonix.app;

/**
 * The last error the messaging core reported during setup; {@link #NoError} when there was none.
 */
public enum CoreError {
    NoError
}

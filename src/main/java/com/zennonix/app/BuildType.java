package com.zennonix.app;

/**
 * The kinds of build the program is made as.
 */
public enum BuildType {
    DEBUG,
    RELEASE
}

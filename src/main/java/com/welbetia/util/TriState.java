package com.welbetia.util;

/**
 * A state that is known to be true or false, or not known yet.
 */
public enum TriState {
    YES,
    NO,
    MAYBE
}

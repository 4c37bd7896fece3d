package com.zennonix.app;

/**
 * Measures how long something named takes: {@link #lastMillis} is when it started (wall clock).
 */
public final class ElapsedTimer {

    public final String name;

    /** When the measured thing started, in System.currentTimeMillis() terms; 0 before. */
    public long lastMillis;

    public ElapsedTimer(String name) {
        this.name = name;
    }
}

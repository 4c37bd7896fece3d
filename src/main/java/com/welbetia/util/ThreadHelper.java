package com.welbetia.util;

/**
 * The threads of the app, handed out by the component.
 */
public class ThreadHelper {

    public ThreadHelper() {
    }
}

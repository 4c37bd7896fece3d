package com.welbetia.util.helpers;

/**
 * Helper of a screen's lifecycle; the chat screen holds one.
 */
public class LifecycleHelper {
}

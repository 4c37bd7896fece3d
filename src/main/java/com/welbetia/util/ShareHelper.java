package com.welbetia.util;

/**
 * Shares what a screen shows with other apps; handed out by the component.
 */
public class ShareHelper {

    public ShareHelper() {
    }
}

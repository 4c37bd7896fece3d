package com.welbetia.util;

/**
 * A pool of views that show ads (the feed's web views), handed to the post ad requests made for
 * the screen that holds it.
 */
public interface AdPool {
}

package com.welbetia.util;

/**
 * Work that was started and may still be pending; cancel() stops it.
 */
public interface Cancelable {
    void cancel();
}

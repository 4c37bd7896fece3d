package com.welbetia.nativeservice;

/**
 * Takes the service's side of a link once the service is bound.
 */
public interface NativeListener<T> {
    void update(T value);
}

package com.welbetia.async;

/**
 * A {@link Result} under the name some callers give it; one that callers read as a
 * {@link ValueProvider} too (the chat list hands the window focus to the ad viewability timer).
 */
public interface Observable<T> extends ValueProvider<T> {
}

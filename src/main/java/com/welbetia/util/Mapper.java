package com.welbetia.util;

/**
 * Maps a value to another.
 */
public interface Mapper<F, T> {
    T map(F from);
}

package com.welbetia.util;

import com.welbetia.async.ChangeListener;

/**
 * Told when a value it watches changes.
 */
public interface ValueObserver extends ChangeListener {
}

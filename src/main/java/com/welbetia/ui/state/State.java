package com.welbetia.ui.state;

/**
 * Marker interface that represents the state
 * held by [Store].
 */
public interface State {
}

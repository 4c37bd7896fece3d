package com.welbetia.ui.state;

/**
 * Represents marker interface that can be described as
 * information about state change over time. It can hold any input
 * data that wants to be transformed to provide new [State]
 */
public interface Action {
}

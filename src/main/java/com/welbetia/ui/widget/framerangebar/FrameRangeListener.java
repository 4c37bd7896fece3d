/*
 * Receives the integer start and end values of a FrameRangeBar selection.
 */
package com.welbetia.ui.widget.framerangebar;

public interface FrameRangeListener {
    void onEndChanged(int i);

    void onStartChanged(int i);
}

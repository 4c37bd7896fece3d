package com.welbetia.ui.listeners;

/**
 * A screen that wants to know when the user taps the photo it shows.
 */
public interface PhotoTapListener {

    void onPhotoTap();
}

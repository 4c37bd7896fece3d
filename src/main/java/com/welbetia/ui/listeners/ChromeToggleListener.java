package com.welbetia.ui.listeners;

/**
 * A photo screen whose chrome (bars and panels) a tap on the photo shows or hides.
 */
public interface ChromeToggleListener extends PhotoTapListener {

    void toggleChrome();

    @Override
    default void onPhotoTap() {
        toggleChrome();
    }

    /** The name some screens give toggleChrome. */
    default void onChromeToggle() {
        toggleChrome();
    }
}

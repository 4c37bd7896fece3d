package com.zennonix.app;

/**
 * How the current launch reached its first screen: the splash screen sets launchedFromStartup
 * when it hands over to the setup flow, and clears it when it goes straight to the main screen.
 */
public final class LaunchTracker {
    public boolean launchedFromStartup;
}

package com.welbetia.di;

import com.welbetia.bali.ui.main.base.BaliWatchedActivity;

/**
 * Coordinates work with the activity its component was built for (see
 * AppModule.provideActivityCoordinator). No screen reads a member of it yet beyond the activity.
 */
public final class ActivityCoordinator {
    public final BaliWatchedActivity activity;

    public ActivityCoordinator(BaliWatchedActivity activity) {
        this.activity = activity;
    }
}

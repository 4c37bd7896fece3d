package com.welbetia.analytics2;

public final class PlentyTracker$2 implements Runnable {
    final PlentyTracker tracker;

    public PlentyTracker$2(PlentyTracker this$0) {
        tracker = this$0;
    }

    @Override
    public final void run() {
        // Unlike PlentyTracker$1, this makes the call without checking an event.
        com.jalsafen.plentycore.sync.Uploader.sendEvents(tracker.plentyConfig, tracker.plentyApi, 1000);
    }
}

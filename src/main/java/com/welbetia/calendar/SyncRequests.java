package com.welbetia.calendar;

import com.welbetia.nativeservice.ServiceMessage;

/**
 * The requests of {@link SyncScheduler.SyncRequests} under the top-level name some screens
 * import (InvitesActivity).
 */
public final class SyncRequests {
    private SyncRequests() {
    }

    public static final class Request {
        private Request() {
        }

        /**
         * Asks the core for the whole list of group invitations, as
         * SyncScheduler.SyncRequests.Request.Builder does.
         */
        public static final class Builder {
            public ServiceMessage build() {
                return new SyncScheduler.SyncRequests.Request.Builder().build();
            }
        }
    }
}

/*
 * Runs the initial sync on the manager's executor. It puts each user and then each group into the
 * manager's maps and writes it with syncUser or syncGroup, checking for cancellation before each
 * one. It then takes the stored messages and sets mInitDone in one locked step, so each message
 * either lands in that batch or finds init done. The batch goes back through handleMessage, and
 * the task finishes by deleting device rows missing from the maps. If it is still the manager's
 * current init task, it then clears that reference.
 */
package com.welbetia.contacts;

import android.os.AsyncTask;

import com.zennonix.app.UiLogger;
import com.welbetia.calendar.Group;
import com.welbetia.model.Contact2;
import com.welbetia.nativeservice.ServiceMessage;

import java.util.Iterator;
import java.util.List;

/** Initialize with users and groups in AsyncTask. */
final class InitWithUsersAndGroupsTask extends AsyncTask {

    final ContactsSyncManager manager;
    /**
     * Lists built by resyncTask; this task only reads them.
     */
    final List<? extends Contact2> users;
    final List<? extends Group> groups;

    InitWithUsersAndGroupsTask(final ContactsSyncManager manager, final List<? extends Contact2> users, final List<? extends Group> groups) {
        this.manager = manager;
        this.users = users;
        this.groups = groups;
    }

    @Override
    protected final Object doInBackground(final Object[] params) {
        try {
            long timeStartMs = System.currentTimeMillis();
            Contact2 v;
            // Cancellation is checked before each entry, so an entry that has started is always
            // finished. Nothing already written is undone when the task stops.
            for (final Iterator<? extends Contact2> iterator = users.iterator(); iterator.hasNext();) {
                v = iterator.next();
                if (isCancelled()) {
                    UiLogger.logInfo("ContactsSyncManager: cancelled while processing users");
                    return null;
                }
                // The map entry is put before syncUser runs, keyed by uri; a duplicate uri in the
                // list keeps the later instance.
                manager.mUserMap.put(v.uri, v);
                manager.syncUser(v);
            }
            Group group;
            for (final Iterator<? extends Group> iterator = groups.iterator(); iterator.hasNext();) {
                group = iterator.next();
                if (isCancelled()) {
                    UiLogger.logInfo("ContactsSyncManager: cancelled while processing groups");
                    return null;
                }
                manager.mGroupMap.put(group.uri, group);
                manager.syncGroup(group);
            }
            final long elapsedDurationMs = System.currentTimeMillis() - timeStartMs;
            UiLogger.logDebug("ContactsSyncManager: took=" + elapsedDurationMs + "ms to do initial sync with " + users.size() + " users and " + groups.size() + " groups");
            ServiceMessage[] messages = null;
            // take the queued messages and mark init done together so no message is lost
            synchronized (manager.lock) {
                if (manager.mMessagesToProcess.size() > 0) {
                    messages = manager.mMessagesToProcess.toArray(new ServiceMessage[manager.mMessagesToProcess.size()]);
                    manager.mMessagesToProcess.clear();
                }
                manager.mInitDone = true;
            }
            if (messages != null) {
                UiLogger.logDebug("ContactsSyncManager: have " + messages.length + " messages to process after init is now done");
                for (final ServiceMessage message : messages) {
                    if (isCancelled()) {
                        UiLogger.logInfo("ContactsSyncManager: cancelled while processing messagesToProcess");
                        return null;
                    }
                    // With mInitDone now true, handleMessage passes each replayed message to a new
                    // ProcessMessageTask on the same one-thread executor. Those tasks run after
                    // this task returns.
                    ContactsSyncManager.handleMessage(manager, message);
                }
            }

            // clean up stale contacts after we have processed all the deltas above
            ContactsSyncManager.cleanupStaleContacts(manager, 1, manager.mUserMap);
            // Kind 2 selects group rows; a group row whose uri is not a key of mGroupMap is
            // deleted just as for users.
            ContactsSyncManager.cleanupStaleContacts(manager, 2, manager.mGroupMap);
            final long totalDurationMs = System.currentTimeMillis() - timeStartMs;
            UiLogger.logDebug("ContactsSyncManager: took " + totalDurationMs + "ms to finish init of " + users.size() + " users and " + groups.size() + " groups");
        } finally {
            synchronized (manager.lock) {
                // Only the current task clears the field. If startInitWithUsersAndGroups has
                // already installed a newer task, the reference is left for that one. Being in
                // finally, this also runs on cancellation and on exceptions.
                if (this == manager.mInitWithUsersAndGroups) {
                    manager.mInitWithUsersAndGroups = null;
                } else {
                    UiLogger.logInfo("ContactsSyncManager: Unexpected mInitWithUsersAndGroups=" + manager.mInitWithUsersAndGroups + " not matching " + this);
                }
            }
        }
        return null;
    }
}

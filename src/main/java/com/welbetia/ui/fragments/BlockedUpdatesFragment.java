/*
 * Shows blocked updates: contact updates whose type is not an invitation or a message, plus groups
 * whose updates are blocked, loaded together into one cached list. Rows are keyed by user uri plus
 * update type, or by group uri. Once the base resolver confirms the selection exists, deleteItems
 * sends one request that unblocks the users' update types and another that turns update-ignoring
 * off for the groups, then shows a toast.
 */
package com.welbetia.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zennonix.app.AppLogger;
import com.zennonix.app.Alaska;
import com.zennonix.app.R;
import com.welbetia.async.QueryResult;
import com.welbetia.async.Result;
import com.welbetia.async.TaskException;
import com.welbetia.calendar.Group;
import com.welbetia.core.ContactUpdate;
import com.welbetia.model.DataStore;
import com.welbetia.model.JsonRecord;
import com.welbetia.conversation.format.CachedLoader;
import com.welbetia.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**Subclass of BlockedItemsFragment for update items */
public class BlockedUpdatesFragment extends BlockedItemsFragment {

    @Override
    public final String getSectionTitle(Object item) {
        return null;
    }

    @Override
    final Object toDisplayItem(Object item) throws TaskException {
        // Any item that is not a ContactUpdate is treated as a Group and looked up again in
        // getBbidModel() by its uri, so the row binds whatever getGroup returns.
        JsonRecord entry = (JsonRecord) item;
        if (entry instanceof ContactUpdate) {
            return entry;
        } else {
            return Alaska.getBbidModel().getGroup(((Group) entry).uri);
        }
    }

    @Override
    final Object getItemKey(Object item) {
        JsonRecord entry = (JsonRecord) item;
        if (entry instanceof ContactUpdate) {
            // The key joins userUri with the string form of the type, so a user blocked for both
            // SharedPhoto and NowPlaying gets two distinct keys.
            return ((ContactUpdate) entry).userUri + ((ContactUpdate) entry).type;
        } else {
            return ((Group) entry).uri;
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);
        AppLogger.logLifecycle("onCreateView", BlockedUpdatesFragment.class);
        ((TextView) view.findViewById(R.id.empty_label)).setText(R.string.no_blocked_updates);

        return view;
    }

    @Override
    final Result<List<JsonRecord>> createLoader() {
        return new CachedLoader<JsonRecord>() {

            @Override
            protected final List<JsonRecord> compute() throws TaskException {
                // fail records an error from either query; an error in the first query does not
                // stop the second from running.
                boolean fail = false;
                List entries = new ArrayList();
                QueryResult result = Alaska.getMainModel().getContactUpdates();
                if (result.isError()) {
                    fail = true;
                } else {
                    for (Object o : (List) result.get()) {
                        ContactUpdate update = (ContactUpdate) o;
                        // Invitation, incoming-message and outgoing-message updates are left out
                        // of this list; the invite list's deleteItems handles the first two of
                        // these types.
                        if (update.type != ContactUpdate.UpdateType.ContactInvitation && update.type != ContactUpdate.UpdateType.IncomingMessage
                                && update.type != ContactUpdate.UpdateType.OutgoingMessage) {
                            entries.add(update);
                        }
                    }
                }
                result = Alaska.getBbidModel().getGroups();
                if (result.isError()) {
                    fail = true;
                } else {
                    for (Object o : (List) result.get()) {
                        Group group = (Group) o;
                        // Only groups flagged hasBlockedUpdates are listed.
                        if (group.hasBlockedUpdates) {
                            entries.add(group);
                        }
                    }
                }
                // An error in either query yields an empty list and discards whatever the other
                // query found. For example, ten updates and a failed group query still show no
                // rows.
                if (fail) {
                    return new ArrayList<JsonRecord>();
                }
                return entries;
            }
        };
    }

    @Override
    final void deleteItems(List items) {
        AppLogger.logGestureEvent("Delete Blocked updates", BlockedUpdatesFragment.class);

        try {
            ArrayList<JSONObject> users = new ArrayList<JSONObject>();
            ArrayList<JSONObject> groups = new ArrayList<JSONObject>();
            for (Object item : items) {
                JsonRecord entry = (JsonRecord) item;
                if (entry instanceof ContactUpdate) {
                    JSONObject toUnblock = new JSONObject();
                    toUnblock.put("userUri", ((ContactUpdate) entry).userUri);
                    // Each user entry names both the uri and the update type, so the removal
                    // targets that user and type pair.
                    toUnblock.put("type", ((ContactUpdate) entry).type);
                    users.add(toUnblock);
                } else if (entry instanceof Group) {
                    JSONObject toUnblock = new JSONObject();
                    toUnblock.put("uri", ((Group) entry).uri);
                    // Groups are unblocked by a list change that sets ignoreUpdatesForThisGroup to
                    // false, not by a removal.
                    toUnblock.put("ignoreUpdatesForThisGroup", false);
                    groups.add(toUnblock);
                }
            }
            // Each kind of request is sent once for the whole batch, and only when it has entries.
            if (!users.isEmpty()) {
                Alaska.getMainModel().send(DataStore.AppRequestFactory.listRemove(users, "userBlockedItem"));
            }
            if (!groups.isEmpty()) {
                Alaska.getBbidModel().send(DataStore.Requests.listChange(groups, "group"));
            }
        } catch (JSONException e) {
            AppLogger.logError(e);
        }

        UiUtils.showToast(getActivity(), getString(R.string.update_removed_from_blocked_list), 0);
    }

    @Override
    public final boolean onMenuItemClicked(final MenuItem item, final ArrayList selectedItems) {
        if (selectedItems.isEmpty()) {
            return false;
        }

        switch (item.getItemId()) {
            case R.id.contextual_delete:
                // The selection is stored before start(), because the resolver reads
                // selectedItems.
                this.selectedItems = selectedItems;
                this.resolver.start();
                return true;
            default:
                return true;
        }
    }
}

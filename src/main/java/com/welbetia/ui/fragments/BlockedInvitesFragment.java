/*
 * Shows the list of blocked conversation invites, where each row is a ConversationInvites keyed by
 * its uri and the rows come from the main model's blocked-invites result. A contextual delete
 * stores the selection and starts the base class resolver. The resolver calls deleteItems once
 * every selected contact is confirmed to exist. deleteItems then sorts each invite's updates by
 * type and removes them through InviteHelper.
 */
package com.welbetia.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.async.Result;
import com.welbetia.async.TaskException;
import com.welbetia.core.ContactUpdate;
import com.welbetia.invite.InviteHelper;
import com.welbetia.models.ConversationInvites;
import com.welbetia.util.UiUtils;
import com.zennonix.app.Alaska;

import java.util.ArrayList;
import java.util.List;

/**Subclass of BlockedItemsFragment for invite items */
public class BlockedInvitesFragment extends BlockedItemsFragment {

    @Override
    public final String getSectionTitle(Object item) {
        return null;
    }

    @Override
    final Object toDisplayItem(Object item) throws TaskException {
        // The item comes back unchanged; the cast only checks that it is a ConversationInvites and
        // throws ClassCastException for anything else.
        return (ConversationInvites) item;
    }

    @Override
    final Object getItemKey(Object item) {
        ConversationInvites invite = (ConversationInvites) item;
        // Rows are identified by the invite's uri, so two invites with the same uri get the same
        // key.
        return invite.uri;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);
        AppLogger.logLifecycle("onCreateView", BlockedInvitesFragment.class);
        // Update the empty view text.
        ((TextView) view.findViewById(R.id.empty_label)).setText(R.string.no_blocked_invites);

        return view;
    }

    @Override
    final Result<List<ConversationInvites>> createLoader() {
        return Alaska.getMainModel().getBlockedInvites();
    }

    @Override
    final void deleteItems(List items) {
        AppLogger.logGestureEvent("Delete Blocked invites", BlockedInvitesFragment.class);

        // Each flag is set only after its removal call runs, and the toast appears only if at
        // least one call was made.
        boolean removedInvites = false;
        boolean removedMessages = false;
        ArrayList<String> inviteUris = new ArrayList<String>();
        ArrayList<String> messageUris = new ArrayList<String>();
        // Example: one invite holding a ContactInvitation update and an IncomingMessage update
        // adds one uri to each list. That gives two removeInvites calls and one toast. Updates of
        // any other type are skipped.
        for (Object item : items) {
            ConversationInvites invite = (ConversationInvites) item;
            for (ContactUpdate update : invite.updates) {
                if (update.type == ContactUpdate.UpdateType.ContactInvitation) {
                    inviteUris.add(update.userUri);
                } else if (update.type == ContactUpdate.UpdateType.IncomingMessage) {
                    messageUris.add(update.userUri);
                }
            }
        }
        // An empty list is skipped, so InviteHelper is never called with nothing to remove.
        if (!inviteUris.isEmpty()) {
            InviteHelper.removeInvites(inviteUris, ContactUpdate.UpdateType.ContactInvitation);
            removedInvites = true;
        }

        if (!messageUris.isEmpty()) {
            InviteHelper.removeInvites(messageUris, ContactUpdate.UpdateType.IncomingMessage);
            removedMessages = true;
        }

        if (removedInvites || removedMessages) {
            UiUtils.showToast(getActivity(), getString(R.string.update_removed_from_blocked_list), 1);
        }
    }

    @Override
    public final boolean onMenuItemClicked(final MenuItem item, final ArrayList selectedItems) {
        // With nothing selected, the click is reported as not handled and no delete starts.
        if (selectedItems.isEmpty()) {
            return false;
        }

        switch (item.getItemId()) {
            case R.id.contextual_delete:
                // The selection must be stored before start(), because the resolver reads
                // selectedItems when it runs.
                this.selectedItems = selectedItems;
                this.resolver.start();
                return true;
            default:
                return false;
        }
    }
}

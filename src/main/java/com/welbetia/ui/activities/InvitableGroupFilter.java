/*
 * Narrows a group Result to the groups that pass accept, for SelectGroupActivity when the caller
 * sets the filterInviteAllowedGroups extra.
 */
package com.welbetia.ui.activities;

import com.welbetia.async.Result;
import com.welbetia.async.TaskException;
import com.welbetia.calendar.Group;
import com.welbetia.conversation.format.AdFilter;

// Keeps only the groups that invites may be sent to
final class InvitableGroupFilter extends AdFilter {
	final SelectGroupActivity activity;

	InvitableGroupFilter(SelectGroupActivity activity, Result groups) {
		super(groups);
		this.activity = activity;
	}

	@Override
	protected final boolean accept(Object item) throws TaskException {
		Group group = (Group) item;
		// Being an admin or holding the invite flag is enough on its own; items that are not Group
		// instances fail the cast.
		return group.isAdmin || group.canInvite;
	}
}

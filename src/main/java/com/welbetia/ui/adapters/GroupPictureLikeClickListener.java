/*
 * Toggles a like on a group picture when it is clicked. The click hands a Task2 to TaskRunner.run.
 * Its run() looks the picture up by group URI and key, then sends an unlike or a like request
 * through the same model, depending on the conversation's current liked flag.
 */
package com.welbetia.ui.adapters;

import android.view.View;

import com.zennonix.app.Alaska;
import com.zennonix.app.R;
import com.welbetia.calendar.ContactStore;
import com.welbetia.calendar.GroupConversation;
import com.welbetia.calendar.GroupUpdate;
import com.welbetia.async.Task2;
import com.welbetia.async.TaskException;
import com.welbetia.async.TaskRunner;
import com.welbetia.util.TriState;

final class GroupPictureLikeClickListener implements View.OnClickListener {
	final UpdatesAdapter adapter;

	final String groupKey;
	final GroupUpdate update;

	GroupPictureLikeClickListener(UpdatesAdapter outer, GroupUpdate groupUpdate,
			String key) {
		adapter = outer;

		update = groupUpdate;
		groupKey = key;
	}

	@Override
	public final void onClick(View view) {
		TaskRunner.run(new Task2() {
			@Override
			public final boolean run() throws TaskException {
				Alaska.getAppModels();
				GroupConversation groupConversation = Alaska.getBbidModel()
						.getGroupPicture(update.groupUri, groupKey);
				boolean done;
				// MAYBE returns false and sends nothing, because it is not yet known whether the
				// picture exists.
				if (groupConversation.exists == TriState.MAYBE) {
					done = false;
				} else {
					// NO skips both requests but still returns true, the same as YES.
					if (groupConversation.exists == TriState.YES) {
						// liked picks the request. A liked conversation sends an unlike,
						// otherwise a like carrying the group_likes_this_picture text from
						// resources.
						if (groupConversation.liked) {
							Alaska.getAppModels();
							Alaska.getBbidModel().send(
									ContactStore.GroupRequestBuilder
											.createUnlikeRequest(update.groupUri));
						} else {
							Alaska.getAppModels();
							Alaska.getBbidModel().send(
									ContactStore.GroupRequestBuilder
											.createLikeRequest(update.groupUri)
											.withComment(adapter.activity
													.getResources()
													.getString(R.string.group_likes_this_picture)));
						}
					}
					// This is reached for YES and NO alike.
					done = true;
				}
				return done;
			}
		});
	}
}

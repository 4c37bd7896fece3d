package com.welbetia.ui.adapters;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.zennonix.app.Alaska;
import com.zennonix.app.R;
import com.welbetia.calendar.GroupUpdate;
import com.welbetia.async.Task2;
import com.welbetia.async.TaskException;
import com.welbetia.async.TaskRunner;
import com.welbetia.util.ChatLogUtils;
import com.welbetia.util.UiUtils;
import com.welbetia.util.TriState;

final class GroupListClickListener implements View.OnClickListener
{
	final UpdatesAdapter adapter;

	final Context context;
	final String groupKey;
	final GroupUpdate update;

	GroupListClickListener(UpdatesAdapter outer, GroupUpdate groupUpdate,
			String key, Context hostContext)
	{
		adapter = outer;

		update = groupUpdate;
		groupKey = key;
		context = hostContext;
	}

	@Override
	public final void onClick(View view)
	{
		TaskRunner.run(new Task2()
		{
			@Override
			public final boolean run() throws TaskException
			{
				Alaska.getAppModels();
				// The lookup uses update.groupUri, like the picture and like listeners, with the
				// group key captured when the listener was created.
				TriState groupListState = Alaska.getBbidModel()
						.hasGroupList(update.groupUri, groupKey);
				// MAYBE returns false. NO shows a short toast that the list was deleted, YES opens
				// the list, and both return true.
				switch (groupListState)
				{
					case MAYBE:
						return false;
					case NO:
						UiUtils.showToast(adapter.activity, context.getString(R.string.update_list_group_list_was_deleted), Toast.LENGTH_SHORT);
						break;
					case YES:
						ChatLogUtils.openGroupList(context, groupKey, update.groupUri);
						break;
					default:
						break;
				}
				return true;
			}
		});
	}
}

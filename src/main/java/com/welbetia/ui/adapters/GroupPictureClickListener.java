/*
 * Opens a group's picture on click, using the group URI from the captured update and the group key
 * given at construction.
 */
package com.welbetia.ui.adapters;

import android.content.Context;
import android.view.View;

import com.welbetia.calendar.GroupUpdate;
import com.welbetia.util.ChatLogUtils;

final class GroupPictureClickListener implements View.OnClickListener {

    final UpdatesAdapter adapter;
    final Context context;
    final String groupKey;
    final GroupUpdate update;

    GroupPictureClickListener(UpdatesAdapter outer, Context hostContext, String key, GroupUpdate groupUpdate) {
        adapter = outer;
        context = hostContext;
        groupKey = key;
        update = groupUpdate;
    }

    @Override
    public final void onClick(View view) {
        // The argument order here is context, URI, key, unlike the constructor's context, key,
        // update.
        ChatLogUtils.openPicture(context, update.groupUri, groupKey);
    }
}

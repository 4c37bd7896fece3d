/*
 * Lists the user's group chats for the share screen and sends the shared content to the chat
 * tapped, with its group uri and its own uri, then closes the screen. A task started with the view
 * reads the group conversations, and filter rebuilds shown and the adapter, titling each chat with
 * its group's name when the group is known. filter returns false while any group is still MAYBE,
 * and that false becomes the task's result, as a pending list does. The task is stopped when the
 * view goes.
 */
package com.welbetia.ui.share;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zennonix.app.Alaska;
import com.welbetia.async.Task2;
import com.welbetia.async.TaskException;
import com.welbetia.async.TaskRunner;
import com.welbetia.calendar.ContactRecord;
import com.welbetia.calendar.Group;
import com.welbetia.model.ListStore;
import com.welbetia.ui.SearchEditText;
import com.welbetia.util.ShareLauncher;
import com.welbetia.util.TriState;
import com.zennonix.app.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Page of the share screen for choosing one of the user's group chats to share with; the search of
 * the screen filters it by name.
 */
public final class ShareGroupFragment extends Fragment implements SearchEditText.QueryListener {

    /**
     * Every group chat of the last read; shown is the part that matches query, index for index
     * with the adapter rows.
     */
    private final List<ContactRecord> groupChats = new ArrayList<ContactRecord>();
    private final List<ContactRecord> shown = new ArrayList<ContactRecord>();
    private ArrayAdapter<String> adapter;
    private TaskRunner loader;
    private String query = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(inflater.getContext());
        adapter = new ArrayAdapter<String>(inflater.getContext(), android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Activity activity = getActivity();
                if (activity != null && position < shown.size()) {
                    ContactRecord groupChat = shown.get(position);
                    Bundle args = getArguments();
                    ShareLauncher.sendToGroup(activity, ShareLauncher.getShareType(args),
                            ShareLauncher.getShareData(args), groupChat.groupUri, groupChat.uri);
                    activity.finish();
                }
            }
        });
        loader = TaskRunner.run(new Task2() {
            @Override
            public boolean run() throws TaskException {
                ListStore.ListResult<ContactRecord> result = Alaska.getBbidModel().getGroupConversations();
                // Pending list: false, and groupChats stays as it was.
                if (result.isPending()) {
                    return false;
                }
                groupChats.clear();
                groupChats.addAll(result.get());
                // The task's result is filter's: true once every group is known, or when there is
                // no adapter yet.
                return filter();
            }
        });
        return list;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (loader != null) {
            loader.stop();
        }
    }

    @Override
    public void onQueryChanged(String query) {
        // A null query counts as empty; lowercase so the match in filter ignores case.
        this.query = query == null ? "" : query.toLowerCase();
        filter();
    }

    /** The group's name and the chat's title or name, or the chat's alone while its group is not known. */
    private static String titleOf(ContactRecord groupChat, Group group) {
        // A chat with an empty title goes by its name.
        String chat = groupChat.title.isEmpty() ? groupChat.name : groupChat.title;
        // A group that exists gives the chats_group_chat_item_title string filled with the group's
        // name and the chat; a group that does not exist or is still MAYBE gives the chat alone.
        return group.exists == TriState.YES ? Alaska.getInstance().getString(R.string.chats_group_chat_item_title, group.name, chat) : chat;
    }

    /** Lists the group chats whose title matches the query; false while a group is still asked of the core. */
    private boolean filter() {
        if (adapter == null) {
            // No adapter yet: nothing is listed, and the pass counts as done.
            return true;
        }
        boolean known = true;
        shown.clear();
        adapter.clear();
        for (ContactRecord groupChat : groupChats) {
            Group group = Alaska.getBbidModel().getGroup(groupChat.groupUri);
            // One MAYBE group makes the whole pass false: groups YES, MAYBE, NO give false. The
            // chat is still listed, under its own title.
            known &= group.exists != TriState.MAYBE;
            String title = titleOf(groupChat, group);
            // The match runs on the whole title, group name included, so a query matching a
            // group's name lists all of its chats.
            if (query.isEmpty() || title.toLowerCase().contains(query)) {
                shown.add(groupChat);
                adapter.add(title);
            }
        }
        adapter.notifyDataSetChanged();
        return known;
    }
}

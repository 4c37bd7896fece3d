/*
 * Lists the user's one-to-one chats for the share screen and sends the shared content to the chat
 * tapped, then closes the screen. A task started with the view reads the main model's
 * conversations and keeps those that are not groups; filter then rebuilds shown and the adapter
 * from them with the current lowercase query. shown and the adapter rows are filled in the same
 * order, so a tapped position picks its chat from shown. The task is stopped when the view goes.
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
import com.welbetia.conversation.format.MessageFormatter;
import com.welbetia.model.Conversation;
import com.welbetia.model.ListStore;
import com.welbetia.ui.SearchEditText;
import com.welbetia.util.ShareLauncher;

import java.util.ArrayList;
import java.util.List;

/**
 * Page of the share screen for choosing one of the user's chats to share with; the search of the
 * screen filters it by name.
 */
public final class ShareConversationFragment extends Fragment implements SearchEditText.QueryListener {

    /**
     * Every non-group chat of the last read; shown is the part that matches query, index for index
     * with the adapter rows.
     */
    private final List<Conversation> conversations = new ArrayList<Conversation>();
    private final List<Conversation> shown = new ArrayList<Conversation>();
    private ArrayAdapter<String> adapter;
    private TaskRunner loader;
    /**
     * Always lowercase; empty lists every chat.
     */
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
                    Bundle args = getArguments();
                    ShareLauncher.sendToConversation(activity, ShareLauncher.getShareType(args),
                            ShareLauncher.getShareData(args), shown.get(position));
                    // The screen closes once the content was sent to the chosen chat.
                    activity.finish();
                }
            }
        });
        loader = TaskRunner.run(new Task2() {
            @Override
            public boolean run() throws TaskException {
                ListStore.ListResult<Conversation> result = Alaska.getMainModel().getConversations();
                // While the model's list is pending the task returns false and leaves
                // conversations as they were; true once the list was read and shown.
                if (result.isPending()) {
                    return false;
                }
                // Cleared first, so a later read does not list a chat twice.
                conversations.clear();
                for (Conversation conversation : result.get()) {
                    if (!conversation.isGroup) {
                        conversations.add(conversation);
                    }
                }
                filter();
                return true;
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
        // A null query counts as empty; lowercasing here and the title in filter makes the match
        // ignore case, so "Ann" finds "Joanna".
        this.query = query == null ? "" : query.toLowerCase();
        filter();
    }

    /**
     * The subject, unless it is empty and the chat has participants; then the display name of the
     * first participant.
     */
    private static String titleOf(Conversation conversation) {
        if (!conversation.subject.isEmpty() || conversation.participants.isEmpty()) {
            return conversation.subject;
        }
        return MessageFormatter.rawDisplayName(Alaska.getMainModel().getContact(conversation.participants.get(0)));
    }

    private void filter() {
        // Before onCreateView there is no adapter, so nothing is listed; the chats already read
        // show on the next call.
        if (adapter == null) {
            return;
        }
        shown.clear();
        adapter.clear();
        for (Conversation conversation : conversations) {
            String title = titleOf(conversation);
            if (query.isEmpty() || title.toLowerCase().contains(query)) {
                shown.add(conversation);
                adapter.add(title);
            }
        }
        adapter.notifyDataSetChanged();
    }
}

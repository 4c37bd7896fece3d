/*
 * Lists the conversations that match the text typed into a search field and opens the one tapped.
 * Each change to the field stores the text in query and restarts searchTask, and onResume and
 * onPause start and stop the task. When it runs, the task filters the store's conversations
 * through matches, which compares against title, and then refills results and the adapter in the
 * same order. The click handler relies on that order to turn a list position back into a
 * conversation, which it opens in ConversationActivity by its uri.
 */
package com.welbetia.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.welbetia.analytics.AnalyticsTracker;
import com.welbetia.async.BackgroundTask;
import com.welbetia.async.TaskException;
import com.welbetia.bali.ui.main.base.BaseActivity;
import com.welbetia.conversation.format.MessageFormatter;
import com.welbetia.model.Conversation;
import com.welbetia.model.DataStore;
import com.zennonix.app.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The chat list's search: the conversations whose title, as the chat list shows it, holds the
 * typed text (all of them while nothing is typed), kept up to date with the store; choosing one
 * opens it.
 */
public final class InAppSearchActivity extends BaseActivity {

    /**
     * Both are set by the inject call in onCreate, so they are null before it runs.
     */
    DataStore repository;
    AnalyticsTracker analytics;

    /**
     * Parallel to the adapter's titles: index i here is the conversation shown at list position i.
     */
    private final List<Conversation> results = new ArrayList<Conversation>();
    private ArrayAdapter<String> adapter;
    /**
     * Starts empty, so the first run lists every conversation.
     */
    private String query = "";

    private final BackgroundTask searchTask = new BackgroundTask() {
        @Override
        protected void run() throws TaskException {
            // query is read when the task runs, so a new query takes effect only after the task
            // restarts.
            List<Conversation> found = matches(repository.getConversations().get(), query);
            results.clear();
            results.addAll(found);
            List<String> titles = new ArrayList<String>();
            for (Conversation conversation : found) {
                titles.add(title(conversation));
            }
            // The adapter is refilled after results, in the same order, so the positions match
            // again.
            adapter.clear();
            adapter.addAll(titles);
        }
    };

    /**
     * The conversations whose title holds the text, ignoring case; all of them for empty text.
     */
    List<Conversation> matches(List<Conversation> conversations, String text) {
        List<Conversation> found = new ArrayList<Conversation>();
        // Null counts as empty text. Trimming and lowercasing turn "  Ann " into "ann", which
        // matches the title "Joanna".
        String needle = text == null ? "" : text.trim().toLowerCase(Locale.getDefault());
        for (Conversation conversation : conversations) {
            if (needle.isEmpty() || title(conversation).toLowerCase(Locale.getDefault()).contains(needle)) {
                found.add(conversation);
            }
        }
        return found;
    }

    /**
     * The chat's title as the chat list (ChatsFragmentListAdapter) builds it: its summary text, else
     * its participants' names; a chat (not a group's) with no participant is the empty chat.
     */
    String title(Conversation conversation) {
        if (!TextUtils.isEmpty(conversation.summaryText)) {
            return conversation.summaryText;
        }
        // A group with no participants and no summary falls through and gets an empty title.
        if (conversation.participants.isEmpty() && !conversation.isGroup) {
            return getString(R.string.chats_empty_chat);
        }
        StringBuilder title = new StringBuilder();
        for (int i = 0; i < conversation.participants.size(); i++) {
            String name = MessageFormatter.rawDisplayName(repository.getContact(conversation.participants.get(i)));
            // The separator goes only before a non-empty name after the first, so the names "A",
            // "" and "C" give "A, C".
            if (i > 0 && !TextUtils.isEmpty(name)) {
                title.append(", ");
            }
            title.append(name);
        }
        return title.toString();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before anything that reads repository.
        getComponent3().inject(this);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        EditText searchField = new EditText(this);
        searchField.setSingleLine(true);
        ListView list = new ListView(this);
        layout.addView(searchField, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Zero height with weight 1 makes the list fill the space below the search field.
        layout.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(layout);

        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Conversation conversation = results.get(position);
                // A conversation without a uri is ignored when tapped.
                if (!TextUtils.isEmpty(conversation.uri)) {
                    Intent intent = new Intent(InAppSearchActivity.this, ConversationActivity.class);
                    intent.putExtra("conversation_uri", conversation.uri);
                    startActivity(intent);
                }
            }
        });
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                query = s.toString();
                // Stopping first makes the new query replace any run still using the old text.
                searchTask.stop();
                searchTask.start();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume runs the search again with the current query.
        searchTask.start();
    }

    @Override
    public void onPause() {
        searchTask.stop();
        super.onPause();
    }
}

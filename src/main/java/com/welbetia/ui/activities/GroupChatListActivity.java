/*
 * Lists the conversations of one group and either opens the chosen one or returns it to the caller
 * as an activity result. onCreate builds an adapter over the group model's conversations for the
 * group uri and wraps it in a member list adapter. It also attaches a contextual menu handler so
 * that a selected conversation can be deleted. The toolbar observer and the adapter start in
 * onResume, stop in onPause and are released in onDestroy.
 */
package com.welbetia.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.async.TaskException;
import com.welbetia.bali.ui.main.base.GroupUriActivity;
import com.welbetia.bali.ui.main.groups.GroupsMainToolbar;
import com.welbetia.calendar.ContactRecord;
import com.welbetia.calendar.ContactStore;
import com.welbetia.model.Message2;
import com.welbetia.model.DataStore;
import com.welbetia.conversation.format.MessageFormatter;
import com.welbetia.ui.BaseListAdapter;
import com.welbetia.ui.ContextualMenuHandler;
import com.welbetia.ui.InlineImageTextView;
import com.welbetia.ui.MemberListAdapter;
import com.welbetia.util.ChatLogUtils;
import com.welbetia.util.TimeFormatter;
import com.welbetia.util.UiUtils;

import java.util.ArrayList;

public class GroupChatListActivity extends GroupUriActivity implements ContextualMenuHandler.ActionCallback<ContactRecord> {
    /**
     * Resolved once when the class loads and used for deletion, clearing drafts and the admin
     * check in isEnabled.
     */
    private static final ContactStore GROUP_MODEL = Alaska.getBbidModel();

    private MemberListAdapter listAdapter;

    private Context context;

    /**
     * True when the caller set extra_for_result, read in onCreate.
     */
    private boolean forResult;

    private BaseListAdapter<ContactRecord, String> chatsAdapter;

    private GroupsMainToolbar toolbar;

    private ContextualMenuHandler<ContactRecord> menuHandler;

    @Override
    public final String itemKey(ContactRecord item) {
        return null;
    }

    @Override
    public final void onItemClicked(ContactRecord contactRecord) {
        // Normal mode opens the conversation in a new screen, passing both the conversation uri
        // and the group uri.
        if (!this.forResult) {
            Intent intent = new Intent(this, GroupConversationActivity.class);
            intent.putExtra("groupConversationUri", contactRecord.uri);
            intent.putExtra("groupUri", this.groupUri);
            startActivity(intent);
            return;
        }
        // Result mode reuses the launching intent, so any extras it arrived with are returned
        // alongside the two uris.
        Intent resultIntent = getIntent();
        resultIntent.putExtra("groupConversationUri", contactRecord.uri);
        resultIntent.putExtra("groupUri", this.groupUri);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    @Override
    public final boolean onMenuItemClicked(MenuItem menuItem, ArrayList<ContactRecord> arrayList) {
        AppLogger.logGestureEvent("ActionMode delete chat item Clicked", GroupChatListActivity.class);
        // Only the first selected chat is deleted; an empty selection returns false and sends
        // nothing.
        if (arrayList.size() > 0) {
            ContactRecord contactRecord = arrayList.get(0);
            GROUP_MODEL.send(ContactStore.GroupRequestBuilder.deleteConversation(contactRecord.uri));
            this.chatsAdapter.notifyDataSetChanged();
            // After the delete request, the saved draft for that conversation is overwritten with
            // an empty string.
            GROUP_MODEL.saveDraft(contactRecord.uri, "");
            return true;
        }
        return false;
    }

    @Override
    public final void populateMenu(ActionMode actionMode, Menu menu, ArrayList<ContactRecord> arrayList) {
        // With nothing selected the menu is left as it is; otherwise it is replaced by the action
        // mode menu.
        if (arrayList.size() > 0) {
            menu.clear();
            actionMode.getMenuInflater().inflate(R.menu.actionmode_group_chat_list, menu);
            ContactRecord contactRecord = arrayList.get(0);
            // A null or empty-titled first item keeps the existing header title.
            if (contactRecord == null || contactRecord.title.isEmpty()) {
                return;
            }
            this.menuHandler.setHeaderTitle(contactRecord.title);
        }
    }

    @Override // android.app.Activity
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.group_chatlist_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override // android.app.Activity
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.group_chatlist_menu_start_chat:
                ChatLogUtils.startChat(this, this.groupUri);
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override // android.app.Activity
    public void onCreate(Bundle savedInstanceState) {
        // The base context is captured before super.onCreate and later used for previews and dates
        // in bindView.
        this.context = getBaseContext();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_chats);
        this.forResult = getIntent().getBooleanExtra("extra_for_result", false);
        this.toolbar = (GroupsMainToolbar) findViewById(R.id.main_toolbar);
        setToolbarTitle(this.toolbar, "");
        this.toolbar.setup(this.groupUri);
        ListView listView = (ListView) findViewById(R.id.groupChatslist);
        // Each row is keyed by its conversation uri in getItemKey below.
        this.chatsAdapter = new BaseListAdapter<ContactRecord, String>(Alaska.getBbidModel().getGroupConversations(this.groupUri)) {

            final class ViewHolder {

                InlineImageTextView title;

                InlineImageTextView message;

                TextView date;
            }

            @Override
            protected final String getItemKey(ContactRecord contactRecord) {
                return contactRecord.uri;
            }

            @Override
            public final void bindView(View view, ContactRecord contactRecord) throws TaskException {
                ViewHolder viewHolder = (ViewHolder) view.getTag();
                // The default conversation shows the group's name instead of its own title.
                viewHolder.title.setText(contactRecord.isDefault ? Alaska.getBbidModel().getGroup(GroupChatListActivity.this.groupUri).name : contactRecord.title);
                // The last message is found by the final path segment of the conversation uri plus
                // lastMessageId, parsed with Long.parseLong. For example "42" gives 42, and a
                // non-numeric id throws NumberFormatException.
                Message2 lastMessage = Alaska.getBbidModel().getMessage(DataStore.messageKey(MessageFormatter.lastPathSegment(contactRecord.uri), Long.parseLong(contactRecord.lastMessageId)));
                viewHolder.message.setText(ChatLogUtils.getMessagePreview(GroupChatListActivity.this.context, lastMessage, contactRecord.lastMessageText));
                // Style 0 is Typeface.NORMAL, so the preview is always drawn unbolded.
                viewHolder.message.setTypeface(null, 0);
                // A time of zero or less shows an empty date.
                if (contactRecord.lastActivityTime > 0L) {
                    viewHolder.date.setText(TimeFormatter.format(GroupChatListActivity.this.context, contactRecord.lastActivityTime));
                } else {
                    viewHolder.date.setText("");
                }
            }

            @Override
            public final View newView(int i, View view, ViewGroup viewGroup) {
                // The row's views are looked up once here and kept in a holder set as the view
                // tag, which bindView reads back.
                View inflate = LayoutInflater.from(GroupChatListActivity.this).inflate(R.layout.list_item_group_chat, viewGroup, false);
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.title = (InlineImageTextView) inflate.findViewById(R.id.group_chat_title);
                viewHolder.message = (InlineImageTextView) inflate.findViewById(R.id.group_chat_message);
                viewHolder.date = (TextView) inflate.findViewById(R.id.group_chat_date);
                inflate.setTag(viewHolder);
                return inflate;
            }

            @Override
            public final boolean isEnabled(int position) {
                // While selecting chats for deletion, chats that may not be deleted stay disabled
                if (GroupChatListActivity.this.menuHandler != null && GroupChatListActivity.this.menuHandler.isInActionMode()
                        && (!GroupChatListActivity.GROUP_MODEL.getGroup(GroupChatListActivity.this.groupUri).isAdmin
                        || !((ContactRecord) GroupChatListActivity.this.chatsAdapter.getItem(position)).isDeletable)) {
                    return false;
                }
                // Outside action mode, or for an admin on a deletable chat, the base adapter
                // decides.
                return super.isEnabled(position);
            }
        };
        // The lifecycle methods below resume, pause and dispose this wrapping adapter.
        this.listAdapter = new MemberListAdapter(this, this.chatsAdapter);
        this.listAdapter.mode = 3;
        listView.setAdapter(this.listAdapter);
        // Until this line runs, menuHandler is null, a case isEnabled checks for.
        this.menuHandler = new ContextualMenuHandler<>(this, this, listView, R.id.main_toolbar);
    }

    @Override // android.app.Activity
    protected void onResume() {
        super.onResume();
        // Observation and adapter updates run only while the screen is in the foreground; onPause
        // stops both.
        this.toolbar.observer.start();
        this.listAdapter.resume();
    }

    @Override // android.app.Activity
    protected void onPause() {
        this.toolbar.observer.stop();
        super.onPause();
        this.listAdapter.pause();
        // Any open selection is ended so the action mode does not outlive the paused screen.
        this.menuHandler.finishActionMode();
    }

    @Override // android.app.Activity
    public void onDestroy() {
        // Both are released and then set to null, and the null checks skip any field that was
        // never assigned.
        if (this.listAdapter != null) {
            this.listAdapter.dispose();
            this.listAdapter = null;
        }
        if (this.toolbar != null) {
            this.toolbar.release();
            this.toolbar = null;
        }
        this.menuHandler.release();
        super.onDestroy();
    }
}

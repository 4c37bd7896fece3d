/*
 * Shows a conversation's participant avatars in a toolbar whose child views are looked up once
 * inflation finishes. A caller sets conversationUri, and both loaders read it whenever they
 * compute. The conversation loader fetches the conversation from the main model, and
 * conversationPictures turns the conversation's group members into contacts. avatarRefresher ties
 * the two together: when the conversation exists, it hands the contact list to the avatar view.
 * That view field stays null until onFinishInflate runs, so the task checks it before use.
 */
package com.welbetia.bali.ui.main.bbmds;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.zennonix.app.Alaska;
import com.zennonix.app.R;
import com.welbetia.async.BackgroundTask;
import com.welbetia.async.Loader;
import com.welbetia.async.TaskException;
import com.welbetia.model.Contact2;
import com.welbetia.model.DataStore;
import com.welbetia.model.Conversation;
import com.welbetia.model.GroupMember;
import com.welbetia.model.GroupMembersQuery;
import com.welbetia.conversation.format.CachedLoader;
import com.welbetia.ui.MultiAvatarView;
import com.welbetia.util.ObservableValue;
import com.welbetia.util.TriState;

import id.delta.ui.primary.PrimaryToolbar;

import java.util.ArrayList;
import java.util.List;

/**
 * Toolbar showing a conversation's member avatars and a picture count.
 */
public final class ConversationPictureViewerToolbar extends PrimaryToolbar {

    /**
     * Found by id in onFinishInflate; it is null before then, or if the layout has no
     * conversation_icon view.
     */
    public MultiAvatarView conversationIcon;
    /**
     * Looked up in onFinishInflate, but this class never sets its text; callers fill it in.
     */
    public TextView pictureCount;
    /**
     * Starts as an empty string, which makes the conversation loader return null instead of
     * querying the model.
     */
    public ObservableValue<String> conversationUri = new ObservableValue<String>("");

    public ConversationPictureViewerToolbar(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }
    public ConversationPictureViewerToolbar(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }
    public ConversationPictureViewerToolbar(final Context context) {
        super(context);
    }

    /**
     * @param conversation uri of the conversation whose member avatars are shown
     */
    public final void setConversationUri(final String conversation){
        this.conversationUri.set(conversation);
    }

    public final Loader<Conversation> conversation = new Loader<Conversation>() {
        @Override
        protected Conversation compute() throws TaskException {
            // An empty or unset uri returns null at once, and avatarRefresher treats that as
            // nothing to show.
            if(!TextUtils.isEmpty(ConversationPictureViewerToolbar.this.conversationUri.get())){
                return Alaska.getMainModel().getConversation(ConversationPictureViewerToolbar.this.conversationUri.get());
            }
            return null;
        }
    };

    public final CachedLoader<Contact2> conversationPictures = new CachedLoader<Contact2>() {
        @Override
        protected List<Contact2> compute() throws TaskException {
            // Resolves each group member's user uri to a Contact2 and keeps it only when isContact
            // is set. For example, members A and B who are both contacts give [A, B]; if B is not
            // a contact, the result is empty rather than [A].
            final GroupMembersQuery membersQuery = new GroupMembersQuery();
            membersQuery.setConversationUri(ConversationPictureViewerToolbar.this.conversationUri.get());
            // A null or empty member list skips the loop and gives an empty contact list.
            final List<GroupMember> result = Alaska.getMainModel().getGroupMembers(membersQuery).get();
            final List<Contact2> contacts = new ArrayList<>();

            boolean containsNonContacts = false;

            if(null != result && !result.isEmpty()) {
                final DataStore bbmds = Alaska.getMainModel();
                for(final GroupMember groupMember : result) {
                    final Contact2 contact = bbmds.getContact(groupMember.userUri);
                    if(contact.isContact) {
                        contacts.add(contact);
                    } else {
                        containsNonContacts = true;
                    }
                }
            }

            // Show no icons at all if any member of the conversation is not a contact.
            if(containsNonContacts) {
                contacts.clear();
            }

            return contacts;
        }
    };

    public final BackgroundTask avatarRefresher = new BackgroundTask((byte) 0) {
        @Override
        protected void run() {
            // The conversation is read first, and member contacts are fetched only when it exists
            // with TriState.YES. A missing or unknown conversation leaves the current avatars as
            // they are.
            final Conversation conversation = ConversationPictureViewerToolbar.this.conversation.get();
            if(conversation != null && conversation.exists == TriState.YES){
                final List<Contact2> result = ConversationPictureViewerToolbar.this.conversationPictures
                        .get();
                // Guards against a run before inflation finished, while the view field is still
                // null.
                if (conversationIcon != null) {
                    conversationIcon.setContent(result);
                }
            }
        }
    };

    @Override
    protected final void onFinishInflate() {
        super.onFinishInflate();
        // The public view fields are filled once the XML children are attached; an id missing from
        // the layout leaves its field null.
        conversationIcon = (MultiAvatarView) findViewById(R.id.conversation_icon);
        pictureCount = (TextView) findViewById(R.id.actionbar_picture_count);
    }
}

/*
 * Finds the eight child views of a chat row by resource id and stores each in the matching field
 * of a ChatsFragmentListAdapter.ViewHolder, then clears them again. The constructor does all the
 * lookups against the row's inflated layout. unbind nulls every field and then the target itself,
 * so a binding can be undone only once.
 */
package com.welbetia.ui.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;

import com.zennonix.app.R;
import com.welbetia.ui.InlineImageTextView;
import com.welbetia.ui.MultiAvatarView;
import com.welbetia.ui.views.BadgeTextView;

public class ChatsFragmentListAdapter$ViewHolder_ViewBinding<T extends ChatsFragmentListAdapter.ViewHolder> implements Unbinder {
    protected T target;

    /**
     * Each lookup is a required one. A missing id, or a view of a different class, makes the
     * library throw, and the quoted field name appears in the message. A layout without any one of
     * these ids therefore cannot be bound at all.
     */
    public ChatsFragmentListAdapter$ViewHolder_ViewBinding(T t, View view) {
        this.target = t;
        t.chatPhoto = butterknife.internal.Utils.findRequiredViewAsType(view, R.id.chat_photo, "field 'chatPhoto'", MultiAvatarView.class);
        t.chatTitle = butterknife.internal.Utils.findRequiredViewAsType(view, R.id.chat_title, "field 'chatTitle'", InlineImageTextView.class);
        t.chatMessage = butterknife.internal.Utils.findRequiredViewAsType(view, R.id.chat_message, "field 'chatMessage'", InlineImageTextView.class);
        t.muteIcon = butterknife.internal.Utils.findRequiredViewAsType(view, R.id.mute_chat_icon, "field 'muteIcon'", ImageView.class);
        t.chatDate = butterknife.internal.Utils.findRequiredViewAsType(view, R.id.chat_date, "field 'chatDate'", TextView.class);
        t.inCallIcon = butterknife.internal.Utils.findRequiredViewAsType(view, R.id.is_in_call_icon, "field 'inCallIcon'", ImageView.class);
        t.inCallProgress = butterknife.internal.Utils.findRequiredViewAsType(view, R.id.in_call_progress_chats_tab, "field 'inCallProgress'", ProgressBar.class);
        t.unreadMessageBadge = butterknife.internal.Utils.findRequiredViewAsType(view, R.id.badge_unread_messages, "field 'unreadMessageBadge'", BadgeTextView.class);
    }

    @Override
    public final void unbind() {
        T t = this.target;
        // The first call ends by nulling target, so any later call on the same binding stops here
        // with an IllegalStateException and leaves the holder's fields untouched.
        if (t == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        t.chatPhoto = null;
        t.chatTitle = null;
        t.chatMessage = null;
        t.muteIcon = null;
        t.chatDate = null;
        t.inCallIcon = null;
        t.inCallProgress = null;
        t.unreadMessageBadge = null;
        this.target = null;
    }
}

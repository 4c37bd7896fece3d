/*
 * Builds a chat bubble with a context line from new_chat_bubble_message_with_context: a main
 * bubble layout, a block marker, a context label with a photo, a user name and four action
 * buttons. The constructor inflates the layout, binds it through ButterKnife, then sets the
 * typeface of the name. Everything else is left to callers through the getters.
 */
package com.welbetia.messages.view;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import butterknife.BindView;
import butterknife.BindViews;
import butterknife.ButterKnife;

import com.zennonix.app.R;
import com.welbetia.ui.LinkifyTextView;
import com.welbetia.ui.RoundEdgeAvatarView;

import java.util.List;

public class BBMTextWithContextView extends FrameLayout {

    @BindView(R.id.chat_bubble_main_layout)
    View chatBubbleMainLayout;

    /**
     * Filled as one list in id order, so index 0 holds id_action_btn1 and index 3 holds
     * id_action_btn4.
     */
    @BindViews({R.id.id_action_btn1, R.id.id_action_btn2, R.id.id_action_btn3, R.id.id_action_btn4})
    List<Button> actionButtons;

    @BindView(R.id.message_block_marker)
    View messageBlockMarker;

    @BindView(R.id.message_context_label)
    LinkifyTextView messageContextLabel;

    @BindView(R.id.message_context_photo)
    RoundEdgeAvatarView messageContextPhoto;

    @BindView(R.id.username)
    LinkifyTextView userName;

    public BBMTextWithContextView(Context context) {
        this(context, (byte) 0);
    }

    private BBMTextWithContextView(Context context, byte b) {
        this(context, (char) 0);
    }

    private BBMTextWithContextView(Context context, char c) {
        super(context, null, 0);
        LayoutInflater.from(getContext()).inflate(R.layout.new_chat_bubble_message_with_context, this);
        ButterKnife.bind(this);
        // Runs after bind because userName is null until then. The medium weight comes from the
        // sans-serif-medium family name, not from the style flag, which stays NORMAL.
        this.userName.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    }

    public RoundEdgeAvatarView getMessageContextPhoto() {
        return this.messageContextPhoto;
    }

    public LinkifyTextView getMessageContextLabel() {
        return this.messageContextLabel;
    }

    public LinkifyTextView getUserName() {
        return this.userName;
    }

    public View getChatBubbleMainLayout() {
        return this.chatBubbleMainLayout;
    }

    public View getMessageBlockMarker() {
        return this.messageBlockMarker;
    }

    public List<Button> getActionButtons() {
        return this.actionButtons;
    }
}

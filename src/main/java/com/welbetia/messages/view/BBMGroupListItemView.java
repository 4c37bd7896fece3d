/*
 * A list-item chat bubble that inflates its layout into itself and lets callers reach the title,
 * subtitle, date, comment and two container views through getters. ButterKnife.bind fills the
 * fields, so the inflated layout must hold each id with a compatible view type, or construction
 * throws.
 */
package com.welbetia.messages.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zennonix.app.R;
import com.welbetia.ui.InlineImageTextView;

public class BBMGroupListItemView extends FrameLayout {
    @BindView(R.id.list_item_title)
    TextView title;
    @BindView(R.id.list_item_subtitle)
    TextView subTitle;
    @BindView(R.id.view_list_item)
    TextView viewListItem;
    @BindView(R.id.message_date)
    TextView messageDate;
    @BindView(R.id.list_deleted_container)
    LinearLayout listDeletedContainer;
    @BindView(R.id.list_item_container)
    LinearLayout listItemContainer;
    @BindView(R.id.chat_update_bubble_comment_textview)
    InlineImageTextView commentView;

    /**
     * Getter names differ from field names: getListItemTitle returns title and getListItemSubTitle
     * returns subTitle.
     */
    public TextView getViewListItem() {
        return viewListItem;
    }

    public TextView getListItemSubTitle() {
        return subTitle;
    }

    public TextView getListItemTitle() {
        return title;
    }

    public TextView getMessageDate() {
        return messageDate;
    }

    public LinearLayout getListDeletedContainer() {
        return listDeletedContainer;
    }

    public LinearLayout getListItemContainer() {
        return listItemContainer;
    }

    public InlineImageTextView getCommentView() {
        return commentView;
    }

    public BBMGroupListItemView(Context context) {
        super(context, null, 0);
        // The layout has to be inflated into this view before bind can find the child ids.
        LayoutInflater.from(getContext()).inflate(R.layout.new_chat_bubble_list_item, this);
        ButterKnife.bind(this);
    }
}

/*
 * A list-comment view that inflates its layout into itself and gives access to the linkified
 * comment text and its container. ButterKnife.bind fills both fields after inflation, so the
 * layout must contain both ids.
 */
package com.welbetia.messages.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zennonix.app.R;
import com.welbetia.ui.LinkifyTextView;

public class BBMListCommentView extends FrameLayout {
    @BindView(R.id.list_comment_content)
    LinkifyTextView listCommentContent;
    @BindView(R.id.list_comment_container)
    LinearLayout listCommentContainer;

    public LinkifyTextView getListCommentContent() {
        return listCommentContent;
    }

    public LinearLayout getListCommentContainer() {
        return listCommentContainer;
    }

    public BBMListCommentView(Context context) {
        super(context, null, 0);
        // Inflate first, because bind searches this view's children.
        LayoutInflater.from(getContext()).inflate(R.layout.new_list_comment_layout, this);
        ButterKnife.bind(this);
    }
}

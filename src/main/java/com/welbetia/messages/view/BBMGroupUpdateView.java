/*
 * An update bubble that inflates its own layout and exposes the comment, subtitle, image, subject,
 * upper and lower layouts, subject layout and a divider through getters. ButterKnife.bind fills
 * these fields from the inflated tree, so every @BindView id must be present there with a matching
 * type.
 */
package com.welbetia.messages.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zennonix.app.R;
import com.welbetia.ui.InlineImageTextView;

public class BBMGroupUpdateView extends FrameLayout {
    @BindView(R.id.chat_update_bubble_comment_textview)
    InlineImageTextView comment;
    @BindView(R.id.chat_update_bubble_subtitle)
    InlineImageTextView subtitle;
    @BindView(R.id.chat_update_bubble_imageView)
    ImageView image;
    @BindView(R.id.chat_update_bubble_subject)
    TextView subject;
    /**
     * The fields upperLayout and lowerLayout are bound to ids ending in upper_layer and
     * lower_layer. Renaming either side means updating the binding class to match.
     */
    @BindView(R.id.chat_update_bubble_upper_layer)
    LinearLayout upperLayout;
    @BindView(R.id.chat_update_bubble_lower_layer)
    LinearLayout lowerLayout;
    @BindView(R.id.chat_update_bubble_subject_layout)
    LinearLayout subjectLayout;
    @BindView(R.id.message_body_divider)
    ImageView divider;

    public InlineImageTextView getComment() {
        return comment;
    }

    public InlineImageTextView getSubtitle() {
        return subtitle;
    }

    public ImageView getImage() {
        return image;
    }

    public TextView getSubject() {
        return subject;
    }

    public LinearLayout getUpperLayout() {
        return upperLayout;
    }

    public LinearLayout getLowerLayout() {
        return lowerLayout;
    }

    public ImageView getDivider() {
        return divider;
    }

    public LinearLayout getSubjectLayout() {
        return subjectLayout;
    }

    public BBMGroupUpdateView(Context context) {
        super(context, null, 0);
        // bind runs after inflation because it looks up ids among this view's children.
        LayoutInflater.from(getContext()).inflate(R.layout.new_chat_bubble_update, this);
        ButterKnife.bind(this);
    }
}

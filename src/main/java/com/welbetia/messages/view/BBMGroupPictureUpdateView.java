/*
 * A group picture-update bubble that inflates its layout into itself and exposes the image, the
 * linkified text and the date views. ButterKnife.bind sets the three fields after inflation, and
 * they stay non-null until the binding is unbound.
 */
package com.welbetia.messages.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zennonix.app.R;
import com.welbetia.ui.LinkifyTextView;
import com.welbetia.ui.RoundedObservingImageView;

public class BBMGroupPictureUpdateView extends FrameLayout {
    @BindView(R.id.image)
    RoundedObservingImageView image;
    @BindView(R.id.content_info)
    LinkifyTextView contentInfo;
    @BindView(R.id.message_date)
    TextView messageDate;

    public RoundedObservingImageView getImage() {
        return image;
    }

    public LinkifyTextView getContentInfo() {
        return contentInfo;
    }

    public TextView getMessageDate() {
        return messageDate;
    }

    public BBMGroupPictureUpdateView(Context context) {
        super(context, null, 0);
        // Passing this as the root attaches the inflated views as children, which bind then
        // searches.
        LayoutInflater.from(context).inflate(R.layout.new_group_picture_update_layout, this);
        ButterKnife.bind(this);
    }
}

/*
 * Builds a LinearLayout row from new_tpa_layout that holds a LinkifyTextView for the content and
 * an ImageView icon; both are bound by ButterKnife in the constructor and exposed through getters.
 */
package com.welbetia.messages.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zennonix.app.R;
import com.welbetia.ui.LinkifyTextView;

public class BBMTPAView extends LinearLayout {

    @BindView(R.id.tpa_content)
    LinkifyTextView tpaContent;

    @BindView(R.id.tpa_icon)
    ImageView tpaIcon;

    public BBMTPAView(Context context) {
        this(context, (byte) 0);
    }

    private BBMTPAView(Context context, byte b) {
        this(context, (char) 0);
    }

    /**
     * Runs for every instance. super gets null attributes and default style 0, then the layout is
     * inflated into this view before bind so that the ids can be found.
     */
    private BBMTPAView(Context context, char c) {
        super(context, null, 0);
        LayoutInflater.from(getContext()).inflate(R.layout.new_tpa_layout, this);
        ButterKnife.bind(this);
    }

    public LinkifyTextView getTpaContent() {
        return this.tpaContent;
    }

    public ImageView getTpaIcon() {
        return this.tpaIcon;
    }
}

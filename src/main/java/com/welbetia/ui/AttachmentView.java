/*
 * Shows one attached media item with an optional thumbnail, two optional text lines and a cancel
 * button. The constructor inflates the layout and hides the thumbnail and both texts. Each part
 * becomes visible only when a caller sets its text or asks for the thumbnail. Cancel clicks go to
 * whatever listener the owner supplies.
 */
package com.welbetia.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zennonix.app.R;

/**
 * A view for a media attachment with a thumbnail, a primary and a secondary text and a cancel button.
 */
public final class AttachmentView extends BaseAttachmentView {

    /**
     * This field and thumbnailView are package-private, so other classes in this package can reach
     * them directly.
     */
    final TextView primaryTextView;
    private final TextView secondaryTextView;
    final ObservingImageView thumbnailView;
    private final ImageButton cancelButton;

    public AttachmentView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_attachment, this, true);
        thumbnailView = (ObservingImageView) findViewById(R.id.attach_image);
        // Hidden from the start, so an attachment with no preview takes no space for one.
        thumbnailView.setVisibility(GONE);
        primaryTextView = (TextView) findViewById(R.id.attach_primary_text);
        primaryTextView.setVisibility(GONE);
        secondaryTextView = (TextView) findViewById(R.id.attach_secondary_text);
        secondaryTextView.setVisibility(GONE);
        cancelButton = (ImageButton) findViewById(R.id.attach_cancel);
    }

    public final void setPrimaryText(String text) {
        primaryTextView.setVisibility(VISIBLE);
        primaryTextView.setText(text);
    }

    public final void setSecondaryText(String text) {
        secondaryTextView.setVisibility(VISIBLE);
        // The text is wrapped in parentheses: "2 MB" becomes "(2 MB)". An empty string still shows
        // "()".
        secondaryTextView.setText("(" + text + ")");
    }

    /**
     * Calling this makes the thumbnail visible, so callers should ask for it only when they will
     * load an image into it.
     */
    public final ObservingImageView getThumbnail() {
        thumbnailView.setVisibility(VISIBLE);
        return thumbnailView;
    }

    public final void setCancelButtonOnClickListener(final View.OnClickListener listener) {
        cancelButton.setOnClickListener(listener);
    }
}

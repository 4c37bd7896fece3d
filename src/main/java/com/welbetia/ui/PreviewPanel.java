/*
 * Fills the shared attachment layout with one line of text, a thumbnail and a cancel button,
 * hiding the layout's secondary text; the owner sets the text, loads the thumbnail and decides
 * what cancel does.
 */
package com.welbetia.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zennonix.app.R;

/**
 * The preview above the chat input of what a partner app asked to send: its message and its
 * picture, with a button that removes it.
 */
public class PreviewPanel extends BaseAttachmentView {

    private final TextView primaryTextView;
    private final ObservingImageView thumbnailView;
    private final ImageButton cancelButton;

    public PreviewPanel(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_attachment, this, true);
        thumbnailView = (ObservingImageView) findViewById(R.id.attach_image);
        primaryTextView = (TextView) findViewById(R.id.attach_primary_text);
        // Only the primary line is used here, so the secondary line stays hidden for the life of
        // the panel.
        findViewById(R.id.attach_secondary_text).setVisibility(GONE);
        cancelButton = (ImageButton) findViewById(R.id.attach_cancel);
    }

    public void setPrimaryText(String text) {
        // A null text hides the line; any other string, the empty one too, shows it.
        primaryTextView.setVisibility(text == null ? GONE : VISIBLE);
        primaryTextView.setText(text);
    }

    public ObservingImageView getThumbnail() {
        // Asking for the thumbnail makes it visible, and nothing here hides it again.
        thumbnailView.setVisibility(VISIBLE);
        return thumbnailView;
    }

    /**
     * The panel does not remove itself; the given listener must do that.
     */
    public void setCancelButtonOnClickListener(View.OnClickListener listener) {
        cancelButton.setOnClickListener(listener);
    }
}

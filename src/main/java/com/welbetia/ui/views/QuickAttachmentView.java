package com.welbetia.ui.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The quick attachment menu of the chat screen (share a contact, send the location, Dropbox).
 */
public class QuickAttachmentView extends AttachMenuView {

    public QuickAttachmentView(Context context) {
        super(context);
    }

    public QuickAttachmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

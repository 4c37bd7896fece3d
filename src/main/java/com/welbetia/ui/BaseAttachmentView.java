package com.welbetia.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Container that the attachment, search and whitelisting bars inflate their content into.
 */
public class BaseAttachmentView extends FrameLayout {

    public BaseAttachmentView(Context context) {
        super(context);
    }

    public BaseAttachmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseAttachmentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}

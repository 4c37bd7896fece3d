package com.welbetia.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * What a chat screen puts in the input panel's lower pane in place of the keyboard: its
 * attachment menu or its voice note recorder.
 */
public abstract class LowerPanelContent extends EmoticonItem {

    public LowerPanelContent(Context context) {
        super(context);
    }

    public LowerPanelContent(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

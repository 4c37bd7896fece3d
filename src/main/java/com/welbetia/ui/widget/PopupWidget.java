package com.welbetia.ui.widget;

import android.content.Context;
import android.widget.PopupWindow;

/**
 * A popup of the conversation screen over its input panel.
 */
public class PopupWidget extends PopupWindow {
    public PopupWidget(Context context) {
        super(context);
    }
}

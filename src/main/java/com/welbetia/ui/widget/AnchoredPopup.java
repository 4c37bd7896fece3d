package com.welbetia.ui.widget;

import android.content.Context;
import android.widget.PopupWindow;

/**
 * A popup shown next to a view of the conversation screen (dismissed when the screen pauses).
 */
public class AnchoredPopup extends PopupWindow {
    public AnchoredPopup(Context context) {
        super(context);
    }
}

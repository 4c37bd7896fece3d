package com.welbetia.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's round action button (the design library's floating action button), as the call
 * screens' layouts name it.
 */
public class FloatingActionButton extends android.support.design.widget.FloatingActionButton {

    public FloatingActionButton(Context context) {
        super(context);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}

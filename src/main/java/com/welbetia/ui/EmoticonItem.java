package com.welbetia.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A view the input panel shows in its lower pane instead of the keyboard (attachments, voice
 * note, location sharing): the panel adds it and calls {@link #show()}, and {@link #hide()} when
 * another pane takes its place.
 */
public abstract class EmoticonItem extends FrameLayout {

    public EmoticonItem(Context context) {
        super(context);
    }

    public EmoticonItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }
}

package com.welbetia.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The voice note pane of the chat screen's input panel.
 */
public class VoiceNotePanel extends VoiceNoteRecorder {

    public VoiceNotePanel(Context context) {
        super(context);
    }

    public VoiceNotePanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

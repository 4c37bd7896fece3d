/*
 * Runnable that switches the conversation's emoticon input panel to keyboard mode, doing nothing
 * while the panel has not been set.
 */
package com.welbetia.ui.activities;

import com.welbetia.ui.EmoticonInputPanel;

final class SetKeyboardPanelRunnable implements Runnable {
    final PrivateConversationActivity activity;

    SetKeyboardPanelRunnable(PrivateConversationActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if(activity.inputPanel != null) {
            activity.inputPanel.setLowerPanel(EmoticonInputPanel.PanelMode.Keyboard);
        }
    }
}

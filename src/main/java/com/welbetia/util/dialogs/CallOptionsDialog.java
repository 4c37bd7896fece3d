package com.welbetia.util.dialogs;

import android.app.Activity;

import com.welbetia.util.prompts.ChatDeleteDialog;

/**
 * The End chat prompt of a chat's own menu (End chat, Clear chat, Leave chat): the chat list's
 * ChatDeleteDialog, whose listener gets the choices (shred, block, clear history) once confirmed.
 */
public class CallOptionsDialog extends ChatDeleteDialog {

    public interface Listener {
        void onOptionSelected(boolean shred, boolean block, boolean clearHistory);
    }

    public CallOptionsDialog(Activity activity, boolean isMultiSelected, boolean hasGroupChat, boolean hasMultiPersonChat,
            boolean isReachable, boolean block, boolean isShred, final Listener listener) {
        super(activity, isMultiSelected, hasGroupChat, hasMultiPersonChat, isReachable, block, isShred, new Callback() {
            @Override
            public void onConfirm(boolean shred, boolean blockChat, boolean clearHistory) {
                listener.onOptionSelected(shred, blockChat, clearHistory);
            }
        });
    }
}

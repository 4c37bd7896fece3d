/*
 * Builds a confirmation dialog with up to three check boxes, each shown or hidden from flags fixed
 * at construction, and reports the user's choices to the callback only when the delete button is
 * pressed; the cancel button has no listener, so cancelling calls nothing.
 */
package com.welbetia.util.prompts;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.zennonix.app.R;

/**
 * Asks before chats are ended (removed from the chat list). It offers what fits the selection:
 * shredding a single chat whose contact allows it, blocking multi-person chats (the chat list
 * blocks only those), and clearing the history; the callback gets the choices when the user confirms.
 */
public class ChatDeleteDialog {

    /**
     * Each choice arrives already masked by whether its box was offered, so a hidden box never
     * reports true.
     */
    public interface Callback {
        void onConfirm(boolean shred, boolean blockChat, boolean clearHistory);
    }

    private final Activity activity;
    private final boolean isMultiSelected;
    private final boolean hasGroupChat;
    private final boolean hasMultiPersonChat;
    private final boolean isReachable;
    /**
     * Initial checked state of the block box; it only takes effect when blocking is offered.
     */
    private final boolean block;
    private final boolean isShred;
    private final Callback callback;

    public ChatDeleteDialog(Activity activity, boolean isMultiSelected, boolean hasGroupChat,
            boolean hasMultiPersonChat, boolean isReachable, boolean block, boolean isShred,
            Callback callback) {
        this.activity = activity;
        this.isMultiSelected = isMultiSelected;
        this.hasGroupChat = hasGroupChat;
        this.hasMultiPersonChat = hasMultiPersonChat;
        this.isReachable = isReachable;
        this.block = block;
        this.isShred = isShred;
        this.callback = callback;
    }

    /** Whether blocking is offered: only for multi-person chats, with no group chat. */
    boolean offersBlock() {
        return hasMultiPersonChat && !hasGroupChat;
    }

    public void show() {
        // Nothing is shown for a missing or finishing activity, and the callback is then never
        // reached.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        LinearLayout options = new LinearLayout(activity);
        options.setOrientation(LinearLayout.VERTICAL);
        final CheckBox shredBox = new CheckBox(activity);
        shredBox.setText(R.string.chat_delete_shred);
        shredBox.setVisibility(isShred ? View.VISIBLE : View.GONE);
        options.addView(shredBox);
        final CheckBox blockBox = new CheckBox(activity);
        blockBox.setText(R.string.chat_delete_block);
        // Checked only when the caller asked for blocking and it is offered; for example, block
        // set with a group chat present leaves the box unchecked and hidden.
        blockBox.setChecked(block && offersBlock());
        blockBox.setVisibility(offersBlock() ? View.VISIBLE : View.GONE);
        options.addView(blockBox);
        final CheckBox clearBox = new CheckBox(activity);
        clearBox.setText(R.string.chat_delete_clear_history);
        // Clearing history is offered in every case and starts unchecked.
        options.addView(clearBox);

        // The title takes the plural text for a multi-selection, and the message takes the group
        // variant when hasGroupChat is set.
        new AlertDialog.Builder(activity, R.style.BBMAppTheme_dialog)
                .setTitle(isMultiSelected ? R.string.chat_delete_title_multiple : R.string.chat_delete_title)
                .setMessage(hasGroupChat ? R.string.chat_delete_message_group : R.string.chat_delete_message)
                .setView(options)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null) {
                            // offersBlock() is evaluated again at click time; because its inputs
                            // are final, it matches what the dialog showed.
                            callback.onConfirm(isShred && shredBox.isChecked(),
                                    offersBlock() && blockBox.isChecked(), clearBox.isChecked());
                        }
                    }
                })
                .show();
    }
}

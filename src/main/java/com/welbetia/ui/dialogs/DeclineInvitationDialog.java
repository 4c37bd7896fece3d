/*
 * Turns a tap on one of three decline options into an InvitationOption int and passes it to the
 * listener. The generated DeclineInvitationDialog_ViewBinding attaches clickOption to the three
 * option views; the caller sets listener.
 */
package com.welbetia.ui.dialogs;

import android.content.Context;
import android.view.View;

import butterknife.OnClick;

import com.zennonix.app.R;

public class DeclineInvitationDialog {

    public android.support.design.widget.BottomSheetDialog bottomSheet;

    public OptionListener listener;

    public final Context context;

    public DeclineInvitationDialog(final Context context) {
        this.context = context;
    }

    /**
     * Maps the tapped view's id to an option, and any other id falls back to IGNORE. Nothing
     * happens while listener is null.
     */
    @OnClick
    public void clickOption(final View view) {
        if (this.listener != null) {
            int option = InvitationOption.IGNORE;

            switch (view.getId()) {
                case R.id.ignore_invitation:
                    option = InvitationOption.IGNORE;
                    break;
                case R.id.block_invitation:
                    option = InvitationOption.BLOCK;
                    break;
                case R.id.mark_invitation_spam:
                    option = InvitationOption.MARK_SPAM;
                    break;
            }

            this.listener.onOptionSelected(option);
        }
    }

    /**
     * The constants are the ints 1, 2 and 3 in that order. values() returns a clone, so callers
     * cannot change VALUES.
     */
    public static final class InvitationOption {
        public static final int IGNORE = 1;
        public static final int BLOCK = IGNORE + 1;
        public static final int MARK_SPAM = BLOCK + 1;
        private static final int[] VALUES = new int[]{IGNORE, BLOCK, MARK_SPAM};

        public static int[] values() {
            return VALUES.clone();
        }

        protected InvitationOption() {
        }
    }

    public interface OptionListener {

        void onOptionSelected(final int option);
    }
}

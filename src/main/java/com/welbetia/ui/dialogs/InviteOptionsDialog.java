package com.welbetia.ui.dialogs;

/**
 * The options dialog of the ways to invite someone (barcode, PIN, email, SMS, NFC).
 */
public class InviteOptionsDialog extends OptionsDialog {

    /**
     * A way to invite: its title, its icon and the action chosen.
     */
    public static class Option extends OptionsDialog.Option {

        public interface Action {
            void onSelected();
        }

        public Option(int titleRes, int iconRes, final Action action) {
            super(titleRes, iconRes, new Runnable() {
                @Override
                public void run() {
                    action.onSelected();
                }
            });
        }
    }

    public static InviteOptionsDialog newInstance() {
        return new InviteOptionsDialog();
    }
}

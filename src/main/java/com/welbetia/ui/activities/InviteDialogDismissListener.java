/*
 * Clears MainActivity's invite dialog on dismiss. It dismisses the held dialog and resets the
 * field to absent, so a repeated call finds nothing and does no work.
 */
package com.welbetia.ui.activities;

import com.welbetia.ui.dialogs.OptionsDialog;

final class InviteDialogDismissListener implements OptionsDialog.DismissListener {
    final MainActivity activity;
    
    InviteDialogDismissListener(final MainActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onDismiss() {
        if (this.activity.mInviteDialog.isPresent()) {
            this.activity.mInviteDialog.get().dismiss();
            this.activity.mInviteDialog = com.google.common.base.Optional.absent();
        }
    }
}

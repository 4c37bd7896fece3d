package com.welbetia.util.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.zennonix.app.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the user to confirm a removal. It can offer up to three options with it (stop email
 * notices, stop SMS notices, drop from favourites), each shown only when asked for, ticked or not
 * at first as asked; the callback hears the choice only when the user confirms.
 */
public final class ConfirmationDialog {

    /** Told the user confirmed, with the options as the user left them (false when not shown). */
    public interface Callback {
        void onConfirm(boolean disableEmail, boolean disableSms, boolean disableFavorite);
    }

    private static final int EMAIL = 0;
    private static final int SMS = 1;
    private static final int FAVORITE = 2;

    private final Activity activity;
    private final boolean[] shown;
    private final boolean[] checked;
    private final Callback callback;

    public ConfirmationDialog(Activity activity, boolean showEmail, boolean showSms, boolean showFavorite,
                              boolean emailChecked, boolean smsChecked, boolean favoriteChecked, Callback callback) {
        this.activity = activity;
        this.shown = new boolean[] {showEmail, showSms, showFavorite};
        this.checked = new boolean[] {emailChecked, smsChecked, favoriteChecked};
        this.callback = callback;
    }

    /** Shows the dialog; nothing happens when the activity is going away. */
    public void show() {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        final int[] labels = {R.string.confirmation_dialog_disable_email, R.string.confirmation_dialog_disable_sms,
                R.string.confirmation_dialog_disable_favorite};
        final List<Integer> options = new ArrayList<>();
        for (int i = 0; i < shown.length; i++) {
            if (shown[i]) {
                options.add(i);
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(R.string.confirmation_dialog_remove_chats)
                .setNegativeButton(R.string.button_cancel, null)
                .setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null) {
                            callback.onConfirm(shown[EMAIL] && checked[EMAIL], shown[SMS] && checked[SMS],
                                    shown[FAVORITE] && checked[FAVORITE]);
                        }
                    }
                });
        if (!options.isEmpty()) {
            CharSequence[] items = new CharSequence[options.size()];
            boolean[] ticks = new boolean[options.size()];
            for (int i = 0; i < items.length; i++) {
                items[i] = activity.getString(labels[options.get(i)]);
                ticks[i] = checked[options.get(i)];
            }
            builder.setMultiChoiceItems(items, ticks, new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    checked[options.get(which)] = isChecked;
                }
            });
        }
        builder.show();
    }
}

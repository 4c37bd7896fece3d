/*
 * Builds a fresh AlertDialog from a copy of the current options on each show and keeps it so
 * isAdded and dismiss can act on it. The listeners are public fields that are read only when a
 * click or close happens, so they may be set before or after show. setOptions must come before
 * show to affect the list; later changes show up only at the next show. Every way of closing,
 * including an option click, reaches the one dismiss listener.
 */
package com.welbetia.ui.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zennonix.app.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A dialog of options, each a title with an icon: choosing one closes the dialog and runs its
 * action, then tells the listener. With no options it is a notice whose one button tells the
 * listener. Closing it in any way tells the dismiss listener.
 */
public class OptionsDialog {

    public interface Listener {
        void onOptionSelected();
    }

    public interface DismissListener {
        void onDismiss();
    }

    /**
     * One choice of the dialog: its title, its icon (0 for none) and what choosing it does.
     */
    public static class Option {
        public final int titleRes;
        public final int iconRes;
        public final Runnable action;

        public Option(int titleRes, int iconRes, Runnable action) {
            this.titleRes = titleRes;
            this.iconRes = iconRes;
            this.action = action;
        }

        /** What choosing an option does, as the group screens' actions implement it. */
        public interface OnSelectedListener {
            void onSelected();
        }

        public Option(int titleRes, int iconRes, final OnSelectedListener listener) {
            this(titleRes, iconRes, new Runnable() {
                @Override
                public void run() {
                    listener.onSelected();
                }
            });
        }
    }

    /**
     * May stay null; each click checks it before calling it.
     */
    public Listener listener;
    public DismissListener dismissListener;
    /**
     * Replaced as a whole by setOptions; show reads it only through a copy.
     */
    protected final List<Option> options = new ArrayList<>();
    /**
     * Null before the first show and after dismiss; each show overwrites it with the newest
     * dialog.
     */
    private AlertDialog dialog;

    public static OptionsDialog newInstance() {
        return new OptionsDialog();
    }

    public static OptionsDialog newInstance(List<? extends Option> options) {
        return newInstance().setOptions(options);
    }

    /**
     * Clears first, so the options are replaced, not appended: setOptions([A]) then
     * setOptions([B]) leaves only B.
     */
    public OptionsDialog setOptions(List<? extends Option> choices) {
        options.clear();
        options.addAll(choices);
        return this;
    }

    public void show(Activity activity) {
        final Context context = activity;
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.BBMAppTheme_dialog);
        // With no options there is no list, only the OK button.
        if (options.isEmpty()) {
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    // Closes before telling the listener, so the dismiss listener has already run
                    // when onOptionSelected is called.
                    d.dismiss();
                    if (listener != null) {
                        listener.onOptionSelected();
                    }
                }
            });
        } else {
            // The click index refers to this snapshot, so a later setOptions cannot shift which
            // option a row runs.
            final List<Option> shown = new ArrayList<>(options);
            ArrayAdapter<Option> adapter = new ArrayAdapter<Option>(context, android.R.layout.simple_list_item_1, shown) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // The simple_list_item_1 row is a TextView; the superclass fills it (reusing
                    // convertView when given), then the title resource replaces that text.
                    TextView view = (TextView) super.getView(position, convertView, parent);
                    Option option = getItem(position);
                    view.setText(option.titleRes);
                    // An iconRes of 0 sets no left drawable, so the row shows only its title.
                    view.setCompoundDrawablesWithIntrinsicBounds(option.iconRes, 0, 0, 0);
                    return view;
                }
            };
            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    // Order is close, then the option's action, then the listener. Tapping the
                    // second of three rows runs shown.get(1).action.
                    d.dismiss();
                    Option option = shown.get(which);
                    if (option.action != null) {
                        option.action.run();
                    }
                    if (listener != null) {
                        listener.onOptionSelected();
                    }
                }
            });
        }
        dialog = builder.create();
        // Fires for an option, the OK button, back, a touch outside, and dismiss().
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (dismissListener != null) {
                    dismissListener.onDismiss();
                }
            }
        });
        dialog.show();
    }

    /** Whether the dialog is on screen. */
    public boolean isAdded() {
        // False before the first show, after dismiss(), and once the user has closed the dialog.
        return dialog != null && dialog.isShowing();
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Cleared even when the dialog had already closed, so isAdded stays false until the next
        // show.
        dialog = null;
    }
}

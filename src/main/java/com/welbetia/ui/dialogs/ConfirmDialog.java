package com.welbetia.ui.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zennonix.app.R;

/**
 * A small dialog that asks the user to confirm: the confirm button calls the listener (which
 * dismisses the dialog when done), cancel closes it. An information-only dialog shows its
 * message with an OK button that just closes it.
 */
public class ConfirmDialog extends AppCompatDialog {

    /** Where the check of the user's date of birth stands. */
    public enum ValidationState {
        UNKNOWN,
        PENDING,
        VALID,
        INVALID
    }

    public interface ConfirmListener {
        void onConfirm();
    }

    /** Builder pieces used by the choosers built from a confirm dialog. */
    public static final class Builder {
        private Builder() {
        }

        public interface Callback {
            void onSelected();
        }
    }

    private final boolean informationOnly;
    public ConfirmListener listener;

    public ConfirmDialog(Context context, boolean informationOnly) {
        super(context, R.style.BBMAppTheme_dialog);
        this.informationOnly = informationOnly;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_confirm);
        final TextView message = (TextView) findViewById(R.id.confirm_dialog_message);
        final Button confirm = (Button) findViewById(R.id.confirm_dialog_confirm);
        final Button cancel = (Button) findViewById(R.id.confirm_dialog_cancel);
        if (informationOnly) {
            message.setText(R.string.confirm_dialog_pending_message);
            confirm.setText(R.string.ok);
            cancel.setVisibility(View.GONE);
            confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        } else {
            message.setText(R.string.confirm_dialog_message);
            confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without a listener the confirmation does nothing but close the dialog.
                    if (listener != null) {
                        listener.onConfirm();
                    } else {
                        dismiss();
                    }
                }
            });
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancel();
                }
            });
        }
    }
}

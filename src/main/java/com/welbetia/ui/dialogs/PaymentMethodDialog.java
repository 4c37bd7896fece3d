package com.welbetia.ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.zennonix.app.R;

/**
 * Asks how to pay for a store item: through the app store or on the carrier's bill.
 */
public final class PaymentMethodDialog extends DialogFragment {

    /**
     * The choices, by their position in the dialog.
     */
    public static final class PaymentMethod {
        public static final int GOOGLE_PLAY = 0;
        public static final int CARRIER = 1;

        private PaymentMethod() {
        }
    }

    public interface OnMethodSelectedListener {
        void onMethodSelected(int which);
    }

    public interface OnBackListener {
        void onBack();
    }

    public OnMethodSelectedListener methodListener;
    public OnBackListener backListener;
    private CharSequence[] methods = new CharSequence[0];

    public static PaymentMethodDialog newInstance() {
        return new PaymentMethodDialog();
    }

    /**
     * Offers both payment methods; their labels are read when the dialog is built.
     */
    public void init() {
        methods = new CharSequence[2];
    }

    public void show(Activity activity) {
        show(((FragmentActivity) activity).getSupportFragmentManager(), "PaymentMethodDialog");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (methods.length == 2) {
            methods[PaymentMethod.GOOGLE_PLAY] = getString(R.string.payment_method_app_store);
            methods[PaymentMethod.CARRIER] = getString(R.string.payment_method_carrier);
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.payment_method_title)
                .setItems(methods, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (methodListener != null) {
                            methodListener.onMethodSelected(which);
                        }
                    }
                })
                .create();
    }

    /**
     * Leaving without a choice (back or a touch outside).
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (backListener != null) {
            backListener.onBack();
        }
    }
}

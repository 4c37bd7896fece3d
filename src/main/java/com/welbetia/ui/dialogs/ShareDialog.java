package com.welbetia.ui.dialogs;

import android.content.Context;
import android.support.v7.app.AlertDialog;

import com.zennonix.app.R;
import com.welbetia.model.KeyExchangeRecord;

/**
 * The prompt of a protected chat: first it offers to share (start the key exchange), then, while
 * a key exchange is under way, it says that the passphrase is awaited.
 */
public class ShareDialog extends AlertDialog {

    /** Nothing shown yet. */
    public static final int MODE_NONE = 0;
    /** The offer to start the key exchange. */
    public static final int MODE_SHARE = 1;
    /** A key exchange is under way: the passphrase is awaited. */
    public static final int MODE_PENDING = 3;

    public int mode = MODE_NONE;

    public ShareDialog(Context context) {
        super(context);
    }

    /**
     * Shows the dialog for the chat's key exchange: the share offer when there is none, else the
     * wait for its passphrase.
     */
    public void update(KeyExchangeRecord keyExchange) {
        if (keyExchange == null) {
            mode = MODE_SHARE;
            setMessage(getContext().getString(R.string.key_exchange_hint_share));
        } else {
            mode = MODE_PENDING;
            setMessage(getContext().getString(R.string.key_exchange_hint_waiting_to_enter_passphrase));
        }
        if (!isShowing()) {
            show();
        }
    }
}

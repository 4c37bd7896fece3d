package com.welbetia.ui.dialogs;

import com.welbetia.model.KeyExchangeRecord;

/**
 * The dialog in which the user enters the passphrase of a protected chat's key exchange.
 */
public class PassphraseDialog {

    /**
     * Hears whether the user confirmed, for which key exchange (null: the chat's own contact), and
     * the passphrase entered.
     */
    public interface Listener {
        void onResult(boolean confirmed, KeyExchangeRecord keyExchangeRecord, String passphrase);
    }
}

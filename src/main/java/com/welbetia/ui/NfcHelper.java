package com.welbetia.ui;

import android.app.Activity;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.util.Log;

/**
 * NFC Beam helpers for activities.
 */
public final class NfcHelper {

    private NfcHelper() {
    }

    /**
     * The callback told when a Beam push from the activity completed.
     */
    public static NfcAdapter.OnNdefPushCompleteCallback getPushCompleteCallback(final Activity activity) {
        return new NfcAdapter.OnNdefPushCompleteCallback() {
            @Override
            public void onNdefPushComplete(NfcEvent event) {
                Log.i("NfcHelper", "NDEF push complete from " + activity.getClass().getSimpleName());
            }
        };
    }
}

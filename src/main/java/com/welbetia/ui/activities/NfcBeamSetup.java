/*
 * When an activity becomes ready, registers the NFC push-complete callback from NfcHelper on the
 * device's default NFC adapter.
 */
package com.welbetia.ui.activities;

import android.app.Activity;
import android.nfc.NfcAdapter;

import com.welbetia.ui.NfcHelper;
import com.welbetia.ui.lifecycle.ActivityLifecycleListener;

public final class NfcBeamSetup extends ActivityLifecycleListener {
    @Override
    public final void onActivityReady(Activity activity) {
        // Both guards are needed: without the NFC feature nothing is done, and getDefaultAdapter
        // can still return null, which skips registration.
        if (activity.getPackageManager().hasSystemFeature("android.hardware.nfc")) {
            NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(activity);
            if (nfcAdapter != null) {
                nfcAdapter.setOnNdefPushCompleteCallback(NfcHelper.getPushCompleteCallback(activity), activity);
            }
        }
    }
}

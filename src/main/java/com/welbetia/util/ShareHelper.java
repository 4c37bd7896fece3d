package com.welbetia.util;

import android.app.Activity;
import android.content.Intent;

import com.welbetia.model.DataStore;

/**
 * Shares what a screen shows with other apps; handed out by the component. The profile and
 * barcode screens share the user's PIN with it.
 */
public class ShareHelper {

    private final DataStore dataStore;

    public ShareHelper() {
        this(null);
    }

    public ShareHelper(DataStore dataStore) {
        this.dataStore = dataStore;
    }

    /**
     * Offers the user's PIN to the apps that take text. asLink shares it as the invite link
     * (pin:PIN) rather than the bare PIN. Nothing is shared before the PIN is known.
     */
    public void share(Activity activity, boolean asLink) {
        String pin = dataStore != null ? dataStore.getLocalPin() : null;
        if (pin == null || pin.isEmpty()) {
            return;
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, asLink ? "pin:" + pin : pin);
        activity.startActivity(Intent.createChooser(send, null));
    }
}

/*
 * Holds one pin entry with its name, display name and type, and turns a result status into a
 * message. Setting a pin that InviteHelper treats as vanity sends a resolve request through the
 * main DataStore and marks the request valid. getStatusMessage reads status to choose the text.
 */
package com.welbetia.ui.activities;

import com.zennonix.app.Alaska;
import com.zennonix.app.R;
import com.welbetia.invite.InviteHelper;
import com.welbetia.model.ChannelConstants;
import com.welbetia.model.DataStore;

public final class VanityPinRequest {
    public String pin = "";
    public String displayName;
    String name;
    public final int type;
    boolean pinSubmitted = false;
    boolean valid = false;
    DataStore.ResultStatus status;

    public VanityPinRequest(String name, String displayName, int type) {
        this.name = name;
        this.displayName = displayName;
        this.type = type;
        this.pin = "";
    }

    public VanityPinRequest(String name, String displayName, String pin) {
        this.name = name;
        this.displayName = displayName;
        // This constructor always uses type 1. A null or empty pin leaves pin as the empty string
        // from the field initializer.
        this.type = 1;
        if (pin != null && !pin.isEmpty()) {
            setPin(pin);
        }
    }

    public final void setPin(String pin) {
        this.pin = pin;
        // A vanity pin has to be resolved by the server before it can be used.
        if (InviteHelper.isVanityPin(this.pin)) {
            DataStore dataStore = Alaska.getMainModel();
            if (this.pin != null && !this.pin.isEmpty()) {
                dataStore.send(new ChannelConstants.ChannelKind.ResolveVanityPin(this.pin));
            }
            // valid is set whenever the pin counts as vanity, even if nothing was sent and before
            // any answer arrives; a non-vanity pin leaves valid unchanged.
            this.valid = true;
        }
    }

    public final String getStatusMessage() {
        // -1 marks no message, and only SUCCESS keeps it. So SUCCESS yields "", a null status
        // yields the invalid-result text, NOT_FOUND yields the not-found text and any other status
        // yields the server-error text.
        int statusMsg = -1;
        if (this.status == null) {
            statusMsg = R.string.set_vanitypin_result_invalid;
        } else if (this.status != DataStore.ResultStatus.SUCCESS) {
            if (this.status == DataStore.ResultStatus.NOT_FOUND) {
                statusMsg = R.string.resolve_vanitypin_not_found;
            } else {
                statusMsg = R.string.a_temporary_server_error_has_occurred;
            }
        }
        if (statusMsg != -1) {
            return Alaska.getInstance().getApplicationContext().getResources().getString(statusMsg);
        }
        return "";
    }
}

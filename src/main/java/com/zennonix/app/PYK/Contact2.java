package com.zennonix.app.PYK;

import java.util.ArrayList;
import java.util.List;

/**
 * A PYK suggestion as the PYK list holds it.
 */
public class Contact2 extends PykContact {
    /** The registration id the PYK service matched; 0 if the person isn't on the messenger. */
    public long regId;
    /** The person's phone numbers and e-mail addresses. */
    public List<String> addresses = new ArrayList<String>();

    public boolean isBbmUser() {
        return regId != 0;
    }

    public boolean hasEmailAddress() {
        for (String address : addresses) {
            if (address.contains("@")) {
                return true;
            }
        }
        return false;
    }

    public boolean hasPhoneNumber() {
        for (String address : addresses) {
            if (!address.contains("@")) {
                return true;
            }
        }
        return false;
    }
}

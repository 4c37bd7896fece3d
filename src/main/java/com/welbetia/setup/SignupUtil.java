package com.welbetia.setup;

import com.zennonix.app.AppLogger;
import com.garrobex.ids.IDS;

/**
 * Utility class to determine if user is signing up or logging in.
 */
public final class SignupUtil {

    /**
     * Returns whether or not the user is signing up, judged by whether a bbmdn is available.
     * @return true if the user is signing up, false if the user is logging in.
     */
    public static boolean isSignup() {
            String bbmdn = null;
            try {
                // Any exception from IDS is logged and treated as no bbmdn, so the user counts as
                // logging in.
                bbmdn = IDS.ids_get_bbmdn();
            } catch (Exception e) {
                AppLogger.logError(e,"Error getting bbmdn checking if login is a signup");
            }
            // An empty bbmdn also counts as logging in.
            return bbmdn != null && bbmdn.length() != 0 ;
    }

}

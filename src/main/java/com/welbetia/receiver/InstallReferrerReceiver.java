/*
 * Reads the Play Store install-referrer broadcast and saves its utm_source, utm_campaign and
 * utm_medium values to the app's preferences; any other parameter is logged and ignored.
 */
package com.welbetia.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;

public class InstallReferrerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // A missing intent or action ends the handling here, before any string comparison.
        if (intent == null || intent.getAction() == null) {
            return;
        }

        if (intent.getAction().equals("com.android.vending.INSTALL_REFERRER")) {

            AppLogger.logInfo("Attribution install: InstallReferrerReceiver onReceive");
            String referrer = intent.getStringExtra("referrer");
            if (referrer == null) {
                AppLogger.logInfo("Attribution install: InstallReferrerReceiver ignoring null referrer");
                return;
            }

            AppLogger.logDebug("Attribution install: referrer=" + referrer);
            // For the referrer utm_source=ads&utm_medium=cpc&x=1 the loop saves source ads and
            // medium cpc, skips x=1, and leaves any stored campaign value as it was.
            String[] params = referrer.split("&");
            SharedPreferences.Editor editor = Alaska.getPreferences().edit();
            for (String s : params) {

                AppLogger.logDebug("Attribution install: received param=" + s);

                String param;

                // Values are stored exactly as they appear after the equals sign, with no URL
                // decoding; a repeated key overwrites its earlier value in this editor.
                param = "utm_source=";
                if (s.startsWith(param)) {
                    final String value = s.substring(param.length());
                    AppLogger.logDebug("Attribution install: Saving utm_source = " + value);
                    editor.putString("install_attribution_referrer_utm_source", value);
                }

                param = "utm_campaign=";
                if (s.startsWith(param)) {
                    final String value = s.substring(param.length());
                    AppLogger.logDebug("Attribution install: Saving utm_campaign = " + value);
                    editor.putString("install_attribution_referrer_utm_campaign", value);
                }

                param = "utm_medium=";
                if (s.startsWith(param)) {
                    final String value = s.substring(param.length());
                    AppLogger.logDebug("Attribution install: Saving utm_medium = " + value);
                    editor.putString("install_attribution_referrer_utm_medium", value);
                }

            }

            // A single apply writes all matched keys together and asynchronously; if nothing
            // matched, no preference changes.
            editor.apply();
        }
    }
}

package com.welbetia.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

/**
 * Sends the user to the app's page in the store to upgrade.
 */
public final class UpgradeUtils {

    private UpgradeUtils() {
    }

    /** Opens the app's store page; with finish, the activity is closed. */
    public static void openUpgrade(Activity activity, boolean finish) {
        String pkg = activity.getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + pkg)));
        }
        if (finish) {
            activity.finish();
        }
    }
}

package com.welbetia.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * Lets the user send feedback by e-mail, with the device and version filled in.
 */
public final class FeedbackUtils {

    private FeedbackUtils() {
    }

    /** Opens an e-mail to send feedback; with finish, the activity is closed. */
    public static void launchFeedback(Activity activity, boolean finish) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback " + activity.getPackageName());
        intent.putExtra(Intent.EXTRA_TEXT, "\n\n" + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            UiUtils.showToast(activity, activity.getString(com.zennonix.app.R.string.feedback_no_mail_app));
        }
        if (finish) {
            activity.finish();
        }
    }
}

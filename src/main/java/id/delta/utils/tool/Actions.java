/*
 * Starts activities for the mod's settings: a plain screen switch, a restart of the current
 * screen, a restart of the whole app, a text share chooser and a link opened by another app.
 */
package id.delta.utils.tool;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class Actions {

    public static void startActivity(Activity activity, Class<?> cls) {
        activity.startActivity(new Intent(activity, cls));
    }

    // Restarts the settings screen so a changed setting shows at once.
    public static void restartSettings(Activity activity) {
        Intent intent = activity.getIntent();
        // The screen is finished and started again from its own intent; the zero transitions hide
        // the swap.
        activity.finish();
        activity.startActivity(intent);
        activity.overridePendingTransition(0, 0);
    }

    // Starts the app again from its launcher screen, on a new task.
    public static void restartApp() {
        Context context = Tools.getContext();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // With no launcher screen there is no launch intent, and nothing starts.
        if (intent != null) {
            // NEW_TASK lets a non-activity context start it; CLEAR_TASK drops the screens already
            // open.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        }
    }

    public static void deltaShare(Activity activity, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(Intent.createChooser(intent, null));
    }

    public static void startBrowserIntent(String url, Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}

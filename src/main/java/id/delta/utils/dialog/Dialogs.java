package id.delta.utils.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import id.delta.utils.pref.Keys;
import id.delta.utils.tool.Actions;
import id.delta.utils.tool.Tools;

public class Dialogs {

    // The app's name and installed version.
    public static void showDialogAbout(Activity activity) {
        String version;
        try {
            version = Keys.APP_VERSION();
        } catch (PackageManager.NameNotFoundException e) {
            version = "";
        }
        new AlertDialog.Builder(activity)
                .setTitle(Tools.getString("app_name"))
                .setMessage(version)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    // Asks before clearing the mod's settings (keyed delta_...); the app then starts again with their defaults.
    public static void showDialogClear(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(Tools.getString("delta_reset_title"))
                .setMessage(Tools.getString("delta_reset_message"))
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Removed one by one: a clear tells the listeners of a null key, which they don't expect.
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
                        SharedPreferences.Editor editor = preferences.edit();
                        for (String key : preferences.getAll().keySet()) {
                            if (key.startsWith("delta_")) {
                                editor.remove(key);
                            }
                        }
                        editor.commit();
                        Actions.restartApp();
                    }
                })
                .show();
    }

    // Shown each time the settings screen is created.
    public static void showDialogSettings(Activity activity) {
        showNotice(activity, Tools.getString("delta_settings"), Tools.getString("delta_dialog_settings"));
    }

    // Shown each time the main screen is created.
    public static void showDialogMain(Activity activity) {
        showNotice(activity, Tools.getString("app_name"), Tools.getString("delta_dialog_main"));
    }

    private static void showNotice(Activity activity, String title, String message) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}

package id.delta.utils.systembar;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SystemBarHelper {

    // Colours the status bar (API 21+).
    public static void tintStatusBar(Activity activity, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            activity.getWindow().setStatusBarColor(color);
        }
    }

    // Dark status bar icons, through the light status bar flag of API 23+.
    public static void setStatusBarDarkMode(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = activity.getWindow().getDecorView();
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    // MIUI 6 or later: its ui version code (read from the system properties) is 4 or more.
    public static boolean isMIUI6Later() {
        try {
            Class<?> properties = Class.forName("android.os.SystemProperties");
            String code = (String) properties.getMethod("get", String.class).invoke(null, "ro.miui.ui.version.code");
            return code != null && !code.isEmpty() && Integer.parseInt(code) >= 4;
        } catch (Exception e) {
            return false;
        }
    }

    // Flyme 4 or later, by the version in the build's display name.
    public static boolean isFlyme4Later() {
        Matcher matcher = Pattern.compile("Flyme[^0-9]*([0-9]+)").matcher(String.valueOf(Build.DISPLAY));
        return matcher.find() && Integer.parseInt(matcher.group(1)) >= 4;
    }
}

package id.delta.utils.theme;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.WindowManager;

import id.delta.utils.color.Warna;
import id.delta.utils.pref.Prefs;

/**
 * The window settings of the mod applied to every screen as it is made: full screen, and the
 * navigation bar in the primary colour or black.
 */
public class Themes {

	public static void setKonfigurasi(Activity activity) {
		if (Prefs.getBoolean("delta_fullscreen_key", false)) {
			activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			activity.getWindow().setNavigationBarColor(
					Prefs.getBoolean("delta_navigationbar_key", false) ? Warna.setWarnaPrimer() : Color.BLACK);
		}
	}
}

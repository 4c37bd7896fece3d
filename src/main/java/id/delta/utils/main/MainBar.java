/*
 * Derives toolbar and status bar colours from two preferences. warnaBackground picks the bar
 * background. The title, subtitle and icon tint each choose a light or dark value by asking
 * Warna.isDarken about that background, so they stay in contrast with it. warnaStatusBar applies
 * the same background to an activity's status bar. Nothing is cached: each call re-reads Prefs.
 */
package id.delta.utils.main;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;

import id.delta.utils.background.Background;
import id.delta.utils.color.Warna;
import id.delta.utils.pref.Prefs;
import id.delta.utils.systembar.SystemBarHelper;
import id.delta.utils.tool.Tools;

public class MainBar {

    private MainBar() {
    }

    /**
     * White tint on a dark background, dark tint otherwise; SRC_ATOP colours only where the icon
     * is drawn.
     */
    public static Drawable iConToolbar(String icon) {
        Drawable iT = Tools.getDrawable(icon);
        if(Warna.isDarken(MainBar.warnaBackground())) {
            iT.setColorFilter(Warna.warnaIconPutih, PorterDuff.Mode.SRC_ATOP);
        } else {
            iT.setColorFilter(Warna.warnaIconDark, PorterDuff.Mode.SRC_ATOP);
        }
        return iT;
    }

    public static int warnaTitle() {
        if(Warna.isDarken(MainBar.warnaBackground())) {
            return Warna.warnaIconPutih;
        } else {
            return Warna.warnaIconDark;
        }
    }

    /**
     * Same dark/light test as warnaTitle, but returns the 50 variants used for secondary text.
     */
    public static int warnaSubTitle() {
        if(Warna.isDarken(MainBar.warnaBackground())) {
            return Warna.warnaWhite50;
        } else {
            return Warna.warnaBackground50Transparen;
        }
    }

    /**
     * delta_filtercolor_key wins and forces white. Otherwise, with the tab position flag on, the
     * colour follows warnaTitle's contrast, because the background is then
     * Background.backgroundList. With the flag off the background is primary and white is used.
     */
    public static int warnaNormal() {
        boolean statusTitle = Prefs.getBoolean("delta_filtercolor_key", false);

        if(statusTitle) {
            return Warna.warnaIconPutih;
        }
        boolean position = Prefs.getBoolean("delta_tabposition_key",false);
        if(position) {
            return MainBar.warnaTitle();
        } else {
            return Warna.warnaIconPutih;
        }
    }

    /**
     * Mirrors warnaNormal with the 50 variants: white 50 when filter colour is on or the tab
     * position flag is off, else warnaSubTitle.
     */
    public static int warnaSelected() {

        boolean statusTitle = Prefs.getBoolean("delta_filtercolor_key", false);

        if(statusTitle) {
            return Warna.warnaWhite50;
        }
        boolean position = Prefs.getBoolean("delta_tabposition_key",false);
        if(position) {
            return MainBar.warnaSubTitle();
        } else {
            return Warna.warnaWhite50;
        }
    }

    /**
     * The primary colour is returned unless delta_filtercolor_key is off and delta_tabposition_key
     * is on, which gives the list background instead.
     */
    public static int warnaBackground() {

        boolean statusTitle = Prefs.getBoolean("delta_filtercolor_key", false);

        if(statusTitle) {
            return Warna.setWarnaPrimer();
        }
        boolean position = Prefs.getBoolean("delta_tabposition_key",false);
        if(position) {
            return Background.backgroundList();
        } else {
            return Warna.setWarnaPrimer();
        }
    }

    /**
     * Runs only on Lollipop and later, where Window.setStatusBarColor exists. delta_statusbar_key
     * defaults to true, so the tint applies unless it is turned off.
     */
    public static void warnaStatusBar(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            boolean statusColor = Prefs.getBoolean("delta_statusbar_key",true);
            if(statusColor) {
                // Uses the same background as the toolbar, so the bar and status bar match.
                SystemBarHelper.tintStatusBar(activity, MainBar.warnaBackground());
                // Dark mode is requested only for a background that isDarken reports false for, and
                // only on MIUI 6+, Flyme 4+ or API 23+.
                if (!Warna.isDarken(MainBar.warnaBackground()) &&
                        (SystemBarHelper.isMIUI6Later() || SystemBarHelper.isFlyme4Later()
                        || Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
                    SystemBarHelper.setStatusBarDarkMode(activity);
                }
            } else {
                // Opaque black.
                activity.getWindow().setStatusBarColor(Color.BLACK);
            }
        }
    }
}

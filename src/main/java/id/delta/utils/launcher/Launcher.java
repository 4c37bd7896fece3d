/*
 * Switches which one of eight app components is enabled, based on a stored choice. MAIN lists the
 * component class names. setLauncher reads the delta_launcher_key string preference, enables one
 * entry and disables the other seven through setComponentState. setComponentState passes the
 * package name from resources and the state to PackageManager. Alaska.ctx must be set before
 * either method runs, because the PackageManager is taken from it.
 */
package id.delta.utils.launcher;

import android.content.ComponentName;
import android.content.pm.PackageManager;

import com.zennonix.app.Alaska;

import id.delta.utils.pref.Prefs;
import id.delta.utils.tool.Tools;

public class Launcher {

    private Launcher() {}

    /**
     * Order matters here: a preference value of 0 maps to index 7, and a value of n from 1 to 7
     * maps to index n - 1.
     */
    public static final String[] MAIN = {
            "com.welbetia.ui.activities.StartupActivity-Dua",
            "com.welbetia.ui.activities.StartupActivity-Tiga",
            "com.welbetia.ui.activities.StartupActivity-Empat",
            "com.welbetia.ui.activities.StartupActivity-Lima",
            "com.welbetia.ui.activities.StartupActivity-Enam",
            "com.welbetia.ui.activities.StartupActivity-Tujuh",
            "com.welbetia.ui.activities.StartupActivity-Delapan",
            "com.welbetia.ui.activities.StartupActivity"
    };

    /**
     * This is read once at class load through Tools.getString, and every ComponentName built below
     * uses it.
     */
    public static final String PACKAGE_NAME = Tools.getString("packageName");

    public static void setComponentState(String componentClassName, boolean enabled) {
        // Alaska.ctx is read on each call, not cached here.
        PackageManager pm = Alaska.ctx.getPackageManager();
        // Enabled and disabled are set explicitly rather than reset to the manifest default, so a
        // disabled entry stays off until it is enabled again.
        int state = enabled
                ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        // DONT_KILL_APP: the running process is not stopped when a component's state changes.
        pm.setComponentEnabledSetting(
                new ComponentName(PACKAGE_NAME, componentClassName), state, PackageManager.DONT_KILL_APP);
    }

    public static void setLauncher() {
        // The choice is stored as a string, so a non-numeric value makes parseInt throw
        // NumberFormatException. Values outside 0..7 match no branch and leave every component
        // unchanged.
        int i = Integer.parseInt(Prefs.getString("delta_launcher_key", "0"));
        if(i == 0) {
            // The chosen entry is enabled first and outside the try. If enabling fails, the
            // exception propagates and nothing is disabled.
            setComponentState(MAIN[7], true);
            // A failure while disabling is printed, and the remaining disable calls in this block
            // are skipped, so some other entries can stay enabled.
            try {
                setComponentState(MAIN[0], false);
                setComponentState(MAIN[1], false);
                setComponentState(MAIN[2], false);
                setComponentState(MAIN[3], false);
                setComponentState(MAIN[4], false);
                setComponentState(MAIN[5], false);
                setComponentState(MAIN[6], false);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        // The branches are separate ifs, but only one can match a given i. A value of 1 enables
        // MAIN[0] and disables the default MAIN[7] and indexes 1 to 6.
        if(i == 1) {
            setComponentState(MAIN[0], true);
            try {
                setComponentState(MAIN[7], false);
                setComponentState(MAIN[1], false);
                setComponentState(MAIN[2], false);
                setComponentState(MAIN[3], false);
                setComponentState(MAIN[4], false);
                setComponentState(MAIN[5], false);
                setComponentState(MAIN[6], false);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        // A value of 2 enables MAIN[1]; all seven others, including MAIN[7], are disabled.
        if(i == 2) {
            setComponentState(MAIN[1], true);
            try {
                setComponentState(MAIN[7], false);
                setComponentState(MAIN[0], false);
                setComponentState(MAIN[2], false);
                setComponentState(MAIN[3], false);
                setComponentState(MAIN[4], false);
                setComponentState(MAIN[5], false);
                setComponentState(MAIN[6], false);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        // A value of 3 enables MAIN[2]; the disable list runs over the same seven others.
        if(i == 3) {
            setComponentState(MAIN[2], true);
            try {
                setComponentState(MAIN[7], false);
                setComponentState(MAIN[1], false);
                setComponentState(MAIN[0], false);
                setComponentState(MAIN[3], false);
                setComponentState(MAIN[4], false);
                setComponentState(MAIN[5], false);
                setComponentState(MAIN[6], false);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        // A value of 4 enables MAIN[3].
        if(i == 4) {
            setComponentState(MAIN[3], true);
            try {
                setComponentState(MAIN[7], false);
                setComponentState(MAIN[1], false);
                setComponentState(MAIN[2], false);
                setComponentState(MAIN[0], false);
                setComponentState(MAIN[4], false);
                setComponentState(MAIN[5], false);
                setComponentState(MAIN[6], false);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        // A value of 5 enables MAIN[4].
        if(i == 5) {
            setComponentState(MAIN[4], true);
            try {
                setComponentState(MAIN[7], false);
                setComponentState(MAIN[1], false);
                setComponentState(MAIN[2], false);
                setComponentState(MAIN[3], false);
                setComponentState(MAIN[0], false);
                setComponentState(MAIN[5], false);
                setComponentState(MAIN[6], false);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        // A value of 6 enables MAIN[5].
        if(i == 6) {
            setComponentState(MAIN[5], true);
            try {
                setComponentState(MAIN[7], false);
                setComponentState(MAIN[1], false);
                setComponentState(MAIN[2], false);
                setComponentState(MAIN[3], false);
                setComponentState(MAIN[4], false);
                setComponentState(MAIN[0], false);
                setComponentState(MAIN[6], false);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        // A value of 7 enables MAIN[6], the last entry before the default at index 7.
        if(i == 7) {
            setComponentState(MAIN[6], true);
            try {
                setComponentState(MAIN[7], false);
                setComponentState(MAIN[1], false);
                setComponentState(MAIN[2], false);
                setComponentState(MAIN[3], false);
                setComponentState(MAIN[4], false);
                setComponentState(MAIN[5], false);
                setComponentState(MAIN[0], false);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }
}

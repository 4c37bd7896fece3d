/*
 * Holds theme colors and derives the colors the app paints with. Static fields read base colors
 * from resources through Tools.getColor once, when the class loads. The set* methods return a
 * color stored in Prefs under a fixed key and fall back to one of those fields. The warnaTrans*
 * methods choose between a see-through color and a solid background using the single boolean
 * delta_feedstrans_key. The remaining helpers work on the ARGB bits of an int color or build
 * pressed/selected/default ColorStateLists.
 */
package id.delta.utils.color;

import android.content.res.ColorStateList;
import android.graphics.Color;

import id.delta.utils.pref.Prefs;
import id.delta.utils.tool.Tools;

public class Warna {

    private Warna(){}

    /**
     * These initializers run once at class load, so each resource lookup happens before any method
     * here runs, and this class does not re-read the values afterwards.
     */
    public static int primaryColor = Tools.getColor("delta_primarycolor");
    public static int warnaTextPutih = Tools.getColor("delta_primerdark");
    public static int warnaTextHitam = Tools.getColor("delta_primerlight");
    public static int warnaSecondTextDark = Tools.getColor("delta_seconddark");
    public static int warnaSecondTextLight = Tools.getColor("delta_secondlight");

    public static int warnaStatus = Tools.getColor("delta_white50");
    public static int warnaBackgroundDarkTheme = Tools.getColor("delta_bgdarkamoled");
    public static int warnaBackgroundBlackTheme = Tools.getColor("delta_black");
    public static int warnaBackgroundColor = Tools.getColor("delta_green");
    public static int warnaWhite50 = Tools.getColor("delta_white50");
    public static int warnaBackgroundTab = Tools.getColor("delta_tabcolor");
    public static int warnaBubbleIncoming = Tools.getColor("delta_bubblein");

    public static int warnaBackgroundWhite = Tools.getColor("delta_bgputih");
    public static int warnaBackgroundDarkAmoled = Tools.getColor("delta_bgdark");
    public static int warnaBackgroundDark = Tools.getColor("delta_bgdarkgrey");
    public static int warnaBackgroundTransparen = Tools.getColor("delta_transparent");
    public static int warnaBackground50Transparen = Tools.getColor("delta_transparent50");
    public static int warnaBackgroundBlack = Tools.getColor("delta_bgdarkamoled");

    public static int warnaBorder = Tools.getColor("avatar_circular_border_color");

    public static int warnaNavigationText = Tools.getColor("bottom_navigation_text_default");
    public static int warnaIconDark = Tools.getColor("delta_darkicon");
    public static int warnaIconPutih = Tools.getColor("delta_white");

    public static int warnaMainToolbar = Tools.getColor("toolbar_color");
    public static int warnaPING = Tools.getColor("delta_red");
    public static int warnaNewBubbleOut = Tools.getColor("new_chat_bubble_outgoing");

    /**
     * Returns the stored primary color, or primaryColor when nothing is stored; setPrimerSolid,
     * transPrimer and solidPrimer all start from this value.
     */
    public static int setWarnaPrimer() {
        return Prefs.getInt("delta_primer_key", primaryColor);
    }
    public static int setPrimerSolid() {
        // Darkens each channel by a factor of 25/255, about ten percent. For example, a channel of
        // 200 becomes 200 * 0.902 + 0.5 = 180.9, which truncates to 180.
        return Warna.calculateStatusBarColor(setWarnaPrimer(), 25);
    }
    public static int setWarnaAccent() {
        // When no accent is stored, the fallback is primaryColor rather than a separate accent
        // resource, and the result is darkened the same way as setPrimerSolid.
        int truecolor = Prefs.getInt("delta_accent_key", primaryColor);
        return Warna.calculateStatusBarColor(truecolor, 25);
    }
    public static int setWarnaBubbleIncoming() {
        return Prefs.getInt("delta_inbubble_key", warnaBubbleIncoming);
    }
    public static int setWarnaBubbleOutgoing() {
        return Prefs.getInt("delta_outbubble_key", warnaNewBubbleOut);
    }

    /**
     * When delta_feedstrans_key is on, this method and the four below all return the fully
     * transparent color; otherwise each returns its own background.
     */
    public static int warnaTransparan() {
        if (Prefs.getBoolean("delta_feedstrans_key", false)) {
            return warnaBackgroundTransparen;
        } else {
            return warnaBackground50Transparen;
        }
    }
    public static int warnaTransparentLight() {
        if (Prefs.getBoolean("delta_feedstrans_key", false)) {
            return warnaBackgroundTransparen;
        } else {
            return warnaBackgroundWhite;
        }
    }
    public static int warnaTransparentDark() {
        if (Prefs.getBoolean("delta_feedstrans_key", false)) {
            return warnaBackgroundTransparen;
        } else {
            return warnaBackgroundDark;
        }
    }
    public static int warnaTransparentAmoled() {
        if (Prefs.getBoolean("delta_feedstrans_key", false)) {
            return warnaBackgroundTransparen;
        } else {
            return warnaBackgroundDarkAmoled;
        }
    }
    public static int warnaTransparentBlack() {
        if (Prefs.getBoolean("delta_feedstrans_key", false)) {
            return warnaBackgroundTransparen;
        } else {
            return warnaBackgroundBlack;
        }
    }

    // Calculates a darker, fully opaque form of a color and returns it
    public static int calculateStatusBarColor(int color, int mColorAlpha) {
        // alpha is the factor each channel keeps: an mColorAlpha of 25 gives 1 - 25/255 ≈ 0.902.
        // An mColorAlpha of 0 leaves the channels unchanged, and 255 turns them to black.
        float alpha = 1 - mColorAlpha / 255f;
        // The input's own alpha byte (bits 24 to 31) is never read; only the RGB channels feed the
        // result.
        int red = color >> 16 & 0xff;
        int green = color >> 8 & 0xff;
        int blue = color & 0xff;

        // Adding 0.5 before the int cast rounds to the nearest value. For example, 100 becomes
        // 90.2 + 0.5 = 90.7, which gives 90, and 255 becomes 230.0 + 0.5 = 230.5, which gives 230.
        red = (int)(red * alpha + 0.5);
        green = (int)(green * alpha + 0.5);
        blue = (int)(blue * alpha + 0.5);

        // Alpha is forced to 0xff, so the result is opaque whatever alpha the input had.
        return 0xff << 24 | (red << 16) | (green << 8) | blue;
    }

    public static int transPrimer() {
        // Clears the alpha byte, which keeps the primary's RGB at zero alpha; for example,
        // 0xFF3F51B5 becomes 0x003F51B5.
        return setWarnaPrimer() & 0x00ffffff;
    }

    public static int solidPrimer() {
        // Because & binds tighter than |, this keeps the primary's RGB and sets alpha to 0xff; for
        // example, 0x803F51B5 becomes 0xFF3F51B5.
        return 0xff000000 | setWarnaPrimer() & 0x00ffffff;
    }

    public static boolean isDarken(int color) {
        // Weighted luminance (0.299R + 0.587G + 0.114B) / 255 falls in 0..1, and darkness is its
        // complement. For pure red (255,0,0) that is 1 - 76.2/255 ≈ 0.70.
        double darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        // A darkness of exactly 0.5 counts as dark, because the test is "not less than".
        return !(darkness < 0.5);
    }

    public static ColorStateList createColorStateList(int pressed, int selected, int normal) {
        final int[] colors = new int[] { pressed, selected, normal };
        // ColorStateList uses the first state set that matches, so pressed wins over selected, and
        // the empty set at the end catches every other state.
        final int[][] states = new int[3][];
        states[0] = new int[] { android.R.attr.state_pressed };
        states[1] = new int[] { android.R.attr.state_selected };
        states[2] = new int[] { };

        return new ColorStateList(states, colors);
    }

    public static ColorStateList stateSelect(int active, int unselected) {
        // Pressed and selected both show active; every other state shows unselected.
        return createColorStateList(active, active, unselected);
    }
}

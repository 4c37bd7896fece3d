/*
 * Works out text sizes, typeface styles and text colours from saved settings and applies them to
 * text views. Colours start from a pair chosen by the theme setting and are replaced by saved
 * colours only while the custom text colour switch is on; the general and date colours fall back
 * to the primary and secondary colours. Numeric settings are stored as strings and parsed, so a
 * stored non-number makes these methods throw NumberFormatException.
 */
package id.delta.utils.text;

import android.graphics.Typeface;
import android.text.TextUtils;
import android.widget.TextView;

import id.delta.utils.color.Warna;
import id.delta.utils.pref.Keys;
import id.delta.utils.pref.Prefs;

public class Texts {

    private static boolean isLightTheme() {
        // The theme is kept as a string, "0" while unset, and compared with the light theme's
        // number.
        return Integer.parseInt(Prefs.getString(Keys.KEY_THEME, "0")) == Keys.THEMELIGHT;
    }

    // Text size in sp chosen in the text settings, 14 when unset.
    public static int setUkuranTextView() {
        return Integer.parseInt(Prefs.getString(Keys.KEY_UKURANTEXT, "14"));
    }

    // Typeface style (Typeface.NORMAL, BOLD, ITALIC, BOLD_ITALIC) chosen in the text settings.
    public static int setTypeFaceRead() {
        return Integer.parseInt(Prefs.getString(Keys.KEY_TYPERFACE, "0"));
    }

    // Unread items keep the chosen style, in bold.
    public static int setTypeFaceUnread() {
        // OR-ing in BOLD turns NORMAL (0) into BOLD (1) and ITALIC (2) into BOLD_ITALIC (3); a
        // bold style stays as it is.
        return setTypeFaceRead() | Typeface.BOLD;
    }

    public static int setPrimerTextColor() {
        int color = isLightTheme() ? Warna.warnaTextHitam : Warna.warnaTextPutih;
        if (Prefs.getBoolean(Keys.KEY_CHKTEXTCOLOR, false)) {
            return Prefs.getInt(Keys.KEY_PRIMERTEXT, color);
        }
        return color;
    }

    public static int setSecondTextColor() {
        int color = isLightTheme() ? Warna.warnaSecondTextLight : Warna.warnaSecondTextDark;
        if (Prefs.getBoolean(Keys.KEY_CHKTEXTCOLOR, false)) {
            return Prefs.getInt(Keys.KEY_SECUNDERTEXT, color);
        }
        return color;
    }

    public static int setGeneralTextColor() {
        if (Prefs.getBoolean(Keys.KEY_CHKTEXTCOLOR, false)) {
            // With custom colours on but no general colour saved, the primary colour is used,
            // itself custom or theme-based.
            return Prefs.getInt(Keys.KEY_GENERALTEXT, setPrimerTextColor());
        }
        return setPrimerTextColor();
    }

    public static int setDateTextColor() {
        if (Prefs.getBoolean(Keys.KEY_CHKTEXTCOLOR, false)) {
            return Prefs.getInt(Keys.KEY_DATETEXT, setSecondTextColor());
        }
        return setSecondTextColor();
    }

    // Date labels: the date colour, three units below the shared size.
    public static void initTanggal(TextView tv) {
        tv.setTextColor(setDateTextColor());
        // Example: the default 14 gives date labels of 11 sp.
        tv.setTextSize(setUkuranTextView() - 3);
    }

    public static void setRunningTextPM(TextView tv) {
        if (Prefs.getBoolean(Keys.KEY_CHKRUNPM, false)) {
            runningText(tv);
        }
    }

    public static void setRunningTextChat(TextView tv) {
        if (Prefs.getBoolean(Keys.KEY_CHKRUNCHAT, false)) {
            runningText(tv);
        }
    }

    private static void runningText(TextView tv) {
        tv.setSingleLine(true);
        tv.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        // -1 repeats the marquee without end; selecting the view is what starts it scrolling.
        tv.setMarqueeRepeatLimit(-1);
        tv.setSelected(true);
    }
}

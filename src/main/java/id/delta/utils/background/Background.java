/*
 * Picks background values from theme preferences for windows, cards, items and lists, and sets
 * card elevation. Theme option 1 also reads the dark-theme key, whose options 0 to 3 each method
 * maps to its own Warna value. Theme option 2 gives warnaTransparan() in most methods. Any
 * unhandled number, at either level, is returned as the parsed number itself, and a non-numeric
 * string throws NumberFormatException.
 */
package id.delta.utils.background;

import android.support.v7.widget.CardView;

import id.delta.utils.color.Warna;
import id.delta.utils.pref.Prefs;

public class Background {

    private Background() {
    }

    /**
     * For example, theme 1 with dark option 2 returns Warna.warnaBackgroundBlack. Theme 2, or
     * theme 1 with dark option 3, both give warnaTransparan().
     */
    public static int backgroundWhite() {
        int position = Integer.parseInt(Prefs.getString("delta_theme_key", "0"));
        int resource = 0;

        if (position == 0) {
            resource = Warna.warnaBackgroundWhite;
        } else if(position == 1) {
            int darkPosition = Integer.parseInt(Prefs.getString("delta_darktheme_key", "0"));
            if (darkPosition == 0) {
                resource = Warna.warnaBackgroundDarkAmoled;
            } else if(darkPosition == 1) {
            	resource = Warna.warnaBackgroundDark;
        	} else if(darkPosition == 2) {
            	resource = Warna.warnaBackgroundBlack;
        	} else if(darkPosition == 3) {
            	resource = Warna.warnaTransparan();
        	} else {
        		resource = darkPosition;
        	}
        } else if(position == 2) {
            resource = Warna.warnaTransparan();
        } else{
        	resource = position;
        }
        return resource;
    }
    
    /**
     * When the feeds-transparent flag is on, elevation 0 removes the card shadow. Otherwise an
     * elevation of 5 pixels is used.
     */
    public static void setCardElevations(final CardView cv) {
        if (Prefs.getBoolean("delta_feedstrans_key", false)) {
            cv.setCardElevation(0.0f);
        } else {
            cv.setCardElevation(5.0f);
        }
    }
    
    /**
     * Theme 0 depends on the same feeds-transparent flag that setCardElevations reads, so flat
     * cards also get the transparent background. Theme 1 maps dark options to the
     * warnaTransparent* methods rather than to the plain background fields that backgroundWhite
     * uses.
     */
    public static int backgroundCard() {
        int position = Integer.parseInt(Prefs.getString("delta_theme_key", "0"));
        int resource = 0;

        if (position == 0) {
        	if (Prefs.getBoolean("delta_feedstrans_key", false)) {
            	resource = Warna.warnaBackgroundTransparen;
        	} else {
            	resource = Warna.warnaBackgroundWhite;
        	}
        } else if(position == 1) {
            int darkPosition = Integer.parseInt(Prefs.getString("delta_darktheme_key", "0"));
            if (darkPosition == 0) {
                resource = Warna.warnaTransparentAmoled();
            } else if(darkPosition == 1) {
            	resource = Warna.warnaTransparentDark();
        	} else if(darkPosition == 2) {
            	resource = Warna.warnaTransparentBlack();
        	} else if(darkPosition == 3) {
            	resource = Warna.warnaTransparan();
        	} else {
        		resource = darkPosition;
        	}
        } else if(position == 2) {
            resource = Warna.warnaTransparan();
        } else{
        	resource = position;
        }
        return resource;
    }

    /**
     * The item background ignores the dark-theme key: themes 1 and 2 both give
     * warnaBackgroundDarkTheme.
     */
    public static int backgroundItem() {
        int position = Integer.parseInt(Prefs.getString("delta_theme_key", "0"));
        int resource = 0;

        if (position == 0) {
            resource = Warna.warnaBackgroundWhite;
        } else if(position == 1) {
            resource = Warna.warnaBackgroundDarkTheme;
        } else if(position == 2) {
            resource = Warna.warnaBackgroundDarkTheme;
        } else{
        	resource = position;
        }
        return resource;
    }

    /**
     * For lists, dark options 0 and 1 share warnaBackgroundBlack, while option 2 uses
     * warnaBackgroundBlackTheme.
     */
    public static int backgroundList() {
        int position = Integer.parseInt(Prefs.getString("delta_theme_key", "0"));
        int resource = 0;

        if (position == 0) {
            resource = Warna.warnaBackgroundWhite;
        } else if(position == 1) {
            int darkPosition = Integer.parseInt(Prefs.getString("delta_darktheme_key", "0"));
            if (darkPosition == 0) {
                resource = Warna.warnaBackgroundBlack;
            } else if(darkPosition == 1) {
            	resource = Warna.warnaBackgroundBlack;
        	} else if(darkPosition == 2) {
            	resource = Warna.warnaBackgroundBlackTheme;
        	} else if(darkPosition == 3) {
            	resource = Warna.warnaTransparan();
        	} else{
        		resource = darkPosition;
        	}
        } else if(position == 2) {
            resource = Warna.warnaTransparan();
        } else{
        	resource = position;
        }
        return resource;
    }
}

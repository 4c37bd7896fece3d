/*
 * Maps the delta_navicon_key preference, stored as a numeric string, to the bottom navigation
 * layout and to the layout of its items.
 */
package id.delta.utils.main;

import id.delta.utils.pref.Prefs;
import id.delta.utils.tool.Tools;

public class Navigation {

    private Navigation() {

    }

    /**
     * The string is parsed with Integer.parseInt, so a non-numeric value throws
     * NumberFormatException. Values 0 and 6 both give bottom_navigation. Any value outside 0 to 7
     * is returned as is rather than as a layout id.
     */
    public static int setNavigationLayout() {
        int id = Integer.parseInt(Prefs.getString("delta_navicon_key", "0"));
        if(id == 0) return Tools.intLayout("bottom_navigation");
        else if(id == 1) return Tools.intLayout("bottom_navigation_delta");
        else if(id == 2) return Tools.intLayout("bottom_navigation_delight");
        else if(id == 3) return Tools.intLayout("bottom_navigation_navy");
        else if(id == 4) return Tools.intLayout("bottom_navigation_bechat");
        else if(id == 5) return Tools.intLayout("bottom_navigation_line");
        else if(id == 6) return Tools.intLayout("bottom_navigation");
        else if(id == 7) return Tools.intLayout("bottom_navigation_fb");
        return id;
    }

    /**
     * Only 6 uses the no-icon item layout; with 6, setNavigationLayout gives the plain
     * bottom_navigation.
     */
    public static int setNavigationText() {
        int id = Integer.parseInt(Prefs.getString("delta_navicon_key", "0"));
        if(id == 6) return Tools.intLayout("item_bottom_navigation_noicon");
        else return Tools.intLayout("item_bottom_navigation");
    }

}

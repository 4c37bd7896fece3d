/*
 * Static lookups that turn user preferences into UI resources for the main screen: layout ids
 * resolved by name, colour ints, View visibility constants, a title string and tinted tab
 * drawables. Every method reads Prefs again on each call and keeps no state, so a changed setting
 * takes effect on the next call. Some keys steer several methods at once. delta_filterview_key
 * picks the chat tab layout, the chat layout and the tab visibility. delta_blockread_key decides
 * both the unread colour and the block-read visibility.
 */
package id.delta.utils.main;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;

import id.delta.utils.color.Warna;
import id.delta.utils.pref.Prefs;
import id.delta.utils.text.Texts;
import id.delta.utils.tool.Tools;

public class Main {

    /**
     * Private so the class, which has only static members, is never instantiated.
     */
    private Main() {

    }

    /**
     * With custom badges on, the stored colour (default Warna.primaryColor) is passed to
     * calculateStatusBarColor with 25; otherwise the solid primary colour is used.
     */
    public static int setBadgeColor() {
        boolean badgeCustom = Prefs.getBoolean("delta_badgecustom_key",false);
        if(badgeCustom) {
            int warna = Prefs.getInt("delta_badgecolor_key", Warna.primaryColor);
            return Warna.calculateStatusBarColor(warna, 25);
        } else {
            return Warna.setPrimerSolid();
        }
    }

    /**
     * The block-read flag is checked first and wins over the custom unread colour: with it on, the
     * date text colour is returned whatever delta_unreadcustom_key says.
     */
    public static int setUnreadColor() {
        boolean blockRead = Prefs.getBoolean("delta_blockread_key",false);
        if(blockRead) {
            return Texts.setDateTextColor();
        } else {
            boolean unreadCustom = Prefs.getBoolean("delta_unreadcustom_key",false);
            if (unreadCustom) {
                int warna = Prefs.getInt("delta_unreadcolor_key", Warna.primaryColor);
                return Warna.calculateStatusBarColor(warna, 25);
            } else {
                return Warna.setPrimerSolid();
            }
        }
    }

    /**
     * The layout is resolved by resource name, so the chosen name must exist as a layout; the tab
     * position flag on selects the bottom variant.
     */
    public static int setFragmentMain() {
        boolean position = Prefs.getBoolean("delta_tabposition_key",false);
        if(position) {
            return Tools.intLayout("fragment_main_activity_bottom");
        } else {
            return Tools.intLayout("fragment_main_activity");
        }
    }

    public static int setFragmentChatTab() {
        boolean hideFilter = Prefs.getBoolean("delta_filterview_key",false);
        if(hideFilter) {
            return Tools.intLayout("fragment_chat_tab_hide");
        } else {
            return Tools.intLayout("fragment_chat_tab");
        }
    }

    /**
     * Two flags select one of four layouts; for example divider on and filter off gives
     * fragment_chat_filter_no, and both off gives fragment_chat_filter.
     */
    public static int setFragmentChat() {
        boolean divider = Prefs.getBoolean("delta_dividerview_key",false);
        boolean filternoicon = Prefs.getBoolean("delta_filterview_key",false);
        if(divider) {
            if(filternoicon) {
                return Tools.intLayout("fragment_chat_filter_no_hide");
            } else {
                return Tools.intLayout("fragment_chat_filter_no");
            }
        } else {
            if(filternoicon) {
                return Tools.intLayout("fragment_chat_filter_hide");
            } else {
                return Tools.intLayout("fragment_chat_filter");
            }
        }
    }

    public static int setDrawerLayout() {
        boolean big = Prefs.getBoolean("delta_bigdrawer_key",false);
        if(big) {
            return Tools.intLayout("drawer_header_big");
        } else {
            return Tools.intLayout("drawer_header");
        }
    }

    public static int setActivityMain() {
        boolean slideRight = Prefs.getBoolean("delta_slidemenu_key",false);
        if(slideRight) {
            return Tools.intLayout("activity_main_right");
        } else {
            return Tools.intLayout("activity_main");
        }
    }

    /**
     * Returns the stored title, or the new_nav_chats string resource when the key has no value.
     */
    public static String setTitleChat() {
        return Prefs.getString("delta_bbmchat_key", Tools.getString("new_nav_chats"));
    }

    /**
     * GONE when delta_filterview_key is set, the same flag that makes setFragmentChatTab choose
     * fragment_chat_tab_hide, so the two stay in step.
     */
    public static int setTabVisibility() {
        boolean hideTab = Prefs.getBoolean("delta_filterview_key",false);
        if(hideTab) {
            return View.GONE;
        } else {
            return View.VISIBLE;
        }
    }

    public static int setFabVisibility() {
        boolean fabHide = Prefs.getBoolean("delta_fabchat_key",false);
        if(fabHide) {
            return View.GONE;
        } else {
            return View.VISIBLE;
        }
    }

    /**
     * With block-read on, the view is GONE; with it off, the view is VISIBLE.
     */
    public static int setBlockRead() {
        boolean blockRead = Prefs.getBoolean("delta_blockread_key", false);
        if(blockRead) {
            return View.GONE;
        } else {
            return View.VISIBLE;
        }
    }

    /**
     * SRC_IN keeps the drawable's alpha shape and fills it with the primary colour; drawableLeft
     * does the same for bg_tab_left.
     */
    public static Drawable drawableRight() {
        return Tools.colorDrawable("bg_tab_right", Warna.setWarnaPrimer(), PorterDuff.Mode.SRC_IN);
    }

    public static Drawable drawableLeft() {
        return Tools.colorDrawable("bg_tab_left", Warna.setWarnaPrimer(), PorterDuff.Mode.SRC_IN);
    }
}

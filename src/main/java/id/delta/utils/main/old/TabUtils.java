/*
 * Resolves drawable ids for the main and channel tab selectors by resource name, and the selected
 * tab colour, from preferences. The five main tab methods share one pattern: delta_navicon_key,
 * stored as a numeric string, picks an icon style suffix for that tab's selector. The channel and
 * colour methods read delta_tabcolor_key instead. No state is kept, and each call reads Prefs
 * again.
 */
package id.delta.utils.main.old;

import id.delta.utils.color.Warna;
import id.delta.utils.pref.Prefs;
import id.delta.utils.tool.Tools;

public class TabUtils {

    /**
     * Indices 0 to 8 each pick a suffix: for example 3 gives main_tab_selector_chat_navi and 0 the
     * plain main_tab_selector_chat. A value of 9 or more, or a negative one, is returned
     * unchanged. A non-numeric string makes parseInt throw.
     */
    public static int setNavChat() {
        int id = Integer.parseInt(Prefs.getString("delta_navicon_key", "0"));
        if(id == 0) return Tools.intDrawable("main_tab_selector_chat");
        else if(id == 1) return Tools.intDrawable("main_tab_selector_chat_line");
        else if(id == 2) return Tools.intDrawable("main_tab_selector_chat_dt");
        else if(id == 3) return Tools.intDrawable("main_tab_selector_chat_navi");
        else if(id == 4) return Tools.intDrawable("main_tab_selector_chat_text");
        else if(id == 5) return Tools.intDrawable("main_tab_selector_chat_bchat");
        else if(id == 6) return Tools.intDrawable("main_tab_selector_chat_delight");
        else if(id == 7) return Tools.intDrawable("main_tab_selector_chat_ios");
        else if(id == 8) return Tools.intDrawable("main_tab_selector_chat_paralax");
        return id;
    }

    /**
     * Same index-to-suffix table as setNavChat, applied to the contacts selectors, so both tabs
     * switch style together.
     */
    public static int setNavContact() {
        int id = Integer.parseInt(Prefs.getString("delta_navicon_key", "0"));
        if(id == 0) return Tools.intDrawable("main_tab_selector_contacts");
        else if(id == 1) return Tools.intDrawable("main_tab_selector_contacts_line");
        else if(id == 2) return Tools.intDrawable("main_tab_selector_contacts_dt");
        else if(id == 3) return Tools.intDrawable("main_tab_selector_contacts_navi");
        else if(id == 4) return Tools.intDrawable("main_tab_selector_contacts_text");
        else if(id == 5) return Tools.intDrawable("main_tab_selector_contacts_bchat");
        else if(id == 6) return Tools.intDrawable("main_tab_selector_contacts_delight");
        else if(id == 7) return Tools.intDrawable("main_tab_selector_contacts_ios");
        else if(id == 8) return Tools.intDrawable("main_tab_selector_contacts_paralax");
        return id;
    }

    /**
     * Same table for the feed tab, using the main_tab_selector_updats base name.
     */
    public static int setNavFeed() {
        int id = Integer.parseInt(Prefs.getString("delta_navicon_key", "0"));
        if(id==0) return Tools.intDrawable("main_tab_selector_updats");
        else if(id==1) return Tools.intDrawable("main_tab_selector_updats_line");
        else if(id==2) return Tools.intDrawable("main_tab_selector_updats_dt");
        else if(id==3) return Tools.intDrawable("main_tab_selector_updats_navi");
        else if(id==4) return Tools.intDrawable("main_tab_selector_updats_text");
        else if(id==5) return Tools.intDrawable("main_tab_selector_updats_bchat");
        else if(id==6) return Tools.intDrawable("main_tab_selector_updats_delight");
        else if(id==7) return Tools.intDrawable("main_tab_selector_updats_ios");
        else if(id==8) return Tools.intDrawable("main_tab_selector_updats_paralax");
        return id;
    }

    /**
     * The discover tab uses the main_tab_selector_services base name with the same suffixes.
     */
    public static int setNavDiscover() {
        int id = Integer.parseInt(Prefs.getString("delta_navicon_key", "0"));
        if(id==0) return Tools.intDrawable("main_tab_selector_services");
        else if(id==1) return Tools.intDrawable("main_tab_selector_services_line");
        else if(id==2) return Tools.intDrawable("main_tab_selector_services_dt");
        else if(id==3) return Tools.intDrawable("main_tab_selector_services_navi");
        else if(id==4) return Tools.intDrawable("main_tab_selector_services_text");
        else if(id==5) return Tools.intDrawable("main_tab_selector_services_bchat");
        else if(id==6) return Tools.intDrawable("main_tab_selector_services_delight");
        else if(id==7) return Tools.intDrawable("main_tab_selector_services_ios");
        else if(id==8) return Tools.intDrawable("main_tab_selector_services_paralax");
        return id;
    }

    /**
     * The me tab follows the same nine-entry table. Adding a style means adding an index to all
     * five methods, since each keeps its own copy.
     */
    public static int setNavMe() {
        int id = Integer.parseInt(Prefs.getString("delta_navicon_key", "0"));
        if(id == 0) return Tools.intDrawable("main_tab_selector_me");
        else if(id == 1) return Tools.intDrawable("main_tab_selector_me_line");
        else if(id == 2) return Tools.intDrawable("main_tab_selector_me_dt");
        else if(id == 3) return Tools.intDrawable("main_tab_selector_me_navi");
        else if(id == 4) return Tools.intDrawable("main_tab_selector_me_text");
        else if(id == 5) return Tools.intDrawable("main_tab_selector_me_bchat");
        else if(id == 6) return Tools.intDrawable("main_tab_selector_me_delight");
        else if(id == 7) return Tools.intDrawable("main_tab_selector_me_ios");
        else if(id == 8) return Tools.intDrawable("main_tab_selector_me_paralax");
        return id;
    }

    /**
     * Both branches resolve channel_main_tab_selector_discover, so the returned id is the same
     * whichever way delta_tabcolor_key is set; setChannelBookmark and setChannelNotification have
     * the same shape.
     */
    public static int setChannelDiscover() {
        boolean statusTitle = Prefs.getBoolean("delta_tabcolor_key", false);
        if(statusTitle) {
            return Tools.intDrawable("channel_main_tab_selector_discover");
        } else {
            return Tools.intDrawable("channel_main_tab_selector_discover");
        }
    }

    public static int setChannelBookmark() {
        boolean statusTitle = Prefs.getBoolean("delta_tabcolor_key", false);
        if(statusTitle) {
            return Tools.intDrawable("channel_main_tab_selector_mychannel");
        } else {
            return Tools.intDrawable("channel_main_tab_selector_mychannel");
        }
    }

    public static int setChannelNotification() {
        boolean statusTitle = Prefs.getBoolean("delta_tabcolor_key", false);
        if(statusTitle) {
            return Tools.intDrawable("channel_main_tab_selector_notifications");
        } else {
            return Tools.intDrawable("channel_main_tab_selector_notifications");
        }
    }

    /**
     * With the tab colour flag on, 0x80ffffff is ARGB white at alpha 0x80, roughly half opacity;
     * otherwise the solid primary colour is used.
     */
    public static int setSelectedColor() {
        boolean statusTitle = Prefs.getBoolean("delta_tabcolor_key", false);
        if(statusTitle) {
            return 0x80ffffff;
        } else {
            return Warna.setPrimerSolid();
        }
    }
}

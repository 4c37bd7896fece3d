/*
 * Supplies the text and status-bar icons used for notifications, reading each from a user
 * preference and falling back to a built-in value. The three text methods each look up one stored
 * string with a resource name as the default. The three icon methods parse a stored number and map
 * it to a drawable through Tools.intDrawable. setIkonNotif and setIkonV1 read the same key, so one
 * stored choice picks matching icons from two drawable families, while setIkonSplat reads its own
 * key.
 */
package id.delta.utils.notif;

import id.delta.utils.pref.Keys;
import id.delta.utils.pref.Prefs;
import id.delta.utils.tool.Tools;

public class Notif {

    /**
     * The private constructor blocks instances, so every member is reached statically.
     */
    private Notif() {
    }

    /**
     * Returns the notification title: the string saved under KEY_NOTIFNAME, or the text
     * Tools.getString gives for app_name when Prefs yields its default.
     */
    public static String setAppName() {
        String mInfo;
        // Java evaluates the fallback argument before Prefs.getString runs, so the Tools lookup
        // happens on every call even when a saved value exists.
        mInfo = Prefs.getString(Keys.KEY_NOTIFNAME, Tools.getString("app_name"));
        return mInfo;
    }

    /**
     * Same lookup pattern as setAppName, for the text shown while the service is connected, keyed
     * by KEY_CONNECTED.
     */
    public static String setConnected() {
        String mInfo;
        mInfo = Prefs.getString(Keys.KEY_CONNECTED, Tools.getString("bbm_service_running"));
        return mInfo;
    }

    /**
     * Counterpart of setConnected for the no-connectivity text, keyed by KEY_NOCONNECTED; the two
     * keys are distinct, so each text is customised separately.
     */
    public static String setNotConnected() {
        String mInfo;
        mInfo = Prefs.getString(Keys.KEY_NOCONNECTED, Tools.getString("bbm_service_no_connectivity"));
        return mInfo;
    }

    // notification icon
    public static int setIkonNotif(){
        // primary status bar icon
        int mInfo = Integer.parseInt(Prefs.getString(Keys.KEY_IKONNOTIF, "0"));
        // The stored choice is kept as a string, with "0" as the default, and parsed here;
        // Integer.parseInt throws NumberFormatException if the stored text is not a plain integer.
        // Each value from 0 to 16 picks one drawable name, for example a stored "5" parses to 5
        // and resolves delta_l_line.
        if (mInfo == 0) {
            return Tools.intDrawable("single_notification");
        } else if (mInfo == 1) {
            return Tools.intDrawable("ic_notification");
        } else if (mInfo == 2) {
            return Tools.intDrawable("delta_l_apple");
        } else if (mInfo == 3) {
            return Tools.intDrawable("delta_l_delta");
        } else if (mInfo == 4){
            return Tools.intDrawable("delta_l_deltanew");
        } else if (mInfo == 5) {
            return Tools.intDrawable("delta_l_line");
        } else if (mInfo == 6) {
            return Tools.intDrawable("delta_l_love");
        } else if (mInfo == 7) {
            return Tools.intDrawable("delta_l_mibunny");
        } else if (mInfo == 8) {
            return Tools.intDrawable("delta_l_miui");
        } else if (mInfo == 9){
            return Tools.intDrawable("delta_l_rog");
        } else if (mInfo == 10){
            return Tools.intDrawable("delta_l_whatsapp");
        } else if (mInfo == 11) {
            return Tools.intDrawable("delta_l_windows");
        } else if (mInfo == 12){
            return Tools.intDrawable("delta_l_winold");
        } else if (mInfo == 13) {
            return Tools.intDrawable("delta_l_blackberry");
        } else if (mInfo == 14){
            return Tools.intDrawable("delta_l_realm");
        } else if (mInfo == 15) {
            return Tools.intDrawable("delta_l_barca");
        } else if (mInfo == 16) {
            return Tools.intDrawable("delta_l_juve");
        }
        return mInfo;
    }

    // splat icon
    public static int setIkonSplat(){
        // status bar icon for splat mode
        int mInfo = Integer.parseInt(Prefs.getString(Keys.KEY_IKONSPLAT, "0"));
        // Reads KEY_IKONSPLAT rather than KEY_IKONNOTIF, so the splat icon is chosen independently
        // of the primary one; the same index positions map to the delta_m_ drawables, for example
        // 7 gives delta_m_mibunny.
        if (mInfo == 0) {
            return Tools.intDrawable("multiple_notifications");
        } else if (mInfo == 1) {
            return Tools.intDrawable("ic_notification_splat");
        } else if (mInfo == 2) {
            return Tools.intDrawable("delta_m_apple");
        } else if (mInfo == 3) {
            return Tools.intDrawable("delta_m_delta");
        } else if (mInfo == 4){
            return Tools.intDrawable("delta_m_deltanew");
        } else if (mInfo == 5) {
            return Tools.intDrawable("delta_m_line");
        } else if (mInfo == 6) {
            return Tools.intDrawable("delta_m_love");
        } else if (mInfo == 7) {
            return Tools.intDrawable("delta_m_mibunny");
        } else if (mInfo == 8) {
            return Tools.intDrawable("delta_m_miui");
        } else if (mInfo == 9){
            return Tools.intDrawable("delta_m_rog");
        } else if (mInfo == 10){
            return Tools.intDrawable("delta_m_whatsapp");
        } else if (mInfo == 11) {
            return Tools.intDrawable("delta_m_windows");
        } else if (mInfo == 12){
            return Tools.intDrawable("delta_m_winold");
        } else if (mInfo == 13) {
            return Tools.intDrawable("delta_m_blackberry");
        } else if (mInfo == 14){
            return Tools.intDrawable("delta_m_realm");
        } else if (mInfo == 15) {
            return Tools.intDrawable("delta_m_barca");
        } else if (mInfo == 16) {
            return Tools.intDrawable("delta_m_juve");
        }
        return mInfo;
    }

    // notification v1 icon
    public static int setIkonV1() {
        // Reads KEY_IKONNOTIF, the same key as setIkonNotif, so a single setting drives both
        // icons: a stored "3" yields delta_l_delta there and delta_n_delta here.
        int mInfo = Integer.parseInt(Prefs.getString(Keys.KEY_IKONNOTIF, "0"));
        // Index 0 and 1 use names outside the delta_n_ pattern, so adding a new style means
        // extending all three chains at the same index to keep them aligned.
        if (mInfo == 0) {
            return Tools.intDrawable("bbm_notifications_v1");
        } else if (mInfo == 1) {
            return Tools.intDrawable("delta_notif_kk");
        } else if (mInfo == 2) {
            return Tools.intDrawable("delta_n_apple");
        } else if (mInfo == 3) {
            return Tools.intDrawable("delta_n_delta");
        } else if (mInfo == 4){
            return Tools.intDrawable("delta_n_deltanew");
        } else if (mInfo == 5) {
            return Tools.intDrawable("delta_n_line");
        } else if (mInfo == 6) {
            return Tools.intDrawable("delta_n_love");
        } else if (mInfo == 7) {
            return Tools.intDrawable("delta_n_mibunny");
        } else if (mInfo == 8) {
            return Tools.intDrawable("delta_n_miui");
        } else if (mInfo == 9){
            return Tools.intDrawable("delta_n_rog");
        } else if (mInfo == 10){
            return Tools.intDrawable("delta_n_whatsapp");
        } else if (mInfo == 11) {
            return Tools.intDrawable("delta_n_windows");
        } else if (mInfo == 12){
            return Tools.intDrawable("delta_n_winold");
        } else if (mInfo == 13) {
            return Tools.intDrawable("delta_n_blackberry");
        } else if (mInfo == 14){
            return Tools.intDrawable("delta_n_realm");
        } else if (mInfo == 15) {
            return Tools.intDrawable("delta_n_barca");
        } else if (mInfo == 16) {
            return Tools.intDrawable("delta_n_juve");
        }
        return mInfo;
    }

}

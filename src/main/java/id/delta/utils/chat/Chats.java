package id.delta.utils.chat;

import id.delta.utils.color.Warna;
import id.delta.utils.pref.Keys;
import id.delta.utils.pref.Prefs;
import id.delta.utils.text.Texts;
import id.delta.utils.tool.Tools;

public class Chats {

    // The ping message text, the app's own ping text while none is saved.
    public static String setPingText() {
        return Prefs.getString(Keys.KEY_PINGTEXT, Tools.getString("chat_bubble_ping_text"));
    }

    public static int setPingTextColor() {
        return Warna.warnaPING;
    }

    public static int setDateText() {
        return Texts.setDateTextColor();
    }

    public static int setLinkColor() {
        return Warna.setWarnaAccent();
    }

    public static int setQuoteText() {
        return Prefs.getInt("delta_quotebubble_key", Warna.warnaPING);
    }

    /**
     * The chat screen's message options button shows unless the settings hide it
     * (delta_optionview_key).
     */
    public static void setOptionView(android.app.Activity activity) {
        if (!id.delta.utils.pref.Prefs.getBoolean(id.delta.utils.pref.Keys.KEY_OPTIONVIEW, true)) {
            Autotext.hideView(activity, "message_options_button");
        }
    }
}

package id.delta.utils.chat;

import id.delta.utils.tool.Tools;

public class Bubble {

    // Name of the outgoing bubble drawable, tinted by its callers.
    public static String outgoingDrawable() {
        return "chat_bubble_outgoing_with_shadow";
    }

    // Background of the event (log) lines of a chat.
    public static int backgroundLog() {
        return Tools.intDrawable("bubble_events");
    }

    // Layout of the chat input panel; the default panel unless the theme sets another.
    public static int inputPanelStyle() {
        return Tools.intLayout("view_emoticon_input_panel");
    }
}

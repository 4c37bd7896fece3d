package com.welbetia.util.glympse;

import com.welbetia.model.MessageContext;

/**
 * Finds the Glympse share a location message is about.
 */
public final class GlympseTicketResolver {

    private GlympseTicketResolver() {
    }

    /**
     * The invite code of the share the message's context names ("inviteCode"), or "" when the
     * context is missing or names none.
     */
    public static String resolveTicket(MessageContext context) {
        if (context == null || context.data == null) {
            return "";
        }
        return context.data.optString("inviteCode", "");
    }
}

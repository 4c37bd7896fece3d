package com.welbetia.ui.activities;

/**
 * Extra names of the intents between the chat screens.
 */
final class Constants {

    /** The text of the shared channel update. */
    static final String EXTRA_MESSAGE_BODY = "com.welbetia.extra.MESSAGE_BODY";
    /** The uri of the channel the shared update is from. */
    static final String EXTRA_CHANNEL_UDR_URI = "com.welbetia.extra.CHANNEL_UDR_URI";
    /** Whether the screen offers to report the update as spam. */
    static final String EXTRA_CAN_REPORT_SPAM_PARAM = "com.welbetia.extra.CAN_REPORT_SPAM";

    private Constants() {
    }
}

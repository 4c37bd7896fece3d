package com.welbetia.data.helpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the participant lists of new conversations.
 */
public final class ParticipantHelper {

    private static final ParticipantHelper INSTANCE = new ParticipantHelper();

    private ParticipantHelper() {
    }

    public static ParticipantHelper getInstance() {
        return INSTANCE;
    }

    /**
     * The participants of a new conversation with the user of contactUri: that user alone.
     */
    public List<String> participantsFor(String contactUri) {
        List<String> participants = new ArrayList<String>();
        if (contactUri != null && !contactUri.isEmpty()) {
            participants.add(contactUri);
        }
        return participants;
    }
}

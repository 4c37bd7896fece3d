package com.welbetia.ui.widget

import com.zennonix.app.Alaska
import com.welbetia.model.Contact2
import com.welbetia.async.Loader
import com.welbetia.async.TaskRunner
import com.welbetia.ui.ConversationHeaderView

/**
 * Loads the remote user of the header's conversation: its first participant,
 * or an empty user when the conversation has no participants.
 */
fun remoteUserProvider(header: ConversationHeaderView): Loader<Contact2> {
    return object : Loader<Contact2>() {
        override fun compute(): Contact2 {
            val model = Alaska.getMainModel()
            val conversation = model.getConversation(header.mConversationUri)
            // Only the first participant counts as the remote user; a conversation with no
            // participants yields an empty Contact2 instead of failing on the index.
            val remoteUser = if (conversation.participants.size > 0) {
                model.getContact(conversation.participants[0])
            } else {
                Contact2()
            }
            return remoteUser
        }
    }
}

/**
 * Hands the remote party's address to the header's click handler.
 * Returns false while the address is still empty.
 */
fun remotePartyCheck(header: ConversationHeaderView): TaskRunner {
    return object : TaskRunner() {
        override fun runUntilTrue(): Boolean {
            val remoteUser = remoteUserProvider(header)
            val address = remoteUser.get().address
            if (address.isEmpty()) {
                return false
            }
            // The handler gets the user's address, not the conversation URI, and true marks the
            // click as handled.
            header.onUserClicked(address)
            return true
        }
    }
}

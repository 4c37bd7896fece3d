/*
 * For a group chat conversation, builds the header status from its members' typing flags and falls
 * back to a member count. It then sets the title and the default group avatar. A conversation that
 * is not a group chat leaves the header untouched.
 */
package com.welbetia.ui.widget

import com.zennonix.app.Alaska
import com.zennonix.app.R
import com.welbetia.model.GroupMembersQuery
import com.welbetia.bbmds.util.BbmdsUtil
import com.welbetia.async.BackgroundTask
import com.welbetia.ui.ConversationHeaderView
import com.welbetia.util.StringUtils
import com.welbetia.util.TriState

/**
 * Header task for populating the typing status, member count, title and avatar
 * of the group conversation header.
 */
class GroupTypingHeaderTask(
    private val groupUri: String,
    private val header: ConversationHeaderView
) : BackgroundTask() {

    override fun run() {
        val model = Alaska.getMainModel()

        var title: String

        val conversation = model.getConversation(groupUri);

        if (conversation.isGroupChat) {
            val query = GroupMembersQuery()
            query.setConversationUri(groupUri)
            val result = model.getGroupMembers(query)
            // Names of typing members are collected in the order the query returns them and joined
            // by ", ". writtenCount then decides which suffix is appended.
            val writingUsers = StringBuffer()
            var writtenCount = 0
            if (result.size() > 0) {
                for (gm in result.get()) {
                    // The flag key is the member's user URI followed by the group URI, joined by
                    // "|".
                    if (model.getFlagState(gm.userUri + "|" + groupUri) == TriState.YES) {
                        val name = BbmdsUtil.getUserName(model.getContact(gm.userUri))
                        if (writtenCount > 0) writingUsers.append(", ")
                        writingUsers.append(name)
                        writtenCount++
                    }
                }
            }
            // Example: if two members are typing, the text is their two names joined by ", ", with
            // the plural string appended directly after them.
            if (writtenCount > 1) {
                writingUsers.append(header.statusMessageView.get().resources.getString(R.string.group_conversation_are_writing_messages))
                header.statusMessageView.get().text = writingUsers
            } else if (writtenCount == 1) {
                writingUsers.append(header.statusMessageView.get().resources.getString(R.string.group_conversation_is_writing_a_message))
                header.statusMessageView.get().text = writingUsers
            }
            else {
                // The count comes from the conversation's participants, not from the member query.
                // 1 gives "1 member", while 0 or 3 give "0 members" or "3 members".
                var size = conversation.participants.size
                header.statusMessageView.get().text = "" + size + " member"+if (size != 1) "s" else ""
            }
            // An empty subject falls back to the generic new-conversation header string.
            title = if (StringUtils.isEmpty(conversation.subject)) header.nameView.get().context.resources.getString(R.string.new_conversation_mpc_header) else conversation.subject
            header.nameView.get().setText(title)
            header.avatarView?.setContent(R.drawable.default_avatar_group)
        }
    }
}

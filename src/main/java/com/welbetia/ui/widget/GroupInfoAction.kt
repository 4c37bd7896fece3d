package com.welbetia.ui.widget

import com.welbetia.ui.activities.GroupConversationActivity
import com.welbetia.util.ChatLogUtils

/**
 * Opens the group info screen of the given group.
 */
class GroupInfoAction(
    private val groupActivity: GroupConversationActivity, private val groupUri: String
) : () -> Unit {
    /**
     * Each call opens the group info for the groupUri fixed at construction.
     */
    override fun invoke() {
        ChatLogUtils.openGroupProfile(
            groupActivity, groupUri
        )
    }
}

/*
 * Links a group conversation header to its activity. Title changes become the activity title. A
 * header click opens the group profile for the groupUri stored at construction, whatever userUri
 * the header passes.
 */
package com.welbetia.ui.widget

import android.support.v7.widget.Toolbar
import com.welbetia.messages.validation.SafeValidator
import com.welbetia.ui.ConversationHeaderView
import com.welbetia.ui.activities.GroupConversationActivity
import com.welbetia.util.ChatLogUtils

/**
 * Header callbacks for group conversations: a click opens the group info.
 */
class GroupToolbarCallbacks constructor(
    private val groupActivity: GroupConversationActivity,
    private val groupUri: String,
    private val groupValidator: SafeValidator,
    private val groupToolbar: Toolbar,
    activity: android.support.v7.app.AppCompatActivity,
    conversationUri: String,
    validator: SafeValidator,
    toolbar: Toolbar
) : ConversationHeaderView(activity, conversationUri, validator, toolbar) {

    override fun onTitleChanged(title: String) {
        groupActivity.setTitle(title)
    }

    override fun onUserClicked(userUri: String) {
        // This opens the same group profile as GroupInfoAction.invoke, so a header click and that
        // action lead to one screen.
        ChatLogUtils.openGroupProfile(groupActivity, groupUri)
    }
}

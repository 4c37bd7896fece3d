/*
 * Links a channel conversation header to its activity. A title change becomes the activity title.
 * A header click opens the channel details screen for the channelUri stored at construction; the
 * userUri argument is not used.
 */
package com.welbetia.ui.widget

import android.content.Intent
import android.support.v7.widget.Toolbar
import com.welbetia.messages.validation.SafeValidator
import com.welbetia.ui.ConversationHeaderView
import com.welbetia.ui.activities.ChannelDetailsActivity
import com.welbetia.ui.activities.ConversationActivity

/**
 * Header callbacks for channel conversations: a click opens the channel details.
 */
class ChannelToolbarCallbacks(
    private val conversationActivity: ConversationActivity,
    private val channelUri: String,
    private val participantUri: String,
    private val channelValidator: SafeValidator,
    private val channelToolbar: Toolbar,
    activity: android.support.v7.app.AppCompatActivity,
    conversationUri: String,
    validator: SafeValidator,
    toolbar: Toolbar
) : ConversationHeaderView(activity, conversationUri, validator, toolbar) {

    override fun onTitleChanged(title: String) {
        conversationActivity.setTitle(title)
    }

    override fun onUserClicked(userUri: String) {
        val openProfileIntent = Intent(this.conversationActivity, ChannelDetailsActivity::class.java)
        openProfileIntent.putExtra("bbm_channel_uri", this.channelUri)
        // conversationActivity is declared as a non-null ConversationActivity, so this check
        // passes and the "from_conversation_activity" extra is added on every click.
        if (this.conversationActivity is ConversationActivity) {
            openProfileIntent.putExtra("from_conversation_activity", true)
        }
        this.conversationActivity.startActivity(openProfileIntent)
    }
}

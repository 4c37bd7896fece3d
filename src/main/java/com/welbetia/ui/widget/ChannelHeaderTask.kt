/*
 * Fills a channel conversation header from the main model: its avatar, its name and one status
 * line. run() first reads the channel and chooses what to display, either a verified owner contact
 * or the channel itself. It then sets the status text from the first case that matches, in a fixed
 * priority order. Nothing changes when the channel URI is empty or when the channel is not active.
 */
package com.welbetia.ui.widget

import android.text.TextUtils
import android.view.View
import com.zennonix.app.Alaska
import com.zennonix.app.AppLogger
import com.zennonix.app.R
import com.welbetia.bbmds.util.BbmdsUtil
import com.welbetia.async.BackgroundTask
import com.welbetia.ui.ConversationHeaderView
import com.welbetia.util.ChannelUtils
import com.welbetia.util.StringUtils
import com.welbetia.util.TriState

/**
 * Background task for loading the channel header views.
 */
class ChannelHeaderTask(
    private val channelUri: String?,
    private val participantUri: String?,
    private val header: ConversationHeaderView,
    private val conversationUri: String?
) : BackgroundTask() {

    public override fun run() {
        val model = Alaska.getMainModel()

        // A null or empty channelUri is only logged, and the header keeps whatever it showed
        // before.
        if (StringUtils.isEmpty(channelUri)) {
            AppLogger.logError("ChannelsMainToolbar missing channel uri")
        } else {
            val channel = model.getChannel(channelUri)
            // Any TriState other than YES leaves the avatar, name and status views untouched.
            if (channel.isActive == TriState.YES) {
                val hasParticipant = !TextUtils.isEmpty(participantUri)

                // A bot channel needs both a bot category and a non-empty participantUri. Without
                // a participant, a channel in the bot category is handled like an ordinary
                // channel.
                val isBotChannel = ChannelUtils.isBotCategory(channel.category) && hasParticipant
                // The verified owner of a bot channel is shown instead of the channel itself
                val user = if (isBotChannel) {
                    // user stays null when the owner address is empty or the owner contact is not
                    // verified, so the avatar and name fall back to the channel.
                    if (!TextUtils.isEmpty(channel.ownerAddress)) {
                        val u = Alaska.getMainModel().getContact(channel.ownerAddress)
                        if (u.verified) u else null
                    } else null
                } else null

                // When the header has no avatar view, only the name and the status are set.
                val avatarView = header.avatarView
                if (user != null && avatarView != null) {
                    avatarView.setContent(user)
                } else if (avatarView != null) {
                    avatarView.setContent(channel)
                }

                header.nameView.get().text = if (user == null) channel.name
                    else BbmdsUtil.getUserName(user)

                val statusMessage = header.statusMessageView.get()
                val context = statusMessage.context

                // The cases are tried in order: typing flag, bot label, channel status text,
                // description, subtitle. The first match wins, so a bot channel whose participant
                // is typing shows the typing text, not "bot". The flag key is the conversation URI
                // and the participant URI joined by "|".
                if (!TextUtils.isEmpty(conversationUri)
                    && !TextUtils.isEmpty(participantUri)
                    && model.getFlagState("$conversationUri|$participantUri") == TriState.YES
                ) {
                    statusMessage.setText(R.string.conversation_is_writing_a_message)
                    statusMessage.visibility = View.VISIBLE
                } else if (isBotChannel) {
                    statusMessage.text = context.getString(R.string.bot)
                    statusMessage.visibility = View.VISIBLE
                } else if (ChannelUtils.hasStatusText(channel)) {
                    statusMessage.text = ChannelUtils.statusText(statusMessage.context, channel)
                    statusMessage.visibility = View.VISIBLE
                } else if (!StringUtils.isEmpty(channel.description)) {
                    // Every branch sets the visibility along with the text.
                    statusMessage.text = channel.description
                    statusMessage.visibility = View.VISIBLE
                } else if (!StringUtils.isEmpty(channel.subtitle)) {
                    statusMessage.text = channel.subtitle
                    statusMessage.visibility = View.VISIBLE
                } else {
                    // The status view is hidden only when no case supplies any text.
                    statusMessage.visibility = View.GONE
                }
            }
        }
    }
}

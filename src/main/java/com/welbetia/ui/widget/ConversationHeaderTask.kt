/*
 * Fills a one-to-one conversation header with its title, avatar and status line, plus an optional
 * music icon and a locker drawable. run() gets the remote user through remoteUserProvider. The
 * labelled block then picks one status string in priority order: outgoing call, connected call,
 * typing flag, non-contact address, group id, and last the contact's status or display name. The
 * remaining steps write the title and status to the views. The status margin depends on the music
 * icon's visibility, so the icon is updated first. Nothing happens while the remote address is
 * empty.
 */
package com.welbetia.ui.widget

import android.view.View
import android.widget.LinearLayout
import com.zennonix.app.Alaska
import com.zennonix.app.R
import com.welbetia.bbmds.util.BbmdsUtil
import com.welbetia.conversation.format.MessageFormatter
import com.welbetia.async.BackgroundTask
import com.welbetia.ui.ConversationHeaderView
import com.welbetia.util.PassphraseUtil
import com.welbetia.util.TriState
import com.welbetia.util.UiUtils
import com.welbetia.call.CallManager

/**
 * Background task for loading the one-to-one conversation header views.
 */
class ConversationHeaderTask(
    private val header: ConversationHeaderView
) : BackgroundTask() {

    public override fun run() {
        // remoteUserProvider yields the conversation's first participant, or an empty Contact2
        // when it has none. An empty address therefore means there is no remote party yet.
        val remoteUser = remoteUserProvider(header)
        val address = remoteUser.get().address
        val model = Alaska.getMainModel()

        if (address.isNotEmpty()) {
            val callManager = CallManager.getInstance(header.mActivity)
            // status has no initial value. Each exit of the block below assigns it before
            // returning, so it is set by the time the views are updated.
            var title: String
            var status: String
            val contact = model.getContact(address)
            title = BbmdsUtil.getUserName(contact)
            header.avatarView?.setContent(contact)

            // Inside the parallelBlock label, each return@parallelBlock leaves the block early and
            // skips every lower-priority case below it.
            kotlin.run parallelBlock@{
                val isCallingUser = callManager.isCalling(contact)
                val isCallConnected = callManager.isConnected(contact)
                val isMuted = callManager.isMuted()
                val duration = callManager.getCallDuration()

                val progressView = header.findView(R.id.voice_call_progress)
                // While calling this contact, call state 2 selects the "calling" text and any
                // other state selects "connecting". This is the only case that shows the progress
                // view.
                if (isCallingUser) {
                    progressView?.visibility = View.VISIBLE
                    status = if (callManager.getState() == 2) {
                        header.mActivity.getString(R.string.voicecall_status_calling)
                    } else {
                        header.mActivity.getString(R.string.voicecall_status_connecting)
                    }
                    return@parallelBlock
                }

                if (isCallConnected) {
                    progressView?.visibility = View.GONE
                    val formattedDuration = UiUtils.formatDuration(duration)

                    // On a connected call, the muted text takes precedence. Otherwise isSecure()
                    // chooses between the secure and plain duration strings, each formatted with
                    // the call duration.
                    status = if (isMuted) {
                        header.mActivity.getString(R.string.voicecall_status_duration_while_mute, formattedDuration)
                    } else {
                        header.mActivity.getString(
                            if (callManager.isSecure()) R.string.secure_voicecall_status_duration
                            else R.string.voicecall_status_duration,
                            formattedDuration
                        )
                    }
                    return@parallelBlock
                }

                // The progress view is hidden on every path that is not an outgoing call.
                progressView?.visibility = View.GONE

                // Here the flag key is the remote address followed by the conversation URI, joined
                // by "|".
                if (model.getFlagState("$address|${header.mConversationUri}") == TriState.YES) {
                    status = header.mActivity.resources.getString(R.string.conversation_is_writing_a_message)
                    return@parallelBlock
                }

                // For a non-contact address, a group id yields the header's subtitle. Otherwise
                // the first tag is looked up as a PIN. A match shows that contact's name; no match
                // gives "", which later hides the status view.
                if (MessageFormatter.isNonContactAddress(remoteUser.get().address)) {
                    if (MessageFormatter.hasGroupId(remoteUser.get())) {
                        status = header.buildSubtitle(remoteUser.get())
                    } else {
                        val nameTag = MessageFormatter.firstTag(remoteUser.get())
                        val pykContact = MessageFormatter.findPykContactByPin(nameTag)
                        status = if (pykContact != null) pykContact.name else ""
                    }
                    return@parallelBlock
                }

                if (MessageFormatter.hasGroupId(contact)) {
                    status = header.buildSubtitle(contact)
                    return@parallelBlock
                }

                // The status message is used only when the model has statuses enabled and the
                // message is non-empty; otherwise the display name is used. If formatStatus
                // returns an empty string, the raw contact.status is shown instead.
                val statusMsg = if (model.isStatusEnabled() && !contact.statusMessage.isEmpty()) {
                    contact.statusMessage
                } else {
                    contact.displayName
                }
                val pykFormattedStatus = MessageFormatter.formatStatus(header.mActivity, statusMsg, contact.status)
                status = if (pykFormattedStatus.isEmpty()) contact.status else pykFormattedStatus
            }

            // The music icon is shown while status messages are enabled and the contact has one
            val musicIcon = header.musicIcon
            if (musicIcon.isPresent()) {
                val hasMusicIcon = model.isStatusEnabled() && !contact.statusMessage.isEmpty()
                musicIcon.get().visibility = if (hasMusicIcon) View.VISIBLE else View.GONE
            }

            // The status text is indented only for hidden contacts or contacts with a status message
            val hasSynced = contact.isHidden || !contact.statusMessage.isEmpty()
            val statusPadding = header.mActivity.resources.getDimensionPixelSize(R.dimen.status_action_bar_padding)
            val musicIconWidth = header.mActivity.resources.getDimensionPixelSize(R.dimen.status_action_bar_avatar_busy_icon_width)
            // The title goes to the activity through the subclass callback before the name view is
            // updated.
            header.onTitleChanged(title)

            if (header.nameView.isPresent()) {
                header.nameView.get().setText(title)
                // For a locker contact, the drawable sits at the start side: left in LTR layouts
                // and right in RTL layouts. Other contacts get all drawables cleared.
                if (PassphraseUtil.isLockerContact(remoteUser.get())) {
                    val isRTL = UiUtils.isRtl(header.nameView.get().context.resources.configuration)
                    header.nameView.get().setCompoundDrawablesWithIntrinsicBounds(
                        if (isRTL) 0 else R.drawable.ic_locker_cloud_header, 0,
                        if (isRTL) R.drawable.ic_locker_cloud_header else 0, 0
                    )
                } else {
                    header.nameView.get().setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                }
                (header.nameView.get().layoutParams as LinearLayout.LayoutParams).leftMargin = 0
            }

            if (header.statusMessageView.isPresent()) {
                header.statusMessageView.get().setText(status)
                // A blank status, such as the empty string from a failed PIN lookup, hides the
                // status view.
                header.statusMessageView.get().visibility =
                    if (status.isBlank()) View.GONE else View.VISIBLE

                var marginLeft = 0
                // Example: with the music icon visible and hasSynced true, the left margin is
                // status_action_bar_padding pixels. If the icon is hidden or hasSynced is false,
                // the margin is 0.
                if (header.musicIcon.isPresent() && header.musicIcon.get().visibility == View.VISIBLE) {
                    marginLeft = statusPadding
                }

                (header.statusMessageView.get().layoutParams as LinearLayout.LayoutParams).leftMargin =
                    if (hasSynced) marginLeft else 0
            }

            // Contacts with a group id have their status line drawn at half opacity.
            if (MessageFormatter.hasGroupId(contact) && header.statusMessageView.isPresent()) {
                header.statusMessageView.get().alpha = 0.5f
            }
        }
    }
}

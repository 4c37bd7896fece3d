/*
 * Fills a group header from the group model: the avatar, a member-count line and the group name.
 * Everything is skipped unless the group's isListed is YES. The member count comes from the
 * contact store through a Loader. The name is set last.
 */
package com.welbetia.ui.widget

import android.text.TextUtils
import com.zennonix.app.Alaska
import com.zennonix.app.R
import com.welbetia.calendar.ContactStore
import com.welbetia.async.BackgroundTask
import com.welbetia.async.Loader
import com.welbetia.ui.ConversationHeaderView
import com.welbetia.util.TriState

/**
 * Task for populating the group header: avatar, member counter and group name.
 */
class GroupHeaderTask(
    private val groupUri: String,
    private val remoteParty: String?,
    private val header: ConversationHeaderView,
    private val contactStore: ContactStore
) : BackgroundTask() {
    override fun run() {
        val group = Alaska.getBbidModel().getGroup(groupUri)
        if (group.isListed == TriState.YES) {
            // The record is fetched before remoteParty is checked, so the lookup also runs for a
            // null or empty value. Its avatar URI is used only when remoteParty is non-empty and
            // the record is synced.
            val remoteContactRecord = Alaska.getBbidModel().getGroupConversation(remoteParty)
            if (!TextUtils.isEmpty(remoteParty) && remoteContactRecord.isSynced == TriState.YES) {
                header.avatarView?.setContent(group, remoteContactRecord.avatarUri)
            } else {
                header.avatarView?.setContent(group)
            }
            // formatTextLoader.get() is read once for the comparison and again as the format
            // argument for the chosen string.
            val formatTextLoader = object : Loader<Int>() {
                override fun compute(): Int? {
                    return contactStore.getGroupMembers(groupUri).get().size
                }
            }
            // Any member count other than one uses the plural string and only one uses the singular
            // string; both get the count as their argument.
            if (formatTextLoader.get() != 1) {
                // For example, 0 or 5 members select the plural string with that count, and
                // exactly 1 selects the singular string.
                header.statusMessageView.get().setText(
                    header.statusMessageView.get().context.resources.getString(
                        R.string.new_group_header_counter_plural,
                        formatTextLoader.get()
                    )
                )
            } else {
                header.statusMessageView.get().setText(
                    header.statusMessageView.get().context.resources.getString(
                        R.string.new_group_header_counter_singular,
                        formatTextLoader.get()
                    )
                )
            }

            header.nameView.get().setText(group.name)
        }
    }
}

/*
 * Links a one-to-one conversation header to its activity. Title changes become the activity title.
 * A header click either opens the clicked user's profile or shows a tech tip overlay. The tip flag
 * and the remote user come from loaders supplied by the caller, and the remote user is read only
 * when the flag is true.
 */
package com.welbetia.ui.widget

import android.support.v7.widget.Toolbar
import com.zennonix.app.R
import com.welbetia.model.Contact2
import com.welbetia.messages.validation.SafeValidator
import com.welbetia.async.Loader
import com.welbetia.ui.ConversationHeaderView
import com.welbetia.ui.EmoticonInputPanel
import com.welbetia.ui.activities.ConversationActivity
import com.welbetia.ui.activities.ViewProfileActivity
import com.welbetia.util.PassphraseUtil

/**
 * Header callbacks for one-to-one conversations: a click opens the contact's profile,
 * or shows a tech tip when the tip flag is set and the contact is not a locker contact.
 */
class ConversationProfileCallbacks(
    private val conversationActivity: ConversationActivity,
    private val tipFlagLoader: Loader<Boolean>,
    private val remoteUserLoader: Loader<com.google.common.base.Optional<Contact2>>,
    private val emoticonPanel: EmoticonInputPanel,
    private val label: String,
    private val messageValidator: SafeValidator,
    private val titleToolbar: Toolbar,
    activity: android.support.v7.app.AppCompatActivity,
    conversationUri: String,
    validator: SafeValidator,
    toolbar: Toolbar
) : ConversationHeaderView(activity, conversationUri, validator, toolbar) {

    override fun onTitleChanged(title: String) {
        conversationActivity.setTitle(title)
    }

    override fun onUserClicked(userUri: String) {
        if (tipFlagLoader.get()) {
            // remoteUserLoader must hold a present Optional here, because Guava's Optional.get()
            // throws when it is absent.
            val userContact = remoteUserLoader.get().get()
            if (!PassphraseUtil.isLockerContact(userContact)) {
                // The lower emoticon panel is closed first, then the tip is shown against the
                // window's decor view. Locker contacts skip the tip and open the profile even when
                // the flag is set.
                emoticonPanel.closeLowerPanel()
                TechTipView(conversationActivity, R.layout.view_tech_tip_outer_circle_profile_tap).showAt(conversationActivity.getWindow().getDecorView())
            } else {
                ViewProfileActivity.start(conversationActivity, userUri)
            }
        } else {
            ViewProfileActivity.start(conversationActivity, userUri)
        }
    }
}

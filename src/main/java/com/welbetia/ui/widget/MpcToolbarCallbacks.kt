/*
 * Links a multi-person chat header to its activity. Title changes become the activity title. A
 * header click starts ViewMpcProfileActivity with the chat URI stored at construction, passed
 * under the "MPCUri" extra.
 */
package com.welbetia.ui.widget

import android.content.Intent
import android.support.v7.widget.Toolbar
import com.welbetia.messages.validation.SafeValidator
import com.welbetia.ui.ConversationHeaderView
import com.welbetia.ui.activities.ConversationActivity
import com.welbetia.ui.activities.ViewMpcProfileActivity

/**
 * Header callbacks for multi-person chats: a click opens the chat's profile.
 */
class MpcToolbarCallbacks(
    private val mpcActivity: ConversationActivity,
    private val mpcUri: String,
    private val mpcValidator: SafeValidator,
    private val mpcToolbar: Toolbar,
    activity: android.support.v7.app.AppCompatActivity,
    conversationUri: String,
    validator: SafeValidator,
    toolbar: Toolbar
) : ConversationHeaderView(activity, conversationUri, validator, toolbar) {

    override fun onTitleChanged(title: String) {
        mpcActivity.setTitle(title)
    }

    override fun onUserClicked(userUri: String) {
        // userUri is ignored, so every click opens the profile of the whole chat rather than that
        // of a single participant.
        val startIntent = Intent(this.mpcActivity, ViewMpcProfileActivity::class.java)
        startIntent.putExtra("MPCUri", this.mpcUri)
        this.mpcActivity.startActivity(startIntent)
    }
}

/*
 * Builds the action bar header for a conversation screen. The constructor installs a custom action
 * bar layout and finds its avatar, name, status and icon views. It wires a tap on the bar to a
 * callback and a remote-party check, and puts a back arrow chosen by layout direction into both
 * the action bar and the toolbar. onResume refreshes the remote user provider and restarts the
 * presenter and the check, and setPresenter starts a presenter as soon as it is attached.
 * buildSubtitle formats a stale-status subtitle and may open a reinvite dialog once per instance;
 * StaleUserReinviteListener handles that dialog's positive button.
 */
package com.welbetia.ui

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.support.annotation.DrawableRes
import android.support.v4.app.FragmentActivity
import android.support.v4.content.ContextCompat
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.view.Menu
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zennonix.app.Alaska
import com.zennonix.app.AppLogger
import com.zennonix.app.PYK.PykContact
import com.zennonix.app.R
import com.welbetia.invite.InviteHelper
import com.welbetia.messages.validation.SafeValidator
import com.welbetia.model.Contact2
import com.welbetia.conversation.format.MessageFormatter
import com.welbetia.async.BackgroundTask
import com.welbetia.ui.activities.ConversationActivity
import com.welbetia.ui.dialogs.InfoDialog
import com.welbetia.ui.widget.remotePartyCheck
import com.welbetia.ui.widget.remoteUserProvider
import com.google.common.base.Optional

open class ConversationHeaderView(val mActivity: android.support.v7.app.AppCompatActivity, val mConversationUri: String, private val config: SafeValidator,
                                  private val toolbar: Toolbar) : BaseView() {
    /**
     * The Optional-wrapped views start absent and are filled from the custom layout in init, so
     * they are present once construction finishes.
     */
    var musicIcon: Optional<ImageView>
    var avatarView: AvatarView
    var nameView: Optional<TextView>
    var statusMessageView: Optional<TextView>
    var menu: Menu? = null
    /**
     * Invoked first on every tap of the bar's root view, before the gesture is logged; when null,
     * only the logging and the remote-party check run.
     */
    var actionBarClickCallback: (() -> Unit)? = null

    private var presenter: BackgroundTask? = null
    /**
     * Set once the reinvite dialog has been shown, so buildSubtitle never opens it a second time
     * for this instance.
     */
    private var reinviteShown = false
    private val logTag = "NewCommonHeaderView"

    init {
        musicIcon = Optional.absent()
        nameView = Optional.absent()
        statusMessageView = Optional.absent()
        // The activity must have a support action bar: the get() calls that follow throw on an
        // absent Optional.
        actionBar = if (mActivity.supportActionBar != null) Optional.of(mActivity.supportActionBar!!) else Optional.absent()


        // configure action bar to use a custom view
        checkNotNull(actionBar.get())
        actionBar.get().setDisplayShowCustomEnabled(true)
        // The custom layout is installed before the view lookups below run.
        actionBar.get().setCustomView(R.layout.new_view_actionbar_contact_status)

        glympseIcon = Optional.of(findView(R.id.glympse_topbar_active) as ImageView)
        avatarView = findView(R.id.avatar_conversation) as AvatarView
        musicIcon = Optional.of(findView(R.id.actionbar_music_icon) as ImageView)
        nameView = Optional.of(findView(R.id.actionbar_name) as TextView)
        statusMessageView = Optional.of(findView(R.id.actionbar_status_message) as TextView)

        if (actionBar.isPresent()) {
            // setup a click listener on the event details to listen for app bar clicks
            findView(R.id.status_actionbar_root).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    actionBarClickCallback?.invoke()
                    AppLogger.logGestureEvent("ActionBar Clicked", ActionBarClickTarget::class.java)
                    // A new check object is created and started on every tap, after the callback
                    // and the log entry.
                    remotePartyCheck(this@ConversationHeaderView).start()
                }
            })
        }

        val customView = actionBar.get().customView
        val lp = customView.layoutParams

        // make the custom view stretch its parent by setting width = MATCH_PARENT
        lp.width = LinearLayout.LayoutParams.MATCH_PARENT

        // flip the back button if necessary
        val reverseArrow = mActivity.resources.getBoolean(R.bool.is_right_to_left)

        @DrawableRes
        val res = if (reverseArrow) R.drawable.flip_back_button
        else R.drawable.ic_light_back
        // Right-to-left layouts get the flipped drawable and all others the light back arrow; the
        // same drawable instance then goes to both the action bar and the toolbar.
        val upArrow = ContextCompat.getDrawable(mActivity, res)

        // put our flipped back button in the action bar
        actionBar.get().setHomeAsUpIndicator(upArrow)

        // and in the main toolbar
        val color = ContextCompat.getColor(mActivity, R.color.toolbar_color)

        toolbar.navigationIcon = upArrow
        // The overflow icon is loaded through the toolbar's own context resources rather than the
        // activity's.
        toolbar.overflowIcon = toolbar.context.resources.getDrawable(R.drawable.ic_light_more)



    }

    /**
     * Starts the presenter as soon as it is attached, and onResume starts it again, so start can
     * run more than once on one presenter. Passing null clears it and starts nothing.
     */
    fun setPresenter(presenter: BackgroundTask?) {
        this.presenter = presenter
        this.presenter?.start()
    }

    open fun onUserClicked(userUri: String) {}
    open fun onTitleChanged(title: String) {}

    /**
     * Marked final so subclasses keep this order: refresh the remote user, then start the
     * presenter, then start a new remote-party check.
     */
    final override fun onResume() {
        super.onResume()
        remoteUserProvider(this).refresh()
        presenter?.start()
        remotePartyCheck(this).start()
    }

    /**
     * The returned subtitle comes from the stale-status string with the contact's formatted
     * timestamp, passed to formatStatus with an empty first argument, and it is the same whether
     * or not a dialog opens. As a side effect, the dialog can open only on a call that meets all
     * of these conditions: the dialog has not been shown yet, the address is not a non-contact
     * one, the remote user's first tag (the PIN) is not empty, and that PIN matches a local
     * contact. A missing PIN or contact is only logged.
     */
    fun buildSubtitle(user: Contact2): String {
        val c = mActivity as Context

        val timestamp = user.timestamp
        val reinvite = String.format(c.getString(R.string.user_status_stale), MessageFormatter.formatTimestamp(c, timestamp))
        val subTitle = MessageFormatter.formatStatus(c, "", reinvite)
        // once we've shown the dialog once, don't show it again
        if (!reinviteShown && !MessageFormatter.isNonContactAddress(user.address)) {
            val pin = MessageFormatter.firstTag(remoteUserProvider(this).get())

            if (!TextUtils.isEmpty(pin)) {
                val contactByPIN = MessageFormatter.findPykContactByPin(pin)
                if (contactByPIN != null) {
                    // launch alert dialog
                    val displayName = if (user == null) "" else MessageFormatter.buildSenderLabel(mActivity, null, user)

                    (mActivity as Activity).let {
                        // The message fills the display name and then the formatted timestamp into
                        // the format string. The positive button reuses the reinvite title as its
                        // label and is handled by StaleUserReinviteListener.
                        val reinviteDialog = InfoDialog.newInstance(true).apply {
                            setTitleRes(R.string.stale_user_reinvite_title)
                            setFirstInfoText(String.format(it.getString(R.string.stale_user_reinvite_message), displayName, MessageFormatter.formatTimestamp(mActivity, user.timestamp)))
                            setNegativeTextRes(R.string.cancel_narrowbutton)
                                    .setPositiveTextRes(R.string.stale_user_reinvite_title)
                                    .positiveListener = StaleUserReinviteListener(contactByPIN, it)

                        }
                        reinviteDialog.showDialog(it as FragmentActivity)
                        // The flag is set only after showDialog returns, so if showing throws, a
                        // later call can try again.
                        reinviteShown = true
                    }
                } else {
                    AppLogger.logDebug("$logTag local contact not found for PIN $pin")
                }

            } else {
                AppLogger.logDebug("$logTag pin not found")
            }
        }


        return subTitle
    }

    /**
     * Carries the contact found by PIN and the activity used to start the invite flow.
     */
    private inner class StaleUserReinviteListener(private val contact: PykContact?, private val activity: Activity) : DialogInterface.OnClickListener {

        override fun onClick(di: DialogInterface, which: Int) {
            AppLogger.logGestureEvent("right button clicked", ConversationActivity::class.java)
            val emails: Array<String>

            // A null contact still opens the email invite, with an empty address array.
            if (contact == null) {
                emails = emptyArray()
                InviteHelper.inviteEmails(activity, emails)
            } else {
                emails = contact.emails.toTypedArray()
                // Phone contacts go through InviteHelper's open with three false flags, the email
                // array and the phone numbers; all other contacts get the email invite only.
                if (contact.isPhoneContact()) {
                    InviteHelper.getInstance(Alaska.getInstance()).open(activity, false, false, false, emails, contact.phoneNumbers)
                } else {
                    InviteHelper.inviteEmails(activity, emails)
                }
            }
            // The dialog is dismissed after the invite call, whichever branch ran.
            di.dismiss()
        }
    }
}

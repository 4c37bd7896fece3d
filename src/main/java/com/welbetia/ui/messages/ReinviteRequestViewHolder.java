/*
 * Shows a bubble that asks the user to re-invite a contact. bind chooses between a phone-contact
 * text with no buttons and a text with accept and reject buttons. Accept starts inviteTask, which
 * clears the request and sends an invite to the contact's first identity; reject only clears the
 * request. bind sets the message field, and the button handlers and the task read it.
 */
package com.welbetia.ui.messages;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.model.ChannelConstants;
import com.welbetia.model.Contact2;
import com.welbetia.model.DataStore;
import com.welbetia.model.Message2;
import com.welbetia.conversation.format.MessageFormatter;
import com.welbetia.async.TaskException;
import com.welbetia.async.TaskRunner;
import com.welbetia.ui.LinkifyTextView;
import com.welbetia.ui.adapters.BindableItem;

/**
 * Displays a reinvite request bubble. 
 */
public final class ReinviteRequestViewHolder implements BindableItem {
	final DataStore conversationManager;
	private final Context context;
	/**
	 * The message from the latest bind; inviteTask and the reject handler take its userUri when
	 * they run.
	 */
	Message2 message;
	private TextView dateView;
	private LinkifyTextView bodyTextView;
	private View acceptRejectBar;
	private Button acceptButton;
	private Button rejectButton;
	
	/**
	 * Returns true only after both requests are sent and the buttons are hidden. It returns false,
	 * sending nothing, when the contact is unknown or has no identities.
	 */
	private final TaskRunner inviteTask = new TaskRunner() {
		@Override
		protected boolean runUntilTrue() {
			Contact2 contact = conversationManager.getContact(message.userUri);
			if (contact != null && contact.identities.size() > 0) {
				conversationManager.send(DataStore.AppRequestFactory.clearReinviteRequest(message.userUri));
				// The invite goes to the contact's first identity and carries the default invite
				// text.
				conversationManager.send(new ChannelConstants.ChannelKind.InviteBuilder()
						.setRecipient(contact.identities.get(0))
						.setMessage(context.getString(R.string.invite_message_default)));

				// Only the two buttons are hidden; the bar stays visible, and the body switches to
				// the invite-sent text.
				acceptButton.setVisibility(View.GONE);
				rejectButton.setVisibility(View.GONE);
				bodyTextView.setText(context.getString(R.string.conversation_activity_reinvite_sent));
				return true;
			}
			return false;
		}
	};

	public ReinviteRequestViewHolder(Context context, DataStore conversationManager) {
		this.conversationManager = conversationManager;
		this.context = context;
	}

	@Override
	public View createView(LayoutInflater inflater, ViewGroup parent) {
		View view = inflater.inflate(R.layout.chat_bubble_reinvite_request, parent, false);
		dateView = (TextView) view.findViewById(R.id.message_date);
		bodyTextView = (LinkifyTextView) view.findViewById(R.id.message_body);
		acceptRejectBar = view.findViewById(R.id.message_accept_reject_bar);
		acceptButton = (Button) view.findViewById(R.id.message_accept_invite_button);
		rejectButton = (Button) view.findViewById(R.id.message_reject_invite_button);
		acceptButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppLogger.logInfo("Accept Clicked", ReinviteRequestViewHolder.class);
				inviteTask.start();
			}
		});
		rejectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppLogger.logInfo("Reject Clicked", ReinviteRequestViewHolder.class);
				conversationManager.send(DataStore.AppRequestFactory.clearReinviteRequest(message.userUri));
			}
		});

		return view;
	}

	@Override
	public void bind(Object item, int position) throws TaskException {
		MessageItem messageItem = (MessageItem)item;
		message = messageItem.message;
		Contact2 contact = conversationManager.getContact(messageItem.message.userUri);
		// Whether the contact's address counts as a non-contact address decides which layout and
		// text follow.
		boolean isPhoneContact = MessageFormatter.isNonContactAddress(contact.address);

		MessageViewHelper.setTextScale(bodyTextView, messageItem.textScale.get());

		String bodyText;
		if (isPhoneContact) {
			acceptRejectBar.setVisibility(View.GONE);
			// The display name is HTML-encoded because the body is set through setHtmlText;
			// unescaped markup in a name would otherwise be parsed.
			bodyText = context.getString(R.string.phone_contact_reinvite_message,
					TextUtils.htmlEncode(MessageFormatter.rawDisplayName(contact)),
					context.getString(R.string.phone_contact_add));
		} else {
			// The bar and both buttons are made visible again, undoing any hiding done by an
			// earlier accept on this reused view.
			acceptRejectBar.setVisibility(View.VISIBLE);
			acceptButton.setVisibility(View.VISIBLE);
			rejectButton.setVisibility(View.VISIBLE);
			bodyText = context.getString(R.string.conversation_must_reinvite, TextUtils.htmlEncode(MessageFormatter.rawDisplayName(contact)));
		}
		bodyTextView.setHtmlText(bodyText);

		// The date is always blank for this bubble.
		dateView.setText("");
	}

	@Override
	public void recycle() {
		// Only the body text is cleared; button and bar visibility are reset by the next bind.
		bodyTextView.setText(null);
	}
}

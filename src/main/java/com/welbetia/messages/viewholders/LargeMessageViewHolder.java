/*
 * Renders a large-message bubble: a custom view shows the message text, cut to 150 characters,
 * plus a status line, and a tap opens the full message in a separate viewer. bindContent parses
 * the message context from the data store into a LargeMessageState. Only when that state is
 * Available with a non-empty path does it store the path and attach a tap handler, which runs a
 * task that checks the conversation before starting the viewer. createContentView must run before
 * bindContent and the getters, since they all use messageView.
 */
package com.welbetia.messages.viewholders;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.messages.view.BBMLargeMessageView;
import com.welbetia.model.Conversation;
import com.welbetia.model.ConversationUtil;
import com.welbetia.model.DataStore;
import com.welbetia.model.Message2;
import com.welbetia.model.MessageContext;
import com.welbetia.conversation.format.MessageFormatter;
import com.welbetia.models.LargeMessageState;
import com.welbetia.async.Task2;
import com.welbetia.async.TaskException;
import com.welbetia.async.TaskRunner;
import com.welbetia.ui.activities.ConversationLargeMessageViewerActivity;
import com.welbetia.ui.messages.MessageItem;
import com.welbetia.util.TriState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class LargeMessageViewHolder extends ChatBubbleViewHolder {

	private BBMLargeMessageView messageView;
	/**
	 * Path of the full message from the latest bind, or null when that bind found none; the tap
	 * handler reads this field when the tap happens.
	 */
	String largeMessageUri;
	DataStore bbmds;

	@Override
	public View createContentView(LayoutInflater inflater, ViewGroup parent) {
		messageView = new BBMLargeMessageView(getActivity());

		// A long press opens the activity's context menu for the bubble and returns true so the
		// press is consumed; a null view returns false.
		messageView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				if (view == null) {
					return false;
				}
				getActivity().openContextMenu(view);
				return true;
			}
		});

		return messageView;
	}

	public LargeMessageViewHolder(Activity activity, boolean isSent, final DataStore bbmds) {
		super(activity, isSent);
		this.bbmds = bbmds;
	}

	@Override
	public void bindContent(final MessageItem item) throws TaskException {
		Message2 message = item.message;
		if (message.exists != TriState.YES) {
			// shouldn't get here we should only get items with messages here
			// (nonexistent messages have their own holder)
			AppLogger.logDebug("Shouldn't ever get here. Nonexistent messages have their own item type.");
		} else {

			// get the message context
			MessageContext msgCtx = bbmds.getMessageContext(item.message.contextId);
			final LargeMessageState largeState = new LargeMessageState();

			// The status and path both come from this parsed state, which the status text and the
			// tap handler then share.
			largeState.parse(msgCtx.data);

			// Clear any tap handler and path left from a previous bind
			this.largeMessageUri = null;
			messageView.setOnClickListener(null);

			// Open the full message in the viewer when it is tapped
			if (largeState.status == LargeMessageState.Status.Available) {
				if (!TextUtils.isEmpty(largeState.path)) {
					this.largeMessageUri = largeState.path;

					messageView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							AppLogger.logGestureEvent("Read Large Message Clicked", LargeMessageViewHolder.class);
							TaskRunner.run(new Task2() {

								@Override
								public boolean run() throws TaskException {

									Conversation conversation = bbmds.getConversation(
											message.conversationId);
									boolean result = true;

									// While the conversation's existence is still MAYBE the task
									// returns false and opens nothing; for NO it returns true and
									// also opens nothing.
									if (conversation.exists == TriState.MAYBE) {
										return false;
									} else if (conversation.exists == TriState.YES) {

										// Reads the field, not a captured copy, so a tap uses the
										// path from this holder's most recent bind.
										if (!TextUtils.isEmpty(largeMessageUri)
												&& (largeState.status == LargeMessageState.Status.Available)) {
											Intent intent = new Intent(view.getContext(),
													ConversationLargeMessageViewerActivity.class);
											// Only read-only conversations add the readonly extra;
											// the path extra is added whenever this branch is
											// reached.
											if (ConversationUtil.isReadOnly(conversation)) {
												intent.putExtra("ConversationLargeMessageViewerActivity.extra.readonly",
														true);
											}
											intent.putExtra("ConversationLargeMessageViewerActivity.extra.largeMessageUri",
													largeMessageUri);
											getActivity().startActivity(intent);
										}
									}

									return result;
								}
							});
						}
					});
				}

			}

			// Display the status message
			if (largeState.status == LargeMessageState.Status.Available) {
				messageView.getReadMessageStatus().setText(getActivity().getResources().getString(R.string.read_more));
			} else if (largeState.status == LargeMessageState.Status.Pending) {
				messageView.getReadMessageStatus().setText(
						getActivity().getResources().getString(R.string.downloading_message));
			} else if (largeState.status == LargeMessageState.Status.Failed) {
				messageView.getReadMessageStatus().setText(
						getActivity().getResources().getString(R.string.message_download_failed));
			} else {
				// Any status other than Available, Pending or Failed shows the failure text and
				// logs the status and path as an error.
				messageView.getReadMessageStatus().setText(
						getActivity().getResources().getString(R.string.message_download_failed));
				AppLogger.logError("LargeMessageHolder: unknown status=%s, path=%s, cannot set the status text",
						largeState.status.toString(), largeState.path);
			}

			// truncate the original message
			if (message.text.length() > 150) {
				Message2 tempMessage = new Message2(message);
				tempMessage.text = tempMessage.text.substring(0, 149);
				tempMessage.text += "\u2026";
				messageView.getMessageBody().setText(tempMessage.text);
			} else {
				messageView.getMessageBody().setText(message.text);
			}
		}
	}

	@Override
	public void recycle() {
	}

	@Override
	public List<View> getViews() {
		return Collections.singletonList(bubble.container);
	}

	@Override
	public boolean hidesDateTime() {
		// Returns true; the date and status views come from the large-message view through
		// getDateView and getStatusIcon.
		return true;
	}

	@Override
	public TextView getDateView() {
		return messageView.getMessageDate();
	}

	@Override
	public ImageView getStatusIcon() {
		return messageView.getMessageStatus();
	}

	@Override
	public List<TextView> getBodyViews() {
		List<TextView> views = new ArrayList<TextView>();
		views.add(messageView.getMessageBody());
		return views;
	}
}

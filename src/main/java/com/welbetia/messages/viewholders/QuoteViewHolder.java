/*
 * Renders a quoted message: the bubble body shows the message's own text, and a quote view shows
 * the quoted text and, outside read-only conversations, the quoted sender. Both quoted values are
 * read by key from the JSON of the message's context in the data store.
 */
package com.welbetia.messages.viewholders;

import android.app.Activity;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.messages.view.BBMQuoteView;
import com.welbetia.model.Conversation;
import com.welbetia.model.ConversationUtil;
import com.welbetia.model.DataStore;
import com.welbetia.model.Message2;
import com.welbetia.model.MessageContext;
import com.welbetia.conversation.format.MessageFormatter;
import com.welbetia.async.TaskException;
import com.welbetia.ui.LinkifyTextView;
import com.welbetia.ui.messages.MessageItem;
import com.welbetia.util.TriState;

import java.util.Collections;
import java.util.List;

public final class QuoteViewHolder extends ChatBubbleViewHolder {

	private BBMQuoteView quoteView;
	private DataStore bbmds;

	@Override
	public View createContentView(LayoutInflater inflater, ViewGroup parent) {
		quoteView = new BBMQuoteView(getActivity());
		return quoteView;
	}

	public QuoteViewHolder(Activity activity, DataStore bbmds, boolean isSent) {
		super(activity, isSent);
		this.bbmds = bbmds;
	}

	@Override
	public void bindContent(MessageItem item) throws TaskException {
		Message2 message = item.message;
		// A message whose exists is not YES is only logged, and the views keep whatever an earlier
		// bind set.
		if (message.exists != TriState.YES) {
			// shouldn't get here we should only get items with messages here
			// (nonexistent messages have their own holder)
			AppLogger.logDebug("Shouldn't ever get here. Nonexistent messages have their own item type.");
		} else {
			// get the message context
			MessageContext msgCtx = bbmds.getMessageContext(item.message.contextId);

			LinkifyTextView messageText = bubble.messageBody;
			int msgtextcolor = ContextCompat.getColor(bubble.getContext(), R.color.black);
			bubble.messageBody.setText(message.text);

			quoteView.getMessageContextLabel().setTypeface(null, Typeface.ITALIC);
			// optString gives an empty string for an absent key, so a context without "text" or
			// "source" clears the label instead of keeping an earlier bind's value.
			String convo_name = msgCtx.json.optString("text");
			String sender_name = "";
			Conversation conversation = bbmds.getConversation(message.conversationId);
			// In read-only conversations sender_name stays empty, so the user name line is
			// cleared.
			if (!ConversationUtil.isReadOnly(conversation))
				sender_name = msgCtx.json.optString("source");

			quoteView.getUserName().setText(sender_name);
			quoteView.getMessageContextLabel().setText(convo_name);
		}
	}

	@Override
	public boolean isWideBubble() {
		// Returns true for every quote bubble, whatever the message.
		return true;
	}

	@Override
	public void recycle() {
	}

	@Override
	public List<View> getViews() {
		return Collections.singletonList(bubble.container);
	}
}

/*
 * Supplies a PingView as a chat bubble's content and binds nothing to it, so whatever the ping
 * text, date and status views show comes from PingView itself. The holder only hands those views
 * to callers, and createContentView must run before the getters, which all read pingView.
 */
package com.welbetia.messages.viewholders;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welbetia.messages.view.PingView;
import com.welbetia.model.DataStore;
import com.welbetia.ui.messages.MessageItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PingViewHolder extends ChatBubbleViewHolder {

	private final DataStore bbmds;
	private PingView pingView;

	public PingViewHolder(Activity activity, DataStore bbmds, boolean isSent) {
		super(activity, isSent);

		this.bbmds = bbmds;
	}

	@Override
	public View createContentView(LayoutInflater inflater, ViewGroup parent) {
		pingView = new PingView(getActivity());
		return pingView;
	}

	@Override
	public void bindContent(MessageItem item) {
	}

	@Override
	public void recycle() {
	}

	@Override
	public boolean hidesDateTime() {
		// Returns true while the date and status views come from the PingView.
		return true;
	}

	@Override
	public TextView getDateView() {
		return pingView.getDateText();
	}

	@Override
	public ImageView getStatusIcon() {
		return pingView.getStatusView();
	}

	@Override
	public List<TextView> getBodyViews() {
		List<TextView> views = new ArrayList<>();
		views.add(pingView.getPingText());
		return views;
	}

	@Override
	public List<View> getViews() {
		// Only the bubble container is returned.
		return Collections.singletonList(bubble.container);
	}
}

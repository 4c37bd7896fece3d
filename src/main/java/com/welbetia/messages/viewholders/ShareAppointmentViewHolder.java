/*
 * Shows a shared appointment in a chat bubble with its name, its size and a button to open it in
 * the calendar. The FileTransferBinder made in createContentView binds the appointment and
 * supplies the button's click listener, so createContentView must run before bindContent. The
 * status icon is hidden for sent messages.
 */
package com.welbetia.messages.viewholders;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welbetia.messages.view.BBMShareAppointmentView;
import com.welbetia.model.Appointment;
import com.welbetia.model.DataStore;
import com.welbetia.ui.messages.MessageItem;
import com.welbetia.ui.messages.filetransfer.FileTransferBinder;
import com.welbetia.util.FileUtils;

import java.util.Collections;
import java.util.List;

public final class ShareAppointmentViewHolder extends ChatBubbleViewHolder {

	private final DataStore bbmds;
	/**
	 * Equals isSent: sent messages hide the status icon and received ones show it.
	 */
	private final boolean hideStatus;

	private BBMShareAppointmentView view;
	private FileTransferBinder helper;
	private Activity activity;

	@Override
	public View createContentView(LayoutInflater inflater, ViewGroup parent) {
		view = new BBMShareAppointmentView(getActivity());
		helper = new FileTransferBinder(getActivity(), bbmds, null, null);
		return view;
	}

	public ShareAppointmentViewHolder(Activity activity, DataStore bbmds, boolean isSent) {
		super(activity, isSent);

		this.bbmds = bbmds;
		this.hideStatus = isSent;
		this.activity = activity;
	}

	@Override
	public void bindContent(MessageItem item) {
		Appointment appointment = bbmds.getAppointment(item.message.appointmentId);
		helper.bindAppointment(appointment);
		view.getAppointmentName().setText(FileTransferBinder.getDisplayName(appointment));
		view.getAppointmentSize().setText(FileUtils.formatFileSize(activity, appointment.size));
		view.getMessageStatus().setVisibility(hideStatus ? View.GONE : View.VISIBLE);
		// binder.message is updated on each bind before the listener is attached, which keeps it
		// matched to the bound item.
		FileTransferBinder binder = helper;
		View openCalendarButton = view.getOpenCalendarButton();
		binder.message = item.message;
		openCalendarButton.setOnClickListener(binder.openCalendarListener);
	}

	@Override
	public void recycle() {
		// Detaching the listener on recycle leaves the button with no handler until the next bind
		// sets it again.
		view.getOpenCalendarButton().setOnClickListener(null);
	}

	@Override
	public List<View> getViews() {
		return Collections.singletonList(bubble.container);
	}

	@Override
	public boolean hidesDateTime() {
		return true;
	}

	@Override
	public TextView getDateView() {
		return view.getMessageDate();
	}

	@Override
	public ImageView getStatusIcon() {
		return view.getMessageStatus();
	}

}

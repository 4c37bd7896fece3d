package com.welbetia.messages.viewholders;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zennonix.app.R;
import com.welbetia.messages.view.BBMRequestHdView;
import com.welbetia.model.DataStore;
import com.welbetia.model.FileTransfer;
import com.welbetia.model.Message2;
import com.welbetia.ui.messages.MessageItem;
import com.welbetia.ui.messages.actions.MessageActions;
import com.welbetia.ui.messages.filetransfer.RequestHdHelper;
import com.welbetia.ui.messages.filetransfer.HdRequestClickListener;
import com.welbetia.ui.messages.filetransfer.HdAcceptClickListener;
import com.welbetia.ui.messages.filetransfer.HdDeclineClickListener;
import com.welbetia.util.FileUtils;
import com.welbetia.util.image.ImageRecycler;
import com.welbetia.util.image.ImageUtil;

import java.util.Collections;
import java.util.List;

/**
 * Bubble for a request for a higher-quality picture. It shows a thumbnail, the size, status text
 * and accept, decline or cancel buttons, driven by the file transfer's state.
 */
public final class RequestHdViewHolder extends ChatBubbleViewHolder {

	Message2 message;
	private DataStore bbmds;
	private boolean outgoing;
	private ImageRecycler imageLoader;
	private MessageActions clickHandler;
	private BBMRequestHdView requestView;
	private RequestHdHelper requestHelper;

	public RequestHdViewHolder(Activity activity, boolean isSent, DataStore m_datastore,
			ImageRecycler imageLoader, MessageActions clickHandler) {
		super(activity, isSent);
		this.bbmds = m_datastore;
		this.imageLoader = imageLoader;
		this.outgoing = isSent;
		this.clickHandler = clickHandler;
	}

	@Override
	public View createContentView(LayoutInflater inflater, ViewGroup parent) {
		// requestHelper wraps requestView, so bindContent must not run before this.
		requestView = new BBMRequestHdView(inflater.getContext());

		// the message click onClickListener and onLongClickListener gets set
		// within the binder
		requestHelper = new RequestHdHelper(getActivity(), bbmds, imageLoader, clickHandler, requestView);

		return requestView;
	}

	@Override
	public void bindContent(final MessageItem item) {
		final Message2 message = item.message;
		FileTransfer fileTransfer = bbmds.getFileTransfer(message.fileTransferId);
		this.message = item.message;

		((android.widget.TextView) getBodyViews().get(0)).setText("");

		// Holders are reused, so every bind first resets to the default layout before the state
		// checks below override it. The default has progress hidden, accept and decline visible,
		// and cancel hidden.
		RequestHdHelper helper = requestHelper;
		// The helper's click listeners act on whatever message was stored here last.
		helper.message = item.message;
		helper.setProgressVisible(false);
		helper.view.getImage().setClipBottom(true);
		helper.view.getContainerButton().setVisibility(View.VISIBLE);
		helper.view.getButtonDivider().setVisibility(View.VISIBLE);
		helper.view.getButtonCancelContainer().setVisibility(View.GONE);
		helper.view.getFileDescription().setVisibility(View.VISIBLE);
		helper.view.getTextMessageFile();
		if (fileTransfer.hasFileSize) {
			helper.view.getFileDescription().setText(FileUtils.formatFileSize(helper.context, fileTransfer.fileSize));
		}
		String requestText = helper.context.getResources().getString(R.string.new_filetransfer_status_requesthigherquality);
		helper.view.getTextMessageFile().setText(requestText);
		helper.view.getTextMessageFile();
		ContextCompat.getColor(helper.context, R.color.black);

		// show a generic picture icon when there is no thumbnail to load
		helper.showPlaceholder = ImageUtil.shouldShowPlaceholder(fileTransfer.thumbnailPath);
		if (helper.showPlaceholder) {
			helper.view.getImage().setImageResource(R.drawable.filetype_pic);
		} else {
			helper.imageLoader.loadImage(fileTransfer.thumbnailPath, helper.view.getImage());
		}

		// While transferring, the accept and decline buttons give way to cancel. The description
		// shows the transferred size, a slash, then the total size.
		if (fileTransfer.state == FileTransfer.State.Progressing) {
			helper.setProgressVisible(true);
			// Both byte counts are narrowed to int. The bar shows their ratio, so 512 of 2048
			// bytes fills a quarter.
			helper.view.getProgressBar().setMax((int) fileTransfer.totalBytes);
			helper.view.getProgressBar().setProgress((int) fileTransfer.transferredBytes);
			helper.view.getFileDescription().setVisibility(View.VISIBLE);
			helper.view.getFileDescription().setText(FileUtils.formatFileSize(helper.context, fileTransfer.transferredBytes)
					+ " / " + FileUtils.formatFileSize(helper.context, fileTransfer.totalBytes));
			helper.view.getTextMessageFile().setVisibility(View.VISIBLE);
			helper.view.getTextMessageFile().setText(RequestHdHelper.getStatusTextRes(fileTransfer));
			helper.view.getContainerButton().setVisibility(View.GONE);
			helper.view.getButtonCancelContainer().setVisibility(View.VISIBLE);
			helper.view.getImage().setClipBottom(true);
		}

		// Idle hides every button and shows only the status. A denied or canceled request is shown
		// in red.
		if (fileTransfer.state == FileTransfer.State.Idle) {
			helper.setProgressVisible(false);
			helper.view.getContainerButton().setVisibility(View.GONE);
			helper.view.getButtonCancelContainer().setVisibility(View.GONE);
			helper.view.getTextMessageFile().setVisibility(View.VISIBLE);
			int statusTextRes = RequestHdHelper.getStatusTextRes(fileTransfer);
			if (statusTextRes == R.string.new_filetransfer_status_requesthigherqualitypicturedenied
					|| statusTextRes == R.string.new_filetransfer_status_requesthigherqualitypicturecanceled) {
				helper.view.getTextMessageFile().setTextColor(ContextCompat.getColor(helper.context, R.color.red));
			}
			helper.view.getTextMessageFile().setText(statusTextRes);
			helper.view.getFileDescription().setVisibility(View.VISIBLE);
			helper.view.getButtonDivider().setVisibility(View.INVISIBLE);
			if (fileTransfer.hasFileSize) {
				helper.view.getFileDescription().setText(FileUtils.formatFileSize(helper.context, fileTransfer.fileSize));
			}
			helper.setProgressVisible(false);
			helper.view.getContainerButton().setVisibility(View.GONE);
			helper.view.getButtonDivider().setVisibility(View.GONE);
			helper.view.getButtonCancelContainer().setVisibility(View.GONE);
			helper.view.getFileDescription().setVisibility(View.VISIBLE);
			helper.view.getImage().setClipBottom(false);
		}

		helper.view.setOnClickListener(helper.clickListener);
		helper.view.setOnLongClickListener(helper.longClickListener);

		// Accept, decline and cancel get new listeners on each bind, carrying this bind's message,
		// so a reused holder acts on the current message.
		RequestHdHelper buttonHelper = requestHelper;
		Message2 requestMessage = this.message;
		buttonHelper.view.getBtnAccept().setOnClickListener(new HdRequestClickListener(buttonHelper, requestMessage));
		buttonHelper.view.getBtnDecline().setOnClickListener(new HdAcceptClickListener(buttonHelper, requestMessage));
		buttonHelper.view.getBtnCancel().setOnClickListener(new HdDeclineClickListener(buttonHelper, requestMessage));

		MessageTextBinder.bindMessageText(bubble.messageBody, message);
	}

	@Override
	public List<View> getViews() {
		// Clicks are taken on the request view itself rather than the bubble container.
		return Collections.singletonList((View) requestView);
	}

	@Override
	public void recycle() {
	}

	@Override
	public boolean hidesDateTime() {
		return true;
	}

	@Override
	public TextView getDateView() {
		return requestView.getMessageDate();
	}
}

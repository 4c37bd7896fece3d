/*
 * Shows an image attachment inside the base chat bubble, with a BBMAssetImageView as the content
 * view. On each bind the message is reloaded from the ContactStore and its asset JSON is parsed
 * into download info. That info picks the image path, the bubble size, the download controls, the
 * tap action, and whether the date sits over the image or in the bubble's own status row. The
 * statusVisible flag set in bindMessage is read back by the base bind through isStatusShown and
 * getDateView. recycle resets that flag and clears the pending thumbnail load.
 */
package com.welbetia.messages.viewholders.group;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.OnLongClick;

import com.zennonix.app.AppLogger;
import com.welbetia.bali.ui.main.base.BaseActivity;
import com.welbetia.calendar.AssetDownloadInfo;
import com.welbetia.calendar.ContactStore;
import com.welbetia.model.Message2;
import com.welbetia.messages.view.BBMAssetImageView;
import com.welbetia.async.TaskException;
import com.welbetia.ui.ObservingImageView;
import com.welbetia.ui.activities.ImageViewerActivity;
import com.welbetia.ui.messages.BubbleStyle;
import com.welbetia.ui.messages.DecoratedMessage;
import com.welbetia.ui.messages.MessageViewHelper;
import com.welbetia.util.FileUtils2;
import com.welbetia.util.StringUtils;
import com.welbetia.util.image.CenterCropTransform;
import com.welbetia.util.image.ImageLoader;
import com.welbetia.util.image.PictureLoader;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;

public class GroupAssetImageHolder extends BaseMessageHolder
{
    private BBMAssetImageView assetView;

    private ObservingImageView thumbnail;

    /**
     * Holds the same value passed to the base constructor; the path choice, the transform choice
     * and the click listener read it.
     */
    final boolean isIncoming;

    private Message2 message;

    private final ContactStore store;

    protected BubbleStyle actionHandler;

    /**
     * Used instead of the center-crop transform while an incoming image has not finished
     * downloading.
     */
    private final PictureLoader placeholderTransform;

    private boolean statusVisible = false;

    private com.bumptech.glide.load.resource.bitmap.BitmapTransformation thumbnailTransform;

    @Override
    public final View createContentView() {
        assetView = new BBMAssetImageView(getActivity());
        // Binds the long-click handler to the thumbnail inside this view, so it must run after the
        // view exists and before the holder is used.
        ButterKnife.bind(this, assetView);
        thumbnail = assetView.getImageThumbnail();
        thumbnail.setCleanupOnDetachedFromWindow(false);
        return assetView;
    }

    public GroupAssetImageHolder(Activity activity, ContactStore store, boolean isIncoming, BubbleStyle actionHandler, ImageLoader photoLoader) {
        super(activity, isIncoming, photoLoader);
        this.isIncoming = isIncoming;
        this.store = store;
        this.actionHandler = actionHandler;
        placeholderTransform = new PictureLoader(activity);
        thumbnailTransform = new CenterCropTransform(activity);
    }

    @Override
    public final List<View> getViews() {
        return Arrays.asList(bubble.container);
    }

    @Override
    public final void bindMessage(final DecoratedMessage message) throws TaskException {
        // Bubble data comes from the store copy fetched by primary key, not from the decorated
        // message; the click listener below captures this copy.
        this.message = store.getMessage(message.message.getPrimaryKey());
        final Message2 msg = this.message;
        try {
            final AssetDownloadInfo info = new AssetDownloadInfo(msg.assetJson);
            // A blank caption moves the date into the image overlay. The base bind calls
            // bindMessage before it reads isStatusShown and getDateView, so they see this bind's
            // value.
            statusVisible = StringUtils.isBlank(info.caption);
            String imagePath;
            bubble.setText(info.caption);
            // Outgoing images and finished downloads use the full file; any other incoming state
            // shows the preview file.
            if (info.state == AssetDownloadInfo.DownloadState.Success || !isIncoming) {
                imagePath = FileUtils2.resolvePath(info.fullPath);
            }
            else {
                imagePath = FileUtils2.resolvePath(info.previewPath);
            }
            Point point = MessageViewHelper.getChatBubbleSize(getActivity(), imagePath);
            assetView.getLayoutParams().width = point.x;
            assetView.getLayoutParams().height = point.y;
            if (getActivity() instanceof BaseActivity)
            {
                if (!((BaseActivity) getActivity()).isActivityAlive())
                {
                    com.bumptech.glide.Glide.with(getActivity())
                            .load(imagePath)
                            .asBitmap().transform(info.state != AssetDownloadInfo.DownloadState.Success && isIncoming ?
                                    placeholderTransform : thumbnailTransform)
                            .into(thumbnail);
                }
            }

            // A state other than these four leaves the controls as an earlier bind set them.
            if (AssetDownloadInfo.DownloadState.NotDownloaded == info.state) {
                assetView.showDownloadButton();
            } else if (AssetDownloadInfo.DownloadState.InProgress == info.state) {
                assetView.showProgressBar();
            } else if (AssetDownloadInfo.DownloadState.Success == info.state) {
                assetView.hideControls();
            } else if (AssetDownloadInfo.DownloadState.Failed == info.state) {
                assetView.showReloadButton();
            }

            // Captures this bind's info, so a tap acts on the state at bind time. Success opens
            // the full image in ImageViewerActivity. Failed on an outgoing message passes the
            // conversation URI and message id to actionHandler. Every other state does nothing.
            thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override public final void onClick(View v) {

                    switch (info.state) {
                        case Success:
                            getActivity().startActivity(new Intent(getActivity(), ImageViewerActivity.class)
                                    .putExtra("extra_image_path", FileUtils2.resolvePath(info.fullPath)));
                            break;
                        case Failed:
                            if(!isIncoming)
                            {
                                actionHandler.onMessageAction(msg.conversationUri, msg.messageId);
                            }
                            break;
                        case InProgress:
                        case NotDownloaded:
                        default:
                            break;
                    }
                }
            });

            if(statusVisible)
            {
                assetView.getStatusContainer().setVisibility(View.VISIBLE);
                bubble.dateTimeStatusContainer.setVisibility(View.GONE);
            } else {
                assetView.getStatusContainer().setVisibility(View.GONE);
                bubble.dateTimeStatusContainer.setVisibility(View.VISIBLE);
            }
        } catch (JSONException e) {
            // A parse failure skips every later step, so sizes, controls and listener keep what an
            // earlier bind set.
            e.printStackTrace();
            AppLogger.logException(GroupAssetImageHolder.class.getSimpleName(), e);
        }
    }

    @OnLongClick
    boolean onImageLongClick() {
        getActivity().openContextMenu(assetView);
        return true;
    }

    @Override
    public final void recycle() {
        // Cancels any Glide request still loading into the thumbnail, so its result cannot appear
        // in the reused row.
        com.bumptech.glide.Glide.clear(thumbnail);
        message = null;
        statusVisible = false;
    }

    @Override
    public final boolean isStatusShown() {
        return statusVisible;
    }

    @Override
    public final TextView getDateView() {
        // Follows the flag from bindMessage: the overlay date when the caption is blank, otherwise
        // the bubble's own date.
        return statusVisible ? assetView.getPictureMessageDate() : super.getDateView();
    }
}

/*
 * Shows an image asset inside a chat bubble. Each bind parses the asset from the message's context
 * data and sizes the view from the chosen image URI. createContentView must run before
 * bindContent, because binding writes to the layout params and thumbnail of the view it creates,
 * and its ButterKnife call installs the long-click handler. bindContent sets the hasCaption flag,
 * which isMirrored, hidesDateTime, getDateView and getStatusIcon then read, and wires a click
 * listener that routes to the MessageListener by download status. recycle clears the Glide request
 * and resets the message and flag so the holder can be reused.
 */
package com.welbetia.messages.viewholders;

import android.app.Activity;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.OnLongClick;

import com.zennonix.app.UiLogger;
import com.welbetia.async.TaskException;
import com.welbetia.bali.ui.main.base.BaseActivity;
import com.welbetia.model.DataStore;
import com.welbetia.model.Message2;
import com.welbetia.model.MessageContext;
import com.welbetia.messages.view.BBMAssetImageView;
import com.welbetia.models.AssetMedia;
import com.welbetia.ui.ObservingImageView;
import com.welbetia.ui.messages.MessageItem;
import com.welbetia.ui.messages.MessageListener;
import com.welbetia.ui.messages.MessageViewHelper;
import com.welbetia.util.FileUtils2;
import com.welbetia.util.StringUtils;
import com.welbetia.util.image.CenterCropTransform;
import com.welbetia.util.image.PictureLoader;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;

/*
  Chat bubble holder that displays an image asset.
 */
public class AssetImageHolder extends ChatBubbleViewHolder {
    /**
     * Reset to false by recycle and set in bindContent from StringUtils.isEmpty on the asset
     * caption. It chooses between the image view's own date and status widgets and the bubble's.
     */
    private boolean hasCaption = false;
    final boolean useLocalThumbnail;
    private Message2 message;
    private final DataStore dataSource;
    protected MessageListener actionListener;
    private ObservingImageView imageThumbnail;
    private BBMAssetImageView assetImageView;
    /**
     * The transform used in place of cropTransform when the asset isn't Available and
     * useLocalThumbnail is set.
     */
    private final PictureLoader blurTransform;
    private final BitmapTransformation cropTransform;

    @Override
    public final View createContentView(LayoutInflater inflater, ViewGroup parent) {
        assetImageView = new BBMAssetImageView(getActivity());
        ButterKnife.bind(this, assetImageView);
        imageThumbnail = assetImageView.getImageThumbnail();
        // Turned off so that detaching the view doesn't drop the loaded image; recycle releases it
        // through Glide.clear instead.
        imageThumbnail.setCleanupOnDetachedFromWindow(false);
        return assetImageView;
    }

    /**
     * useLocalThumbnail goes to the superclass and is also kept here. It decides whether an asset
     * that isn't yet available shows its thumbnailPath, and how a click on a Failed asset is
     * handled.
     */
    public AssetImageHolder(Activity activity, DataStore dataSource, boolean useLocalThumbnail, MessageListener listener) {
        super(activity, useLocalThumbnail);
        this.useLocalThumbnail = useLocalThumbnail;
        this.dataSource = dataSource;
        this.actionListener = listener;
        this.blurTransform = new PictureLoader(activity);
        this.cropTransform = new CenterCropTransform(activity);
    }

    @Override
    public final List<View> getViews() {
        return Arrays.asList(this.bubble.container);
    }

    @Override
    public final boolean isMirrored() {
        // Mirrored when the flag set in bindContent is true; otherwise the superclass decides.
        return this.hasCaption || super.isMirrored();
    }

    @Override
    public final void bindContent(MessageItem item) throws TaskException {
        final AssetMedia asset;
        // Stored so recycle can clear it. If the context data fails to parse, the JSONException is
        // caught below and logged, and the bind ends early, leaving the views as the earlier steps
        // left them.
        this.message = item.message;
        MessageContext context = this.dataSource.getMessageContext(message.contextId);
        try {
            asset = new AssetMedia(context.data);
            this.hasCaption = StringUtils.isEmpty(asset.caption);
            this.bubble.setText(asset.caption);
            final String uri;
            // The local thumbnail is used only when the asset isn't Available and
            // useLocalThumbnail is set. In every other case, including Available, the full asset
            // path is loaded.
            if (asset.status != AssetMedia.Status.Available && useLocalThumbnail) {
                uri = FileUtils2.toUriString(asset.thumbnailPath);
            } else {
                uri = FileUtils2.toUriString(asset.path);
            }
            Point points;
            // The bubble size comes from the chosen URI and is written straight into the asset
            // view's layout params, so this needs the view that createContentView built.
            points = MessageViewHelper.getChatBubbleSize(getActivity(), uri);
            this.assetImageView.getLayoutParams().width = points.x;
            this.assetImageView.getLayoutParams().height = points.y;
            if (getActivity() instanceof BaseActivity && !((BaseActivity) getActivity()).isActivityAlive()) {
                Glide.with(getActivity()).load(uri).crossFade()
                        .transform(asset.status != AssetMedia.Status.Available && useLocalThumbnail ? this.blurTransform : this.cropTransform)
                        .into(this.imageThumbnail);
            }

            // Each listed status sets one control state: download button, progress bar, no
            // controls, or reload button. Any other status leaves the controls as they were.
            if (AssetMedia.Status.NotDownloaded == asset.status) {
                assetImageView.showDownloadButton();
            } else if (AssetMedia.Status.InProgress == asset.status) {
                assetImageView.showProgressBar();
            } else if (AssetMedia.Status.Available == asset.status) {
                assetImageView.hideControls();
            } else if (AssetMedia.Status.Failed == asset.status) {
                assetImageView.showReloadButton();
            }

            // A local copy captured by the listener, so a click still has a message after recycle
            // nulls the field.
            final Message2 message = this.message;
            this.imageThumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Routes by the status parsed in this bind. Available opens the full asset URI
                    // with its caption. Failed calls onProgress only without local thumbnails;
                    // otherwise it falls through to the NotDownloaded case and calls onTick.
                    // InProgress and any other status do nothing.
                    switch (asset.status) {
                        case Available:
                            actionListener.onMessage(FileUtils2.toUriString(asset.path), asset.caption, message);
                            break;
                        case Failed:
                            if (!useLocalThumbnail) {
                                actionListener.onProgress(message.conversationUri, message.id);
                                break;
                            }
                        /* fall-through */
                        case NotDownloaded:
                            actionListener.onTick(message.id);
                            break;
                        default:
                            break;
                    }
                }
            });

            // Only one date and status row is visible: the image view's own when the flag is set,
            // the bubble's otherwise. This matches what getDateView and getStatusIcon return.
            if (hasCaption) {
                assetImageView.getStatusContainer().setVisibility(View.VISIBLE);
                bubble.dateTimeStatusContainer.setVisibility(View.GONE);
            } else {
                assetImageView.getStatusContainer().setVisibility(View.GONE);
                bubble.dateTimeStatusContainer.setVisibility(View.VISIBLE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            UiLogger.logError("AssetImageHolder", e);
        }
    }

    /**
     * The generated binding attaches this to chat_image_thumbnail. It opens the activity's context
     * menu for the asset view and returns true to consume the long press.
     */
    @OnLongClick
    boolean onImageLongClick() {
        getActivity().openContextMenu(assetImageView);
        return true;
    }

    @Override
    public final void recycle() {
        // Cancels any pending load and clears the thumbnail, since detaching the view no longer
        // does it.
        Glide.clear(this.imageThumbnail);
        this.message = null;
        this.hasCaption = false;
    }

    @Override
    public final boolean hidesDateTime() {
        return this.hasCaption;
    }

    @Override
    public final TextView getDateView() {
        // Returns the image view's date widget when the flag is set, so callers update the row
        // that bindContent left visible.
        return this.hasCaption ? assetImageView.getPictureMessageDate() : super.getDateView();
    }

    @Override
    public final ImageView getStatusIcon() {
        return this.hasCaption ? assetImageView.getPictureMessageStatus() : super.getStatusIcon();
    }
}

/*
 * Inflates the asset image chat bubble layout into itself and binds its child views by id. It then
 * groups three control views (download, reload and progress) in a visibility group, and each show
 * method passes exactly one of them to the group's showOnly. Callers fill the thumbnail, status
 * icon, status container and date through the getters.
 */
package com.welbetia.messages.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zennonix.app.R;
import com.welbetia.ui.RoundedObservingImageView;
import com.welbetia.util.VisibilityUtils;

import java.util.Arrays;
import java.util.List;

/**
 * View for displaying Asset Images, taking into account the transfer status and the action buttons.
 */
public class BBMAssetImageView extends FrameLayout {

    @BindView(R.id.date_status_container) ViewGroup statusContainer;
    @BindView(R.id.picture_message_status) ImageView pictureMessageStatus;
    @BindView(R.id.picture_message_date) TextView pictureMessageDate;
    @BindView(R.id.chat_image_thumbnail) RoundedObservingImageView imageThumbnail;
    @BindView(R.id.chat_image_not_dowloaded) View buttonDownload;
    @BindView(R.id.chat_image_reload) View buttonReload;
    @BindView(R.id.infinite_progress) View progressBar;

    /**
     * A fixed-size list of the three control views, built after binding so that it holds the bound
     * views rather than nulls. The visibility group and hideControls both use it.
     */
    private final List<View> controlViews;
    private VisibilityUtils.VisibilityGroup visibilityController = new VisibilityUtils.VisibilityGroup();

    public BBMAssetImageView(final Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.chat_bubble_asset_image, this);
        // Binding must happen after inflation and before the list below is built; otherwise the
        // three control fields are still null when they are captured.
        ButterKnife.bind(this);

        controlViews = Arrays.asList(buttonDownload, buttonReload, progressBar);

        // The group only ever knows these three views, so showOnly never touches the thumbnail or
        // status views.
        visibilityController.setViews(controlViews);
    }

    public final void showDownloadButton() {
        visibilityController.showOnly(buttonDownload);
    }

    public final void showProgressBar() {
        visibilityController.showOnly(progressBar);
    }

    public final void showReloadButton() {
        visibilityController.showOnly(buttonReload);
    }

    /**
     * Hides every control directly, without going through the group. GONE also removes their
     * layout space, not just their pixels.
     */
    public final void hideControls() {
        for (View view : controlViews) {
            view.setVisibility(View.GONE);
        }
    }

    public RoundedObservingImageView getImageThumbnail() {
        return imageThumbnail;
    }

    public ImageView getPictureMessageStatus() {
        return pictureMessageStatus;
    }

    public ViewGroup getStatusContainer() {
        return statusContainer;
    }

    public TextView getPictureMessageDate() {
        return pictureMessageDate;
    }
}

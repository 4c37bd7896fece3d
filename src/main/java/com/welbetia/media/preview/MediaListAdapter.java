package com.welbetia.media.preview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.zennonix.app.R;
import com.welbetia.media.VideoDurationUtil;
import com.welbetia.media.VideoFileUtil;
import com.welbetia.util.image.RoundedCornersTransformation;
import com.welbetia.util.time.DurationFormatter;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.FileDescriptorBitmapDecoder;
import com.bumptech.glide.load.resource.bitmap.VideoBitmapDecoder;

import java.io.File;
import java.util.List;

/**
 * Shows a list of image and video paths as rounded thumbnails, with a duration label on videos,
 * and tracks one selected position. Taps on a holder call setSelectedPosition, which redraws the
 * list on change and reports the chosen item to the listener; attaching to a RecyclerView reports
 * the initial selection. Glide loads are cleared on rebind and recycle so a reused view does not
 * show a stale image.
 */
final class MediaListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    final List<MediaItem> items;
    /**
     * Index into items; it may lie outside the list, in which case getSelectedItem returns null.
     */
    int selectedPosition = 0;
    SelectionListener<MediaItem> listener;
    private Transformation[] transformations;

    MediaListAdapter(List<MediaItem> items) {
        super();
        this.items = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_media_preview, parent, false);

        return new MediaViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof MediaViewHolder) {
            MediaViewHolder viewHolder = (MediaViewHolder) holder;

            MediaItem item = items.get(position);

            // Stored so the holder's click handler can report which row it shows.
            viewHolder.position = position;

            // Cancels any load still running for this reused view before starting the new one.
            Glide.clear(viewHolder.imgMedia);

            Context context = viewHolder.imgMedia.getContext();
            if (item.isVideo) {
                // Videos go through the holder's own FileDescriptorBitmapDecoder so Glide extracts
                // a frame; images load straight from the file.
                Glide
                        .with(context)
                        .load(item.path)
                        .asBitmap()
                        .videoDecoder(viewHolder.downsampler)
                        .transform(getTransformations(this, viewHolder.imgMedia.getContext()))
                        .into(viewHolder.imgMedia);
            } else {
                Glide
                        .with(context)
                        .load(new File(item.path))
                        .bitmapTransform(getTransformations(this, viewHolder.imgMedia.getContext()))
                        .into(viewHolder.imgMedia);
            }

            // Reads the duration from the file on every bind. Integer division drops the fraction,
            // so 75,500,000 micros show as 75 seconds; images get an empty label.
            long videoLengthInMicros = item.isVideo ? VideoDurationUtil.getDurationMicros(item.path) : 0L;
            viewHolder.tvMedia.setText(item.isVideo
                    ? DurationFormatter.format((int) Math.floor(videoLengthInMicros / 1000000)) : "");
        }
        // Runs for every holder type so the selected state is reset on reused views.
        holder.itemView.setSelected(position == selectedPosition);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);

        if (holder instanceof MediaViewHolder) {
            MediaViewHolder viewHolder = (MediaViewHolder) holder;
            Glide.clear(viewHolder.imgMedia);
        }
    }

    /**
     * Redraws only when the position changes, but notifies the listener every time; position must
     * be a valid index or items.get throws.
     */
    final void setSelectedPosition(int position) {
        if (selectedPosition != position) {
            selectedPosition = position;
            notifyDataSetChanged();
        }

        if (listener != null) {
            listener.onItemSelected(items.get(position));
        }
    }

    final MediaItem getSelectedItem() {
        return (selectedPosition >= 0 && selectedPosition < getItemCount()) ? items.get(selectedPosition) : null;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Reports the current selection as soon as the list is attached. Nothing is reported
        // when selectedPosition is outside the list.
        if (getSelectedItem() != null) {
            setSelectedPosition(selectedPosition);
        }
    }

    private static Transformation[] getTransformations(MediaListAdapter adapter, Context context) {
        // created lazily once per adapter
        if (adapter.transformations == null) {
            // Uses the context and corner radius of the first bound view; later calls reuse this
            // same array for every holder.
            adapter.transformations = new Transformation[] {
                new CenterCrop(context),
                new RoundedCornersTransformation(context, context.getResources().getDimensionPixelSize(R.dimen.media_preview_item_corner_radius))
            };
        }
        return adapter.transformations;
    }

    class MediaViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.img_media)
        ImageView imgMedia;
        @BindView(R.id.tv_media)
        TextView tvMedia;

        int position;
        /**
         * One decoder per holder, built on Glide's shared bitmap pool.
         */
        final FileDescriptorBitmapDecoder downsampler;

        MediaViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
            BitmapPool bitmapPool = Glide.get(itemView.getContext()).getBitmapPool();
            VideoBitmapDecoder videoBitmapDecoder = new VideoBitmapDecoder();
            downsampler = new FileDescriptorBitmapDecoder(videoBitmapDecoder, bitmapPool, DecodeFormat.PREFER_ARGB_8888);

        }

        @OnClick
        public void onClick() {
            setSelectedPosition(position);
        }

    }

    public final static class MediaItem {
        final String path;
        boolean isVideo = false;

        public MediaItem(String path) {
            this.path = path;
            // Decided once at construction; this opens the file, and counts as video only for a
            // non-image file with a video track of positive duration.
            this.isVideo = VideoFileUtil.isVideoFile(path);
        }
    }

    public interface SelectionListener<T> {
        void onItemSelected(T selectedItem);
    }


}

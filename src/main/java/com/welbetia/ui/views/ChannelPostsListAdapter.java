/*
 * Adapts feed items to rows that each show a channel header and one post. newView inflates a row,
 * gathers its child views into a holder and wires them to the controller's click listener.
 * bindView fills them once the post and its channel are both YES in the repository. The first
 * getItems call reorders the items to follow the order of the channel memberships and keeps that
 * order, and getCount reports no rows while the controller's grid layout is empty. Thumbnails are
 * cached in the controller's imageCache by post id, and video posts are handed to the row's
 * VideoPostView.
 */
package com.welbetia.ui.views;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennonix.app.R;
import com.welbetia.model.Channel;
import com.welbetia.model.ChannelMember;
import com.welbetia.model.FeedItem;
import com.welbetia.model.PostInfo;
import com.welbetia.async.Result;
import com.welbetia.async.TaskException;
import com.welbetia.ui.BaseListAdapter;
import com.welbetia.ui.ObservingImageView;
import com.welbetia.bali.ui.main.customControls.LikeableImageView;
import com.welbetia.util.CachedImage;
import com.welbetia.util.CachedImageFactory;
import com.welbetia.util.ChannelUtils;
import com.welbetia.util.StringUtils;
import com.welbetia.util.TimeFormatter;
import com.welbetia.util.TriState;
import com.welbetia.util.image.ImageRecycler;
import com.welbetia.util.image.ImageUtil;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public final class ChannelPostsListAdapter extends BaseListAdapter<FeedItem, String> {

    final ChannelPostsController controller;
    private ArrayList<FeedItem> items;


    public ChannelPostsListAdapter(ChannelPostsController owner, Result result) {

        super(result);
        controller = owner;
    }

    @Override
    protected final String getItemKey(FeedItem item) {
        return item.getPostKey();
    }

    @Override
    protected final void bindView(View convertView, FeedItem item) throws TaskException {
        Channel channel = controller.repository.getChannel(item.channelUri);
        PostInfo postData = controller.repository.getPost(item.getPostKey());
        // Rows whose post or channel is not YES keep showing whatever they were last bound to.
        if (postData.exists == TriState.YES && channel.exists == TriState.YES) {
            final ChannelPostsController.ChannelPostViewHolder holder = (ChannelPostsController.ChannelPostViewHolder) convertView.getTag(R.id.view_holder);

            // Set icon
            String previousTag = (String) holder.avatar.getTag(); // null first run through
            // The avatar's tag remembers the URL last loaded into it, so a recycled row showing
            // the same channel skips the reload.
            if (previousTag == null || !previousTag.equals(channel.avatarUrl)) {
                final Resources res = controller.context.getResources();
                final int channel_avatar_size = res.getDimensionPixelSize(R.dimen.avatar_size);
                controller.imageLoader.loadImage(channel.avatarUrl, holder.avatar, channel_avatar_size, channel_avatar_size);
                holder.avatar.setTag(channel.avatarUrl);
            }
            holder.name.setText(channel.name);
            holder.description.setText(channel.description);
            holder.verifiedBadge.setVisibility(channel.verified ? View.VISIBLE : View.GONE);
            // The join button shows only when channel.joined and channel.joinRequested are both
            // false.
            holder.joinButton.setVisibility((!channel.joined && !channel.joinRequested) ? View.VISIBLE : View.GONE);

            // Choose preview layout
            holder.image.setVisibility(View.GONE);
            holder.videoView.release();
            holder.videoView.setVisibility(View.GONE);

            if (ChannelUtils.isVideoPost(postData.json)) {
                // This is a VIDEO post
                holder.videoView.bind(postData.previews, channel.id, postData.id, postData.json, null, controller.videoListener, null);
                holder.videoView.render();
            } else {

                // A cache hit skips the rebuild. A miss builds the thumbnail from the post's
                // previews and stores only a non-null result, so a post without previews is looked
                // up again on every bind.
                CachedImage thumb = controller.imageCache.get(postData.id);
                // Get thumbnail
                if (thumb == null) {
                    List<JSONObject> preview = postData.previews;
                    if (preview != null && preview.size() > 0) {
                        thumb = CachedImageFactory.create(preview, channel.id, postData.id);
                        if (thumb != null) {
                            controller.imageCache.put(postData.id, thumb);
                        }
                    }
                }

                // Do we have an image?
                if (thumb != null && !StringUtils.isEmpty(thumb.imageUrl)) {

                    Resources res = controller.context.getResources();
                    // Example: a 1080-pixel screen with 16-pixel side margins gives a width of
                    // 1080 − 32 = 1048, and an 800×600 thumbnail then gives a height of 600 / 800
                    // × 1048 = 786.
                    int width = res.getDisplayMetrics().widthPixels - (2 * res.getDimensionPixelSize(R.dimen.post_item_image_margin_left_right)); // Screen width minus the side margins
                    int height = (int) (((float) thumb.height) / thumb.width * width);

                    // Scale down if taller than the maximum image dimension.
                    int maxDimension = ImageUtil.getMaxImageDimension(controller.context);
                    // With a maximum of 700, a height of 786 is too tall, so the height becomes
                    // 700 and the width 800 × 700 / 600 = 933 in integer maths, which keeps the
                    // aspect ratio.
                    if (height > maxDimension) {
                        holder.image.getLayoutParams().width = thumb.width * maxDimension / thumb.height;
                        holder.image.getLayoutParams().height = maxDimension;
                    } else {
                        holder.image.getLayoutParams().height = height;
                        holder.image.getLayoutParams().width = width;
                    }

                    thumb.load(holder.image, controller.imageLoader.getImageCache(), holder.image.getLayoutParams().width, holder.image.getLayoutParams().height);
                } else {
                    // Clearing before hiding drops any image a recycled row may still hold.
                    ImageRecycler.clear(holder.image);
                    holder.image.setVisibility(View.GONE);
                }

            }


            // Optional content
            ChannelPostsController.setTextOrHide(holder.title, postData.title);
            ChannelPostsController.setTextOrHide(holder.body, ChannelUtils.getPostBody(postData.body, postData.json));

            if (ChannelUtils.hasCta(postData.cta)) {
                holder.ctaButton.setVisibility(View.VISIBLE);
                holder.ctaButton.setText(ChannelUtils.getCtaLabel(postData.cta));
            } else {
                holder.ctaButton.setVisibility(View.GONE);
            }

            // Time
            holder.timestamp.setText(TimeFormatter.formatRelative(controller.context, Long.parseLong(postData.timestamp) / 1000));

            // Metrics
            NumberFormat numberFormat = NumberFormat.getNumberInstance();
            // Empty counts show as "0", formatted with the default-locale number format.
            holder.commentsCount.setText(StringUtils.formatNumber(StringUtils.isEmpty(postData.commentCount) ? "0" : postData.commentCount, numberFormat));
            holder.hypesCount.setText(StringUtils.formatNumber(StringUtils.isEmpty(postData.hypeCount) ? "0" : postData.hypeCount, numberFormat));
            holder.hypesImage.setLiked(postData.liked);
        }
    }

    @Override
    protected final List<FeedItem> getItems() {
        List<FeedItem> data;
        // items doubles as a flag: the reorder runs on the first call only, and later calls return
        // super.getItems() as it then stands.
        if (items == null) {
            data = super.getItems();
            // Items are indexed by channel URI, so when two items share a channel the later one
            // replaces the earlier and only one item per channel is kept.
            HashMap<String, FeedItem> index = new HashMap<>(data.size());

            for (int i = 0; i < data.size(); i++) {
                index.put(data.get(i).channelUri, data.get(i));
            }

            items = new ArrayList<>(data.size());
            List<ChannelMember> members = controller.repository.getChannelMembers().get();
            // Example: items A(ch1), B(ch2) and C(ch3) with memberships ch3 and ch1 give C, A;
            // removing the matched entries leaves B for the tail.
            for (int i = 0; i < members.size(); i++) {
                if (index.get(members.get(i).channelUri) != null) {
                    items.add(index.remove(members.get(i).channelUri));
                }
            }

            if (index.size() > 0) {
                // Leftover items follow in HashMap order, which need not match the original order.
                items.addAll(index.values());
            }

            // The list returned by super.getItems() is cleared and refilled in place with the
            // reordered items.
            data.clear();
            data.addAll(items);

        } else {
            data = super.getItems();
        }

        return data;
    }

    @Override
    public final int getCount() {
        // Reports zero rows until the controller's grid layout has at least one child.
        return controller.gridLayout.getChildCount() > 0 ? super.getCount() : 0;
    }

    @Override
    protected final View newView(int position, View convertView, ViewGroup parent) {
        final ChannelPostsController.ChannelPostViewHolder holder = new ChannelPostsController.ChannelPostViewHolder();

        View view = LayoutInflater.from(controller.context).inflate(R.layout.list_item_channel_post, parent, false);
        // The header stub is made visible so each row gets the channel header section.
        view.findViewById(R.id.channel_post_preview_header_stub).setVisibility(View.VISIBLE);

        holder.avatar = (ObservingImageView) view.findViewById(R.id.channel_avatar);
        holder.name = (TextView) view.findViewById(R.id.channel_name);
        holder.description = (TextView) view.findViewById(R.id.channel_description);
        holder.verifiedBadge = (ImageView) view.findViewById(R.id.channel_show_verified);
        holder.joinButton = (ImageView) view.findViewById(R.id.join_channel);
        holder.image = (ObservingImageView) view.findViewById(R.id.channel_post_image);
        holder.image.setLimitedLengthAnimation(false);
        holder.title = ChannelPostsController.findTextView(view, R.id.channel_post_title);
        holder.body = ChannelPostsController.findTextView(view, R.id.channel_post_body);
        holder.ctaButton = (Button) view.findViewById(R.id.channel_post_cta_button);
        holder.timestamp = ChannelPostsController.findTextView(view, R.id.channel_post_timestamp);
        holder.commentsCount = ChannelPostsController.findTextView(view, R.id.channel_post_comments_count);
        holder.hypesCount = ChannelPostsController.findTextView(view, R.id.channel_post_hypes_count);
        holder.commentsImage = (ImageButton) view.findViewById(R.id.channel_post_comments_image);
        holder.hypesImage = (LikeableImageView) view.findViewById(R.id.channel_post_hypes_image);
        holder.videoView = (VideoPostView) view.findViewById(R.id.video_post_view);

        // Listeners
        view.setOnClickListener(controller.itemClickListener);
        holder.joinButton.setOnClickListener(controller.itemClickListener);
        holder.title.setOnClickListener(controller.itemClickListener);
        holder.body.setOnClickListener(controller.itemClickListener);
        holder.ctaButton.setOnClickListener(controller.itemClickListener);
        holder.timestamp.setOnClickListener(controller.itemClickListener);
        holder.commentsCount.setOnClickListener(controller.itemClickListener);
        holder.hypesCount.setOnClickListener(controller.itemClickListener);
        holder.commentsImage.setOnClickListener(controller.itemClickListener);
        holder.hypesImage.setOnClickListener(controller.itemClickListener);

        // bindView reads the holder back from this tag id.
        view.setTag(R.id.view_holder, holder);

        return view;
    }
}

/*
 * Shows a paged list of channel comments and their replies as list rows, picking one of two row
 * layouts by how many space-separated parts a comment id has. The constructor starts a background
 * task that collects this channel's comment notifications into pendingTriggers; bindView then
 * deletes a notification the first time its triggering comment is bound. newView builds one view
 * holder per row, and bindComment fills it with the author, report and blocked state, text and
 * time. Tapping a parent comment row toggles its reply button, and only one button at a time is
 * tracked as active. Tapping the reply button starts a reply in the hosting
 * ViewChannelPostActivity and highlights the row; bindView and the click listeners cast the
 * context to that activity.
 */
package com.welbetia.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.async.QueryResult;
import com.welbetia.async.Result;
import com.welbetia.async.Task2;
import com.welbetia.async.TaskException;
import com.welbetia.async.TaskRunner;
import com.welbetia.async.ChannelCommentList;
import com.welbetia.conversation.format.MessageFormatter;
import com.welbetia.model.AvatarContent;
import com.welbetia.model.Channel;
import com.welbetia.model.ChannelCommentItem;
import com.welbetia.model.ChannelNotification;
import com.welbetia.model.ChannelSyncState;
import com.welbetia.model.Contact2;
import com.welbetia.model.store.cache.ChannelStore;
import com.welbetia.ui.AvatarView;
import com.welbetia.ui.PagedAdapter;
import com.welbetia.ui.activities.ChannelDetailsActivity;
import com.welbetia.ui.activities.ViewChannelPostActivity;
import com.welbetia.ui.channel.activities.ChannelInviteToBBM;
import com.welbetia.util.AvatarImageFactory;
import com.welbetia.util.CacheKeyBuilder;
import com.welbetia.util.ChannelUtils;
import com.welbetia.util.StringUtils;
import com.welbetia.util.TimeFormatter;
import com.welbetia.util.TriState;
import com.welbetia.util.UiUtils;
import com.welbetia.util.image.ImageUtil;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class ChannelPostAdapter extends PagedAdapter {

    /**
     * Cached state for this channel, which bindComment reads by comment cache key to get a
     * comment's report state.
     */
    final ChannelStore<ChannelSyncState> channelStore;
    private final Channel channel;
    private final String currentUserUri;
    /**
     * Avatar load results for authors who are neither the channel nor an existing contact, keyed
     * by user URI. It holds at most 60 entries and evicts the least recently used one.
     */
    private final LruCache<String, Result<AvatarContent>> avatarCache;
    final Context context;
    public boolean allowReplies;
    public boolean replyEnabled;
    /**
     * Reply button that is currently shown: hideReplyButton hides it, and clearReplyTarget shows
     * it again and forgets it.
     */
    ImageView activeReplyButton;
    public boolean showReplies = false;
    /**
     * View that has the highlight background, or null; clearHighlight removes the background and
     * resets this field.
     */
    private View highlightedView;
    /**
     * Set by highlightComment; clearHighlight only reads it.
     */
    private boolean hasHighlight;
    /**
     * Position of the highlighted comment
     */
    private int highlightedPosition = -1;
    /**
     * Id of the highlighted comment, which bindComment compares with each comment it binds.
     */
    private String highlightedCommentId;
    /**
     * Notification ids keyed by the id of the comment that triggered them
     */
    final HashMap<String, String> pendingTriggers;

    /**
     * Avatar taps read the comment that bindComment tagged on the avatar. A comment posted by the
     * channel opens channel details, but only when the activity has a channel URI. Any other
     * comment opens ChannelInviteToBBM with the author's URI and name.
     */
    private View.OnClickListener avatarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ViewChannelPostActivity activity = (ViewChannelPostActivity) context;
            ChannelCommentItem item = (ChannelCommentItem) v.getTag(R.id.channel_comment_avatar);
            if (item.postedByChannel && !StringUtils.isEmpty(activity.getChannelUri())) {
                Intent intent = new Intent(context, ChannelDetailsActivity.class);
                intent.putExtra("bbm_channel_uri", activity.getChannelUri());
                context.startActivity(intent);
            } else {
                Intent intent = new Intent(context, ChannelInviteToBBM.class);
                intent.putExtra("userUri", item.userUri);
                List<JSONObject> avatars = item.avatarImages;
                // The image URL is chosen for the display width and added only when the comment
                // has avatar images; otherwise the extra is left out.
                if (avatars.size() > 0) {
                    intent.putExtra("imageUri",
                                    AvatarImageFactory.create(avatars, ImageUtil.getDisplaySize((ViewChannelPostActivity) context).x).url);
                }
                intent.putExtra("userName", item.userName);
                context.startActivity(intent);
            }
        }
    };

    public ChannelPostAdapter(ChannelCommentList<ChannelCommentItem> items, Channel channel, String currentUserUri,
                              boolean allowReplies, Context context) throws TaskException {
        super(items, 40);
        this.channel = channel;
        this.currentUserUri = currentUserUri;
        this.avatarCache = new LruCache<>(60);
        // An empty comment list is not set active.
        if (items.size() > 0) {
            items.setActive(true);
        }
        this.context = context;
        channelStore = (ChannelStore<ChannelSyncState>) Alaska.getMainModel().getChannelStore(channel.uri);
        this.allowReplies = allowReplies;
        pendingTriggers = new HashMap<>();
        // The task reads the model's channel notifications and keeps only the comment-on-post and
        // comment-on-comments kinds whose summary names this channel. It returns false while the
        // query is still pending and true once it has read the results.
        TaskRunner.run(new Task2() {

            @Override
            public boolean run() throws TaskException {
                QueryResult q = Alaska.getMainModel().getChannelNotifications();
                if (!q.isPending()) {
                    for (ChannelNotification notification : (List<ChannelNotification>) q.get()) {
                        if (notification.kind == ChannelNotification.NotificationKind.CommentOnPost
                            || notification.kind == ChannelNotification.NotificationKind.CommentOnComments) {
                            /* Comment notification for this channel */
                            if (channel.uri.equals(notification.summary.optString("channelUri"))) {
                                // Each entry maps a triggerCommentId to a notification id, so a
                                // later notification with the same trigger id replaces the earlier
                                // one.
                                pendingTriggers.put(notification.summary.optString("triggerCommentId"), notification.id);
                            }
                        }
                    }
                    return true;
                } else {
                    return false;
                }
            }

            ;
        });
    }

    @Override public final void bindView( View row, Object item ) throws TaskException {
        final ChannelCommentItem comment = (ChannelCommentItem) item;
        if (comment != null) {
            final ViewChannelPostActivity activity = (ViewChannelPostActivity) context;

            /* Pending notification triggered by this comment */
            if (pendingTriggers.get(comment.commentId) != null) {
                // remove returns the id and drops the entry at the same time, so the notification
                // is deleted only once and later binds of the same comment find nothing.
                ChannelUtils.deleteNotification(pendingTriggers.remove(comment.commentId));
            }

            // getItemViewType uses the same test, so the layout and the binding agree. For
            // example, an id that splits into three parts is a reply (1), and one that splits into
            // two is a parent comment (0).
            final int commentType = ((comment.commentId.split(" ").length > 2) ? 1 : 0);
            switch (commentType) {
                /* Comment */
                case 0:
                    /* Only parent comments get this */
                    if (!channel.repliesDisabled && !comment.blocked) {
                        // newView stored this holder, but initViewHolder leaves replyButton empty,
                        // so the button is looked up here and only for parent rows that allow
                        // replies.
                        final ChannelPostViewHolder holder = (ChannelPostViewHolder) row
                                .getTag(R.id.view_holder);
                        holder.replyButton = (ImageView) row.findViewById(R.id.channel_post_replyImage);
                        holder.replyButton.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick( View view ) {
                                AppLogger.logGestureEvent("replyButton Clicked", ChannelPostAdapter.class);
                                // Starts the reply in the activity, hides the button and
                                // highlights the button's parent view at this row's list position;
                                // the activity also keeps that position as
                                // selectedCommentPosition.
                                activity.replyToComment(comment.commentId);
                                holder.replyButton.setVisibility(View.GONE);
                                int position = ((ListView) row.getParent()).getPositionForView(row);
                                highlightComment((View) view.getParent(), position);

                                activity.selectedCommentPosition = position;
                            }

                        });

                        final View.OnClickListener showHideReplyButtonListener = new View.OnClickListener() {
                            @Override
                            public void onClick( View view ) {
                                AppLogger.logGestureEvent("showHideReplyButtonListener Clicked", ChannelPostAdapter.class);

                                // The toggle acts only when neither replyEnabled nor allowReplies
                                // is set. Before this row's button is shown, the previously active
                                // button is hidden and any highlight is cleared, so only one
                                // button is visible.
                                if (!replyEnabled && !allowReplies) {
                                    UiUtils.setActivityFlag(activity, true);
                                    if (holder.replyButton.getVisibility() == View.VISIBLE) {
                                        holder.replyButton.setVisibility(View.GONE);
                                    } else {
                                        hideReplyButton();
                                        clearHighlight();
                                        holder.replyButton.setVisibility(View.VISIBLE);
                                        activeReplyButton = holder.replyButton;
                                    }
                                }
                            };
                        };
                        if (!comment.blocked) {
                            row.setOnClickListener(showHideReplyButtonListener);
                        }
                        // Every bind starts with the button hidden, so a recycled row does not
                        // keep a button shown from an earlier comment.
                        holder.replyButton.setVisibility(View.GONE);
                    }
                    // The type passed here decides which background colour bindComment looks up
                    // for unblocked comments.
                    bindComment(row, comment, activity, 0);
                    break;

                /* Comment Reply */
                default:
                    bindComment(row, comment, activity, 1);
                    break;
            }
        }
    }

    /**
     * Inflates a new row for the position's view type and attaches a holder to it; convertView is
     * returned only for a type other than 0 or 1.
     */
    @Override
    public final View newView( int position, View convertView, ViewGroup parent ) {
        View row;
        switch (getItemViewType(position)) {
            case 0:
                row = LayoutInflater.from(context).inflate(R.layout.activity_channel_post_comment_row, null);
                initViewHolder(row);
                break;
            case 1:
                row = LayoutInflater.from(context).inflate(R.layout.activity_channel_post_comment_reply_row, null);
                initViewHolder(row);
                break;
            default:
                row = convertView;
        }
        return row;
    }

    @Override
    public int getItemViewType(int position) {
        // Returns 0 when the adapter is empty, when the position is negative or when there is no
        // item at the position.
        int type = 0;
        if (this.getCount() > 0 && position >= 0) {
            ChannelCommentItem comment = (ChannelCommentItem) this.getItem(position);
            if (comment != null && comment.commentId.split(" ").length > 2) {
                type = 1;
            }
        }
        return type;
    }

    @Override
    public int getViewTypeCount() {
        // Matches the two row layouts that newView inflates.
        return 2;
    }

    /**
     * Does nothing unless a view is highlighted and highlightedPosition is above 0. Otherwise it
     * removes the view's background and resets the view, comment id and position to null, null and
     * -1.
     */
    public final void clearHighlight() {
        if (this.highlightedView != null && highlightedPosition > 0) {
            ChannelCommentItem comment = (ChannelCommentItem) getItem(highlightedPosition - 1);
            if (comment != null) {
                if (hasHighlight) {
                    if (comment.blocked) {
                        context.getResources().getColor(R.color.channel_post_blocked_comment_color);
                    }
                } else {
                    if (comment.blocked) {
                        context.getResources().getColor(R.color.channel_post_blocked_comment_color);
                    } else {
                        context.getResources().getColor(R.color.channel_post_subcomment_color);
                    }
                }
            }
            this.highlightedView.setBackground(null);
            this.highlightedView = null;
            this.highlightedCommentId = null;
            this.highlightedPosition = -1;
        }
    }

    /**
     * Clears any earlier highlight before recording the new one. The comment id comes from the
     * item at position - 1, so position 1 maps to item 0, and at position 0 no id is recorded.
     */
    public final void highlightComment( View view, int position ) {
        clearHighlight();
        this.highlightedPosition = position;
        this.highlightedView = view;
        if (highlightedPosition > 0) {
            this.highlightedCommentId = ((ChannelCommentItem) this.getItem(highlightedPosition - 1)).commentId;
        }
        this.hasHighlight = true;

        view.setBackgroundColor(context.getResources().getColor(R.color.channel_post_highlight_background));
    }

    /**
     * Keeps the reference, so clearReplyTarget can show the same button again later.
     */
    public final void hideReplyButton() {
        if (activeReplyButton != null) {
            activeReplyButton.setVisibility(View.GONE);
        }
    }

    /**
     * initViewHolder fills every field except replyButton, which bindView sets only for parent
     * comments, so replyButton can be null on other rows.
     */
    public static final class ChannelPostViewHolder {

        public AvatarView avatar;
        public TextView nameView;
        public TextView textView;
        public TextView timeView;
        public ImageView replyButton;
        public ImageView reportedIcon;
        public TextView reportedCount;
        public ImageView blockedIcon;
    }

    /**
     * Stores the holder under the view_holder tag, which bindView and bindComment read back.
     */
    private static void initViewHolder( View row ) {
        final ChannelPostViewHolder holder = new ChannelPostViewHolder();

        holder.avatar = (AvatarView) row.findViewById(R.id.channel_post_commentor_photo);
        holder.nameView = (TextView) row.findViewById(R.id.channel_post_commentor_name);
        holder.textView = (TextView) row.findViewById(R.id.channel_post_commentor_text);
        holder.timeView = (TextView) row.findViewById(R.id.channel_post_timeposted);
        holder.reportedIcon = (ImageView) row.findViewById(R.id.channel_post_comment_reported);
        holder.reportedCount = (TextView) row.findViewById(R.id.channel_post_comment_reported_count);
        holder.blockedIcon = (ImageView) row.findViewById(R.id.channel_post_blocked_subscriber_icon);
        row.setTag(R.id.view_holder, holder);
    }

    /**
     * Returns the row unchanged when the adapter is empty. Otherwise it fills the holder, and the
     * type (0 for a comment, 1 for a reply) chooses the background colour looked up for unblocked
     * comments.
     */
    private View bindComment(View row, final ChannelCommentItem comment, Activity activity, int type)
            throws TaskException {
        if (this.getCount() == 0) {
            return row;
        }
        ChannelPostViewHolder holder = (ChannelPostViewHolder) row.getTag(R.id.view_holder);
        // The contact is fetched even for channel posts, where the first branch ignores it.
        Contact2 contact = Alaska.getMainModel().getContact(comment.userUri);

        if (comment.postedByChannel) {
            holder.nameView.setText(channel.name);
            holder.avatar.setContent(channel);
        } else if (contact.exists == TriState.YES) {
            holder.nameView.setText(MessageFormatter.rawDisplayName(contact));
            holder.avatar.setContent(contact);
        } else {
            holder.nameView.setText(comment.userName);
            Result<AvatarContent> avatarResult = avatarCache.get(comment.userUri);
            // Nothing is cached when the comment has no avatar images, so a later bind of the same
            // author tries again and shows the default avatar meanwhile.
            if (avatarResult == null) {
                List<JSONObject> avatarUrls = comment.avatarImages;
                if (avatarUrls != null && avatarUrls.size() > 0) {
                    // The image is chosen for the avatar view's layout height.
                    avatarResult = AvatarImageFactory.create(avatarUrls, holder.avatar.getLayoutParams().height)
                                                     .load(context);
                    avatarCache.put(comment.userUri, avatarResult);
                }
            }
            // Show the cached avatar if there is one, otherwise the default one.
            if (avatarResult != null) {
                holder.avatar.setContent(avatarResult.get());
            } else {
                holder.avatar.setContent(R.drawable.default_avatar);
            }
        }

        // The key combines the channel URI, the current user URI and the comment id.
        String commentCacheKey = CacheKeyBuilder.buildCommentKey(channel.uri, currentUserUri, comment.commentId);
        // Report badges show when the channel can view all reports, or when it can view flagged
        // reports and the store marks this comment's reportState as YES; in every other case both
        // badges are hidden.
        if (channel.canViewReports || (channel.canViewFlaggedReports && channelStore.get(commentCacheKey).reportState == TriState.YES)) {
            ChannelUtils.bindReportState(channel, comment.reportCount, comment.reported, holder.reportedIcon,
                           holder.reportedCount);
        } else {
            holder.reportedIcon.setVisibility(View.GONE);
            holder.reportedCount.setVisibility(View.GONE);
        }

        // Both branches set the blocked icon, the reply button's clickability and the row's
        // opacity, so a recycled row does not keep the 70% dimming or any other state from a
        // comment bound earlier.
        if (comment.blocked) {
            holder.blockedIcon.setVisibility(View.VISIBLE);
            if (holder.replyButton != null) {
                holder.replyButton.setClickable(false);
            }
            row.setAlpha(0.70f);
            if( row != highlightedView ) {
                activity.getResources().getColor(
                        R.color.channel_post_blocked_comment_color);
            }
        } else {
            holder.blockedIcon.setVisibility(View.GONE);
            if (holder.replyButton != null) {
                holder.replyButton.setClickable(true);
            }
            row.setAlpha(1.0f);
            if(TextUtils.equals(comment.commentId, highlightedCommentId)) {
                context.getResources().getColor(R.color.channel_post_highlight_background);
            } else {
                activity.getResources().getColor(type == 0 ?
                        R.color.white :
                        R.color.channel_post_subcomment_color);
            }
        }

        holder.textView.setText(comment.text, TextView.BufferType.SPANNABLE);

        Long timestampOfFirstSent = comment.timestamp;
        // The timestamp is divided by 1000 before formatting, and a result of 0 shows an empty
        // time. For example, 1500 gives 1 and is formatted, while 999 gives 0 and shows "".
        holder.timeView.setText((timestampOfFirstSent / 1000) > 0 ?
                                TimeFormatter.format(context, (timestampOfFirstSent / 1000)) : "");

        // avatarClickListener reads this tag to find which comment's avatar was tapped.
        holder.avatar.setTag(R.id.channel_comment_avatar, comment);
        holder.avatar.setOnClickListener(avatarClickListener);
        return row;
    }

    /**
     * Whether the post is shown as a preview (to a user who has not joined the channel).
     */
    public boolean previewMode;

    /**
     * Whether the user may not comment in the channel.
     */
    public boolean commentingBlocked;

    /**
     * The reply being written is done (sent or dropped): the reply button of its comment shows
     * again and no comment stays highlighted.
     */
    public final void clearReplyTarget() {
        // Showing the button again and then forgetting it means a later hideReplyButton cannot
        // hide it.
        if (activeReplyButton != null) {
            activeReplyButton.setVisibility(View.VISIBLE);
            activeReplyButton = null;
        }
        clearHighlight();
    }
}

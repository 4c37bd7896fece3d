/*
 * Lists channel notifications in a one-column grid with sticky day headers, today's section first
 * and the newest item first within each section. onCreateView reads the notification query from
 * the main model and wires the grid to an adapter that is created once and then reused. The
 * adapter takes its sections from notificationsLoader, which puts every notification into a
 * section keyed by its age in whole days. When the fragment resumes while visible, enableMonitors
 * resumes the adapter and starts updateTask, which marks notifications as seen and switches
 * between the grid and the empty view; onPause reverses both steps. Each row gets text and an
 * avatar chosen by the notification kind, and tapping a row deletes the notification before
 * opening its channel or post.
 */
package com.welbetia.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.bali.ui.main.base.MonitoredFragment;
import com.welbetia.model.AvatarContent;
import com.welbetia.model.Channel;
import com.welbetia.model.ChannelNotification;
import com.welbetia.model.ChannelPost;
import com.welbetia.model.Contact2;
import com.welbetia.model.DataStore;
import com.welbetia.model.ProtocolMessages;
import com.welbetia.conversation.format.SectionedList;
import com.welbetia.async.BackgroundTask;
import com.welbetia.async.QueryResult;
import com.welbetia.async.Result;
import com.welbetia.async.TaskException;
import com.welbetia.ui.Section;
import com.welbetia.ui.SquaredObservingImageView;
import com.welbetia.ui.StickyGridAdapter;
import com.welbetia.ui.channel.header.ChannelNotificationHeader;
import com.welbetia.util.AvatarImageFactory;
import com.welbetia.util.CacheKeyBuilder;
import com.welbetia.util.ChannelUtils;
import com.welbetia.util.TriState;
import com.welbetia.util.HandlerExecutor;
import com.welbetia.util.MainThreadScheduler;
import com.welbetia.util.StringUtils;
import com.welbetia.util.TimeFormatter;
import com.welbetia.util.TimeFormatter2;
import com.welbetia.util.UiUtils;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Shows the channel notifications, grouped by day.
 */
public class ChannelNotificationsFragment extends MonitoredFragment {
    /**
     * Set from the inflater on every onCreateView; the adapter, header views and click listeners
     * all read it through the fragment, so nothing can bind before the first view is built.
     */
    Context context;

    private View dividerView;
    private View noneView;

    /**
     * Created only once per fragment instance and reused by later views; its binding methods read
     * fragment.context rather than keeping a context of their own.
     */
    private StickyGridAdapter<ChannelNotification, String, Long> adapter;
    private StickyGridHeadersGridView notificationsGrid;

    /**
     * Live query of all channel notifications, read by updateTask to choose between grid and empty
     * view and by notificationsLoader to build sections; it stays null until onCreateView runs.
     */
    private QueryResult<ChannelNotification> notifications;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLogger.logLifecycle("onCreateView", ChannelNotificationsFragment.class);

        // A context object is needed to make view changes.
        context = inflater.getContext();

        // Inflate the view of this fragment.
        View view = inflater.inflate(R.layout.fragment_channels_notifications, container, false);

        // Retrieve all the channel notifications
        notifications = Alaska.getMainModel().getChannelNotifications();

        // Reuse the adapter if it already exists
        if (adapter == null) {
            // The loader is handed over as the adapter's main result, so the adapter displays
            // whatever section list compute() produces.
            adapter = new NotificationsAdapter(
                    this,
                    context,
                    notificationsLoader,
                    HandlerExecutor.getInstance());
        }

        // Get reference to "notifications" grid we'll populate with the
        // notification items.
        notificationsGrid = (StickyGridHeadersGridView) view.findViewById(R.id.notifications_grid);
        notificationsGrid.setAdapter(adapter);
        // Adapter and grid are both given one column, so each notification fills a full row under
        // its day header.
        adapter.setNumColumns(1);
        notificationsGrid.setNumColumns(1);
        notificationsGrid.setHorizontalSpacing(context.getResources().getDimensionPixelSize(R.dimen.contacts_grid_spacing));

        notificationsGrid.setStickyHeaderIsTranscluent(true);

        // "No Notifications" empty notifications view
        noneView = view.findViewById(R.id.notifications_none);
        noneView.setVisibility(View.INVISIBLE); // Hidden till we know a full table view is not appropriate

        dividerView = view.findViewById(R.id.channel_notification_fragment_main_divider);
        // Hidden here and shown by updateTask only when at least one notification exists.
        dividerView.setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        AppLogger.logLifecycle("onResume", ChannelNotificationsFragment.class);

        // Monitors start only while the fragment is visible to the user, but onPause disables them
        // either way.
        if (isVisibleToUser()) {
            enableMonitors();
        }
    }

    @Override
    public void onPause() {
        disableMonitors();

        super.onPause();
    }

    /**
     * Monitored fragment callback
     */
    @Override
    public final void enableMonitors() {
        // Relies on onCreateView having run, since the adapter, the query and the views that
        // updateTask toggles are all set there.
        adapter.resume();

        updateTask.start();

        // Clears the global new-notification flag each time monitoring starts, alongside the seen
        // message that updateTask sends.
        Alaska.getMainModel().setGlobal("hasNewChannelNotification", false);
        UiUtils.remember(context);
    }

    /**
     * Monitored fragment callback
     */
    @Override
    public final void disableMonitors() {
        // Undoes enableMonitors: pauses the adapter and stops the updateTask started there.
        adapter.pause();

        updateTask.stop();

        UiUtils.dismissPopups();
    }

    /**
     * Monitored fragment refresh data callback
     */
    @Override
    public final void refreshData() {
        // The grid exists only after onCreateView, so an earlier refresh does nothing; otherwise
        // it scrolls back to the top, where today's section is.
        if (notificationsGrid != null) {
            notificationsGrid.smoothScrollToPositionFromTop(0, 0);
        }
    }

    // ----------------------------------------------

    private final BackgroundTask updateTask = new BackgroundTask((byte) 0) {
        // Each run sends a seen message and then shows the grid and divider if the query holds any
        // notification, or only the empty view if it holds none.
        @Override
        protected void run() throws TaskException {
            // Clear notifications alert
            DataStore dataStore = Alaska.getMainModel();
            // The timestamp is the device clock at run time, not the timestamp of any
            // notification, and the message is sent even when the list is empty.
            final long mostRecentTimestamp = System.currentTimeMillis();
            dataStore.send(new ProtocolMessages.ChannelMessages.ChannelNotificationsSeen(mostRecentTimestamp));

            if (notifications.get().size() > 0) {
                AppLogger.logInfo("Notifications area: normal contacts");
                // noneView starts INVISIBLE; setting it GONE here means it takes no layout space
                // while the grid is shown.
                noneView.setVisibility(View.GONE);
                dividerView.setVisibility(View.VISIBLE);
                notificationsGrid.setVisibility(View.VISIBLE);

            } else {
                AppLogger.logInfo("Notifications area: zero mode");
                noneView.setVisibility(View.VISIBLE);
                dividerView.setVisibility(View.GONE);
                notificationsGrid.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Builds the sections the adapter shows: each notification goes into the section for its age
     * in whole days, and both levels are ordered by inserting at the right index rather than
     * sorting afterwards.
     */
    private final SectionedList<Section<ChannelNotification, Long>> notificationsLoader = new SectionedList<Section<ChannelNotification, Long>>() {
        @Override
        protected List<Section<ChannelNotification, Long>> compute() throws TaskException {
            // Classify all notifications into UI sections (day based)

            long now = TimeFormatter.now();

            ArrayList<Section<ChannelNotification, Long>> output = new ArrayList<>();

            // now is taken once before the loop, so every age in one pass is measured against the
            // same instant; an empty query yields an empty section list.
            for (ChannelNotification notification : notifications.get()) {
                long notificationAge = now - notification.timestamp;
                // Zero or negative age (a timestamp at or after now) gives 0. Otherwise the value
                // is whole days. Example: an age of 90,000,000 ms is 1 whole day, so
                // daysAgo is 1. A 1 ms age gives 0.
                long daysAgo = (notificationAge > 0) ? notificationAge / DateUtils.DAY_IN_MILLIS : 0;

                addNotification(findOrCreateSection(daysAgo, output), notification);
            }
            return output;
        }

        // Scans for the first item older than the new one and inserts in front of it, which keeps
        // the section newest first. Example: for items 500, 300, 300 and a new 300, no item is
        // older, so insertionPoint reaches 3 and the new item goes after the equal ones; a new 400
        // stops at index 1.
        private void addNotification(Section<ChannelNotification, Long> section, ChannelNotification notification) {
            // Most recent at top
            int insertionPoint = 0;
            for (ChannelNotification existing : section.items) {
                if (existing.timestamp < notification.timestamp) {
                    // Insert here
                    break;
                }
                insertionPoint++;
            }

            // Add notification
            section.items.add(insertionPoint, notification);
        }

        // Returns the section whose key equals age; otherwise it creates one in front of the first
        // larger key, keeping sections in ascending age. Example: for keys 0 and 2 and an age of
        // 1, key 0 is neither equal nor larger, so insertionPoint becomes 1; key 2 is larger, so
        // the new section goes at index 1, giving 0, 1, 2.
        private Section<ChannelNotification, Long> findOrCreateSection(long age, List<Section<ChannelNotification, Long>> output) {
            Section<ChannelNotification, Long> section;

            // Find existing section
            int insertionPoint = 0;
            for (Section<ChannelNotification, Long> existing : output) {
                // existing.key is a Long that is unboxed for this comparison with the long age, so
                // keys are compared by value.
                if (existing.key == age) {
                    // Appending to this section
                    return existing;
                }
                if (existing.key > age) {
                    // Insert here
                    break;
                }

                insertionPoint++;
            }

            // Create new section
            section = new Section<>((Long) age);
            output.add(insertionPoint, section);
            return section;
        }

        @Override
        public boolean isSorted() {
            // result is not pre-sorted
            return false;
        }
    };

    /**
     * Adapter for our content grid view
     */
    final static class NotificationsAdapter extends StickyGridAdapter<ChannelNotification, String, Long> {
        // fragment variables caches
        final ChannelNotificationsFragment fragment;

        /**
         * image caching
         */
        private final android.support.v4.util.LruCache<String, Result<AvatarContent>> imageCache = new android.support.v4.util.LruCache<>(20);

        /**
         * mainResult is the loader's section list; the fragment is kept so the bind methods can
         * reach its current context and create its inner holder and listener classes.
         */
        NotificationsAdapter(ChannelNotificationsFragment notifications, Context context, Result<List<Section<ChannelNotification, Long>>> mainResult,
                             MainThreadScheduler scheduler) {
            super(context, mainResult, scheduler);
            fragment = notifications;
        }

        /**
         * The notification id is the key for each item.
         */
        @Override
        public String getItemKey(ChannelNotification item) {
            return item.id;
        }

        /**
         * d is the section key, the age in whole days from findOrCreateSection: 0 shows the today
         * label, 1 the yesterday label, and larger values fill the past-days format string. The
         * right label is a date taken from the current clock minus d days, not from any
         * notification; for d = 3 that is now minus 259,200,000 ms.
         */
        @Override
        public void bindHeaderView(View view, Long d) throws TaskException {

            // Setup header view object and parameters
            ChannelNotificationHeader channelNotificationHeaderView = (ChannelNotificationHeader) view;
            String leftText;
            if (d == 0) {
                leftText = fragment.context.getResources().getString(R.string.notifications_subtitle_today);
            } else if (d == 1) {
                leftText = fragment.context.getResources().getString(R.string.notifications_subtitle_yesterday);
            } else {
                leftText = String.format(fragment.context.getResources().getString(R.string.notifications_subtitle_past), d);
            }
            channelNotificationHeaderView.setLeftLabel(leftText);
            channelNotificationHeaderView.setRightLabel(TimeFormatter2.format(fragment.context, System.currentTimeMillis() - d * DateUtils.DAY_IN_MILLIS, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH));
        }

        /**
         * Item views are reused, so the text, the image and all three listeners are reset first;
         * any early return below then leaves a blank row with the default avatar and no click
         * actions, instead of the previous item's content.
         */
        @Override
        public void bindItemView(View view, final ChannelNotification notification) throws TaskException {

            ChannelPost channelPost = null;
            // Works only on views made by newItemView, which stores the holder under
            // R.id.view_holder.
            NotificationViewHolder tag = (NotificationViewHolder) view.getTag(R.id.view_holder);
            tag.text.setText("");
            tag.image.setObservableImage(Alaska.getMainModel().defaults.getDefaultAvatar());
            tag.image.setOnClickListener(null);
            tag.text.setOnClickListener(null);
            tag.deleteButton.setOnClickListener(null);

            // Any field can be null due to JSONException
            String channelUri = null;
            String postId = null;
            String triggerCommentId = null;

            try {
                // getString throws when a key is missing, leaving that field and every field after
                // it null; optString returns an empty string instead, so a notification without a
                // comment id takes the non-comment path.
                channelUri = notification.summary.getString("channelUri");
                postId = notification.summary.getString("postId");
                triggerCommentId = notification.summary.optString("triggerCommentId");
            } catch (JSONException e) {
                // A parse failure is only logged, and binding goes on with whatever fields were
                // read.
                AppLogger.logError(e);
            }

            // Does the notification have a channel? if not dont show anything
            Channel channel = Alaska.getMainModel().getChannel(channelUri);
            // Unknown channels and channels whose existence is not YES return with the view
            // cleared.
            if (channel != null && channel.exists == TriState.YES) {

                // If not comment type notification, don't null check post
                if (!StringUtils.isEmpty(triggerCommentId)) {
                    // The comment entry is looked up by a key built from the channel uri, post id
                    // and comment id; if it is absent or not known to exist, the row stays blank
                    // with no listeners.
                    String commentCompositeId = CacheKeyBuilder.buildCommentKey(channel.uri, postId, triggerCommentId);
                    channelPost = Alaska.getMainModel().getChannelPost(commentCompositeId);
                    if (channelPost == null || channelPost.exists != TriState.YES) {
                        return;
                    }
                }

                // Kinds other than these three still receive the click and delete listeners below,
                // but their image and text stay cleared.
                if (notification.kind == ChannelNotification.NotificationKind.FavoriteChannelPost) {
                    // ---- Image
                    tag.image.setObservableImage(loadChannelImage(channel));
                    // ---- Text
                    long postCount = notification.count;
                    String notificationText;
                    // A count of exactly 1 uses the single string with the channel name; any other
                    // count, including 0, uses the multiple form with the name and the count.
                    if (postCount == 1) {
                        notificationText = String.format(fragment.context.getResources().getString(R.string.notification_content_favourite_single), channel.name);
                    } else {
                        notificationText = String.format(fragment.context.getResources().getString(R.string.notification_content_favourite_multiple), channel.name, postCount);
                    }
                    tag.text.setText(notificationText);

                } else if (channelPost != null && notification.kind == ChannelNotification.NotificationKind.CommentOnPost) {
                    // ---- Image
                    if (channelPost.isFromChannelOwner) {
                        // Post is the channel pic
                        tag.image.setObservableImage(loadChannelImage(channel));
                    } else {
                        // Entries by anyone other than the channel owner get a per-author avatar,
                        // cached under this notification's id when the author is not a known
                        // contact.
                        bindImage(tag, channelPost, notification.id);
                    }
                    // ---- Text
                    long commentCount = notification.count;
                    String notificationText;
                    // Reached only when channelPost is non-null, which means a comment id was
                    // present and its entry exists. A single comment names that entry's author;
                    // more than one shows only the count.
                    if (commentCount == 1) {
                        notificationText = String.format(fragment.context.getResources().getString(R.string.notification_content_comment_on_post_single), channelPost.authorName);
                    } else {
                        notificationText = String.format(fragment.context.getResources().getString(R.string.notification_content_comment_on_post_multiple), commentCount);
                    }
                    tag.text.setText(notificationText);

                } else if (channelPost != null && notification.kind == ChannelNotification.NotificationKind.CommentOnComments) {
                    // ---- Image
                    if (channelPost.isFromChannelOwner) {
                        // Post is the channel pic
                        tag.image.setObservableImage(loadChannelImage(channel));
                    } else {
                        bindImage(tag, channelPost, notification.id);
                    }
                    // ---- Text
                    long commentCount = notification.count;
                    String notificationText;
                    if (commentCount == 1) {
                        // For a single comment the name shown is the channel's when the entry
                        // comes from the channel owner, otherwise the entry author's.
                        String poster = channelPost.isFromChannelOwner ? channel.name : channelPost.authorName;
                        notificationText = String.format(fragment.context.getResources().getString(R.string.notification_content_comment_on_comment_single), poster);
                    } else {
                        notificationText = String.format(fragment.context.getResources().getString(R.string.notification_content_comment_on_comment_multiple), commentCount);
                    }
                    tag.text.setText(notificationText);
                }

                // Clicking on the notification opens the channel or the post.
                tag.image.setOnClickListener((fragment.new NotificationClickListener(notification)));
                // Image and text each get their own listener bound to this notification; a tap
                // deletes the notification and then navigates.
                tag.text.setOnClickListener((fragment.new NotificationClickListener(notification)));

                // Clicking on notification delete.
                final ChannelNotification finalNotification = notification;
                // The delete button only removes the notification by id, without navigating
                // anywhere.
                tag.deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ChannelUtils.deleteNotification(finalNotification.id);
                    }
                });
            }
        }

        /**
         * bindHeaderView casts header views to ChannelNotificationHeader, so headers must be
         * created here.
         */
        @Override
        public View newHeaderView() {
            // Generate header item view
            return new ChannelNotificationHeader(fragment.context);
        }

        @Override
        public View newItemView(ViewGroup parent, int position) {
            // The holder is stored under R.id.view_holder, so bindItemView reaches the image, text
            // and delete button without looking them up again.
            View view = LayoutInflater.from(fragment.context).inflate(
                    R.layout.fragment_channels_notification_item, parent, false);

            // Setup view holder
            NotificationViewHolder notificationViewHolder = fragment.new NotificationViewHolder();
            notificationViewHolder.image = (SquaredObservingImageView) view.findViewById(R.id.notification_image);
            notificationViewHolder.image.setLimitedLengthAnimation(false);
            notificationViewHolder.text = (TextView) view.findViewById(R.id.notification_text);
            notificationViewHolder.deleteButton = (ImageView) view.findViewById(R.id.notification_delete_button);
            view.setTag(R.id.view_holder, notificationViewHolder);

            return view;
        }

        /**
         * Sets the avatar for an entry posted by someone other than the channel owner. A known,
         * existing contact gets its contact avatar, cached under its pin. Otherwise the entry's
         * avatar images are loaded at the image view's layout height and cached under
         * channelPostKey, which callers pass as the notification id. Pins, notification ids and
         * channel uris all share one LRU cache capped at 20 entries.
         */
        private void bindImage(final NotificationViewHolder fragmentHolder, final ChannelPost channelPost, String channelPostKey) {
            Result<AvatarContent> contentResult;
            int fullImageSizePx = fragmentHolder.image.getLayoutParams().height;
            Contact2 contact = Alaska.getMainModel().getContact(channelPost.authorPin);
            if (contact != null && contact.exists == TriState.YES) {
                contentResult = imageCache.get(contact.pin);
                if (contentResult == null) {
                    contentResult = Alaska.getMainModel().getAvatar(contact);
                    imageCache.put(contact.pin, contentResult);
                }
            } else {
                // Check results cache
                contentResult = imageCache.get(channelPostKey);
                if (contentResult == null) {

                    if (channelPost.avatarImages != null && channelPost.avatarImages.size() > 0) {
                        AvatarImageFactory avatarImageFactory = AvatarImageFactory.create(channelPost.avatarImages, fullImageSizePx);
                        contentResult = avatarImageFactory.load(fragment.context);
                        imageCache.put(channelPostKey, contentResult);
                    }
                }
            }

            // A null result means there is no contact avatar and no avatar images; nothing was
            // cached in that case, so the next bind checks again.
            if (contentResult != null) {
                fragmentHolder.image.setObservableImage(contentResult);
            } else {
                fragmentHolder.image.setImageDrawable(Alaska.getMainModel().defaults.getDefaultAvatar());
            }
        }

        /**
         * The channel avatar is cached under the channel uri, so rows for the same channel reuse
         * one result.
         */
        private Result<AvatarContent> loadChannelImage(final Channel channel) throws TaskException {
            Result<AvatarContent> contentResult = imageCache.get(channel.uri);
            if (contentResult == null) {
                contentResult = Alaska.getMainModel().getChannelAvatar(channel);
                imageCache.put(channel.uri, contentResult);
            }
            return contentResult;
        }
    }


    /**
     * An inner class, so newItemView creates it through a fragment reference; the fields are
     * filled there and read in bindItemView.
     */
    final class NotificationViewHolder {
        SquaredObservingImageView image;
        TextView text;
        ImageView deleteButton;
    }

    /**
     * Deletes the notification first, then reads the channel uri and post id from its summary: a
     * favourite-post notification opens the channel, and every other kind opens the post. It uses
     * the fragment's context field, which onCreateView sets.
     */
    protected final class NotificationClickListener implements View.OnClickListener {

        private final ChannelNotification notification;

        public NotificationClickListener(ChannelNotification notification) {
            this.notification = notification;
        }

        @Override
        public void onClick(View v) {
            // Delete notification
            ChannelUtils.deleteNotification(notification.id);

            // Any field can be null due to JSONException
            String channelUri = null;
            String postId = null;

            try {
                channelUri = notification.summary.getString("channelUri");
                postId = notification.summary.getString("postId");
            } catch (JSONException e) {
                AppLogger.logError(e);
            }
            if (notification.kind == ChannelNotification.NotificationKind.FavoriteChannelPost) {
                ChannelUtils.openChannel(context, channelUri, com.google.common.base.Optional.absent());
            } else {
                ChannelUtils.openChannelPost(context, postId, channelUri, false);
            }
        }
    }

}

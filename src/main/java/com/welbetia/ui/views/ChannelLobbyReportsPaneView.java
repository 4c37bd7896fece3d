/*
 * Shows the newest reported item of a channel, either a post or a comment, or a "no reports" panel
 * when there are none. Two background tasks load the flagged posts and the flagged comments, keep
 * each count and the first entry, and send a request for that entry's details. Each request
 * carries a transaction id that is registered with a callback whose refreshPane calls refresh().
 * refresh() waits until both counts are known, then compares the two timestamps and shows the
 * newer item with a caption giving the total. setChannel must run before the tasks, because every
 * key and transaction id is built from the channel.
 */
package com.welbetia.ui.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.model.ChannelComment;
import com.welbetia.model.ChannelSyncState;
import com.welbetia.model.Contact2;
import com.welbetia.model.DataStore;
import com.welbetia.model.PostInfo;
import com.welbetia.model.PostStatus;
import com.welbetia.model.protocol.requests.AppRequest;
import com.welbetia.async.BackgroundTask;
import com.welbetia.async.QueryResult;
import com.welbetia.async.TaskException;
import com.welbetia.ui.InlineImageTextView;
import com.welbetia.ui.ObservingImageView;
import com.welbetia.ui.SquaredObservingImageView;
import com.welbetia.ui.callbacks.TransactionCallback;
import com.welbetia.util.AvatarImageFactory;
import com.welbetia.util.CacheKeyBuilder;
import com.welbetia.util.CachedImage;
import com.welbetia.util.CachedImageFactory;
import com.welbetia.util.ChannelUtils;
import com.welbetia.util.TimeFormatter;
import com.welbetia.util.TriState;
import com.welbetia.util.UiUtils;
import com.welbetia.util.image.AvatarLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/** ChannelLobbyReportsPaneView is a view that displays the reports of an owned channel. */
public class ChannelLobbyReportsPaneView extends ShadowFrame {

    /** Context where this is created */
    Context context;
    /** Activity where this is created */
    private Activity activity;

    /** No report layout */
    private RelativeLayout noReportLayout;
    /** No report image */
    private ImageView noReportImage;
    /** No report text */
    private TextView noReportText;
    /** Post report layout */
    private LinearLayout postLayout;
    /** Post report image */
    private ObservingImageView postImage;
    /** Post report text title */
    private TextView postTitle;
    /** Post report text content */
    private TextView postContent;
    /** Comment report layout */
    private RelativeLayout commentLayout;
    /** Comment user avatar image */
    private SquaredObservingImageView commentUserAvatar;
    /** Comment user name */
    private TextView commentUserName;
    /** Comment time stamp */
    private TextView commentTimeStamp;
    /** Comment post content */
    private TextView commentPostContent;
    /** Bottom label */
    private TextView bottomLabel;

    /** Query result of post reports by channel service */
    private QueryResult<PostStatus> postReports;
    /** Query result of comment reports by channel service */
    private QueryResult<ChannelSyncState> commentReports;

    /** Channel of viewed channel */
    private String channel;
    /** Number of posts reported */
    private int postCount = -1;
    /** Number of comments reported */
    private int commentCount = -1;
    /** Latest post being reported */
    private PostStatus post;
    /** Latest comment being reported */
    private ChannelSyncState comment;

    /** Current post image loader if any */
    private CachedImage postImageLoader;
    /** Current comment avatar image source */
    private AvatarImageFactory avatarImageSource;

    /** Channel service */
    private final DataStore channelService = Alaska.getMainModel();

    /** Background task used to load the reported posts of the viewed channel */
    public final BackgroundTask postLoadTask = new BackgroundTask() {
        // Fills postReports, postCount and post, which refresh() reads later. While the query is
        // still pending the run ends without touching postCount, so it stays -1 and refresh()
        // keeps waiting.
        @Override protected final void run() throws TaskException {
            // Get post reports of this channel
            postReports = channelService.getFlaggedPosts(channel);
            if (!postReports.isPending()) {
                postCount = postReports.get().size();
                // With at least one report, refresh is left to the transaction callback once the
                // details arrive. With zero reports refresh() is called at once, so the "none"
                // state can appear as soon as the comment count is also known.
                if (postCount > 0) {
                    // Get the latest post being reported
                    post = postReports.get().get(0);
                    // A request is sent only for a first entry whose exists is YES. Otherwise
                    // nothing is sent and refresh() is not called from here.
                    if (post != null && post.exists == TriState.YES) {
                        // Get post info
                        // Build JSON for post ID
                        List<JSONObject> payloads = new ArrayList<JSONObject>();
                        // If building the JSON fails, the error is logged and the request below is
                        // still sent, with an empty payload list.
                        try {
                            JSONObject idPayload = new JSONObject();
                            idPayload.put("id", ChannelUtils.buildPostKey(channel, post.postId));
                            payloads.add(idPayload);
                        } catch (JSONException e) {
                            AppLogger.logError(e);
                        }

                        // Generate transaction
                        String transaction = channel + UUID.randomUUID().toString();
                        // Generate AppRequest
                        AppRequest postRequest = DataStore.AppRequestFactory.createRequest(payloads, "post");
                        // The id is the channel followed by a random UUID, for example "news" plus
                        // a 36-character UUID. The callback below is registered under this same
                        // id.
                        postRequest.setTransactionId(transaction);
                        // Generate callback
                        TransactionCallback postCallback = new TransactionCallback() {
                            @Override
                            public final void refreshPane() {
                                refresh();
                            }

                            @Override
                            public final void showToast(String string) {
                                // Uses the context stored in bindViews, which must be an Activity
                                // for this cast to succeed.
                                UiUtils.showToast((Activity) context, string, 0);
                            }
                        };
                        // The callback is registered before send, so it is in place by the time a
                        // response with this transaction id can come back.
                        postCallback.register(transaction, ChannelLobbyReportsPaneView.this);
                        channelService.send(postRequest);
                    }
                }
                else {
                    refresh();
                }
            }
        }
    };

    /** Background task used to load the reported comments of the viewed channel */
    public final BackgroundTask commentLoadTask = new BackgroundTask() {
        // Mirrors postLoadTask for comments. It fills commentReports, commentCount and comment,
        // and the comment key uses both postId and commentId.
        @Override protected final void run() throws TaskException {
            // Get comment reports of this channel
            commentReports = channelService.getFlaggedComments(channel);
            if (!commentReports.isPending()) {
                commentCount = commentReports.get().size();
                if (commentCount > 0) {
                    // Get the latest comment being reported
                    comment = commentReports.get().get(0);
                    // Only an existing first comment triggers a request. Otherwise no request is
                    // sent and no refresh happens here.
                    if (comment != null && comment.exists == TriState.YES) {
                        // Get comment info
                        // Build JSON for comment ID
                        List<JSONObject> payloads = new ArrayList<JSONObject>();
                        // A JSON failure is only logged, and the request is still sent without an
                        // id payload.
                        try {
                            JSONObject idPayload = new JSONObject();
                            idPayload.put("id", CacheKeyBuilder.buildCommentKey(channel, comment.postId, comment.commentId));
                            payloads.add(idPayload);
                        } catch (JSONException e) {
                            AppLogger.logError(e);
                        }

                        // Generate transaction
                        String transaction = channel + UUID.randomUUID().toString();
                        // Generate AppRequest
                        AppRequest commentRequest = DataStore.AppRequestFactory.createRequest(payloads, "comment");
                        // Same id scheme as for posts: the channel plus a random UUID, shared with
                        // the callback registered below.
                        commentRequest.setTransactionId(transaction);
                        // Generate callback
                        TransactionCallback commentCallback = new TransactionCallback() {
                            @Override
                            public final void refreshPane() {
                                refresh();
                            }

                            @Override
                            public final void showToast(String string) {
                                UiUtils.showToast((Activity) context, string, 0);
                            }
                        };
                        // The callback is registered before send so it can receive the response
                        // for this transaction id.
                        commentCallback.register(transaction, ChannelLobbyReportsPaneView.this);
                        channelService.send(commentRequest);
                    }
                }
                else {
                    // With no reported comments, refresh() runs directly. The result shows only
                    // once postCount is also known.
                    refresh();
                }
            }
        }
    };

    /** Background task used to refresh posts and comments of viewing channel */
    public final BackgroundTask refreshTask = new BackgroundTask() {
        // Just calls refresh(), which does nothing while either count is still -1.
        @Override protected final void run() throws TaskException {
            refresh();
        }
    };


    /**
     * The constructors only forward to ShadowFrame; the views are wired in bindViews.
     */
    public ChannelLobbyReportsPaneView(final Context context) {
        super(context);
    }

    public ChannelLobbyReportsPaneView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public ChannelLobbyReportsPaneView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected final void bindViews(final Context context) {
        super.bindViews(context);

        // Kept for the toasts in the transaction callbacks and for loading comment avatars.
        this.context = context;

        // The lookups below depend on the views of this layout being present, so this must come
        // first.
        setViewStub(R.layout.activity_owned_channel_reports_pane);

        noReportLayout = (RelativeLayout) findViewById(R.id.channel_report_pane_no_report_layout);
        noReportImage = (ImageView) findViewById(R.id.channel_report_pane_no_report_image);
        noReportText = (TextView) findViewById(R.id.channel_report_pane_no_report_text);
        postLayout = (LinearLayout) findViewById(R.id.channel_report_pane_post_layout);
        postImage = (ObservingImageView) findViewById(R.id.channel_report_pane_post_image);
        postImage.setLimitedLengthAnimation(false);
        postTitle = (InlineImageTextView) findViewById(R.id.channel_report_pane_post_text_title);
        postContent = (InlineImageTextView) findViewById(R.id.channel_report_pane_post_text_content);
        commentLayout = (RelativeLayout) findViewById(R.id.channel_report_pane_comment_layout);
        commentUserAvatar = (SquaredObservingImageView) findViewById(R.id.channel_report_pane_comment_user_avatar);
        commentUserAvatar.setLimitedLengthAnimation(false);
        commentUserName = (TextView) findViewById(R.id.channel_report_pane_comment_user_name);
        commentTimeStamp = (TextView) findViewById(R.id.channel_report_pane_comment_time_stamp);
        commentPostContent = (TextView) findViewById(R.id.channel_report_pane_comment_post_content);
        bottomLabel = (TextView) (TextView) findViewById(R.id.channel_report_pane_bottom_label);
    }

    /**  Set the channel of viewing channel. */
    public void setChannel(String channel) {
        // Must be set before any load task runs, because post keys, comment keys and transaction
        // ids all include it.
        this.channel = channel;
    }

    /**  Set the current activity */
    public void setActivity(final Activity activity) {
        // Used only to build the AvatarLoader when a comment was made as the channel.
        this.activity = activity;
    }


    /**  Refresh this view. This should be called after all posts and comments data have been loaded. */
    public final void refresh() throws TaskException {
        // Wait for post and comment count to be retrieved
        if (postCount < 0 || commentCount < 0) return;

        // No report found
        if (postCount == 0 && commentCount == 0) {
            // Both counts are zero here, so only the empty-state panel is shown.
            postLayout.setVisibility(View.GONE);
            commentLayout.setVisibility(View.GONE);
            noReportLayout.setVisibility(View.VISIBLE);

            // With no reports this fixed caption is used, not the numbered one.
            bottomLabel.setText(getResources().getString(R.string.reports_caption_none));
        }
        // Report(s) found
        else {
            // -1 means "not known yet". 0 means "no post competes", which lets any known comment
            // timestamp win. If the post lookup returns null or an exists that is neither YES nor
            // NO, the value stays -1 and nothing below is updated.
            Long postTimeStamp = -1L;
            // Get post timestamp
            PostInfo latestPost = new PostInfo();
            if (postCount == 0) {
                postTimeStamp = 0L;
            }
            else {
                // Reads the post details from the data store using the same key that postLoadTask
                // sent.
                latestPost = channelService.getPost(ChannelUtils.buildPostKey(channel, post.postId));
                if (latestPost != null) {
                    if (latestPost.exists == TriState.YES) {
                        postTimeStamp = Long.valueOf(latestPost.timestamp);
                    }
                    else if (latestPost.exists == TriState.NO) {
                        // A deleted post counts as time 0, so any known comment is shown instead.
                        postTimeStamp = 0L;
                    }
                }
            }

            // Same rule as the post timestamp: -1 means wait, and 0 means the comment loses to any
            // known post.
            Long commentTimeStamp = -1L;
            // Get comment timestamp
            ChannelComment latestComment = new ChannelComment();
            if (commentCount == 0) {
                commentTimeStamp = 0L;
            }
            else {
                // Reads the comment details using the same key that commentLoadTask sent.
                latestComment = channelService.getComment(CacheKeyBuilder.buildCommentKey(channel, comment.postId, comment.commentId));
                if (latestComment != null) {
                    if (latestComment.exists == TriState.YES) {
                        commentTimeStamp = Long.valueOf(latestComment.timestamp);
                    }
                    else if (latestComment.exists == TriState.NO) {
                        // A deleted comment counts as time 0.
                        commentTimeStamp = 0L;
                    }
                }
            }

            // Wait for timestamps of post and comment to be retrieved
            if (postTimeStamp > -1 && commentTimeStamp > -1) {
                // Show latest report
                if (postTimeStamp > commentTimeStamp) {
                    // Reached only when the post timestamp is strictly greater. On a tie, for
                    // example 500 against 500, the comment panel is shown.
                    postLayout.setVisibility(View.VISIBLE);
                    commentLayout.setVisibility(View.GONE);
                    noReportLayout.setVisibility(View.GONE);

                    // Load thumbnail
                    if (postImageLoader != null && !latestPost.id.equals(postImageLoader.id)) {
                        // The loader is dropped when it belongs to another post, so a new one is
                        // built below. A loader for the same post is reused across refreshes.
                        postImageLoader = null;
                    }
                    List<JSONObject> thumbnailSources = latestPost.images;
                    if (thumbnailSources.size() > 0) {
                        if (postImageLoader == null) {
                            // The result can be null, which the next check handles by leaving the
                            // image unchanged.
                            postImageLoader = CachedImageFactory.create(thumbnailSources, channel, latestPost.id);
                        }
                        if (postImageLoader != null) {
                            postImage.setVisibility(View.VISIBLE);

                            // Uses the sizes from the layout params, not the measured size of the
                            // view.
                            int imageWidth = postImage.getLayoutParams().width;
                            int imageHeight = postImage.getLayoutParams().height;
                            postImageLoader.load(postImage, null, imageWidth, imageHeight);
                        }
                    }
                    else {
                        // A post without images hides the thumbnail entirely.
                        postImage.setVisibility(View.GONE);
                    }

                    // Title
                    if (latestPost.title.isEmpty()) {
                        // An empty title hides the title row instead of showing a blank line.
                        postTitle.setVisibility(View.GONE);
                    }
                    else {
                        postTitle.setText(latestPost.title);
                        postTitle.setVisibility(View.VISIBLE);
                    }

                    // Content
                    postContent.setText(latestPost.body);

                }
                else {
                    // The comment panel is shown when its timestamp is greater than or equal to
                    // the post timestamp.
                    postLayout.setVisibility(View.GONE);
                    commentLayout.setVisibility(View.VISIBLE);
                    noReportLayout.setVisibility(View.GONE);

                    // Load user avatar image
                    if (latestComment.byChannel) {
                        // Comment made as the channel: show the channel's avatar and name
                        Boolean enableAvatar = channelService.getChannel(channel).avatarEnabled == TriState.YES;
                        // The channel avatar is loaded only when the channel has it enabled.
                        // Otherwise the avatar view keeps its current image.
                        if (enableAvatar) {
                            // Relies on setActivity having been called, since both the resources
                            // and the loader use activity.
                            new AvatarLoader(activity, activity.getResources().getDimensionPixelSize(R.dimen.channel_report_pane_comment_avatar_size)).loadImage(channelService.getChannel(channel).avatar, commentUserAvatar);
                        }

                        // The name comes from the channel here, which is why the user name is set
                        // only for non-channel comments below.
                        commentUserName.setText(channelService.getChannel(channel).name);
                    }
                    else {
                        // For a user comment, the contact's own avatar is preferred when the model
                        // says it has one.
                        Contact2 senderContact = Alaska.getMainModel().getContact(latestComment.userUri);
                        if (senderContact.hasAvatar == TriState.YES) {
                            commentUserAvatar.setObservableImage(Alaska.getMainModel().getAvatar(senderContact));
                        }
                        else {
                            // Otherwise the avatars listed in the comment are used, and the
                            // default placeholder if there are none.
                            List<JSONObject> thumbnailSources = latestComment.avatars;
                            if (thumbnailSources != null && thumbnailSources.size() > 0) {
                                AvatarImageFactory imageSource = AvatarImageFactory.create(thumbnailSources, commentUserAvatar.getLayoutParams().height);
                                // The image is replaced only when the source differs from the
                                // current one, so repeated refreshes do not reload the same
                                // avatar.
                                if (avatarImageSource == null || !avatarImageSource.isSameAs(imageSource)) {
                                    avatarImageSource = imageSource;
                                    commentUserAvatar.setObservableImage(avatarImageSource.load(context));
                                }
                            }
                            else {
                                commentUserAvatar.setImageDrawable(channelService.placeholders.getDefaultAvatar());
                            }
                        }
                    }

                    // Skipped for channel comments, whose name was already set from the channel.
                    if (!latestComment.byChannel) {
                        commentUserName.setText(latestComment.userName);
                    }
                    // The stored value is divided by 1000 before formatting. For example, 1500
                    // becomes 1 and is formatted, while 999 becomes 0 and leaves the field empty.
                    this.commentTimeStamp.setText((Long.valueOf(latestComment.timestamp) / 1000L) > 0L ? TimeFormatter.format(context, (Long.valueOf(latestComment.timestamp) / 1000L)) : "");
                    commentPostContent.setText(latestComment.content);
                }

                // The caption shows the combined total, for example 2 posts and 3 comments give 5.
                // It is set only once both timestamps are known.
                bottomLabel.setText(String.format(getResources().getString(R.string.reports_caption), postCount + commentCount));
            }
        }
    }
}

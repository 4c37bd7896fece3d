/*
 * Shows one channel post with its comment thread, and lets the user like the post, write and reply
 * to comments, act on a selected comment and use the post's options menu. onCreate wires the
 * header views and builds two background tasks. postLoader reads the channel and decides preview
 * mode and which comment controls appear. channelPostLoader reads the post from the channel's post
 * map, from the single-post lookup in preview mode, or from JSON preview data in the intent, and
 * hands it to bindPost, which fills the header and starts loadComments once the channel exists
 * with comments enabled. onResume starts the tasks and restores the input panel, and onPause stops
 * them through releaseLoaders and saves the panel mode.
 */
package com.welbetia.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.bali.ui.channels.ChannelActivity;
import com.welbetia.bali.ui.channels.ChannelsMainToolbar;
import com.welbetia.model.ChannelCommentItem;
import com.welbetia.model.ChannelConstants;
import com.welbetia.model.ChannelPost2;
import com.welbetia.model.Channel;
import com.welbetia.model.DataStore;
import com.welbetia.model.PostInfo;
import com.welbetia.model.query.ApiQuery;
import com.welbetia.async.BackgroundTask;
import com.welbetia.async.ChannelCommentList;
import com.welbetia.async.Task2;
import com.welbetia.async.TaskException;
import com.welbetia.async.TaskRunner;
import com.welbetia.ui.ContextualMenuHandler;
import com.welbetia.ui.EmoticonInputPanel;
import com.welbetia.ui.EmoticonItem;
import com.welbetia.ui.EmoticonPanelViewLayout;
import com.welbetia.ui.LinkifyTextView;
import com.welbetia.ui.ObservingImageView;
import com.welbetia.ui.StickerPanel;
import com.welbetia.ui.adapters.ChannelPostAdapter;
import com.welbetia.ui.listeners.CommentStatusListener;
import com.welbetia.ui.views.ChannelPostCommentListView;
import com.welbetia.ui.views.VideoPostView;
import com.welbetia.util.AvatarBinder;
import com.welbetia.util.CachedImage;
import com.welbetia.util.CachedImageFactory;
import com.welbetia.util.ChannelUtils;
import com.welbetia.util.StringUtils;
import com.welbetia.util.TimeFormatter;
import com.welbetia.util.TriState;
import com.welbetia.util.UiUtils;
import com.welbetia.util.image.ImageUtil;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own ContextualMenuHandler callback, so a long-press selection on the comment list
 * comes back through populateMenu to build the action menu and through onMenuItemClicked to run
 * the chosen action; itemKey returns null and onItemClicked does nothing.
 */
public class ViewChannelPostActivity extends ChannelActivity implements ContextualMenuHandler.ActionCallback<ChannelCommentItem> {

    /**
     * Matches a whole word made of C or c followed by eight hex digits, e.g. C00ab12cd;
     * CASE_INSENSITIVE also lets the hex digits be upper case. sendComment refuses any comment
     * that contains such a word.
     */
    static final Pattern channelIdPattern = Pattern.compile("\\b[Cc][0-9a-f]{8}\\b", Pattern.CASE_INSENSITIVE);
    /**
     * Matches a word of exactly eight hex digits, e.g. 00ab12cd or 12345678. The word boundaries
     * keep it from matching inside C00ab12cd, so the two patterns catch different tokens and
     * sendComment checks both.
     */
    static final Pattern hexIdPattern = Pattern.compile("\\b[0-9a-f]{8}\\b", Pattern.CASE_INSENSITIVE);
    /**
     * Model fetched once in the constructor; several methods call Alaska.getMainModel() directly
     * instead of using this field.
     */
    final DataStore service;
    ChannelsMainToolbar toolbar;
    Channel channel;
    ChannelPost2 channelPost;
    public ChannelPostAdapter commentsAdapter;
    /**
     * Set to the action menu's anchor position when Reply is chosen on a selected comment.
     */
    public int selectedCommentPosition;
    /**
     * Starts from the intent extra in onCreate and is then overwritten by postLoader, becoming
     * true when the viewer is neither subscribed nor admin; in preview mode likes, comment taps
     * and image taps only show a join toast.
     */
    boolean previewMode;
    /**
     * Channel URI and post id joined by one space; used as the id of the comment query in
     * loadComments.
     */
    private String postCommentKey;
    /**
     * Set by the first loadComments; bindPost starts a comment load only while this is still null.
     */
    ChannelCommentList<ChannelCommentItem> commentsList;
    String postKey;
    private BackgroundTask postLoader;
    private BackgroundTask channelPostLoader;
    EmoticonInputPanel inputPanel;
    private EmoticonInputPanel.PanelMode lowerPanelMode;
    EditText commentInput;
    /**
     * Comment id that the next sent comment replies to, where an empty string means a top-level
     * comment. It is saved across recreation and cleared after each send and after back closes the
     * panel.
     */
    String parentCommentId;
    ChannelPostCommentListView commentListView;
    private LinkifyTextView titleView;
    private LinkifyTextView bodyView;
    private Button ctaButton;
    private TextView timestampView;
    private TextView commentsCountView;
    private TextView hypesCountView;
    private ObservingImageView postImageView;
    private ImageButton commentsButton;
    private ImageButton hypesButton;

    private ImageView reportedIcon;
    private TextView reportedCountView;

    private ImageButton readButton;
    private TextView readCountView;

    private VideoPostView videoPostView;
    CachedImage postImage;
    private BackgroundTask commentsRefreshLoader;
    View commentsMessageBar;
    TextView commentsMessageText;
    ImageView commentsMessageImage;
    ProgressBar commentsProgressBar;
    /**
     * Set when the post turns out to be deleted; isReadyToFinish then returns false and
     * finishOnBack shows the removed text. releaseLoaders resets it.
     */
    boolean postRemoved;
    /**
     * Set once channelPostLoader has bound an existing post, so a later run that no longer finds
     * the post marks it removed; releaseLoaders resets it.
     */
    boolean postNotAvailable;
    TextView commentsDisabledView;
    /**
     * Optional intent extra passed along when loading the post image and binding the video view.
     */
    private String sharedTextId;
    /**
     * Concatenated JSON of the last bound media list; bindPost compares against it to skip
     * reloading an unchanged image.
     */
    private String lastPostContentKey;
    /**
     * Preview data stored by the last media refresh in bindPost; a first non-null value forces a
     * refresh even when the media key is unchanged.
     */
    private JSONObject previewData;

    private ContextualMenuHandler<ChannelCommentItem> channelListHelper;

    /**
     * Current menu visibility task; onPrepareOptionsMenu stops an active one before starting a new
     * one, and releaseLoaders stops it on pause.
     */
    private TaskRunner menuLoader;
    /**
     * Only the send action does anything here, routing to sendComment. The other hooks return null
     * or false or do nothing, so the panel gets no attachment, voice note, sticker or picker views
     * from this activity.
     */
    private final EmoticonInputPanel.ActionClickedListener inputPanelListener = new EmoticonInputPanel.ActionClickedListener() {

        @Override
        public EmoticonItem createAttachmentView() {
            // Attachments not supported
            return null;
        }

        @Override
        public EmoticonItem createVoiceNoteView() {
            // Voice notes not supported
            return null;
        }

        @Override
        public void onFileClicked() {
            // File not supported
        }

        @Override
        public StickerPanel createGlympseView() {
            // Glympse not supported
            return null;
        }

        @Override
        public void onCameraClicked() {
            // Camera not supported in comments
        }

        @Override
        public boolean onPictureClicked() {
            // Camera roll not supported in comments
            return false;
        }

        @Override
        public void onGroupListClicked() {
            // Group list not supported in comments
        }

        @Override
        public void onGroupEventClicked() {
            // Group events not supported in channels
        }

        @Override
        public void onDropboxClicked() {
            // Dropbox not supported
        }

        @Override
        public void onSendClicked() {
            ViewChannelPostActivity.this.sendComment();
        }
    };

    /**
     * Looks up the main model once, at construction, before onCreate runs.
     */
    public ViewChannelPostActivity() {
        service = Alaska.getMainModel();
    }

    /**
     * Sends the typed comment unless it is blank or contains an ID-like word. The text is trimmed,
     * then every run of whitespace becomes one space, so "hi" followed by two line breaks and
     * "there" is sent as "hi there". A refused comment keeps its text in the input and shows a
     * snackbar; an accepted one clears the input and the panel, is sent as a top-level comment or
     * a reply, and is tracked by its generated id.
     */
    private void sendComment() {
        String text = this.commentInput.getText().toString().trim();
        if (!TextUtils.isEmpty(text)){

            String filteredText = text.replaceAll("\\s+", " ");
            Matcher channelIdMatcher = channelIdPattern.matcher(filteredText);
            Matcher hexIdMatcher  = hexIdPattern.matcher(filteredText);

            // Each find scans the whole filtered text, so one matching word anywhere blocks the
            // send: "call 12345678" is refused, while "1234567" (seven digits) or "x00ab12cd" is
            // sent.
            boolean channelIdFound = channelIdMatcher.find();
            boolean hexIdFound = hexIdMatcher.find();

            if(channelIdFound || hexIdFound) {
                // The panel is closed and focus cleared while the snackbar shows; focus and the
                // keyboard come back only in onDismissed.
                this.inputPanel.closeLowerPanel();
                UiUtils.showSnackbar(this, getString(R.string.channel_post_comment_PIN_in_comment), new Snackbar.Callback() {
                            @Override
                            public void onShown(Snackbar snackbar) {
                                super.onShown(snackbar);
                            }

                            @Override
                            public void onDismissed(Snackbar snackbar, int event) {
                                AppLogger.logDebug("Snackbar onDismissed",ViewChannelPostActivity.class);
                                ViewChannelPostActivity.this.commentInput.requestFocus();
                                UiUtils.showKeyboard(ViewChannelPostActivity.this);
                            }
                        }
                );
                this.commentInput.clearFocus();

            } else {

                //clear input
                this.commentInput.setText("");
                this.inputPanel.closeLowerPanel();

                // Channel prefix plus a random UUID, so each send gets a fresh id. The same id
                // goes into the request and into commentTracker.track with the listener below.
                // channel is read here, so postLoader must already have set it.
                String commentId = this.channel.commentIdPrefix + UUID.randomUUID().toString();

                // send comment
                if (StringUtils.isEmpty(this.parentCommentId)) {
                    // With no reply target the request goes out as a top-level comment; otherwise
                    // withParentCommentId attaches it to that comment.
                    Alaska.getMainModel().send(DataStore.AppRequestFactory.createCommentRequest(super.getChannelUri(), filteredText, commentId, postKey));
                } else {
                    Alaska.getMainModel().send(DataStore.AppRequestFactory.createCommentRequest(super.getChannelUri(), filteredText, commentId, postKey).withParentCommentId(this.parentCommentId));
                }

                //Refresh
                if (commentsAdapter != null) {
                    // Drops the reply highlight in the list, matching the parentCommentId reset
                    // below.
                    commentsAdapter.clearReplyTarget();
                }

                // The next send is top level unless the user picks Reply again.
                this.parentCommentId = "";

                // Given to the tracker for this comment id: success redraws the list and its
                // adapter, and failure shows a toast of the given string resource.
                CommentStatusListener toastListener = new CommentStatusListener() {
                    @Override
                    public void onSuccess() {
                        commentListView.invalidate();
                        if (commentsAdapter != null) {
                            commentsAdapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onError(int stringId) {
                        String errorString = getString(stringId);
                        UiUtils.showToast(ViewChannelPostActivity.this, errorString, -1);
                    }
                };
                toastListener.activity = this;
                Alaska.getMainModel().commentTracker.track(commentId, toastListener, this);
            }
        }
    }

    @Override
    public String itemKey(ChannelCommentItem item) {
        return null;
    }

    @Override
    public void onItemClicked(ChannelCommentItem item) {
        // none yet
    }

    /**
     * Builds the view tree and the two loaders but starts neither; they run from onResume. The
     * post header row is inflated separately and added as the list's header, so it scrolls with
     * the comments.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_channel_post_comment_view);
        getWindow();

        EmoticonPanelViewLayout layout = (EmoticonPanelViewLayout) findViewById(R.id.channel_post_comment_root_view);
        commentListView = (ChannelPostCommentListView) findViewById(R.id.channel_post_comment_listview);
        inputPanel = (EmoticonInputPanel) findViewById(R.id.emoticon_input_panelinPost);

        layout.setEmoticonInputPanel(inputPanel);
        inputPanel.setOnActionClickedListener(inputPanelListener);

        this.toolbar = (ChannelsMainToolbar) findViewById(R.id.channels_main_toolbar);
        setToolbarTitle(toolbar, "");
        // Binds the toolbar to this channel; its observer is started in onResume and stopped in
        // releaseLoaders.
        toolbar.bind(this, super.getChannelUri());

        // commentInput is the panel's own text field, so sendComment and onDestroy act on the
        // panel's input.
        commentInput = inputPanel.getMessageInput();

        // Inflate the post header row
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated with no parent because it becomes a list header; every header widget below is
        // looked up in this row, not in the activity layout.
        View selectFriends = inflater.inflate(R.layout.activity_channel_post_headerrow, null);
        titleView = (LinkifyTextView) selectFriends.findViewById(R.id.post_title_overlay);
        bodyView = (LinkifyTextView) selectFriends.findViewById(R.id.post_body);
        // Tapping the body collapses any open lower panel.
        bodyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewChannelPostActivity.this.inputPanel.closeLowerPanel();
            }
        });
        ctaButton = (Button) selectFriends.findViewById(R.id.post_cta_button);
        timestampView = (TextView) selectFriends.findViewById(R.id.post_timestamp);
        commentsCountView = (TextView) selectFriends.findViewById(R.id.post_comments_count);
        hypesCountView = (TextView) selectFriends.findViewById(R.id.post_hypes_count);
        postImageView = (ObservingImageView) selectFriends.findViewById(R.id.post_image);
        commentsButton = (ImageButton) selectFriends.findViewById(R.id.post_comments_button);
        hypesButton = (ImageButton) selectFriends.findViewById(R.id.post_hypes_button);

        reportedIcon = (ImageView) selectFriends.findViewById(R.id.post_reported);
        reportedCountView = (TextView) selectFriends.findViewById(R.id.post_reported_count);

        readButton = (ImageButton) selectFriends.findViewById(R.id.post_read_button);
        readCountView = (TextView) selectFriends.findViewById(R.id.post_read_count);
        videoPostView = (VideoPostView) selectFriends.findViewById(R.id.video_post_view);

        // Outside preview mode a tap sends a like request carrying the opposite of the post's
        // current liked flag; the button image itself is set only in bindPost. In preview mode the
        // tap shows the join toast instead.
        hypesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!previewMode) {
                    boolean newLikeStatus = !channelPost.liked;
                    ChannelConstants.ChannelKind.PostLikeRequest request = DataStore.AppRequestFactory.createLikeRequest(ViewChannelPostActivity.super.getChannelUri(), newLikeStatus, postKey);
                    Alaska.getMainModel().send(request);
                } else {
                    // show toast
                    UiUtils.cancelToast();

                    // A throwaway Toast supplies the default gravity and offsets; the y offset is
                    // raised by the bottom margin dimension before UiUtils shows the message.
                    Toast toast = new Toast(ViewChannelPostActivity.this);
                    String toastMsg = getString(R.string.join_channel_image_toast_string);
                    int gravity = toast.getGravity();
                    int xOffset = toast.getXOffset();
                    int yOffset = toast.getYOffset() + getResources().getDimensionPixelOffset(R.dimen.view_custom_toast_root_margin_bottom);

                    UiUtils.showToast(ViewChannelPostActivity.this, toastMsg, gravity, xOffset, yOffset, Toast.LENGTH_SHORT);
                }
            }
        });

        commentListView.addHeaderView(selectFriends);

        commentsMessageBar = findViewById(R.id.channel_posts_comments_message_bar);
        // The message bar starts hidden; commentsRefreshLoader shows it while loading or on error.
        commentsMessageBar.setVisibility(View.GONE);
        commentsProgressBar = (ProgressBar) findViewById(R.id.channel_posts_comments_progress_bar);
        commentsMessageImage = (ImageView) findViewById(R.id.channel_posts_comments_message_image);

        commentsMessageText = (TextView) findViewById(R.id.channel_posts_comments_message_text);

        commentsDisabledView = (TextView) findViewById(R.id.comments_disabled);
        // Make sure the post reference is clear.
        parentCommentId = "";

        // Reads the channel and sets up the comment controls from its flags. previewMode is
        // recomputed here, so a viewer who is neither subscribed nor admin gets true even if the
        // intent said false, and a subscriber's view sends a channel request. Controls are
        // configured only when the channel exists or in preview mode.
        postLoader = new BackgroundTask() {
            @Override
            protected void run() throws TaskException {
                channel = service.getChannel(ViewChannelPostActivity.super.getChannelUri());

                previewMode = !channel.isSubscribed && !channel.isAdmin;

                // An adapter already made by loadComments gets the new mode too.
                if (commentsAdapter != null) {
                    commentsAdapter.previewMode = previewMode;
                }

                if (channel.isSubscribed) {
                    ChannelConstants.ChannelKind.ChannelRequest request = DataStore.AppRequestFactory.createChannelRequest(channel.uri);
                    Alaska.getMainModel().send(request);
                }

                // With comments enabled, send on the keyboard, the refresh image and the comments
                // button are wired, and the input panel is shown only to a subscriber or admin
                // whose commenting is not blocked. With comments disabled, the comment controls
                // are hidden and the list adapter is removed.
                if (channel.exists == TriState.YES || previewMode) {
                    if (channel.commentsEnabled) {
                        // Returns true only for IME_ACTION_SEND, so other editor actions keep
                        // their default handling.
                        commentInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                            @Override
                            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                if (actionId == EditorInfo.IME_ACTION_SEND) {
                                    ViewChannelPostActivity.this.sendComment();
                                    return true;
                                }
                                return false;
                            }
                        });

                        commentsMessageImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // fire manual refresh
                                ViewChannelPostActivity.this.loadComments();
                            }
                        });

                        commentsButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Blocked commenting makes the tap do nothing, preview mode shows
                                // the join toast, and otherwise it opens the keyboard for a
                                // top-level comment.
                                if (!channel.commentingBlocked && !ViewChannelPostActivity.this.previewMode) {
                                    ViewChannelPostActivity.this.replyToComment("");
                                } else if (previewMode) {
                                    UiUtils.cancelToast();

                                    Toast toast = new Toast(ViewChannelPostActivity.this);
                                    String toastMsg = getString(R.string.join_channel_image_toast_string);
                                    int gravity = toast.getGravity();
                                    int xOffset = toast.getXOffset();
                                    int yOffset = toast.getYOffset() + getResources().getDimensionPixelOffset(R.dimen.view_custom_toast_root_margin_bottom);

                                    UiUtils.showToast(ViewChannelPostActivity.this, toastMsg, gravity, xOffset, yOffset, Toast.LENGTH_SHORT);
                                }
                            }
                        });

                        if (ViewChannelPostActivity.this.inputPanel.getVisibility() != View.VISIBLE) {
                            ViewChannelPostActivity.this.commentInput.clearFocus();
                        }
                        if (channel.commentingBlocked || previewMode) {
                            // Don't enable the input panel
                        } else {
                            inputPanel.setVisibility(View.VISIBLE);
                        }
                        commentsProgressBar.setVisibility(View.VISIBLE);
                        commentsCountView.setVisibility(View.VISIBLE);
                        commentsButton.setVisibility(View.VISIBLE);
                        commentsDisabledView.setVisibility(View.GONE);

                    } else {
                        // Comments not allowed
                        inputPanel.setVisibility(View.GONE);
                        commentsProgressBar.setVisibility(View.GONE);
                        commentsCountView.setVisibility(View.GONE);
                        commentsButton.setVisibility(View.GONE);

                        // The disabled notice needs the channel to exist, so a preview whose
                        // channel state is not YES shows no notice.
                        if (channel.exists == TriState.YES) {
                            commentsDisabledView.setVisibility(View.VISIBLE);
                        }

                        commentInput.clearFocus();

                        // Removes any comment adapter so no comment rows are listed.
                        commentListView.setAdapter(null);
                    }

                    // Read count controls appear only for admins, matching bindPost, which writes
                    // the read count only for admins.
                    if (channel.isAdmin) {
                        readButton.setVisibility(View.VISIBLE);
                        readCountView.setVisibility(View.VISIBLE);
                    }

                    // Blocked commenting overrides the steps above: the panel is closed and
                    // hidden, the comments button stops taking clicks and the adapter learns the
                    // flag.
                    if (ViewChannelPostActivity.this.channel.commentingBlocked) {
                        // Close and hide the input panel
                        ViewChannelPostActivity.this.inputPanel.closeLowerPanel();
                        ViewChannelPostActivity.this.inputPanel.setVisibility(View.GONE);
                        ViewChannelPostActivity.this.commentsButton.setClickable(false);

                        if (commentsAdapter != null) {
                            commentsAdapter.commentingBlocked = channel.commentingBlocked;
                        }
                    }
                }
            }
        };

        // Hooks long-press selection on the comment list to this activity's populateMenu and
        // onMenuItemClicked, passing the toolbar id for the action mode.
        channelListHelper = new ContextualMenuHandler<>(this, this, commentListView, R.id.channels_main_toolbar);

        commentListView.setOnItemClickListener(null);

        // The post key is used for the post map, the post lookups and every request made from this
        // screen.
        postKey = getIntent().getStringExtra("PostKey");

        // Joined with one space so the comment query id holds the channel URI and the value from
        // ChannelUtils.getPostId.
        postCommentKey = super.getChannelUri() + " " + ChannelUtils.getPostId(postKey);
        previewMode = getIntent().getBooleanExtra("com.welbetia.ui.activities.extra_channel_post_preview", false);
        sharedTextId = getIntent().getStringExtra("com.welbetia.ui.activities.shared_channel_post_text_id");

        final String key = this.postKey;
        // Reads the post and passes it to bindPost. Outside preview mode it uses the channel's
        // post map, and an incomplete post of a subscribed channel triggers a fetch of that post.
        // In preview mode it uses the direct post lookup and closes the screen when an online
        // subscriber or admin finds the post gone. When no post is found, the JSON preview data
        // from the intent is bound with zero counts and no timestamp, CTA or preview data.
        channelPostLoader = new BackgroundTask() {
            @Override
            protected void run() throws TaskException {
                if (!previewMode) {
                    channelPost = (ChannelPost2)service.getChannelPosts(getChannelUri()).get(key);
                    if (channelPost.exists == TriState.YES) {
                        // Get full data if not already present.
                        if (!channelPost.isComplete && channel.isSubscribed) {

                            // Requests only this one post by key.
                            List<String> posts = new ArrayList<>();
                            posts.add(key);
                            ChannelConstants.ChannelKind.PostsRequest request = DataStore.AppRequestFactory.createPostsRequest(getChannelUri(), posts);
                            ViewChannelPostActivity.this.service.send(request);
                        }
                        ViewChannelPostActivity.this.postNotAvailable = true;

                        bindPost(channelPost.images, channelPost.title, channelPost.body, channelPost.liked,
                                channelPost.hypeCount, channelPost.commentCount, channelPost.readCount, channelPost.timestamp,
                                channelPost.reported, channelPost.reportCount, channelPost.cta, channelPost.previewData);
                    } else if (postNotAvailable) {
                        // we've had the post and now its not available. therefore removed.
                        ViewChannelPostActivity.this.postRemoved = true;
                        // finishOnBack hides the input panel, shows the removed text and stops the
                        // loaders.
                        ViewChannelPostActivity.this.finishOnBack();
                    } else {
                        // Launch
                        String previewData = getIntent().getStringExtra("com.welbetia.ui.activities.extra_channel_post_preview_data");
                        // Missing or empty preview data leaves the header unfilled.
                        if (!StringUtils.isEmpty(previewData)) {
                            try {
                                JSONObject previewDataJson = new JSONObject(previewData);
                                // optJSONArray returns null when postImages is absent, which
                                // leaves the image list empty.
                                JSONArray postImages = previewDataJson.optJSONArray("postImages");
                                ArrayList<JSONObject> imagesList = new ArrayList<>();
                                if(postImages != null) {
                                    for (int i = 0; i < postImages.length(); i++) {
                                        imagesList.add((JSONObject)postImages.optJSONObject(i));
                                    }
                                }
                                // optString returns an empty string for a missing key, so a
                                // missing title hides the title view in bindPost.
                                String postTitle = previewDataJson.optString("postTitle");
                                String postContent = previewDataJson.optString("postContent");
                                // A null timestamp hides the timestamp view, and the "0" strings
                                // show as zero counts.
                                bindPost(imagesList, postTitle, postContent, // title, content
                                        false, "0", "0", "0", null, false, 0L, // like, hypes, comments, read, timestamp, reportedFlag, reportCount
                                        null, null); // cta json, previewData json
                            } catch (JSONException e) {
                                AppLogger.logError(e);
                            }
                        }
                    }
                } else {
                    // Preview mode - Get the channelPost data from bali directly
                    PostInfo channelPost = service.getPost(key);

                    // All four conditions are needed: network available, post known missing,
                    // channel loaded, and viewer subscribed or admin. Offline, for example, a
                    // missing post falls through to the intent preview data.
                    if (ChannelUtils.isNetworkAvailable(ViewChannelPostActivity.this) && channelPost.exists == TriState.NO && channel != null && (channel.isSubscribed || channel.isAdmin)) {
                        // Do not show if it is deleted/unavailable
                        ViewChannelPostActivity.this.postRemoved = true;
                        ViewChannelPostActivity.this.finishOnBack();
                    } else if (channelPost.exists == TriState.YES) {
                        bindPost(channelPost.images, channelPost.title, channelPost.body, channelPost.liked,
                                channelPost.hypeCount, channelPost.commentCount, channelPost.readCount, channelPost.timestamp,
                                channelPost.reported, channelPost.reportCount, channelPost.cta, channelPost.previewData);
                    } else {
                        // Launch
                        String previewData = getIntent().getStringExtra("com.welbetia.ui.activities.extra_channel_post_preview_data");

                        if (!StringUtils.isEmpty(previewData)) {
                            try {
                                JSONObject previewDataJson = new JSONObject(previewData);
                                JSONArray postImages = previewDataJson.optJSONArray("postImages");
                                ArrayList<JSONObject> imagesList = new ArrayList<>();
                                if(postImages != null) {
                                    for (int i = 0; i < postImages.length(); i++) {
                                        imagesList.add((JSONObject)postImages.optJSONObject(i));
                                    }
                                }
                                String postTitle = previewDataJson.optString("postTitle");
                                String postContent = previewDataJson.optString("postContent");
                                bindPost(imagesList, postTitle, postContent, // title, content
                                        false, "0", "0", "0", null, false, 0L, // like, hypes, comments, read, timestamp, reportedFlag, reportCount
                                        null, null); // cta json, previewData json
                            } catch (JSONException e) {
                                AppLogger.logError(e);
                            }
                        }
                    }
                }
            }
        };
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("ParentCommentID", parentCommentId);
        outState.putSerializable("LowerPanelMode", lowerPanelMode);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // onResume reopens the panel when the restored mode is not null.
        this.parentCommentId = savedInstanceState.getString("ParentCommentID");
        this.lowerPanelMode = (EmoticonInputPanel.PanelMode)savedInstanceState.getSerializable("LowerPanelMode");
    }

    @Override
    public void onDestroy() {
        if (commentInput != null) {
            commentInput.setOnFocusChangeListener(null);
            commentInput.addTextChangedListener(null);
            commentInput.setOnKeyListener(null);
            commentInput = null;
        }

        if (inputPanel != null) {
            inputPanel.setStickerPickerListener(null);
            inputPanel.setOnCartClickedListener(null);
            inputPanel.setOnActionClickedListener(null);
            inputPanel.release();

            inputPanel.removeAllViews();
            inputPanel = null;
        }

        channelListHelper.release();

        if (toolbar != null) {
            // Stops any toolbar task still running before its references are dropped.
            if (toolbar.pendingTask != null) {
                toolbar.pendingTask.stop();
                toolbar.pendingTask = null;
            }
            toolbar.activity = null;
            toolbar.channelUri = null;
            toolbar.titleView = null;
            toolbar.subtitleView = null;
            toolbar.iconView = null;
            toolbar.clickListener = null;
            toolbar.observer.stop();
        }

        if(videoPostView != null) {
            videoPostView.release();
        }

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getIntent().getBooleanExtra("startComment", false) && lowerPanelMode == null) {
            ViewChannelPostActivity.this.replyToComment(parentCommentId);
        } else if (lowerPanelMode != null) {
            showLowerPanel(ViewChannelPostActivity.this.parentCommentId, ViewChannelPostActivity.this.lowerPanelMode);
        }

        toolbar.observer.start();

        if (postLoader != null) {
            postLoader.start();
        }

        if (channelPostLoader != null) {
            channelPostLoader.start();
        }

        if (commentsAdapter != null) {
            commentsAdapter.notifyDataSetChanged();
        }
        // Clears shown notifications and records the active post key; releaseLoaders sets the key
        // back to null.
        Alaska.getNotificationManager().cancelAll();
        Alaska.getNotificationManager().updateNotifications();
        Alaska.getNotificationManager().setActivePostKey(postKey);
    }

    @Override
    public void onPause() {
        super.onPause();

        // All background work stops through releaseLoaders.
        releaseLoaders();
    }

    /**
     * Shared by onPause and finishOnBack. It resets both post flags, stops the observer and every
     * loader, clears the active post key, records the panel mode for onResume and closes the
     * panel, ends any selection action mode and pauses the video player.
     */
    private void releaseLoaders() {
        postRemoved = false;
        postNotAvailable = false;

        toolbar.observer.stop();

        if (channelPostLoader != null) {
            channelPostLoader.stop();
        }

        if (commentsRefreshLoader != null) {
            commentsRefreshLoader.stop();
        }
        if (postLoader != null) {
            postLoader.stop();
        }
        if (menuLoader != null) {
            menuLoader.stop();
        }
        Alaska.getNotificationManager().setActivePostKey(null);

        // Read before closeLowerPanel, so the mode that was open is the one onResume restores.
        lowerPanelMode = this.inputPanel.getLowerPanelMode();
        inputPanel.closeLowerPanel();

        if (channelListHelper != null) {
            channelListHelper.finishActionMode();
        }

        if(videoPostView != null) {
            if (videoPostView.player != null) {
                videoPostView.player.pause();
            }
        }
    }

    /**
     * Builds the comment query keyed by postCommentKey, creates commentsRefreshLoader on the first
     * call only, and installs a new adapter on every call. The refresh task reads the commentsList
     * field, so after a manual refresh it follows the new list. Any exception is caught and
     * logged.
     */
    final void loadComments() {
        // Params: id - channel id and post id
        JSONObject parameters = new JSONObject();
        try {
            parameters.put("id", postCommentKey);

            // The query has type "channelPostComment" and id postCommentKey; the true flag and the
            // item class are passed to the model as given.
            commentsList = Alaska.getMainModel().queryList(new ApiQuery("channelPostComment", postCommentKey),
                    true,
                    ChannelCommentItem.class);
            if (commentsRefreshLoader == null) {
                commentsRefreshLoader = new BackgroundTask() {
                    @Override
                    protected void run() throws TaskException {
                        // The bar follows the list state: an error shows the red problem text and
                        // the refresh image, whose tap calls loadComments; a pending list shows
                        // the spinner and black loading text; a finished list hides the bar. Error
                        // is checked before pending.
                        boolean isLoading = commentsList.isPending();

                        if (commentsList.hasError()) {
                            commentsMessageBar.setVisibility(View.VISIBLE);
                            commentsProgressBar.setVisibility(View.GONE);
                            commentsMessageImage.setVisibility(View.VISIBLE);
                            commentsMessageText.setTextColor(ViewChannelPostActivity.this.getResources().getColor(R.color.red));
                            commentsMessageText.setText(R.string.channel_post_comment_problem_loading);
                        } else {
                            if (isLoading) {
                                commentsMessageBar.setVisibility(View.VISIBLE);
                                commentsProgressBar.setVisibility(View.VISIBLE);
                                commentsMessageImage.setVisibility(View.GONE);
                                commentsMessageText.setText(R.string.channel_post_comment_loading_comments);
                                commentsMessageText.setTextColor(ViewChannelPostActivity.this.getResources().getColor(R.color.black));
                            } else {
                                commentsMessageBar.setVisibility(View.GONE);
                            }
                        }
                    }
                };
                commentsRefreshLoader.start();
            }
            // Each call's new adapter carries the current channel and preview flag; postLoader and
            // the commentingBlocked step update it later.
            commentsAdapter =
                    new ChannelPostAdapter(this.commentsList,
                            this.channel,
                            this.postKey,
                            this.previewMode,
                            ViewChannelPostActivity.this);
            commentListView.setAdapter(this.commentsAdapter);
        } catch(Exception e) {
            AppLogger.logError("error in searching: " + e);
        }
    }

    /**
     * Shows the lower panel after a short delay
     * @param parentCommentId the parent ID
     * @param panelMode the mode that it should render in
     */
    private void showLowerPanel(String parentCommentId, final EmoticonInputPanel.PanelMode panelMode) {

        // The mode is applied 200 ms later on this thread's looper; the null check covers
        // onDestroy clearing inputPanel before the runnable runs.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (inputPanel != null) {
                    inputPanel.setLowerPanel(panelMode);
                }
            }
        }, 200L);

        // The reply target is stored at once, before the delayed panel change, and a non-empty id
        // makes the list scroll when its size changes.
        this.parentCommentId = parentCommentId;
        if (!parentCommentId.isEmpty()) {
            commentListView.scrollOnSizeChange = true;
        }
    }

    /**
     * An empty id opens the keyboard for a top-level comment; a comment key opens it as a reply to
     * that comment.
     */
    public final void replyToComment(String commentId) {
        this.showLowerPanel(commentId, EmoticonInputPanel.PanelMode.Keyboard);
    }


    @Override
    public void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        // Request code 0 with result code 1 reposts the channel from the returned data, loading
        // the channel first when it is not yet set. Request code 100 with RESULT_OK goes to the
        // file result handler.
        super.onActivityResult(requestCode, resultCode, data);
        // If the channel is not loaded yet, run returns false while its state is still MAYBE.
        // The result is handled once the state is known.
        if( requestCode == 0 &&
                resultCode == 1) {
            if(channel == null) {
                // load the channel first, then handle the result
                TaskRunner.run(new Task2() {
                    @Override
                    public boolean run() throws TaskException {
                        channel = service.getChannel(getChannelUri());
                        if(channel.exists == TriState.MAYBE)
                            return false;
                        ChannelUtils.repostChannel(data, ViewChannelPostActivity.this, channel);
                        return true;
                    }
                });

            } else {
                ChannelUtils.repostChannel(data, ViewChannelPostActivity.this, channel);
            }
        }

        if( requestCode == 100 && resultCode == RESULT_OK) {
            ChannelUtils.handleFileResult(ViewChannelPostActivity.this, data);
        }
    }


    /**
     * Fills the post header from plain values, so the two post sources and the intent preview data
     * share one path. The image or video is rebuilt only when the media changed; title, body, CTA,
     * counts, like icon, timestamp and report state are set on every call. It reads channel, so
     * postLoader must have set that field first.
     */
    final void bindPost(final List<JSONObject> mediaList,
                        final String title,
                        final String bodyText,
                        boolean myLikeStatus,
                        String hypesCount,
                        String commentsCount,
                        String readCount,
                        String timestamp,
                        boolean flagStatus,
                        long flagCount,
                        final JSONObject ctaJson,
                        final JSONObject previewData) {


        //don't refresh the image unless it has changed
        String currentPostContentKey;
        // The key is the media objects' JSON concatenated in order; a null list gets the key
        // "null".
        if(mediaList == null) {
            currentPostContentKey = "null";
        } else {

            StringBuilder keyBuilder = new StringBuilder();
            for (JSONObject media : mediaList) {
                keyBuilder.append(media.toString());
            }
            currentPostContentKey = keyBuilder.toString();
        }

        // Refreshes media on the first call, whenever mediaList is null, when the media JSON
        // differs from last time, or when preview data arrives for the first time. A second call
        // with the same images and still no preview data skips to the text fields.
        if(lastPostContentKey == null ||
            mediaList == null ||
            !lastPostContentKey.equals(currentPostContentKey) ||
            (this.previewData == null && previewData != null)) {

            this.lastPostContentKey = currentPostContentKey;
            this.previewData = previewData;

            // this is displayed only when a post has image
            if(mediaList != null && mediaList.size() > 0) {
                // postImage keeps its earlier value when the new list is empty.
                this.postImage = CachedImageFactory.create(mediaList, getChannelUri(), postKey);
            }

            // Video posts go to videoPostView; otherwise an image is shown only when it has a
            // non-empty source URI, and the image view is hidden in every other case.
            if(ChannelUtils.isVideoPost(previewData)) {
                // bind the video details
                this.videoPostView.bind(mediaList, getChannelUri(), postKey, previewData, sharedTextId, null, null, null);
                this.videoPostView.render();
            } else if( this.postImage != null &&
                    !StringUtils.isEmpty(this.postImage.sourceUri)
                    ) {
                // Scales the image to screen width, capped at the max image height. E.g. 1200x800
                // on a 1080 px screen gives ratio 0.667 and height 720; an 800x2000 image gives
                // 2700, over a 1500 cap, so height 1500 and width 800*1500/2000 = 600.
                int width = getResources().getDisplayMetrics().widthPixels;
                float ratio = (float) postImage.height / (float) postImage.width;
                int adjustedHeight = (int) (ratio * width);
                int screenDimens = ImageUtil.getMaxImageHeight(this);
                if(adjustedHeight > screenDimens) {
                    postImageView.getLayoutParams().height = screenDimens;
                    postImageView.getLayoutParams().width = postImage.width * screenDimens / postImage.height;
                } else {
                    postImageView.getLayoutParams().height = adjustedHeight;
                    postImageView.getLayoutParams().width = width;
                }


                // Loads at the size just written to the layout params.
                this.postImage.load(postImageView, null,
                        postImageView.getLayoutParams().width,
                        postImageView.getLayoutParams().height,
                        this.sharedTextId);
                postImageView.setLimitedLengthAnimation(false);
                postImageView.setVisibility(View.VISIBLE);

                postImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the gallery with the local cached file when the media URI equals
                        // the image's source URI, otherwise with the media URI itself, plus the
                        // MIME type and post id.
                        if (!previewMode) {
                            UiUtils.cancelToast();

                            // go to post image viewing activity
                            Intent intent = new Intent(getApplicationContext(), ChannelPostPhotoGalleryActivity.class);

                            String mediaUri = CachedImageFactory.getMediaUri(mediaList);
                            if(mediaUri.equals(postImage.sourceUri))
                                intent.putExtra("imageUri", postImage.localUri);
                            else
                                intent.putExtra("imageUri", mediaUri);
                            intent.putExtra("mimeType", postImage.mimeType);

                            intent.putExtra("postId", ChannelUtils.getPostId(postKey));
                            startActivity(intent);
                        } else {
                            // show toast
                            UiUtils.cancelToast();

                            Toast toast = new Toast(ViewChannelPostActivity.this);
                            String toastMsg = getString(R.string.join_channel_image_toast_string);
                            int gravity = toast.getGravity();
                            int xOffset = toast.getXOffset();
                            int yOffset = toast.getYOffset() + getResources().getDimensionPixelOffset(R.dimen.view_custom_toast_root_margin_bottom);

                            UiUtils.showToast(ViewChannelPostActivity.this, toastMsg, gravity, xOffset, yOffset, Toast.LENGTH_SHORT);
                        }
                    }
                });

            } else {
                // if there is no image to show, hide the imageView
                postImageView.setVisibility(View.GONE);
            }
        }

        // An empty title hides the title view.
        if( StringUtils.isEmpty(title)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(title);
        }


        // The body is formatted together with the preview data and set as a Spannable buffer.
        bodyView.setText(ChannelUtils.formatBody(bodyText, previewData), TextView.BufferType.SPANNABLE);

        // The CTA button appears only when ChannelUtils.hasCta accepts ctaJson; its click opens
        // the link read from the same JSON.
        if (ChannelUtils.hasCta(ctaJson)) {
            ctaButton.setVisibility(View.VISIBLE);
            ctaButton.setText(ChannelUtils.getCtaLabel(ctaJson));
            ctaButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String link = ChannelUtils.getCtaLink(ctaJson);
                    ChannelUtils.openLink(link, ViewChannelPostActivity.this, ViewChannelPostActivity.class);
                }
            });
        } else {
            ctaButton.setVisibility(View.GONE);
        }

        NumberFormat nf = NumberFormat.getNumberInstance();

        // Empty count strings show as "0"; numbers are formatted with the default locale's
        // NumberFormat.
        hypesCount = hypesCount.isEmpty() ? "0" : hypesCount;
        hypesCountView.setText(StringUtils.formatNumber(hypesCount, nf));
        hypesButton.setImageResource((myLikeStatus) ? R.drawable.ic_feeds_like_selected : R.drawable.ic_feeds_like);
        // invalidateOptionsMenu makes Android call onPrepareOptionsMenu again, which restarts
        // menuLoader against the updated post.
        invalidateOptionsMenu(); // Show appropriate menu items for the updated status
        // Comment and read counts are written only when comments are enabled and when the viewer
        // is admin, matching the views postLoader makes visible.
        if (channel.commentsEnabled) {
            commentsCountView.setText(StringUtils.formatNumber(commentsCount.isEmpty() ? "0" : commentsCount, nf));
        }
        if (channel.isAdmin) {
            readCountView.setText(StringUtils.formatNumber(readCount.isEmpty() ? "0" : readCount, nf));
        }

        // The timestamp string is parsed as a long and divided by 1000 before formatting: "1500"
        // gives 1 and is formatted, while "999" gives 0 and shows an empty label. A non-numeric
        // string makes Long.valueOf throw NumberFormatException.
        if (timestamp != null) {
            timestampView.setVisibility(View.VISIBLE);
            Long time = Long.valueOf(timestamp)/1000;
            timestampView.setText(time > 0 ? TimeFormatter.format(this, time) : "");
        } else {
            timestampView.setVisibility(View.GONE);
        }

        ChannelUtils.bindReportState(channel, flagCount, flagStatus, reportedIcon, reportedCountView);

        // Reads the channel's existence fresh from the model and loads comments only once, since
        // commentsList stays set afterwards and later binds skip this.
        if (service.getChannel(super.getChannelUri()).exists == TriState.YES && commentsList == null && channel.commentsEnabled) {
            loadComments();
        }

    }

    @Override
    protected final boolean isReadyToFinish() throws TaskException {
        return !postRemoved && (previewMode || super.isReadyToFinish());
    }

    @Override
    protected final void finishOnBack() throws TaskException {
        super.finishOnBack();
        this.inputPanel.setVisibility(View.GONE);

        if (postRemoved) {
            ((TextView) findViewById(R.id.view_channel_removed_overlay_text)).setText(getString(R.string.post_removed));
        }
        releaseLoaders();
    }

    @Override
    public final String getChannelUri() {
        return super.getChannelUri();
    }

    @Override
    public void onBackPressed() {
        if (inputPanel.closeLowerPanel()) {
            if(commentsAdapter != null) {
                commentsAdapter.clearReplyTarget();
            }
            this.parentCommentId = "";
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu of options
        getMenuInflater().inflate(R.menu.channels_view_post_menu_items, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        if (menu != null) {
            if (menuLoader != null && menuLoader.active) {
                menuLoader.stop();
            }

            menuLoader = new TaskRunner() {
                @Override
                protected boolean runUntilTrue() throws TaskException {

                    // runUntilTrue returns false while the post or channel is still MAYBE, and true
                    // once the items are set.
                    if (previewMode) {
                        // In preview mode it waits on the direct post lookup. A post known missing
                        // for an online subscriber or admin closes the screen; a present post
                        // shows Join and Preview and hides the report, remove report and both
                        // repost items. Either way the task ends once the state is no longer
                        // MAYBE.
                        PostInfo channelPost = service.getPost(postKey);

                        if (channelPost.exists != TriState.MAYBE) {
                            if (ChannelUtils.isNetworkAvailable(ViewChannelPostActivity.this) && channelPost.exists == TriState.NO && channel != null && (channel.isSubscribed || channel.isAdmin)) {
                                // Do not show if it is deleted/unavailable
                                ViewChannelPostActivity.this.postRemoved = true;
                                ViewChannelPostActivity.this.finishOnBack();
                            } else if (channelPost.exists == TriState.YES) {
                                MenuItem joinItem = menu.findItem(R.id.menu_join);
                                if (joinItem != null) {
                                    joinItem.setVisible(true);
                                }

                                MenuItem previewItem = menu.findItem(R.id.menu_preview);
                                if (previewItem != null) {
                                    previewItem.setVisible(true);
                                }

                                MenuItem reportItem = menu.findItem(R.id.menu_report_post);
                                if (reportItem != null) {
                                    reportItem.setVisible(false);
                                }

                                MenuItem reportedRemoveItem = menu.findItem(R.id.menu_remove_report_post);
                                if (reportedRemoveItem != null) {
                                    reportedRemoveItem.setVisible(false);
                                }

                                MenuItem repostItem = menu.findItem(R.id.button_repost);
                                if (repostItem != null) {
                                    repostItem.setVisible(false);
                                }

                                MenuItem repostMenuItem = menu.findItem(R.id.menu_repost);
                                if (repostMenuItem != null) {
                                    repostMenuItem.setVisible(false);
                                }

                            }
                            return true;
                        }
                    } else {
                        if (channel != null && channel.exists != TriState.MAYBE) {
                            if (channelPost != null && channelPost.exists != TriState.MAYBE) {
                                // Repost is hidden for a private channel the viewer does not
                                // administer and for a post with a CTA, so a post without a CTA in
                                // a public channel shows both repost items. previewMode is always
                                // false in this branch.
                                boolean showRepostButton = (channel.isPrivate && !channel.isAdmin) ||
                                        previewMode ||
                                        ChannelUtils.hasCta(channelPost.cta) ?
                                        false : true;


                                MenuItem shareRepost = menu.findItem(R.id.button_repost);
                                if(shareRepost != null) {
                                    shareRepost.setVisible(showRepostButton);
                                }

                                MenuItem menuRepost = menu.findItem(R.id.menu_repost);
                                if(menuRepost != null) {
                                    menuRepost.setVisible(showRepostButton);
                                }

                                // Share shows for public channels and for admins of private ones.
                                boolean showShareButton = (!channel.isPrivate || channel.isAdmin);
                                MenuItem shareMenuButton = menu.findItem(R.id.menu_share);
                                if(shareMenuButton != null) {
                                    shareMenuButton.setVisible(showShareButton);
                                }

                                // Non-admins get exactly one of Report or Remove report, chosen by
                                // the post's reported flag; admins get neither.
                                boolean showReportButton = !channel.isAdmin && !channelPost.reported;
                                MenuItem repostMenuButton = menu.findItem(R.id.menu_report_post);
                                if(repostMenuButton != null) {
                                    repostMenuButton.setVisible(showReportButton);
                                }

                                boolean showRemoveReportButton = !channel.isAdmin && channelPost.reported;
                                MenuItem removeReportButton = menu.findItem(R.id.menu_remove_report_post);
                                if(removeReportButton != null) {
                                    removeReportButton.setVisible(showRemoveReportButton);
                                }

                                MenuItem menuCopy = menu.findItem(R.id.menu_copy);
                                if (menuCopy != null) {
                                    menuCopy.setVisible(true);
                                }

                                return true;
                            }
                        }
                    }
                    // False keeps the runner trying while the channel or post is missing or still
                    // MAYBE.
                    return false;
                }
            };

            // Process the background task

            menuLoader.start();

        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle the menu item
        switch(item.getItemId()) {
            // The empty block falls through, so the repost button behaves like the repost menu
            // item.
            case R.id.button_repost: {
            }
            case R.id.menu_repost: {
                List<JSONObject> mediaList = this.channelPost.images;
                // The image URI is the source URI of an image built from the post's media, or null
                // when the post has none.
                String imageUri = (mediaList != null && mediaList.size() > 0) ? CachedImageFactory.create(this.channelPost.images, this.channel.uri, postKey).sourceUri : null;
                ChannelUtils.repost(this,
                        this.channelPost.title,
                        this.channelPost.body,
                        imageUri,
                        postKey);
                return true;
            }
            case R.id.menu_share: {
                ChannelUtils.sharePost(this, this.getChannelUri(), postKey);
                return true;
            }
            // Report and remove report both pass the value ChannelUtils.getPostId derives from
            // postKey.
            case R.id.menu_report_post:
                ChannelUtils.reportPost(this, super.getChannelUri(), ChannelUtils.getPostId(postKey));
                return true;
            case R.id.menu_remove_report_post:
                ChannelUtils.removePostReport(super.getChannelUri(), ChannelUtils.getPostId(postKey));
                return true;
            case R.id.menu_join: {
                AvatarBinder.joinChannel(channel,
                        this,
                        null,// extraPayload,
                        ChannelConstants.ChannelKind.ChannelScope.ChannelScopeType.SocialInvitation);
                return true;
            }
            case R.id.menu_preview: {
                ChannelUtils.previewChannel(
                        this,
                        this.getChannelUri(),
                        com.google.common.base.Optional.of(
                                ChannelConstants.ChannelKind.ChannelScope.ChannelScopeType.SocialInvitation));
                return true;
            }

            case R.id.menu_copy: {
                if(channelPost != null) {
                    ChannelUtils.copyToClipboard(this, this, channelPost.body);
                }
                return true;
            }

        }

        // Any id not handled above is logged as an error before the parent gets it.
        AppLogger.logError("Unexpected other menu selected", new Object[0]);
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final boolean onMenuItemClicked(MenuItem item, ArrayList<ChannelCommentItem> items) {

        if (items.size() != 1) return false;

        ChannelCommentItem comment = items.get(0);
        boolean isActionHandled = false;

        switch (item.getItemId()) {
            case R.id.actionmode_menu_channel_delete_comment:
                ChannelUtils.deleteComment(super.getChannelUri(), this.postKey, comment.commentKey, this);
                isActionHandled = true;
                break;
            case R.id.actionmode_menu_channel_copy_comment:
                ChannelUtils.copyToClipboard(this, this, comment.text);
                isActionHandled = true;
                break;
            case R.id.actionmode_menu_channel_reply_comment:
                if (!channel.commentingBlocked) {
                    this.replyToComment(comment.commentKey);
                }
                // The anchor position is recorded even when commenting is blocked and no reply
                // panel opens.
                this.selectedCommentPosition = channelListHelper.anchorPosition;
                isActionHandled = true;
                break;
            case R.id.actionmode_menu_channel_block_subscriber:
                ChannelUtils.blockSubscriber(this, comment, channel, this.postKey);
                isActionHandled = true;
                break;
            case R.id.actionmode_menu_channel_report_comment:
                if (comment.reported) {
                   ChannelUtils.removeCommentReport(super.getChannelUri(), comment.commentKey, this.postKey);
                } else {
                    ChannelUtils.reportComment(this, super.getChannelUri(), comment.commentKey, this.postKey);
                }
                isActionHandled = true;
                break;
        }
        return isActionHandled;
    }

    @Override
    public void populateMenu(ActionMode mode, Menu menu, ArrayList<ChannelCommentItem> items) {

        if (items.size() <= 0) {
            return;
        }
        menu.clear();

        // Reads the channel fresh from the model rather than from the field.
        Channel channel = Alaska.getMainModel().getChannel(super.getChannelUri());

        if (channel.exists != TriState.YES
                || previewMode) {
            return;
        }
        channelListHelper.setChoiceMode(1);

        final int selectedSize = items.size();
        if (selectedSize == 1) {

            ChannelCommentItem item = items.get(0);

            if (item != null) {
               mode.getMenuInflater().inflate(R.menu.actionmode_channel_viewpost, menu);

               channelListHelper.setTitle(item.userName);

               // The comment key is split on spaces: a key with two space-separated parts keeps
               // Reply and highlights its row, while three or more parts hide Reply.
               String[] splitId = item.commentKey.split(" ");
               if (splitId.length > 2) {
                   // Remove the reply option - only one level of comment nesting.
                   menu.findItem(R.id.actionmode_menu_channel_reply_comment).setVisible(false);
               } else {
                   if (commentsAdapter != null) {
                       commentsAdapter.clearHighlight();
                       int position = channelListHelper.anchorPosition;
                       // A fresh row view is built for the anchor position and handed to
                       // highlightComment.
                       View view = commentsAdapter.getView(position, null, commentListView);
                       if (view != null) {
                           commentsAdapter.highlightComment(view, channelListHelper.anchorPosition);
                       }
                   }
               }
               // Admins get Delete, plus Block for a comment that is neither their own nor posted
               // by the channel; other viewers get one report item whose label depends on whether
               // they already reported the comment.
               if (channel.isAdmin) {
                   // Show Delete option if an administrator for the channel
                   menu.add(0,
                           R.id.actionmode_menu_channel_delete_comment,
                           0,
                           getString(R.string.delete_comment))
                           .setIcon(R.drawable.ic_delete);
                   if (!item.isOwn && !item.postedByChannel) {
                       // Can only block other people, not ourself.
                       menu.add(0,
                               R.id.actionmode_menu_channel_block_subscriber,
                               0,
                               String.format(getString(R.string.channel_block_subscriber),
                                       item.userName))
                       .setIcon(R.drawable.ic_meeting_decline);
                   }
               } else {
                   if (item.reported) {
                       menu.add(0,
                               R.id.actionmode_menu_channel_report_comment,
                               0,
                               getString(R.string.channel_post_secondary_slidemenu_remove_complaint))
                       .setIcon(R.drawable.ic_header_channel_report);
                   } else{
                       menu.add(0,
                               R.id.actionmode_menu_channel_report_comment,
                               0,
                               getString(R.string.channel_post_comment_report))
                       .setIcon(R.drawable.ic_header_channel_report);
                   }
               }
            }
        }
    }
}

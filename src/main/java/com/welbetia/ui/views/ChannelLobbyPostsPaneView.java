/*
 * Shows a channel's newest post in a card, or an add-post prompt when the channel has none.
 * setChannel stores the id and gets the channel's post list. backgroundTask then reads the first
 * entry, switches the views between the two layouts and records postExists for getPostExists. It
 * keeps a CachedImage renderer that is reused while the same post stays first. setChannel must run
 * before the task, because the task reads postPager.
 */
package com.welbetia.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennonix.app.Alaska;
import com.zennonix.app.R;
import com.welbetia.model.ChannelPost2;
import com.welbetia.async.BackgroundTask;
import com.welbetia.async.ChannelCommentList;
import com.welbetia.async.TaskException;
import com.welbetia.ui.InlineImageTextView;
import com.welbetia.ui.ObservingImageView;
import com.welbetia.util.StringUtils;
import com.welbetia.util.CachedImage;
import com.welbetia.util.CachedImageFactory;
import com.welbetia.util.TriState;

import java.util.List;

import org.json.JSONObject;

/**
 * Card view for the latest post of a channel.
 */
public class ChannelLobbyPostsPaneView extends ShadowFrame {

    protected String channelID;
    private ObservingImageView pictureView;
    private InlineImageTextView titleView;
    private InlineImageTextView contentView;
    private TextView actionButton;
    private ImageView addPictureView;
    private ChannelPost2 post;
    private ChannelCommentList<ChannelPost2> postPager;
    /**
     * Starts true, so getPostExists reports true until the task has seen an empty list.
     */
    private boolean postExists = true;
    private CachedImage postRenderer;

    @Override
    protected final void initViews(Context context) {
        super.initViews(context);
        setViewStub(R.layout.activity_owned_channel_posts_pane);
        pictureView = (ObservingImageView) findViewById(R.id.channel_post_picture);
        pictureView.setLimitedLengthAnimation(false);
        titleView = (InlineImageTextView) findViewById(R.id.channel_post_last_title);
        contentView = (InlineImageTextView) findViewById(R.id.channel_post_last_content);
        actionButton = (TextView) findViewById(R.id.channel_post_button);
        addPictureView = (ImageView) findViewById(R.id.channel_add_picture);
    }

    public ChannelLobbyPostsPaneView(Context context) {
        super(context);
    }

    public ChannelLobbyPostsPaneView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChannelLobbyPostsPaneView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setChannel(String channelId) {
        this.channelID = channelId;
        postPager = Alaska.getMainModel().getChannelPosts(channelId);
    }

    public boolean getPostExists() {
        return postExists;
    }

    public final BackgroundTask backgroundTask = new BackgroundTask((byte) 0) {
        @Override
        public final void run() throws TaskException {
            List<ChannelPost2> posts = null;
            // Nothing is changed while the list is still pending.
            if (!postPager.isPending()) {
                // Only the first entry is read.
                if (!postPager.isEmpty()) {
                    posts = postPager.getRange(0, 1);
                }

                // A missing or empty range is treated the same as an empty list.
                if (posts == null || posts.size() == 0) {
                    // There is no channel post yet to render
                    postExists = false;
                    pictureView.setVisibility(GONE);
                    titleView.setVisibility(GONE);
                    contentView.setVisibility(GONE);
                    actionButton.setVisibility(VISIBLE);
                    addPictureView.setVisibility(VISIBLE);
                } else {
                    post = posts.get(0);
                    postExists = true;

                    // Views are changed only when the post is known to exist; otherwise postExists
                    // is true but the card is left as it was.
                    if (post.exists == TriState.YES) {
                        titleView.setVisibility(VISIBLE);
                        contentView.setVisibility(VISIBLE);
                        actionButton.setVisibility(GONE);
                        addPictureView.setVisibility(GONE);

                        // Drop the cached post renderer if it belongs to another post
                        if ((postRenderer != null) && (!post.id.equals(postRenderer.postId))) {
                            postRenderer = null;
                        }

                        List<JSONObject> postImages = post.images;
                        if (postImages.size() > 0) {
                            if (postRenderer == null) {
                                // Prepare the images for rendering on the UI
                                postRenderer = CachedImageFactory.create(postImages, channelID, post.id);
                            }
                            // If the factory returns null, the picture view keeps its previous
                            // visibility.
                            if (postRenderer != null) {
                                pictureView.setVisibility(VISIBLE);
                                // Initiate the image rendering into the view
                                int width = pictureView.getLayoutParams().width;
                                int height = pictureView.getLayoutParams().height;
                                postRenderer.load(pictureView, null, width, height);
                            }
                        } else {
                            pictureView.setVisibility(GONE);
                        }

                        // An empty title hides the title view after it was made visible above; the
                        // body is set either way.
                        if (!StringUtils.isEmpty(post.title)) {
                            titleView.setText(post.title);
                        } else {
                            titleView.setVisibility(GONE);
                        }
                        contentView.setText(post.body);
                    }
                }
            }
        }
    };
}

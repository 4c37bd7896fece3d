/*
 * Plays a channel video post inline in place of its thumbnail. bind stores the post data and
 * builds the Video from the post JSON, and render must follow to show the thumbnail. render takes
 * the thumbnail from the optional preview cache when it belongs to the same post and sizes it once
 * after its next layout. playInline inflates a player into the preview container, tells the
 * PlayerCallback so earlier players can be stopped, and loads the video. A global layout listener
 * pauses the player when it scrolls mostly out of view or the owner reports not visible. release
 * undoes playInline and also runs on detach.
 */
package com.welbetia.ui.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zennonix.app.R;
import com.welbetia.ui.ObservingImageView;
import com.welbetia.ui.activities.FullscreenVideoActivity;
import com.welbetia.ui.adapters.UpdatesAdapter;
import com.welbetia.util.CachedImage;
import com.welbetia.util.CachedImageFactory;
import com.welbetia.util.ChannelUtils;
import com.welbetia.util.image.ImageUtil;
import com.jalsafen.videoplayer.KmkExoVideoView;
import com.jalsafen.videoplayer.KmkVideoEventsListener;
import com.jalsafen.videoplayer.Video;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Video player widget for channel post previews. Shows a thumbnail for the
 * video and the video length. When the preview is clicked, a video player
 * appears inline. When the fullscreen button of the player is clicked,
 * FullscreenVideoActivity is opened.
 */
public class VideoPostView extends FrameLayout {



    /**
     * Called from playInline after the player is inflated and before it is added to the view, so
     * the receiver can stop any earlier player first.
     */
    public interface PlayerCallback {
        /**
         * Called when an inline video player is created.
         */
        void onPlayerCreated(KmkExoVideoView newPlayer);
    }

    private List<JSONObject> postJsonList;
    private String channelId;
    public String postUri;
    private JSONObject postJson;
    private Video video;
    private String mediaKey;
    public KmkExoVideoView player;
    /**
     * Held weakly, so the caller must keep its own strong reference to the callback, or the
     * callback may be collected and skipped.
     */
    private WeakReference<PlayerCallback> listenerRef;
    /**
     * Checked on layout; the player is paused when the owner reports that it
     * is not visible.
     */
    private WeakReference<UpdatesAdapter.VisibilityChecker> ownerRef;
    /**
     * A shared map from a preview image view to the CachedImage last loaded into it, which lets a
     * recycled view reuse its thumbnail; it may be null.
     */
    private Map<ObservingImageView, CachedImage> previewCache;
    // Views
    private FrameLayout previewContainer;
    ObservingImageView previewImage;
    private TextView durationText;
    /**
     * Kept between render calls and checked against postUri before reuse.
     */
    CachedImage preview;




    /**
     * Example: a 600-pixel-tall player gives a threshold of 180, so a visible height of 150 pauses
     * it; playback is not resumed here when the player comes back into view.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {
            if (player != null) {

                Rect scrollBounds = new Rect();

                player.getGlobalVisibleRect(scrollBounds);
                float visibleThreshold = player.getHeight() * 0.3f;

                boolean isBelowVisibleThreshold = scrollBounds.height() < visibleThreshold;

                boolean isVisible = true;
                // With no owner, or one already collected, the player counts as visible and only
                // the 30 percent test applies.
                if (ownerRef != null && ownerRef.get() != null) {
                    isVisible = ownerRef.get().isFragmentVisible();
                }
                if (isBelowVisibleThreshold || (!isVisible)) {
                    player.pause();
                }
            }
        }


    };

    /**
     * defStyleRes is accepted but not passed on.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public VideoPostView(Context context, AttributeSet attrs, int defStyleAttr,
                         int defStyleRes) {
        this(context, attrs, defStyleAttr);
    }

    public VideoPostView(Context context, AttributeSet attrs,
                         int defStyle) {
        super(context, attrs, defStyle);
        // Inflated with attachToRoot set to true, so the layout's children become this view's
        // children and can be found below.
        LayoutInflater.from(context).inflate(R.layout.video_post_view, this,
                true);

        previewContainer = (FrameLayout) findViewById(R.id.video_preview_container);
        previewImage = (ObservingImageView) findViewById(R.id.video_preview_image);
        durationText = (TextView) findViewById(R.id.video_duration_text);

        previewContainer.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                playInline();
            }
        });
    }

    public VideoPostView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public VideoPostView(Context context) {
        this(context, null);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Releasing on detach stops the playback of a row that was scrolled away or removed;
        // because the view is left GONE, render must run again to show it.
        release();

        setVisibility(View.GONE);

        super.onDetachedFromWindow();
    }

    /**
     * Stops an enclosing ViewPager from intercepting touch events.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        ViewParent viewParent = getParent();
        while (viewParent != null) {
            // This is an exact class match, so subclasses of ViewPager are not found, and the walk
            // stops at the first match.
            if (viewParent.getClass() == ViewPager.class) {
                viewParent.requestDisallowInterceptTouchEvent(true);
                break;
            }
            viewParent = viewParent.getParent();
        }

        // The pager is only told to stop intercepting; this view's own interception is left to
        // FrameLayout.
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * Stores the data; nothing is shown until {@link #render()} is called.
     */
    public final void bind(List<JSONObject> postJsonList, String channelId,
                           String postUri, JSONObject postJson, WeakReference<UpdatesAdapter.VisibilityChecker> itemRef,
                           PlayerCallback listener, Map<ObservingImageView, CachedImage> previewCache) {
        // Delegates with no media key, so the thumbnail loads with a null key.
        bind(postJsonList, channelId, postUri, postJson, null, itemRef,
                listener, previewCache);
    }

    /**
     * Stores the data; nothing is shown until {@link #render()} is called.
     */
    public final void bind(List<JSONObject> postJsonList, String channelId,
                           String postUri, JSONObject postJson, String mediaKey,
                           WeakReference<UpdatesAdapter.VisibilityChecker> itemRef, PlayerCallback listener,
                           Map<ObservingImageView, CachedImage> previewCache) {
        this.postJsonList = postJsonList;
        this.channelId = channelId;
        this.postUri = postUri;
        this.postJson = postJson;
        // The Video is built here from postJson, so playInline loads the values read at bind time.
        final long videoId = ChannelUtils.getVideoId(this.postJson);
        String videoUrl = ChannelUtils.getVideoUrl(this.postJson);
        int videoDurationMs = ChannelUtils.getVideoDurationMs(this.postJson);
        video = new Video(Video.Type.VOD_HLS, videoId, videoUrl, null, videoDurationMs);

        this.mediaKey = mediaKey;
        this.ownerRef = itemRef;
        this.listenerRef = new WeakReference<VideoPostView.PlayerCallback>(listener);
        this.previewCache = previewCache;
    }

    /**
     * Show the thumbnail and video length text.
     */
    public final void render() {

        setVisibility(View.VISIBLE);
        String videoDuration = ChannelUtils.formatDuration(ChannelUtils.getVideoDurationMs(this.postJson));
        this.durationText.setText(videoDuration);

        if (previewCache != null) {
            // Without a cache, the preview from this view's previous render is kept and rechecked
            // below.
            preview = previewCache.get(previewImage);
        }
        // Choose image
        if (preview != null) {
            // A cached preview that belongs to another post is released and rebuilt, as happens
            // when a recycled view now shows a different post.
            if (!preview.postUri.equals(postUri)) {
                preview.release();
                preview = null;
            }
        }
        if (preview == null) {
            preview = CachedImageFactory.create(postJsonList, channelId, this.postUri);
            if (previewCache != null) {
                previewCache.put(previewImage, preview);
            }
        }
        previewImage.setLimitedLengthAnimation(false);
        // Load thumbnail
        preview.load(previewImage, null, preview.width, preview.height, this.mediaKey);

        previewImage
                .addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

                    @Override
                    public void onLayoutChange(View view, int left, int top,
                                               int right, int bottom, int oldLeft, int oldTop, int oldRight,
                                               int oldBottom) {

                        // Only need this to fire once
                        previewImage.removeOnLayoutChangeListener(this);

                        int width = previewImage.getWidth();
                        // Example: a 1000-pixel-wide view with a 640×360 preview gives a height of
                        // 360 / 640 × 1000 = 562; with a maximum of 500 the height becomes 500 and
                        // the width 640 × 500 / 360 = 888.
                        int height = (int) ((float) preview.height / preview.width * width);
                        // Scale down if taller than the maximum image dimension.
                        int maxDimension = ImageUtil
                                .getMaxImageDimension(getContext());
                        if (height > maxDimension) {
                            previewImage.getLayoutParams().height = maxDimension;
                            previewImage.getLayoutParams().width = (int) (preview.width
                                    * maxDimension / preview.height);
                        } else {
                            previewImage.getLayoutParams().height = height;
                            previewImage.getLayoutParams().width = width;
                        }
                    }
                });
    }

    public final void hide() {
        setVisibility(View.GONE);
    }

    /**
     * Stops playback and removes the inline video player, if there is one.
     */
    public final void release() {
        // removeOnGlobalLayoutListener exists only from API 16 on, hence the version check.
        if (player != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
        // Pause playback
        pausePlayer();

        // Free memory
        if (player != null && player.getParent() != null) {
            ((FrameLayout) player.getParent()).removeView(player);
        }
        if (player != null) {
            player.stop();
            player.setFullscreenClickListener(null);
            player.setVideoEventsListener(null);
            // Clearing the field makes the layout and event listeners ignore later calls, since
            // each one checks player for null.
            player = null;
        }
    }

    /**
     * Show a video player inline and start loading the video.
     */
    public final void playInline() {

        //create our own kmkexoplayer
        player = (KmkExoVideoView) LayoutInflater.from(getContext()).inflate(R.layout.bbm_video_player, previewContainer, false);


        if (listenerRef != null && listenerRef.get() != null) {
            listenerRef.get().onPlayerCreated(player);
        }

        player.setVideoEventsListener(eventsListener);

        // The fullscreen click listener is set once playback starts
        player.setFullscreenClickListener(null);

        previewContainer.addView(player);

        // The player takes the thumbnail's current height so it covers the preview in place.
        player.getLayoutParams().height = previewImage.getHeight();
        // From here on, the visibility check runs on each global layout.
        player.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);


        player.loadVideo(this.video);
    }

    // Event listener for the video player
    private KmkVideoEventsListener eventsListener = new KmkVideoEventsListener() {

        @Override
        public void onStop() {
            if (null != player) {
                player.setKeepScreenOn(false);
            }
        }

        @Override
        public void onResumed() {
            if (null != player) {
                player.setKeepScreenOn(true);
            }
        }

        @Override
        public void onPlay() {
            if (null != player) {
                player.setKeepScreenOn(true);
                player.setFullscreenClickListener(fullscreenClickListener);
            }
        }

        @Override
        public void onPause() {
            if (null != player) {
                player.setKeepScreenOn(false);
            }
        }


    };

    //////////////////////////////////////////////////////
    // Fullscreen
    //////////////////////////////////////////////////////

    /**
     * Listener for the fullscreen button on the video player.
     */
    private View.OnClickListener fullscreenClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            if (VideoPostView.this.getContext() == null) return;
            // Both the player and the thumbnail are needed, because the thumbnail's width and
            // height go into the intent.
            if (VideoPostView.this.player != null && preview != null) {

                long position = VideoPostView.this.player.getCurrentPosition();
                // A negative position is sent as 0.
                if (position < 0) {
                    position = 0;
                }

                // Pause inline playback
                pausePlayer();

                // Start fullscreen activity
                String uri = ChannelUtils.getVideoUrl(VideoPostView.this.postJson);
                int lengthMillis = ChannelUtils.getVideoDurationMs(VideoPostView.this.postJson);

                // The extra keys start with a dot, and FullscreenVideoActivity must read the same
                // keys.
                Intent intent = new Intent(getContext(), FullscreenVideoActivity.class);
                intent.putExtra(".uri", uri);
                intent.putExtra(".duration", lengthMillis);
                intent.putExtra(".position", position);
                intent.putExtra(".width", preview.width);
                intent.putExtra(".height", preview.height);
                intent.putExtra(".video_parcel", video);
                intent.putExtra(".video_id", ChannelUtils.getVideoId(VideoPostView.this.postJson));
                getContext().startActivity(intent);

            }
        }
    };



    private void pausePlayer() {
        if (player != null) {
            player.pause();
        }
    }

    public String getPostUri() {
        return postUri;
    }
}

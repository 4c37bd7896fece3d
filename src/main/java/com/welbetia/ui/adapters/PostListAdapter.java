package com.welbetia.ui.adapters;

import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.bali.ui.channels.ChannelActivity;
import com.welbetia.bali.ui.main.customControls.LikeableImageView;
import com.welbetia.model.Channel;
import com.welbetia.model.ChannelPost2;
import com.welbetia.model.DataStore;
import com.welbetia.model.PostStatus;
import com.welbetia.model.store.cache.ChannelStore;
import com.welbetia.async.ChannelCommentList;
import com.welbetia.async.TaskException;
import com.welbetia.ui.LinkifyTextView;
import com.welbetia.ui.ObservingImageView;
import com.welbetia.ui.PagedAdapter;
import com.welbetia.ui.views.VideoPostView;
import com.welbetia.util.CachedImage;
import com.welbetia.util.CachedImageFactory;
import com.welbetia.util.ChannelUtils;
import com.welbetia.util.StringUtils;
import com.welbetia.util.TimeFormatter;
import com.welbetia.util.TriState;
import com.welbetia.util.UiUtils;
import com.welbetia.util.image.ImageUtil;
import com.welbetia.util.image.ThumbnailCache;
import com.jalsafen.videoplayer.KmkExoVideoView;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.util.HashSet;
import java.util.WeakHashMap;

/**
 * {@link com.welbetia.ui.adapters.PostListAdapter} presents a list of channel posts. Each post includes: 
 * <li>Post image or video (if available)</li> 
 * <li>Post hypes, comments and reads</li> 
 * <li>Post title and body (if available)</li>
 * <li>Time elapsed since creation</li>
 * 
 * Title and body are shown in {@link com.welbetia.ui.LinkifyTextView}s.
 * 
 * @see #bindView
 */
public class PostListAdapter extends PagedAdapter {
    final DataStore repository;
    final ChannelActivity channelActivity;
    final Channel settings;
    final ChannelCommentList<ChannelPost2> postSource;

    final boolean isPreview;

    /** Handles clicks on the comment and hype buttons */
    private View.OnClickListener hypeClickListener;
    
    public static final class ViewHolder {
        LinkifyTextView title;
        LinkifyTextView body;
        ObservingImageView image;
        Button ctaButton;
        String videoUri;
        TextView timestamp;
        TextView hypesCount;
        TextView commentsCount;
        TextView readCount;
        LikeableImageView hypesButton;
        ImageButton readButton;
        ImageButton commentsButton;
        ImageView reportedIcon;
        TextView  reportedCount;
        public VideoPostView videoPostView;

        // Id of the post bound to this row
        public String postId;
    }

    private final ThumbnailCache imageLoader;
    
    // Cache (bitmap,animation) combination, to make sure the same animation does not get attributed to the wrong view
    private final WeakHashMap<ObservingImageView, CachedImage> imageAnimators;

    private final ChannelStore<PostStatus> postStore;

    private WeakReference<KmkExoVideoView> videoViewRef;
    
    private VideoPostView.PlayerCallback videoViewListener;
    
    public PostListAdapter(ChannelCommentList<ChannelPost2> listData, Channel settings, ChannelActivity activity) {
        super(listData, 30);
        this.postSource = listData;
        channelActivity = activity;
        imageLoader = ThumbnailCache.create(new ThumbnailCache.ImageLoaderConfig(), channelActivity);
        imageAnimators = new WeakHashMap<ObservingImageView, CachedImage>();

        this.settings = settings;
        // Posts are read-only previews unless the user has joined or owns the channel.
        // PostClickListener then shows a toast instead of opening comments or hyping.
        isPreview = !settings.joined && !settings.isOwner;
        hypeClickListener = new PostClickListener(this);
        repository = Alaska.getMainModel();
        postStore = (ChannelStore) Alaska.getMainModel().getPostStatusStore(settings.uri);
        
        videoViewListener = new VideoPostView.PlayerCallback() {
			@Override
			public void onPlayerCreated(KmkExoVideoView player) {
				
				// Stop and detach the previously created player, then keep a weak reference to the new one
				if(videoViewRef != null) {
					KmkExoVideoView previousPlayingVideo = videoViewRef.get();
					
					if(previousPlayingVideo != null) {
						previousPlayingVideo.stop();
						previousPlayingVideo.setFullscreenClickListener(null);
						previousPlayingVideo.setVideoEventsListener(null);
						
						// The parent is cast to FrameLayout, so players must only be placed in
						// FrameLayout containers.
						if(previousPlayingVideo.getParent() != null) {
							((FrameLayout)previousPlayingVideo.getParent()).removeView(previousPlayingVideo);
						}
						
						videoViewRef.clear();
					}
				}
				
				// The reference is weak, so tracking the player does not keep it alive after its
				// row is gone.
				videoViewRef = new WeakReference<KmkExoVideoView>(player);
			}
        };
    }

    /** Creates the row view for a channel post. */
    @Override
    public final View newView(final int position, final View convertView, final ViewGroup parent) {
        // Create the View object for the row
        final View view = LayoutInflater.from(channelActivity).inflate(R.layout.list_item_channel_post, parent, false/* attachToRoot */);
        
        // Create a ViewHolder to wrap the View object and put it into the tag.
        final ViewHolder holder = new ViewHolder();
        holder.image = (ObservingImageView) view.findViewById(R.id.channel_post_image);
        holder.image.setLimitedLengthAnimation(false); // fully animate image in feed
        holder.title = findLinkifyTextView(view, R.id.channel_post_title);
        holder.body = findLinkifyTextView(view, R.id.channel_post_body);
        holder.ctaButton = (Button) view.findViewById(R.id.channel_post_cta_button);
        // Timestamp cannot be a link
        holder.timestamp = findTextView(view, R.id.channel_post_timestamp);
        holder.readCount = findTextView(view, R.id.channel_post_read_count);
        holder.commentsCount = findTextView(view, R.id.channel_post_comments_count);
        holder.commentsButton = (ImageButton) view.findViewById(R.id.channel_post_comments_image);
        // Settings are fixed for the adapter, so the comment views are hidden once here and
        // bindView never shows them again.
        if (!settings.commentsEnabled) {
            holder.commentsCount.setVisibility(View.GONE);
            holder.commentsButton.setVisibility(View.GONE);
        }
        holder.hypesCount = findTextView(view, R.id.channel_post_hypes_count);
        holder.readButton = (ImageButton) view.findViewById(R.id.channel_post_read_image);
        holder.hypesButton = (LikeableImageView) view.findViewById(R.id.channel_post_hypes_image);
        // Read views are only made visible for owned channels. bindView keys off readCount's
        // visibility.
        if(settings.isOwner){
        	holder.readButton.setVisibility(View.VISIBLE);
        	holder.readCount.setVisibility(View.VISIBLE);
        }
        holder.reportedIcon = (ImageView) view.findViewById(R.id.channel_post_reported);
        holder.reportedCount = (TextView) view.findViewById(R.id.channel_post_reported_count);
        holder.ctaButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// holder.videoUri is read at click time, so the button opens the call-to-action of
				// the post bound most recently.
				ChannelUtils.openLink(holder.videoUri, channelActivity, PostListAdapter.class);
			}
		});
        // One listener serves both buttons and tells them apart by view id.
        holder.commentsButton.setOnClickListener(hypeClickListener);
        holder.hypesButton.setOnClickListener(hypeClickListener);
        holder.videoPostView = (VideoPostView) view.findViewById(R.id.video_post_view);

        // The tag is read back by bindView, PostClickListener.getPostId and
        // clearVisiblePostVideoUris.
        view.setTag(holder);

        return view;
    }

    @Override
    public final void bindView(final View view, final Object obj) throws TaskException {
        // Need to hide title/body/image based on null and format url
        // Need to configure buttons and display counts appropriately
        final ChannelPost2 channelPost = (ChannelPost2) obj;

        // Get the ViewHolder back to get fast access to the View objects.
        final ViewHolder holder = (ViewHolder) view.getTag();

        // Add animation if it wasn't retrieved in preprocess
        CachedImage cachedImage = imageAnimators.get(holder.image);
        //Make sure we use the correct image - There is no meaning in keeping the image if it was updated for this view
        if (cachedImage != null && !cachedImage.postId.equals(channelPost.id)){
        	cachedImage.release();
        	cachedImage = null;
        }

        if (channelPost.exists == TriState.YES) {
        	if (cachedImage == null && channelPost.images != null && channelPost.images.size() > 0) {
                cachedImage = CachedImageFactory.create(channelPost.images, settings.uri, channelPost.id);
                if (cachedImage != null) {
                    imageAnimators.put(holder.image, cachedImage);
                }
            }

        	holder.image.setVisibility(View.GONE);
        	
        	boolean hasVideo = ChannelUtils.hasVideo(channelPost.video);
        	
        	// Rebinding the same post leaves its video view alone, so a playing video is not torn
        	// down on every refresh. Any other case releases the view and hides it before deciding
        	// whether to show a video.
        	if(hasVideo && TextUtils.equals(channelPost.id, holder.videoPostView.getPostUri())) {
        		// The same video post is already bound to this view
        	} else {
        		// No displayable video or resource changed
        		
        		// Release the old video resources
        		holder.videoPostView.release();
    			holder.videoPostView.setVisibility(View.GONE);
        		
        	}
        	
        	if(hasVideo) {
        		
        		// The shared imageAnimators map lets the video view reuse this adapter's image
        		// cache.
        		holder.videoPostView.bind(channelPost.images, settings.uri, channelPost.id, channelPost.video, null, videoViewListener, imageAnimators);
        		holder.videoPostView.render();
        	} else {
        		
            	// Configure the ImageView, either showing the image, or hiding the entire ImageView
                if(cachedImage != null && !StringUtils.isEmpty(cachedImage.url)){
                    
	                // Fit the image to the screen width, capped at the maximum image dimension
	                
	                //Calculate the final post view dimension
	                Resources res = channelActivity.getResources();
	                // Available width is the screen width minus both side margins. For example,
	                // 1080 px with a 24 px margin gives 1080 - 48 = 1032.
	                int adjustedWidth = res.getDisplayMetrics().widthPixels - res.getDimensionPixelSize(R.dimen.post_item_image_margin_left_right) * 2;
	                
	                //Calculate resulting image Height
	                float ratio = (float) cachedImage.height / (float) cachedImage.width;
	                // Height keeps the image's aspect ratio. An 800x600 image gives a ratio of
	                // 0.75, and 0.75 * 1032 = 774.
	                int adjustedHeight = (int) (ratio * adjustedWidth);
	                
	                int maxImageDimension = ImageUtil.getMaxImageDimension(channelActivity);
	                
	                // Tall images are capped at maxImageDimension and their width is scaled down
	                // to match. For example, a 400x1200 image with a 1000 cap gets 1000 * 400 /
	                // 1200 = 333 by 1000. Multiplying before dividing keeps integer precision.
	                if (adjustedHeight > maxImageDimension){
	                	holder.image.getLayoutParams().width = maxImageDimension * cachedImage.width / cachedImage.height;
	                	holder.image.getLayoutParams().height = maxImageDimension;
	                } else {
	                	holder.image.getLayoutParams().width = adjustedWidth;
	                	holder.image.getLayoutParams().height = adjustedHeight;
	                }
	
	                // load the image, requesting dimensions to fit inside the view
	                holder.image.setVisibility(View.VISIBLE);
	                cachedImage.load(holder.image, imageLoader, holder.image.getLayoutParams().width, holder.image.getLayoutParams().height);
	            } else {
	                holder.image.setVisibility(View.GONE);
	            }
        	}

            // Configure the TextView, either showing the text, or hiding the entire TextView
            setTextOrHide(holder.title, channelPost.title);
            setTextOrHide(holder.body, ChannelUtils.formatBody(channelPost.body, channelPost.video));

            if (ChannelUtils.hasCta(channelPost.cta)) {
                holder.ctaButton.setVisibility(View.VISIBLE);
                holder.ctaButton.setText(ChannelUtils.getCtaLabel(channelPost.cta));
                holder.videoUri = ChannelUtils.getCtaLink(channelPost.cta);
            } else {
                holder.ctaButton.setVisibility(View.GONE);
            }

            // Timestamp and format
            if (!StringUtils.isEmpty(channelPost.timestamp)) {
                // The timestamp is held as a decimal string and divided by 1000 before formatting.
                // For example, "1500000" becomes 1500.
                holder.timestamp.setText(TimeFormatter.format(channelActivity, Long.parseLong(channelPost.timestamp) / 1000));
            }

            NumberFormat formatter = NumberFormat.getNumberInstance();
            // Handle interaction states
            if(settings.commentsEnabled){
                // An empty count is shown as "0". The comment count is only filled when comments
                // are enabled, because newView hides those views otherwise.
                holder.commentsCount.setText(StringUtils.formatNumber( StringUtils.isEmpty(channelPost.commentCount) ? "0" : channelPost.commentCount, formatter));
            }
            holder.hypesCount.setText(StringUtils.formatNumber(StringUtils.isEmpty(channelPost.hypeCount) ? "0" : channelPost.hypeCount, formatter));
            // readCount is only made visible for owned channels in newView, so its visibility
            // decides whether to fill it.
            if(holder.readCount.getVisibility() == View.VISIBLE){
                holder.readCount.setText(StringUtils.formatNumber(StringUtils.isEmpty(channelPost.readCount) ? "0" : channelPost.readCount, formatter));
            }

            // Set the viewholder data id to channelPost id to enable updating of content of this row
            holder.postId = channelPost.id;

            // Show whether the post is liked
            holder.hypesButton.setLiked(channelPost.liked);

            // Members always see reports. Owners see them only when the stored post status marks
            // the post as reported.
            if (channelPost.reportCount > 0 && 
                    (settings.joined
                        || (settings.isOwner 
                                && postStore.get(ChannelUtils.buildPostKey(settings.uri, channelPost.id)).reported == TriState.YES))){
                ChannelUtils.showReports(settings, channelPost.reportCount, channelPost.reportDetails, holder.reportedIcon, holder.reportedCount);
            } else {
                holder.reportedIcon.setVisibility(View.GONE);
                holder.reportedCount.setVisibility(View.GONE);
            }

            // Unseen posts in a joined channel are recorded in expandedPostIds.
            if (settings.joined && !channelPost.seen) {
                if(!this.expandedPostIds.contains(channelPost.id)){
                    this.expandedPostIds.add(channelPost.id);
                }
            }
        }
    }

    /**
     * Null or empty data hides the view and clears its old text.
     */
    private static void setTextOrHide(final TextView textView, final CharSequence data) {
        if (data == null || data.length() == 0) {
            textView.setVisibility(View.GONE);
            textView.setText("");
        } else {
            // Text is only replaced when it differs from what is shown. It is set as SPANNABLE so
            // spans can be applied to it.
            if (!textView.getText().equals(data)) {
                // Show and set the text
                textView.setVisibility(View.VISIBLE);
                textView.setText(data, TextView.BufferType.SPANNABLE);
            }
        }
    }

    private static TextView findTextView(final View v, final int layoutId) {
        return (TextView) v.findViewById(layoutId);
    }

    private static LinkifyTextView findLinkifyTextView(final View v, final int layoutId) {
        return (LinkifyTextView) v.findViewById(layoutId);
    }

    public final HashSet<String> expandedPostIds = new HashSet<String>(32);

    /**
     * Clear bitmaps and animations, clearing all connection between animations/views
     */
    public final void releaseResources() {
        // explicitly stop and clear all cached images
        for (final CachedImage cached : imageAnimators.values()) {
        	cached.release();
        }
        imageAnimators.clear();
        // explicitly dismissing the potential preexisting Toast for hyping a comment
        UiUtils.cancelToast();
        
        // The current video is stopped along with the image resources.
        stopVideo();
    }

    /**
     * Stop any image loading
     */
    public final void cancelLoads() {
        if (imageLoader != null) {
            for (CachedImage image : imageAnimators.values()) image.cancel();
        }
    }
    
    /**
     * Stops current playing video if any
     */
    public final void stopVideo() {
    	// Does nothing if no player has been created or the player has already been collected.
    	if(videoViewRef != null && videoViewRef.get() != null) {
    		videoViewRef.get().stop();
    	}
    }
    
    /**
     * Goes through currently visible video posts and sets their VideoPostView.postUri to null.
     */
    public static void clearVisiblePostVideoUris(ListView listView) {

        if(listView != null) {

            int firstVisiblePos = listView.getFirstVisiblePosition();
            int lastVisiblePos = listView.getLastVisiblePosition();


            // p walks adapter positions and v walks child views. Child 0 is always the first
            // visible position, so both advance together.
            for(int p = firstVisiblePos, v = 0; p <= lastVisiblePos; p++, v++) {
                Object item = listView.getItemAtPosition(p);
                if(item instanceof ChannelPost2) {
                    ChannelPost2 post = (ChannelPost2)item;

                    if(ChannelUtils.hasVideo(post.video)) {
                        View view = listView.getChildAt(v);
                        if(view != null) {
                            Object tag = view.getTag();
                            if(tag instanceof ViewHolder) {
                                final ViewHolder holder = (ViewHolder)tag;

                                if(holder.videoPostView != null) {
                                    // Clearing postUri drops the record of which post each visible
                                    // video view holds.
                                    holder.videoPostView.postUri = null;
                                    AppLogger.logInfo("Cleared video post view uri for postId="+holder.postId);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Whether the rows show the owner's marks (reports, read counts); a preview shows none.
     */
    public boolean showAdminIcons = true;
}

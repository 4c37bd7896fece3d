/*
 * Holds the state shared by the channel posts list: the repository, adapter, views, image loader
 * and cache, the list's data source, and the current inline video player. The observer task shows
 * the header while the data is pending or empty, or while its first post or that post's channel is
 * still MAYBE. Once both are settled, it hides the header and refreshes the adapter. The public
 * view and data fields are assigned from outside and must be set before the observer runs or the
 * adapter and click listener use them. The video callback keeps at most one inline player alive
 * across rows.
 */
package com.welbetia.ui.views;

import android.app.Activity;
import android.content.Context;
import android.util.LruCache;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zennonix.app.Alaska;
import com.welbetia.bali.ui.main.customControls.LikeableImageView;
import com.welbetia.model.Channel;
import com.welbetia.model.DataStore;
import com.welbetia.model.FeedItem;
import com.welbetia.model.PostInfo;
import com.welbetia.async.BackgroundTask;
import com.welbetia.async.QueryResult;
import com.welbetia.async.TaskException;
import com.welbetia.ui.BaseListAdapter;
import com.welbetia.ui.ObservingImageView;
import com.welbetia.util.CachedImage;
import com.welbetia.util.StringUtils;
import com.welbetia.util.TriState;
import com.welbetia.util.image.ImageLoader;
import com.jalsafen.videoplayer.KmkExoVideoView;

import java.lang.ref.WeakReference;
import java.util.List;

public class ChannelPostsController {

    public final DataStore repository;
    public final BackgroundTask observer;

    public BaseListAdapter<FeedItem, String> adapter;
    public Activity activity;
    public Context context;
    public View header;
    public ListView listView;
    public GridLayout gridLayout;
    public View.OnClickListener itemClickListener;
    public ImageLoader imageLoader;
    public LruCache<String, CachedImage> imageCache;
    public QueryResult<FeedItem> dataSource;


    public ChannelPostsController() {
        Alaska.getAppModels();
        repository = Alaska.getMainModel();


        // Only the first post and its channel decide the header, and a YES or NO state on both
        // counts as settled.
        observer = new BackgroundTask((byte) 0) {
            @Override
            public void run() throws TaskException {
                if (dataSource.isPending()) {
                    // Show header
                    if (header.getVisibility() == View.GONE) {
                        header.setVisibility(View.VISIBLE);
                    }
                } else {
                    List<FeedItem> posts = dataSource.get();
                    if (posts.size() > 0) {
                        FeedItem featuredPost = posts.get(0);
                        Channel channel = repository.getChannel(featuredPost.channelUri);
                        PostInfo featuredChannelPostInfo = repository.getPost(featuredPost.getPostKey());
                        if (featuredChannelPostInfo.exists == TriState.MAYBE || channel.exists == TriState.MAYBE) {
                            // Channel or featured post isn't synced yet
                            if (header.getVisibility() == View.GONE) {
                                header.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // Both featured post and its channel are synced
                            if (header.getVisibility() != View.GONE) {
                                header.setVisibility(View.GONE);
                            }
                            // The adapter is refreshed only on this settled path; the other
                            // branches leave its contents as they were.
                            adapter.refresh();
                            return;
                        }
                    } else {
                        if (header.getVisibility() == View.GONE) {
                            header.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        };
    }

    /**
     * Every row's VideoPostView gets this callback, so starting a player in one row stops and
     * detaches the one started earlier in any row.
     */
    final VideoPostView.PlayerCallback videoListener = new VideoPostView.PlayerCallback() {
            @Override
            public void onPlayerCreated(KmkExoVideoView newPlayer) {

                // Stop and remove previous player
                if(playerRef != null){
                    KmkExoVideoView player = playerRef.get();
                    if(player != null){
                        player.stop();
                        // Its listeners are cleared before the view is removed, so the old player
                        // no longer calls back into the row that created it.
                        player.setFullscreenClickListener(null);
                        player.setVideoEventsListener(null);
                        if (player.getParent() != null) {
                            ((FrameLayout)player.getParent()).removeView(player);
                        }
                        playerRef.clear();
                    }
                }
                // Keep new player in case we need to destroy it.
                playerRef = new WeakReference<KmkExoVideoView>(newPlayer);
            }
        };

    /**
     * Null until videoListener first runs.
     */
    public WeakReference<KmkExoVideoView> playerRef;



    /**
     * Set textView to text only if text is changed; hide it if text is empty.
     */
    static void setTextOrHide(TextView textView, String text) {
        // On empty text the view is hidden and its old text is left in place.
        if (StringUtils.isEmpty(text)) {
            textView.setVisibility(View.GONE);
        } else {
            // Set text only if text is changed
            if (!textView.getText().equals(text)) {
                textView.setVisibility(View.VISIBLE);
                textView.setText(text, TextView.BufferType.SPANNABLE);
            }
        }
    }

    static TextView findTextView(View convertView, int id) {
        return ((TextView) convertView.findViewById(id));
    }



    /**
     * Filled once per inflated row by ChannelPostsListAdapter.newView and stored on the row under
     * the view_holder tag id, so bindView can reach the child views without looking them up again.
     */
    static final class ChannelPostViewHolder {
        ObservingImageView avatar;
        TextView name;
        ImageView verifiedBadge;
        ImageView joinButton;
        TextView description;
        ObservingImageView image;
        TextView title;
        TextView body;
        Button ctaButton;
        TextView timestamp;
        TextView commentsCount;
        TextView hypesCount;
        VideoPostView videoView;

        ImageButton commentsImage;
        LikeableImageView hypesImage;
    }
}

/*
 * Turns a list of FeedItem entries into the rows of a ListView feed: channel posts, contact and
 * group updates, a block of three featured channels, server-sponsored ads, and native or banner
 * ads from the Google Mobile Ads, Facebook and InMobi libraries. newView inflates one layout per
 * FeedItemType and stores a holder as the row's tag; bindView passes the item to bindItem, which
 * casts that tag back and fills it, so the layout, holder class and tag key chosen for a type must
 * agree in both methods. State shared across rows lives in maps kept by the adapter: expand flags
 * per item id, image loads per view or ad id, and the newest avatar update per contact. resume and
 * pause add and remove a listener that clears the flag blocking a second batch refresh of channel
 * posts, and clearCaches cancels loads and empties the view pools.
 */
package com.welbetia.ui.adapters;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.AppModels;
import com.zennonix.app.R;
import com.welbetia.ads.AdConfigs;
import com.welbetia.ads.AdItem;
import com.welbetia.ads.AdMediaViewPool;
import com.welbetia.ads.AdsModel;
import com.welbetia.ads.FacebookNativeAd;
import com.welbetia.ads.ImageHolder;
import com.welbetia.ads.ImageHolderLoadTask;
import com.welbetia.ads.SponsoredAd;
import com.welbetia.ads.AdRequestBuilder;
import com.welbetia.analytics.BBMEvent;
import com.welbetia.analytics.AnalyticsTracker;
import com.welbetia.async.BackgroundTask;
import com.welbetia.async.MutableValue;
import com.welbetia.async.Result;
import com.welbetia.async.TaskException;
import com.welbetia.async.TaskRunner;
import com.welbetia.bali.ui.feed.ChannelMenuItem;
import com.welbetia.bali.ui.feed.ClientAdMenuItem;
import com.welbetia.bali.ui.feed.ContactFeedItem;
import com.welbetia.bali.ui.feed.FeaturedChannelsFeedItem;
import com.welbetia.bali.ui.feed.FeedItem;
import com.welbetia.bali.ui.feed.FeedItemType;
import com.welbetia.bali.ui.feeds.FeedViewHelper;
import com.welbetia.bali.ui.feed.GroupFeedItem;
import com.welbetia.bali.ui.feed.SponsoredAdItem;
import com.welbetia.bali.ui.main.customControls.LikeableButton;
import com.welbetia.bali.ui.main.customControls.LikeableImageView;
import com.welbetia.bali.ui.scroll.BannerViewabilityTimer;
import com.welbetia.bali.ui.scroll.ScrollTracker;
import com.welbetia.network.ConfigEntries.Defaults;
import com.welbetia.feeds.FeedsRequests;
import com.welbetia.calendar.Group;
import com.welbetia.calendar.Appointment;
import com.welbetia.calendar.CommentData;
import com.welbetia.calendar.GroupConversation;
import com.welbetia.calendar.GroupComment;
import com.welbetia.calendar.GroupUpdate;
import com.welbetia.nativeservice.ServiceMessage;
import com.welbetia.nativeservice.EventListener;
import com.welbetia.model.AvatarContent;
import com.welbetia.model.AvatarHelper;
import com.welbetia.model.Channel;
import com.welbetia.model.ChannelPost;
import com.welbetia.model.Contact2;
import com.welbetia.model.ModelMessages;
import com.welbetia.model.SharedPhoto;
import com.welbetia.conversation.format.MessageFormatter;
import com.welbetia.ui.BaseListAdapter;
import com.welbetia.ui.MemberListAdapter;
import com.welbetia.ui.InlineImageTextView;
import com.welbetia.ui.LinkifyTextView;
import com.welbetia.ui.ObservingImageView;
import com.welbetia.ui.activities.MainActivity;
import com.welbetia.ui.views.VideoPostView;
import com.welbetia.util.AdLoadResult;
import com.welbetia.util.AdSetting;
import com.welbetia.util.AdWebView;
import com.welbetia.util.AdWebViewPool;
import com.welbetia.util.AdWebViewReadyCallback;
import com.welbetia.util.AdWebViewVideoCallback;
import com.welbetia.util.CachedImage;
import com.welbetia.util.CachedImageFactory;
import com.welbetia.util.ChannelUtils;
import com.welbetia.util.FileUtils;
import com.welbetia.util.HttpFetcher;
import com.welbetia.util.InMobiBannerAd;
import com.welbetia.util.InMobiNativeAd;
import com.welbetia.util.InMobiStrandAd;
import com.welbetia.util.LinkifyUtils;
import com.welbetia.util.ObservableValue;
import com.welbetia.util.PassphraseUtil;
import com.welbetia.util.StringUtils;
import com.welbetia.util.ThreadPools;
import com.welbetia.util.TimeFormatter;
import com.welbetia.util.TriState;
import com.welbetia.util.UiUtils;
import com.welbetia.util.image.AvatarLoader;
import com.welbetia.util.image.ImageFetcher;
import com.welbetia.util.image.ImageUtil;
import com.welbetia.util.image.ThumbnailCache;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.google.common.collect.MapMaker;
import com.inmobi.ads.InMobiBanner;
import com.inmobi.ads.InMobiNative;
import com.inmobi.ads.InMobiNativeStrand;
import com.jalsafen.videoplayer.KmkExoVideoView;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter that renders the items of the updates feed.
 */
public class UpdatesAdapter extends BaseListAdapter {
    /**
     * Used as the context for inflating, resources and starting activities. The constructor and
     * the Facebook bind cast it to MainActivity, so any other Activity fails with a
     * ClassCastException as soon as the adapter is built.
     */
    final Activity activity;
    /**
     * Supplies the top and bottom screen offsets that the video-ad screen monitor in
     * attachAdWebView and each BannerViewabilityTimer compare against a row's on-screen location.
     */
    private final ScrollTracker screenBounds;
    private final AppModels appComponent = Alaska.getAppModels();
    // Expand state of each item, keyed by the item key, so that the state survives view recycling
    private final Map<String, Boolean> expandedStates = new HashMap<>();
    /**
     * Maps a contact uri to the timestamp of the newest avatar update recorded by
     * recordAvatarUpdate. The CONTACT bind hides the image of any avatar update older than the
     * stored value, so only the latest avatar of a contact is shown.
     */
    private final HashMap<String, Long> avatarUpdateTimes = new HashMap<>();
    /**
     * Handed unchanged to every BannerViewabilityTimer created for a sponsored ad; the adapter
     * itself never reads or writes it.
     */
    private final MutableValue<Boolean> viewTrigger;
    /**
     * Loads channel avatars and featured-channel images, and provides the display options used
     * when loading channel post images.
     */
    private final AvatarLoader imageLoader;
    /**
     * The same cache is given to imageFetcher in the constructor and read directly by bindAdImage,
     * so a sponsored image decoded by either path is found by the other under its file location.
     */
    private final ThumbnailCache memoryCache;
    final AnalyticsTracker eventTracker;
    /**
     * Lends the AdWebView instances that show the HTML of sponsored ads; attachAdWebView falls
     * back to a progress bar when it returns null.
     */
    private final AdWebViewPool adWebViewPool;
    /**
     * Built in the constructor for this adapter alone, with fade-in off, the shared memory cache
     * and an HTTP fetcher; it loads sponsored avatars and every AdMob, Facebook and InMobi image.
     */
    public final ImageFetcher imageFetcher;
    /**
     * Held weakly so the adapter does not keep the checker alive. Every read checks for a cleared
     * reference: the Rendered record of an ad needs a live, visible checker, while the Viewed
     * timer and the video monitor treat a missing checker as visible.
     */
    private WeakReference<VisibilityChecker> visibilityChecker;
    /**
     * Links each channel body image view to the CachedImage request loading into it. Keys and
     * values are weak, so an entry disappears once the view or request is collected; bindItem
     * reads it to cancel a request left from another post on a recycled view.
     */
    public final Map<ObservingImageView, CachedImage> imageRequests = new MapMaker().weakKeys().weakValues().concurrencyLevel(4).makeMap();
    public AdMediaViewPool mediaViewPool;
    /**
     * One ImageHolder per sponsored ad id, held weakly, so rows that show the same ad share one
     * load and clearCaches can cancel every pending load.
     */
    public final Map<String, ImageHolder> adImageHolders = new MapMaker().weakValues().concurrencyLevel(4).makeMap();
    /**
     * Collects, per channel uri, the ids of unread posts from subscribed channels as their rows
     * bind. An id is appended on every bind, so a post bound twice is listed twice.
     */
    public HashMap<String, ArrayList<String>> postIdsByChannel = new HashMap<>(32);
    /**
     * The only video player kept alive; videoViewListener stops and detaches the previous one
     * whenever a new player is created, and stopVideo stops the one referenced here.
     */
    private WeakReference<KmkExoVideoView> currentVideoView;
    /**
     * True from the moment a batch refresh of channel posts is sent until
     * channelListChangeListener sees the matching listChange event; while it is set no other batch
     * is sent, whatever rows bind.
     */
    private boolean loadingChannelPosts;
    /**
     * Given to every VideoPostView bind so that each newly created player reports itself here and
     * replaces the previous one.
     */
    private final VideoPostView.PlayerCallback videoViewListener;

    public UpdatesAdapter(Result<List<FeedItem>> result, Activity activity, AvatarLoader imageLoader,
            ThumbnailCache memoryCache, AdWebViewPool adWebViewPool, MutableValue<Boolean> viewTrigger, ScrollTracker screenBounds,
            VisibilityChecker visibilityChecker, AnalyticsTracker tracker) {
        // The base adapter receives the item list result; getItems, getItem and getCount used
        // below all read from it.
        super(result);
        this.activity = activity;
        this.visibilityChecker = new WeakReference<>(visibilityChecker);
        this.imageLoader = imageLoader;
        this.viewTrigger = viewTrigger;
        this.screenBounds = screenBounds;
        this.memoryCache = memoryCache;
        this.adWebViewPool = adWebViewPool;
        // The fetcher is created before its options are set, and the memory cache is shared so
        // images loaded here and by bindAdImage reuse each other's entries.
        this.imageFetcher = new ImageFetcher(this.activity);
        this.eventTracker = tracker;
        this.imageFetcher.fadeIn = false;
        this.imageFetcher.setMemoryCache(memoryCache);
        // The second argument is the activity cast to MainActivity, which is why this adapter may
        // only be built from a MainActivity.
        this.imageFetcher.setFetcher(new HttpFetcher(this.activity, (MainActivity) this.activity, true, 60 * 60, HttpFetcher.Priority.MEDIUM));
        //Add the default avatar drawable
        Drawable logo = Alaska.getMainModel().defaults.getDefaultAvatar();
        // The default avatar is cast to BitmapDrawable, so it must be one; when the model has none
        // the fetcher keeps its own default bitmap.
        if (logo != null) {
            this.imageFetcher.defaultBitmap = ((BitmapDrawable) logo).getBitmap();
        }
        this.mediaViewPool = new AdMediaViewPool(this.activity);

        //Init video listener
        videoViewListener = new VideoPostView.PlayerCallback() {
            @Override
            public final void onPlayerCreated(KmkExoVideoView videoView) {
                if (currentVideoView != null) {
                    KmkExoVideoView oldVideoView = currentVideoView.get();
                    if (oldVideoView != null) {
                        oldVideoView.stop();
                        oldVideoView.setFullscreenClickListener(null);
                        oldVideoView.setVideoEventsListener(null);
                        // The player's parent is cast to FrameLayout, so players are only ever
                        // placed inside a FrameLayout; a detached player is left as it is.
                        if (oldVideoView.getParent() != null) {
                            ((FrameLayout) oldVideoView.getParent()).removeView(oldVideoView);
                        }
                        currentVideoView.clear();
                    }
                }
                currentVideoView = new WeakReference<>(videoView);
            }
        };
    }

    /**
     * One of the three cards of the featured-channels block. The click listeners made in newView
     * read channelUri at click time, so the card opens whatever channel its last bind set.
     */
    static final class ChannelCardHolder {
        public View rootView; // root card
        public ObservingImageView channelImage; // thumbnail
        public ImageView playImage; // play
        public TextView channelName; // title
        public ImageView verifiedImage; // verified
        public String channelUri; // channel uri
        /**
         * The parent of channelName, looked up in newView rather than by id.
         */
        public View details; // the name and verified mark under the picture
    }

    /**
     * Holder for the FEATUREDCHANNEL row: a header plus one large and two small cards laid out
     * side by side.
     */
    static final class FeaturedChannelsHolder {
        public ObservingImageView avatarImage;
        public InlineImageTextView titleText;
        public TextView subtitleText;
        public TextView dateText;
        public final ChannelCardHolder bigChannelCard = new ChannelCardHolder();
        public final ChannelCardHolder smallTopCard = new ChannelCardHolder();
        public final ChannelCardHolder smallBottomCard = new ChannelCardHolder();
    }

    /**
     * Base of holder definition for feed item
     */
    private static class BaseFeedHolder {
        /**
         * Holds the header and body views shared by the channel, contact and group layouts;
         * bindFeedHolder fills every field except postId.
         */
        public ObservingImageView titleAvatar;
        // header
        public InlineImageTextView titleName;
        public TextView titleSubtitle;
        public TextView titleDate;
        // body
        public LinkifyTextView bodyTitle;
        public LinkifyTextView bodyMessage;
        public LinkifyTextView preBodyText;
        public LinkifyTextView quoteText;
        public ObservingImageView bodyImage;
        public View pendingLayout;
        /**
         * For channel rows, the id of the bound post. For contact rows it holds the image id of
         * the last bound update, so the image is not loaded again when the same update binds
         * again.
         */
        public String postId;
    }

    /**
     * Used for both CONTACT and GROUP rows, which share one layout.
     */
    private static final class ContactHolder extends BaseFeedHolder {
        public LinearLayout likeCommentBar;
        public View likeLayout;
        public LikeableImageView likeIcon;
        public TextView likeText;
        public ImageButton commentsButton;
    }

    /**
     * Public so that clearVisibleVideoPostUris can reach its video view from a row's plain tag.
     */
    public static final class ChannelPostHolder extends BaseFeedHolder {
        public Button ctaButton;
        /**
         * The request loading the post image; it is also kept in imageRequests under the body
         * image view.
         */
        public CachedImage imageRequest;
        /**
         * Releases videoPostView when stopped; the comments and chat buttons and every non-video
         * bind call it.
         */
        public TaskRunner videoController;
        public String channelUri;
        public String channelId;
        public LikeableButton likeButton;
        public Button commentsButton;
        public Button shareButton;
        public Button chatButton;
        /**
         * The like state shown on the button; a click flips it at once before the model is told.
         */
        public boolean liked;
        public TextView statsText; //This field is only used for large channel item.
        /**
         * The link of the post's call to action, opened by the CTA button.
         */
        public String extraInfo;
        /**
         * True when the post has a call to action; such posts always show their image expanded and
         * show the CTA button.
         */
        public boolean hasFooter;
        public VideoPostView videoPostView;
    }

    /**
     * Holder for AdMob native content ads; the NativeContentAdView receives the asset views at
     * bind time.
     */
    private static final class AdMobContentHolder {
        public AdItem ad;
        public NativeContentAdView adView;
        public ObservingImageView coverImage;
        public ObservingImageView avatarImage;
        public TextView nameText;
        public TextView typeText;
        public TextView titleText;
        public TextView bodyText;
        public Button actionButton;
        public ProgressBar progressBar;
    }

    /**
     * Holder for AdMob app install ads, filled the same way as the content holder but with the
     * headline in nameText.
     */
    private static final class AdMobInstallHolder {
        public AdItem ad;
        public NativeAppInstallAdView adView;
        public ObservingImageView coverImage;
        public ObservingImageView avatarImage;
        public TextView nameText;
        public TextView typeText;
        public TextView titleText;
        public TextView bodyText;
        public Button actionButton;
        public ProgressBar progressBar;
    }

    /**
     * The inflated row itself is the CardView; strandView is the view most recently returned by
     * the strand and is replaced on each new ad.
     */
    private static final class InMobiStrandHolder {
        public AdItem ad;
        public CardView cardView;
        public View strandView;
    }

    /**
     * Holder for InMobi native stream ads, filled by bindInMobiNative.
     */
    private static final class InMobiNativeHolder {
        public AdItem ad;
        public ObservingImageView avatarImage;
        public ObservingImageView coverImage;
        public TextView nameText;
        public TextView typeText;
        public TextView titleText;
        public TextView bodyText;
        public Button actionButton;
        public ProgressBar progressBar;
    }

    /**
     * mediaLayout takes a pooled Facebook MediaView when video is shown; coverImage is used
     * otherwise.
     */
    private static final class FacebookAdHolder {
        public AdItem ad;
        public ObservingImageView avatarImage;
        public ObservingImageView coverImage;
        public LinearLayout mediaLayout;
        public TextView nameText;
        public TextView typeText;
        public TextView titleText;
        public TextView bodyText;
        public Button actionButton;
    }

    /**
     * Holds the ad currently in the banner root, so a bind of the same ad keeps the banner as it
     * is.
     */
    private static final class InMobiBannerHolder {
        public AdItem ad;
        public TextView typeText;
    }

    private static final class AdMobBannerHolder {
        public AdItem ad;
        public TextView typeText;
    }

    /**
     * This holder stores required for the view components for the sponsored ads.
     */
    public static final class SponsoredAdHolder {
        /**
         * Task that records a Viewed action for a Channel-subtype ad; any previous task is stopped
         * and replaced on each bind, and the task clears the field after recording.
         */
        public BackgroundTask viewTimer;
        public ObservingImageView coverImage;
        public ObservingImageView avatarImage;
        public TextView nameText;
        public TextView typeText;
        public TextView titleText;
        public TextView bodyText;
        public Button actionButton;
        public RelativeLayout webContainer; //Contains the webview
        public SponsoredAd ad;
        public ProgressBar progressBar;
        public ImageHolder imageHolder;
        /**
         * The list position reported with every tracking record and handed to the web view pool
         * and the viewability timer.
         */
        public int position;
        /**
         * Created once per bound ad when viewability tracking applies; stopped and cleared when
         * the row shows another ad or a non-viewability ad.
         */
        public BannerViewabilityTimer viewController;
    }

    /**
     * The base adapter keys items by their FeedItem id.
     */
    @Override
    protected final Object getItemKey(Object data) {
        return ((FeedItem) data).getId();
    }

    /**
     * Every bind goes through bindItem; the cast fails for anything that is not a FeedItem.
     */
    @Override
    protected final void bindView(View view, Object data) throws TaskException {
        FeedItem item = (FeedItem) data;
        bindItem(view, item);
    }

    /**
     * With one view type per enum constant, the ListView only hands a recycled row to an item of
     * the same type, so each holder cast in bindItem meets the holder that newView built for that
     * type.
     */
    @Override
    public int getViewTypeCount() {
        // Return the number of elements in the enum.
        return FeedItemType.values().length;
    }

    /**
     * The ordinal is always below getViewTypeCount, since both come from the same enum.
     */
    @Override
    public int getItemViewType(int position) {
        FeedItem item = (FeedItem) getItem(position);
        return item.type.ordinal();
    }

    /**
     * Inflates the layout for the item's type and wires listeners that read the holder at click
     * time; content that depends on the item is left to bindItem. Types not listed fall to the
     * default branch and get back the view that was passed in, which may be null.
     */
    @Override
    public final View newView(int position, View view, ViewGroup parent) {
        View convertView;
        int type = getItemViewType(position);
        // The view type is mapped back to the enum by ordinal, matching getItemViewType.
        switch (FeedItemType.values()[type]) {
        case AD: {
            convertView = LayoutInflater.from(activity).inflate(R.layout.feeds_list_item_ads, parent, false);
            // Sponsored ad rows use the plain view tag for their holder.
            final SponsoredAdHolder sponsoredAdHolder = new SponsoredAdHolder();
            final Activity adActivity = activity;
            // The position is set when the view is inflated; bindItem updates it to the list
            // position of whichever ad feed item the view later shows.
            sponsoredAdHolder.position = position;

            sponsoredAdHolder.coverImage = (ObservingImageView) convertView.findViewById(R.id.update_sponsored_post_photo);
            sponsoredAdHolder.coverImage.setLimitedLengthAnimation(false);
            sponsoredAdHolder.coverImage.setAnimationAllowed(true);
            sponsoredAdHolder.bodyText = (TextView) convertView.findViewById(R.id.update_sponsoredpost_body);
            sponsoredAdHolder.nameText = (TextView) convertView.findViewById(R.id.update_sponsoredpost_name);
            sponsoredAdHolder.typeText = (TextView) convertView.findViewById(R.id.update_sponsored_type);
            sponsoredAdHolder.titleText = (TextView) convertView.findViewById(R.id.update_sponsoredpost_title);
            sponsoredAdHolder.avatarImage = (ObservingImageView) convertView.findViewById(R.id.update_sponsoredpost_avatar);
            sponsoredAdHolder.actionButton = (Button) convertView.findViewById(R.id.update_sponsoredpost_callinaction);
            sponsoredAdHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBarForWebView);
            sponsoredAdHolder.progressBar.setVisibility(View.GONE);
            sponsoredAdHolder.webContainer = (RelativeLayout) convertView.findViewById(R.id.update_sponsoredpost_base_listitem);
            // The click reads holder.ad at click time, so a recycled row always acts on the ad it
            // shows now; without a bound ad the click is only logged.
            sponsoredAdHolder.actionButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    SponsoredAd ad = sponsoredAdHolder.ad;
                    if (ad != null) {
                        Alaska.getAdsModel().handleAdClick(adActivity, ad);
                    } else {
                        AppLogger.logError("Failed to handle ad click due to the ad is null, this should not happen");
                    }
                }
            });
            convertView.setTag(sponsoredAdHolder);
            break;
        }
        case CHANNEL: {
            // The holder is stored under R.id.tag_view_holder, which bindItem reads;
            // bindFeedHolder also stores it as the plain tag, which clearVisibleVideoPostUris
            // relies on.
            convertView = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.feeds_list_item_channel_posts,
                    parent, false);

            // holder definition
            final ChannelPostHolder holder = new ChannelPostHolder();

            // header
            bindFeedHolder(convertView, holder);

            // the button
            holder.ctaButton = (Button) convertView.findViewById(R.id.feeds_list_item_channel_cta_button);

            holder.likeButton = (LikeableButton) convertView.findViewById(R.id.list_item_channel_hypes_button);
            holder.commentsButton = (Button) convertView.findViewById(R.id.list_item_channel_comments_button);
            holder.shareButton = (Button) convertView.findViewById(R.id.list_item_channel_share_button);
            holder.chatButton = (Button) convertView.findViewById(R.id.list_item_channel_chat_button);
            holder.statsText = (TextView) convertView.findViewById(R.id.feeds_list_item_channel_states);

            holder.videoPostView = (VideoPostView) convertView.findViewById(R.id.video_post_view);
            convertView.setTag(R.id.tag_view_holder, holder);

            // Stops the video before opening the post with its comments flag set to true;
            // setupImageClick opens posts with false.
            final OnClickListener commentsClickListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // videoController is assigned further down but before any click can arrive, so
                    // it is set when this runs.
                    holder.videoController.stop();
                    ChannelUtils.openChannelPost(activity, holder.postId, holder.channelUri, true);
                }
            };

            // Flips the like locally and shows it before the model call, so the button reacts at
            // once; the next bind resets it from the post's stored liked value.
            final OnClickListener likeClickListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.liked = !holder.liked;
                    holder.likeButton.setLiked(holder.liked);
                    Alaska.getMainModel().setPostLiked(holder.channelUri, holder.postId, holder.liked);
                }
            };

            // A post without a channel uri cannot be shared; the click is logged and ignored.
            final OnClickListener shareClickListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (StringUtils.isBlank(holder.channelUri)) {
                        AppLogger.logInfo("Share clicked for a post without a channel uri");
                        return;
                    }
                    ChannelUtils.sharePost(activity, holder.channelUri, holder.postId);
                }
            };

            // Opens extraInfo, the CTA link stored at bind, with ACTION_VIEW; when no app handles
            // the link the error is logged and nothing else happens.
            final OnClickListener ctaClickListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(holder.extraInfo));
                    try {
                        activity.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        AppLogger.logError("Failed to find target activity, e: %s", e.getMessage());
                    }
                }
            };
            // Stopping this runner releases the video view; it is the single stop path used by the
            // buttons and by bindItem.
            final TaskRunner videoController = new TaskRunner() {
                @Override
                public void stop() {
                    holder.videoPostView.release();
                }
            };
            holder.videoController = videoController;
            // The chat button only stops the video.
            final OnClickListener chatClickListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    videoController.stop();
                }
            };

            holder.likeButton.setOnClickListener(likeClickListener);
            holder.commentsButton.setOnClickListener(commentsClickListener);
            holder.shareButton.setOnClickListener(shareClickListener);
            holder.ctaButton.setOnClickListener(ctaClickListener);
            holder.chatButton.setOnClickListener(chatClickListener);

            break;
        }
        // The banner itself is placed in the root view during bindItem; only the type label is
        // looked up here.
        case ADMOB_BANNER: {
            convertView = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.feeds_list_item_ads_banner,
                    parent, false);
            AdMobBannerHolder admobHolder = new AdMobBannerHolder();
            convertView.setTag(admobHolder);
            admobHolder.typeText = (TextView) convertView.findViewById(R.id.update_sponsored_type);
            break;
        }
        // The ad at this position is attached to the NativeContentAdView as soon as it is
        // inflated; bindItem attaches the bound ad again after setting every asset view.
        case ADMOB_NATIVE_CONTENT: {
            convertView = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.feeds_list_item_ads_native_content,
                    parent, false);
            AdMobContentHolder holder = new AdMobContentHolder();
            AdItem ad = ((ClientAdMenuItem) getItem(position)).clientAd;
            holder.adView = (NativeContentAdView) convertView.findViewById(R.id.ad_mob_native_content_ad_view);
            holder.nameText = (TextView) convertView.findViewById(R.id.update_sponsoredpost_name);
            holder.typeText = (TextView) convertView.findViewById(R.id.update_sponsored_type);
            holder.avatarImage = (ObservingImageView) convertView.findViewById(R.id.update_sponsoredpost_avatar);
            holder.coverImage = (ObservingImageView) convertView.findViewById(R.id.update_sponsored_post_photo);
            holder.coverImage.setLimitedLengthAnimation(false);
            holder.coverImage.setAnimationAllowed(true);
            holder.adView.setImageView(holder.coverImage);
            holder.titleText = (TextView) convertView.findViewById(R.id.update_sponsoredpost_title);
            holder.bodyText = (TextView) convertView.findViewById(R.id.update_sponsoredpost_body);
            holder.actionButton = (Button) convertView.findViewById(R.id.update_sponsoredpost_callinaction);
            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBarForWebView);
            holder.progressBar.setVisibility(View.GONE);

            // A failure to attach the native ad is logged and tracked but does not stop inflation,
            // so the row still appears.
            try {
                holder.adView.setNativeAd((NativeContentAd) ad.payload);
            } catch (Exception e) {
                AppLogger.logError("AdMobNativeContent: " + e.getMessage());
                if (Alaska.getEventTracker() != null) {
                    Alaska.getEventTracker().trackEvent(Defaults.BBMCH14913.toString());
                }
            }
            convertView.setTag(holder);
            break;
        }
        // Built like the content ad row, except that the title view starts hidden because app
        // install ads show their headline in nameText.
        case ADMOB_NATIVE_APP_INSTALL: {
            convertView = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.feeds_list_item_ads_native_app_install,
                    parent, false);
            AdMobInstallHolder holder = new AdMobInstallHolder();
            AdItem ad = ((ClientAdMenuItem) getItem(position)).clientAd;
            holder.adView = (NativeAppInstallAdView) convertView.findViewById(R.id.ad_native_app_install_ad_view);
            holder.nameText = (TextView) convertView.findViewById(R.id.update_sponsoredpost_name);
            holder.typeText = (TextView) convertView.findViewById(R.id.update_sponsored_type);
            holder.avatarImage = (ObservingImageView) convertView.findViewById(R.id.update_sponsoredpost_avatar);
            holder.titleText = (TextView) convertView.findViewById(R.id.update_sponsoredpost_title);
            holder.titleText.setVisibility(View.GONE);
            holder.coverImage = (ObservingImageView) convertView.findViewById(R.id.update_sponsored_post_photo);
            holder.coverImage.setLimitedLengthAnimation(false);
            holder.coverImage.setAnimationAllowed(true);
            holder.bodyText = (TextView) convertView.findViewById(R.id.update_sponsoredpost_body);
            holder.actionButton = (Button) convertView.findViewById(R.id.update_sponsoredpost_callinaction);
            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBarForWebView);
            holder.progressBar.setVisibility(View.GONE);

            try {
                holder.adView.setNativeAd((NativeAppInstallAd) ad.payload);
            } catch (Exception e) {
                AppLogger.logError("AdMobNativeAppInstall: " + e.getMessage());
                if (Alaska.getEventTracker() != null) {
                    Alaska.getEventTracker().trackEvent(Defaults.BBMCH14913.toString());
                }
            }
            convertView.setTag(holder);
            break;
        }
        // The cover image starts hidden; bindItem decides between it and a pooled MediaView.
        case FACEBOOK_NATIVE_AD: {
            convertView = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.feeds_list_item_ads_facebook_native_ad,
                    parent, false);
            FacebookAdHolder facebookAdHolder = new FacebookAdHolder();
            AdItem ad = ((ClientAdMenuItem) getItem(position)).clientAd;
            facebookAdHolder.nameText = (TextView) convertView.findViewById(R.id.update_sponsoredpost_name);
            facebookAdHolder.typeText = (TextView) convertView.findViewById(R.id.update_sponsored_type);
            facebookAdHolder.avatarImage = (ObservingImageView) convertView.findViewById(R.id.update_sponsoredpost_avatar);
            facebookAdHolder.coverImage = (ObservingImageView) convertView.findViewById(R.id.update_sponsored_post_photo);
            //Hide the image and replace with media view
            facebookAdHolder.coverImage.setVisibility(View.GONE);
            facebookAdHolder.mediaLayout = (LinearLayout) convertView.findViewById(R.id.update_native_ad_mediaview_layout);
            facebookAdHolder.mediaLayout.removeAllViews();
            facebookAdHolder.titleText = (TextView) convertView.findViewById(R.id.update_sponsoredpost_title);
            facebookAdHolder.bodyText = (TextView) convertView.findViewById(R.id.update_sponsoredpost_body);
            facebookAdHolder.actionButton = (Button) convertView.findViewById(R.id.update_sponsoredpost_callinaction);

            // The payload is cast to the Facebook NativeAd without a check, unlike in bindItem,
            // and the AdChoices view is built for the ad at the inflated position.
            final com.facebook.ads.NativeAd nativeAd = (com.facebook.ads.NativeAd) ad.payload;

            LinearLayout adChoicesContainer = (LinearLayout) convertView.findViewById(R.id.feeds_list_item_ad_facebook_adchoices);
            // render an AdChoices component
            adChoicesContainer.removeAllViews();
            adChoicesContainer.addView(new com.facebook.ads.AdChoicesView(activity, nativeAd));

            convertView.setTag(facebookAdHolder);
            break;
        }
        // The click listener captures the ad at the inflated position and reads its payload at
        // click time; it only reports a click when the payload and its inner native ad both exist.
        case INMOBI_NATIVE_STREAM: {
            convertView = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.feeds_list_item_ads_native_inmobi,
                    parent, false);
            InMobiNativeHolder inmobiHolder = new InMobiNativeHolder();
            final AdItem inMobiAd = ((ClientAdMenuItem) getItem(position)).clientAd;
            inmobiHolder.nameText = (TextView) convertView.findViewById(R.id.update_sponsoredpost_name);
            inmobiHolder.typeText = (TextView) convertView.findViewById(R.id.update_sponsored_type);
            inmobiHolder.avatarImage = (ObservingImageView) convertView.findViewById(R.id.update_sponsoredpost_avatar);
            inmobiHolder.coverImage = (ObservingImageView) convertView.findViewById(R.id.update_sponsored_post_photo);
            inmobiHolder.coverImage.setLimitedLengthAnimation(false);
            inmobiHolder.coverImage.setAnimationAllowed(true);
            inmobiHolder.titleText = (TextView) convertView.findViewById(R.id.update_sponsoredpost_title);
            inmobiHolder.bodyText = (TextView) convertView.findViewById(R.id.update_sponsoredpost_body);
            inmobiHolder.actionButton = (Button) convertView.findViewById(R.id.update_sponsoredpost_callinaction);
            inmobiHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBarForWebView);
            inmobiHolder.progressBar.setVisibility(View.GONE);

            final OnClickListener clickListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    InMobiNativeAd inmobiNativeAd = (InMobiNativeAd) inMobiAd.payload;
                    if (inmobiNativeAd != null && inmobiNativeAd.nativeAd != null) {
                        AppLogger.logDebug("Click on InMobi Ad, CTA: %s", inmobiNativeAd.cta);
                        inmobiNativeAd.nativeAd.reportAdClickAndOpenLandingPage(null);
                    } else {
                        AppLogger.logDebug("Click on InMobi Ad, the native ad is missing, ignored");
                    }
                }
            };

            inmobiHolder.actionButton.setOnClickListener(clickListener);
            // Both the button and the whole row report the click.
            convertView.setOnClickListener(clickListener);

            convertView.setTag(inmobiHolder);
            break;
        }
        case INMOBI_NATIVE_STRAND: {
            convertView = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.feeds_list_item_ads_native_strand_inmobi,
                    parent, false);
            InMobiStrandHolder inMobiStrandHolder = new InMobiStrandHolder();
            getItem(position);
            // The strand layout's root view is the CardView itself.
            inMobiStrandHolder.cardView = (CardView) convertView;

            convertView.setTag(inMobiStrandHolder);
            break;
        }
        case INMOBI_BANNER_AD: {
            convertView = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.feeds_list_item_ads_banner_inmobi,
                    parent, false);
            InMobiBannerHolder inMobiBannerHolder = new InMobiBannerHolder();
            convertView.setTag(inMobiBannerHolder);
            inMobiBannerHolder.typeText = (TextView) convertView.findViewById(R.id.update_sponsored_type);
            break;
        }
        // The header avatar and date are hidden or set in bindItem; here the three card holders
        // are filled and each card image gets a listener that opens the channel stored on its own
        // card.
        case FEATUREDCHANNEL: {
            convertView = LayoutInflater.from(activity).inflate(R.layout.feeds_list_item_featured_channels, parent,
                    false);
            final FeaturedChannelsHolder featuredChannelsHolder = new FeaturedChannelsHolder();
            Activity context = activity;

            featuredChannelsHolder.avatarImage = (ObservingImageView) convertView.findViewById(R.id.feeds_list_item_contacts_title_avatar);
            featuredChannelsHolder.titleText = (InlineImageTextView) convertView.findViewById(R.id.feeds_list_item_contacts_title_title);
            featuredChannelsHolder.subtitleText = (TextView) convertView.findViewById(R.id.feeds_list_item_contacts_title_subtitle);
            context.getResources().getColor(R.color.sponsored_ad_name_color);
            featuredChannelsHolder.dateText = (TextView) convertView.findViewById(R.id.feeds_list_item_contacts_title_date);
            featuredChannelsHolder.dateText.setVisibility(View.GONE);

            featuredChannelsHolder.bigChannelCard.rootView = convertView.findViewById(R.id.update_featureChannelItem_big_root);
            featuredChannelsHolder.bigChannelCard.channelImage = (ObservingImageView) convertView.findViewById(R.id.update_featureChannelItem_big_channel_image);
            featuredChannelsHolder.bigChannelCard.playImage = (ImageView) convertView.findViewById(R.id.update_featureChannelItem_big_play_image);
            featuredChannelsHolder.bigChannelCard.channelName = (TextView) convertView.findViewById(R.id.update_featureChannelItem_big_channel_name);
            featuredChannelsHolder.bigChannelCard.verifiedImage = (ImageView) convertView.findViewById(R.id.update_featureChannelItem_big_channel_show_verified);
            featuredChannelsHolder.bigChannelCard.details = (View) featuredChannelsHolder.bigChannelCard.channelName.getParent();

            featuredChannelsHolder.smallTopCard.rootView = convertView.findViewById(R.id.update_featureChannelItem_small_top);
            featuredChannelsHolder.smallTopCard.channelImage = (ObservingImageView) convertView.findViewById(R.id.update_featureChannelItem_small_top_channel_image);
            featuredChannelsHolder.smallTopCard.playImage = (ImageView) convertView.findViewById(R.id.update_featureChannelItem_small_top_play_image);
            featuredChannelsHolder.smallTopCard.channelName = (TextView) convertView.findViewById(R.id.update_featureChannelItem_small_top_channel_name);
            featuredChannelsHolder.smallTopCard.verifiedImage = (ImageView) convertView.findViewById(R.id.update_featureChannelItem_small_top_channel_show_verified);
            featuredChannelsHolder.smallTopCard.details = (View) featuredChannelsHolder.smallTopCard.channelName.getParent();

            featuredChannelsHolder.smallBottomCard.rootView = convertView.findViewById(R.id.update_featureChannelItem_small_bot);
            featuredChannelsHolder.smallBottomCard.channelImage = (ObservingImageView) convertView.findViewById(R.id.update_featureChannelItem_small_bot_channel_image);
            featuredChannelsHolder.smallBottomCard.playImage = (ImageView) convertView.findViewById(R.id.update_featureChannelItem_small_bot_play_image);
            featuredChannelsHolder.smallBottomCard.channelName = (TextView) convertView.findViewById(R.id.update_featureChannelItem_small_bot_channel_name);
            featuredChannelsHolder.smallBottomCard.verifiedImage = (ImageView) convertView.findViewById(R.id.update_featureChannelItem_small_bot_channel_show_verified);
            featuredChannelsHolder.smallBottomCard.details = (View) featuredChannelsHolder.smallBottomCard.channelName.getParent();

            convertView.setTag(featuredChannelsHolder);

            // The three listeners differ only in the card they read; a blank uri is logged instead
            // of opening a channel.
            OnClickListener bigCardClick = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    String channelUri = featuredChannelsHolder.bigChannelCard.channelUri;
                    if (!StringUtils.isBlank(channelUri)) {
                        ChannelUtils.openChannel(activity, channelUri);
                    } else {
                        AppLogger.logError("The channel uri is null when clicking the featured channel");
                    }
                }
            };

            OnClickListener smallTopClick = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    String channelUri = featuredChannelsHolder.smallTopCard.channelUri;
                    if (!StringUtils.isBlank(channelUri)) {
                        ChannelUtils.openChannel(activity, channelUri);
                    } else {
                        AppLogger.logError("The channel uri is null when clicking the featured channel");
                    }
                }
            };

            OnClickListener smallBottomClick = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    String channelUri = featuredChannelsHolder.smallBottomCard.channelUri;
                    if (!StringUtils.isBlank(channelUri)) {
                        ChannelUtils.openChannel(activity, channelUri);
                    } else {
                        AppLogger.logError("The channel uri is null when clicking the featured channel");
                    }
                }
            };

            // The image views are looked up again before the listeners are attached; they are the
            // same views stored above.
            featuredChannelsHolder.bigChannelCard.channelImage = (ObservingImageView) convertView.findViewById(R.id.update_featureChannelItem_big_channel_image);
            featuredChannelsHolder.bigChannelCard.channelImage.setOnClickListener(bigCardClick);

            featuredChannelsHolder.smallTopCard.channelImage = (ObservingImageView) convertView.findViewById(R.id.update_featureChannelItem_small_top_channel_image);

            featuredChannelsHolder.smallTopCard.channelImage.setOnClickListener(smallTopClick);

            featuredChannelsHolder.smallBottomCard.channelImage = (ObservingImageView) convertView
                    .findViewById(R.id.update_featureChannelItem_small_bot_channel_image);
            featuredChannelsHolder.smallBottomCard.channelImage.setOnClickListener(smallBottomClick);

            break;
        }
        // Contact and group updates share one layout and one holder type; bindItem branches on the
        // item type.
        case CONTACT:
        case GROUP: {
            convertView = LayoutInflater.from(activity).inflate(R.layout.feeds_list_item_contacts, parent, false);
            // holder definition
            ContactHolder contactHolder = new ContactHolder();
            // header
            bindFeedHolder(convertView, contactHolder);
            contactHolder.likeCommentBar = (LinearLayout) convertView.findViewById(R.id.feeds_list_like_comment_bar);
            contactHolder.likeLayout = convertView.findViewById(R.id.feeds_list_item_like_layout);
            contactHolder.likeIcon = (LikeableImageView) convertView.findViewById(R.id.feeds_list_item_like_button);
            contactHolder.likeText = (TextView) convertView.findViewById(R.id.feeds_list_item_like_text);
            contactHolder.commentsButton = (ImageButton) convertView.findViewById(R.id.feeds_list_item_comments_button);
            convertView.setTag(contactHolder);
            break;
        }
        // Any other type returns the passed view unchanged.
        default:
            convertView = view;
            break;
        }

        return convertView;
    }

    /**
     * The width and height are pixel values computed in bindItem, despite the parameter names.
     * They go into the root's layout params first, so the avatar is requested at the card size. A
     * null channel is logged and leaves the card as it was.
     */
    private static void bindFeatureChanelCard(ChannelCardHolder card, int widthDP, int heightDP, Channel channel,
            AvatarLoader loader) {
        if (channel == null) {
            AppLogger.logError("Channel can't be null");
            return;
        }
        card.channelUri = channel.uri;
        card.rootView.getLayoutParams().height = heightDP;
        card.rootView.getLayoutParams().width = widthDP;
        // The avatar is resized to the sizes just written into the layout params.
        loader.loadResizedAvatar(channel.avatarUrl, card.channelImage, card.rootView.getLayoutParams().width, card.rootView.getLayoutParams().height);
        card.verifiedImage.setVisibility(channel.verified ? View.VISIBLE : View.GONE);
        card.channelName.setText(channel.name);

        Alaska.getAppModels();
        // The play icon depends on the model's stored record for the uri, not on the channel
        // object passed in.
        if (Alaska.getMainModel().getChannel(channel.uri).hasVideo) {
            card.playImage.setVisibility(View.VISIBLE);
        } else {
            card.playImage.setVisibility(View.GONE);
        }
    }

    /**
     * Looks up the header and body views shared by the channel, contact and group layouts and
     * stores the holder as the plain tag.
     */
    private static void bindFeedHolder(View convertView, BaseFeedHolder holder) {
        // header
        holder.titleAvatar = (ObservingImageView) convertView.findViewById(R.id.feeds_list_item_contacts_title_avatar);
        holder.titleName = (InlineImageTextView) convertView.findViewById(R.id.feeds_list_item_contacts_title_title);
        holder.titleSubtitle = (TextView) convertView.findViewById(R.id.feeds_list_item_contacts_title_subtitle);
        holder.titleDate = (TextView) convertView.findViewById(R.id.feeds_list_item_contacts_title_date);
        // body
        holder.bodyImage = (ObservingImageView) convertView.findViewById(R.id.feeds_list_item_contacts_body_image);
        holder.pendingLayout = convertView.findViewById(R.id.feeds_list_item_pending_layout);
        holder.bodyTitle = (LinkifyTextView) convertView.findViewById(R.id.feeds_list_item_contacts_body_title);
        holder.bodyMessage = (LinkifyTextView) convertView.findViewById(R.id.feeds_list_item_contacts_body_message);
        holder.preBodyText = (LinkifyTextView) convertView.findViewById(R.id.feeds_list_item_contacts_pre_body_image_text);
        holder.quoteText = (LinkifyTextView) convertView.findViewById(R.id.feeds_list_item_quote_text);
        convertView.setTag(holder);
    }

    /**
     * Registered here and removed in pause, so the listener lives only while the adapter is
     * active.
     */
    @Override
    public final void resume() {
        // The listener is added after the base adapter resumes, so events that clear
        // loadingChannelPosts are only received while the adapter is active.
        super.resume();
        Alaska.getMainNativeModel().addListener(channelListChangeListener);
    }

    @Override
    public final void pause() {
        // Pausing also stops the current video player, so no video keeps playing while the feed is
        // paused.
        super.pause();
        Alaska.getMainNativeModel().removeListener(channelListChangeListener);
        stopVideo();
    }

    /**
     * Fills a row for one item, with a branch per FeedItemType. Each branch casts the row's tag to
     * the holder newView built for that type and resets every view it may have changed, because
     * rows are recycled between items of the same type.
     */
    private void bindItem(View convertView, FeedItem item) throws TaskException {
        switch (item.getType()) {
        case CHANNEL: {
            ChannelPost channelPost = ((ChannelMenuItem) item).getChannel();
            // Check and see whether this post should attempt to refresh
            if (!loadingChannelPosts && isRefreshDue(channelPost)) {
                loadingChannelPosts = true;
                // Scan the surrounding channel posts as well, so they get refreshed together with this one.
                ChannelMenuItem baseItem = (ChannelMenuItem) item;
                List<ChannelPost> postsToUpdate = new ArrayList<>();
                List<FeedItem> feedItems = getItems();
                // indexOf compares items; when the bound item is not found, no posts are collected
                // and an empty list is still sent below.
                int itemIndex = feedItems.indexOf(baseItem);
                if (itemIndex >= 0) {
                    postsToUpdate.add(baseItem.getChannel());
                    // Walk backwards and forwards from the item in view: at most 30 items are checked
                    // and at most 20 posts are collected.
                    int checkedCount = 0;
                    int indexHead = itemIndex;
                    int indexTail = itemIndex;
                    // Each pass steps one item towards the start and one towards the end. For an
                    // item at index 5 in a list of 12, the first pass checks indexes 4 and 6, the
                    // next 3 and 7; items that are not channel posts still count towards the 30
                    // checks.
                    while (checkedCount < 30 && postsToUpdate.size() < 20) {
                        if (indexTail > 0) {
                            indexTail--;
                            // If the current item in question is a channel type try to add it in.
                            if (feedItems.get(indexTail).getType() == FeedItemType.CHANNEL) {
                                ChannelPost post = ((ChannelMenuItem) feedItems.get(indexTail)).getChannel();
                                // Just see if the post is due for a refresh
                                if (isRefreshDue(post)) {
                                    postsToUpdate.add(post);
                                }
                            }
                            checkedCount++;
                        }
                        // getCount is compared instead of the list size, so both must agree on the
                        // number of items.
                        if (indexHead < getCount() - 1) {
                            indexHead++;
                            // If the current item in question is a channel type try to add it in.
                            if (feedItems.get(indexHead).getType() == FeedItemType.CHANNEL) {
                                ChannelPost post = ((ChannelMenuItem) feedItems.get(indexHead)).getChannel();
                                // Just see if the post is due for a refresh
                                if (isRefreshDue(post)) {
                                    postsToUpdate.add(post);
                                }
                            }
                            checkedCount++;
                        }

                        // Stops early when neither direction can move, for example for a
                        // single-item list, where both indexes start at the ends.
                        if (indexTail <= 0 && indexHead >= getCount() - 1) {
                            // both ends of the list have been reached
                            break;
                        }
                    }
                }
                // The refresh request is a list of channelUri and postId pairs built by
                // buildPostJson; the flag set above stays true until the model reports the list
                // change.
                Alaska.getMainModel().send(new ModelMessages.Outgoing.RefreshChannelPosts(buildPostJson(postsToUpdate)));
            }

            ChannelMenuItem channelFeedItem = (ChannelMenuItem) item;

            Context context = activity;
            HashMap<String, ArrayList<String>> postIdsByChannel = this.postIdsByChannel;
            Map<ObservingImageView, CachedImage> imageRequests = this.imageRequests;
            AvatarLoader imageLoader = this.imageLoader;
            // Channel rows keep their holder under R.id.tag_view_holder, set in newView.
            ChannelPostHolder holder = (ChannelPostHolder) convertView.getTag(R.id.tag_view_holder);

            ChannelPost channelPost2 = channelFeedItem.getChannel();

            holder.postId = channelPost2.id;

            // The channel comes from the model by the post's uri; its avatar, name and
            // subscription state fill the header and decide the unread tracking below.
            Channel channel = Alaska.getMainModel().getChannel(channelPost2.channelUri);

            // A channel without an avatar url shows the bundled default channel avatar.
            if (!StringUtils.isBlank(channel.avatarUrl)) {
                imageLoader.loadAvatar(channel.avatarUrl, holder.titleAvatar);
                holder.titleAvatar.setLimitedLengthAnimation(false);
            } else {
                holder.titleAvatar.setImageResource(R.drawable.default_avatar_channel);
            }

            holder.titleName.setText(channel.name);
            holder.titleSubtitle.setText(activity.getResources().getString(R.string.update_added_post));

            // The video view is released and hidden unless this is a video post that the view
            // already shows. Keeping a matching video view avoids restarting its player when the
            // same post binds again; clearVisibleVideoPostUris clears the post uri to force a
            // rebuild.
            boolean isVideoPost = ChannelUtils.isVideoPost(channelPost2.previewData);
            if (!isVideoPost || !TextUtils.equals(channelPost2.id, holder.videoPostView.getPostUri())) {
                holder.videoPostView.release();
                holder.videoPostView.hide();
            }

            if (!isVideoPost) {
                final ObservingImageView channelPostImage = holder.bodyImage;

                // check image existence
                final List<JSONObject> imageData = channelPost2.images;
                Channel channelModel = Alaska.getMainModel().getChannel(channelPost2.channelUri);

                // A recycled image view may still be loading another post's image; that request is
                // cancelled so the old image cannot arrive in this row.
                holder.imageRequest = imageRequests.get(channelPostImage);
                if (holder.imageRequest != null && !holder.imageRequest.getPostId().equals(channelPost2.id)) {
                    // Re-bind if current image request does not match this post
                    holder.imageRequest.cancel();
                    holder.imageRequest = null;
                }

                // A new request is made only when the post has image data, and it is remembered
                // under the view so the next bind of the same post reuses it.
                if (holder.imageRequest == null && imageData != null && imageData.size() > 0) {
                    holder.imageRequest = CachedImageFactory.create(imageData, channelModel.uri, channelPost2.id);
                    imageRequests.put(channelPostImage, holder.imageRequest);
                }

                // asynchronously load thumb nail
                if (holder.imageRequest == null || StringUtils.isBlank(holder.imageRequest.getUrl())) {
                    channelPostImage.setVisibility(View.GONE);
                } else {

                    channelPostImage.setLimitedLengthAnimation(false);

                    int width = holder.imageRequest.getWidth();
                    int height = holder.imageRequest.getHeight();
                    int maxImageSize = ImageUtil.getMaxImageDimension(context);
                    // Only height is capped, and width keeps the ratio. Example: a 1000 x 3000
                    // image with a maximum of 2048 gives height 2048 and width ceil(2048 / 3000 *
                    // 1000) = ceil(682.67) = 683.
                    if (height > maxImageSize) {
                        // Scale the image down to the maximum supported height
                        height = maxImageSize;
                        width = (int) Math.ceil((double) height / holder.imageRequest.getHeight() * holder.imageRequest.getWidth());
                    }
                    holder.imageRequest.load(channelPostImage, imageLoader.getDisplayOptions(), width, height);
                    channelPostImage.setVisibility(View.VISIBLE);
                }

                // Check if button is present
                holder.hasFooter = ChannelUtils.hasCta(channelPost2.cta);
                if (holder.hasFooter) {
                    FeedViewHelper.expandImage(holder.bodyImage,
                            context,
                            false);
                } else if (isExpanded(channelFeedItem)) {
                    FeedViewHelper.expandImage(holder.bodyImage,
                            context,
                            false);
                } else {
                    FeedViewHelper.collapseImage(holder.bodyImage,
                            context,
                            false);
                }

                // The CTA link is stored in extraInfo only when shown; the CTA listener from
                // newView opens it.
                if (holder.hasFooter) {
                    holder.ctaButton.setVisibility(View.VISIBLE);
                    holder.ctaButton.setText(ChannelUtils.getCtaLabel(channelPost2.cta));
                    holder.extraInfo = ChannelUtils.getCtaLink(channelPost2.cta);
                } else {
                    holder.ctaButton.setVisibility(View.GONE);
                }
            } else {
                // This is a video post
                holder.bodyImage.setVisibility(View.GONE);
                holder.ctaButton.setVisibility(View.GONE);

                holder.videoPostView.bind(channelPost2.images, channelPost2.channelUri, channelPost2.id, channelPost2.previewData, visibilityChecker, videoViewListener, this.imageRequests);
                holder.videoPostView.render();
            }

            String timestamp = channelPost2.timestamp;
            // The timestamp is a millisecond string converted to seconds for TimeFormatter; a
            // non-numeric value makes Long.parseLong throw.
            holder.titleDate.setText(TimeFormatter.format(context, Long.parseLong(timestamp) / 1000L));

            // A blank title hides the view. Text is only set again when it differs from what the
            // view already shows, which keeps a recycled row's spans when the same post binds
            // again.
            if (StringUtils.isBlank(channelPost2.title)) {
                holder.bodyTitle.setVisibility(View.GONE);
            } else if (!holder.bodyTitle.getText().equals(channelPost2.title)) {
                holder.bodyTitle.setVisibility(View.VISIBLE);
                holder.bodyTitle.setText(channelPost2.title, TextView.BufferType.SPANNABLE);
            }
            // The body is compared as raw text but displayed after ChannelUtils.formatBody, which
            // also receives the preview data.
            if (StringUtils.isBlank(channelPost2.body)) {
                holder.bodyMessage.setVisibility(View.GONE);
            } else if (!holder.bodyMessage.getText().equals(channelPost2.body)) {
                holder.bodyMessage.setVisibility(View.VISIBLE);
                holder.bodyMessage.setText(ChannelUtils.formatBody(channelPost2.body, channelPost2.previewData), TextView.BufferType.SPANNABLE);
            }

            NumberFormat formatter = NumberFormat.getNumberInstance();

            // Missing counts are shown as zero. The parsed count picks the plural form, and the
            // number passed to the string is formatted with the default locale's NumberFormat; a
            // non-numeric count makes parseInt throw.
            String likes = StringUtils.isBlank(channelPost2.likes) ? "0" : channelPost2.likes;
            String comments = StringUtils.isBlank(channelPost2.comments) ? "0" : channelPost2.comments;
            // format for display
            int likeCount = Integer.parseInt(likes);

            StringBuilder info = new StringBuilder()
                    .append(String.format(
                            context.getResources().getString(R.string.update_channel_stats_likes),
                            this.activity.getResources()
                                    .getQuantityString(R.plurals.likes, likeCount, StringUtils.formatNumber(likes, formatter))
                    ))
                    .append(" ")
                    .append(
                            context.getResources().getQuantityString(R.plurals.update_channel_stats_comments,
                                    Integer.parseInt(comments), StringUtils.formatNumber(comments, formatter))
                    );
            // Not every channel layout has the stats view, so it is only set when present.
            if (holder.statsText != null) {
                holder.statsText.setText(info.toString());
            }

            // These fields feed the like, share and comments listeners created in newView.
            holder.channelUri = channelPost2.channelUri;
            holder.channelId = channelPost2.getChannelId();
            holder.liked = channelPost2.liked;
            holder.likeButton.setLiked(holder.liked);

            // Only unread posts from subscribed channels are added to postIdsByChannel.
            if (!channelPost2.read && channel.isSubscribed) {
                if (postIdsByChannel.containsKey(channelPost2.channelUri)) {
                    postIdsByChannel.get(channelPost2.channelUri).add(channelPost2.id);
                } else {
                    ArrayList<String> postIdList = new ArrayList<>();
                    postIdList.add(channelPost2.id);
                    postIdsByChannel.put(channelPost2.channelUri, postIdList);
                }
            }

            // A non-video channel bind ends by releasing the holder's video player.
            if (holder.videoController != null && !isVideoPost) {
                holder.videoController.stop();
            }

            // Attached on every bind so the click acts on the item now in the row.
            setupImageClick(holder.bodyImage, channelFeedItem, activity);
            break;
        }
        case AD: {
            final SponsoredAdItem subItem = (SponsoredAdItem) item;

            // Sponsored ad rows keep their holder in the plain tag.
            final SponsoredAdHolder holder = (SponsoredAdHolder) convertView.getTag();
            // The feed item and the holder take the item's current list position.
            holder.position = getItems().indexOf(item);
            subItem.insertionPosition = holder.position;

            final SponsoredAd ad = subItem.getAd();
            // A row recycled for another ad stops the old ad's viewability timer so it cannot
            // report the new ad's view against the old one.
            if (holder.ad != ad) {
                if (holder.viewController != null) {
                    holder.viewController.stop();
                }
                holder.viewController = null;
            }
            holder.ad = ad;

            if (StringUtils.isBlank(ad.advertiserName)) {
                holder.nameText.setVisibility(View.GONE);
            } else {
                holder.nameText.setVisibility(View.VISIBLE);
                holder.nameText.setText(ad.advertiserName);
            }

            if (StringUtils.isBlank(ad.avatarUrl)) {
                holder.avatarImage.setVisibility(View.GONE);
            } else {
                holder.avatarImage.setVisibility(View.VISIBLE);
                imageFetcher.loadImage(ad.avatarUrl, holder.avatarImage);
            }

            // Update webview
            String html = ad.extras.optString("html", "");
            AdWebView currentWebView = (AdWebView) holder.webContainer.findViewById(R.id.ad_webview_layout);

            if (StringUtils.isBlank(html)) {
                if (currentWebView != null) {
                    holder.webContainer.removeView(currentWebView);
                }
                holder.progressBar.setVisibility(View.GONE);
            } else {
                // A row without a web view gets one from the pool. A web view already showing the
                // same ad id is kept, and one showing another ad is swapped out.
                if (currentWebView == null) {
                    attachAdWebView(holder, convertView);
                } else if (!currentWebView.adId.equals(ad.adId)) {
                    // This webview contains a different ad from what we want to display
                    holder.webContainer.removeView(currentWebView);
                    attachAdWebView(holder, convertView);
                }
            }

            //Bind the image holder for the view
            bindAdImage(holder, ad);

            if (StringUtils.isBlank(ad.title)) {
                holder.titleText.setVisibility(View.GONE);
            } else {
                holder.titleText.setVisibility(View.VISIBLE);
                holder.titleText.setText(ad.title);
            }

            if (StringUtils.isBlank(ad.body)) {
                holder.bodyText.setVisibility(View.GONE);
            } else {
                holder.bodyText.setVisibility(View.VISIBLE);
                holder.bodyText.setText(ad.body);
            }

            // Tell the ad store that we've rendered this ad if it's appropriate to count it as rendered.
            if (visibilityChecker != null && visibilityChecker.get() != null && visibilityChecker.get().isFragmentVisible() && !AdConfigs.isVideoAd(ad)) {
                Alaska.getAdsModel().getAdStore().recordNonVideoAction(holder.ad, AdRequestBuilder.TrackingEvents.TrackAd.AdAction.Rendered,
                        AdRequestBuilder.TrackingEvents.TrackAd.AdContext.Banner, holder.position);

                // Create the banner viewability controller if necessary so that we get a reported view later
                final SponsoredAdHolder finalHolder = holder;

                final View finalConvertView = convertView;
                final ScrollTracker finalScreenBounds = screenBounds;
                final MutableValue<Boolean> finalViewTrigger = viewTrigger;
                // Viewability tracking needs both a pixel percentage and a duration. The global
                // viewThreshold "value" defaults to 1500 ms, and the ad may override it through
                // getThreshold.
                if (!finalHolder.ad.viewabilityDisabled) {
                    AdSetting viewGlobalSetting = Alaska.getAdsModel().getSetting("viewThreshold");
                    // A MAYBE result is only logged; its JSON is still read below, and the default
                    // applies when "value" is missing.
                    if (viewGlobalSetting.exists() == TriState.MAYBE) {
                        AppLogger.logWarning("viewThreshold global parameter existence is MAYBE. Ignoring viewThreshold global");
                    }

                    // Read pixel and duration from the host ad to determine whether and when this ad is tracked as viewed
                    int pixelPercentage = AdConfigs.getViewPixelPercentage(finalHolder.ad, AdRequestBuilder.TrackingEvents.TrackAd.AdAction.Viewed);
                    // Example: a global setting of {"value": 2000} gives 2000 ms, no "value" gives
                    // 1500 ms, and in both cases getThreshold may replace it with the ad's own
                    // figure.
                    int durationMs = viewGlobalSetting.getJson().optInt("value", 1500);
                    durationMs = AdConfigs.getThreshold(finalHolder.ad, AdRequestBuilder.TrackingEvents.TrackAd.AdAction.Viewed, durationMs);

                    // The timer is created once per bound ad and kept on later binds of that ad.
                    if (finalHolder.viewController == null) {
                        finalHolder.viewController = new BannerViewabilityTimer(
                                finalHolder.ad,
                                finalConvertView,
                                finalScreenBounds,
                                finalViewTrigger,
                                AdRequestBuilder.TrackingEvents.TrackAd.AdAction.Viewed,
                                pixelPercentage,
                                durationMs,
                                finalHolder.position
                        );
                    }
                } else {
                    // Make sure to null the viewability timer if this ad is NOT a
                    // viewability-enabled ad.
                    if (finalHolder.viewController != null) {
                        finalHolder.viewController.stop();
                    }
                    finalHolder.viewController = null;
                }
            }

            // Cancel old background task if there is one
            if (holder.viewTimer != null) {
                holder.viewTimer.stop();
                holder.viewTimer = null;
            }

            // The subtype sets the type label; Channel ads start the Viewed task, Display ads set
            // the action button, and unknown subtypes hide the button and log.
            switch (ad.subtype) {
            case Channel:
                // Display "Sponsored Post" next to the poster name
                holder.typeText.setText(activity.getString(R.string.update_sponsored_post));

                holder.viewTimer = new BackgroundTask() {
                    @Override
                    protected void run() throws TaskException {
                        // The Viewed action is recorded when the fragment is visible or when no
                        // checker is left; the task only clears its field after recording.
                        if (visibilityChecker == null ||
                                visibilityChecker.get() == null ||
                                visibilityChecker.get().isFragmentVisible()) {
                            Alaska.getAdsModel().getAdStore()
                                    .recordNonVideoAction(ad, AdRequestBuilder.TrackingEvents.TrackAd.AdAction.Viewed, AdRequestBuilder.TrackingEvents.TrackAd.AdContext.Banner, holder.position);
                            holder.viewTimer = null;
                        }
                    }
                };
                holder.viewTimer.start();
                break;
            case Display:
                holder.typeText.setText(activity.getString(R.string.update_sponsored_content));

                // Disable button if specified
                if (TextUtils.equals(ad.callToAction, "NO_BUTTON")) {
                    holder.actionButton.setVisibility(View.GONE);
                }
                // Set for default action for the cta button
                else if (StringUtils.isBlank(ad.callToAction)) {
                    holder.actionButton.setVisibility(View.VISIBLE); // set for visibility first
                    holder.actionButton.setText(activity.getString(R.string.open));
                } else {
                    // Set the action with specified text
                    holder.actionButton.setVisibility(View.VISIBLE);
                    holder.actionButton.setText(ad.callToAction);
                }
                break;
            default:
                holder.actionButton.setVisibility(View.GONE);
                AppLogger.logError("Failed to set the button image for adId=" + ad.adId
                        + " due to unrecognized ad subtype=" + ad.subtype);
                break;
            }
            break;
        }
        case ADMOB_NATIVE_CONTENT: {
            ClientAdMenuItem contentItem = (ClientAdMenuItem) item;
            AdItem ad = contentItem.getClientAd();
            AdMobContentHolder holder = (AdMobContentHolder) convertView.getTag();
            holder.ad = ad;
            // The ad is marked viewed before the type check, so it counts even when the row ends
            // up hidden.
            ad.viewed = true;

            // An ad of another type hides the ad view and returns from bindItem at once, skipping
            // the rest of the binding.
            if (ad.getAdType() != AdItem.AdType.ADMOB_NATIVE_CONTENT) {
                holder.adView.setVisibility(View.GONE);
                return;
            } else {
                holder.adView.setVisibility(View.VISIBLE);
            }

            NativeContentAd nativeContentAd = (NativeContentAd) ad.getPayload();

            // A preloaded avatar file is preferred over the logo from the ad response.
            if (FileUtils.exists(ad.getAvatarPath())) {
                loadAdMobAvatar(holder.avatarImage, ad.getAvatarPath());
            } else {
                loadAdMobImage(holder.avatarImage, nativeContentAd.getLogo());
            }
            holder.adView.setLogoView(holder.avatarImage);

            // set the advertiser or the headline
            CharSequence sponsoredFrom = nativeContentAd.getAdvertiser();
            if (!TextUtils.isEmpty(sponsoredFrom)) {
                holder.nameText.setText(sponsoredFrom);
                holder.nameText.setVisibility(View.VISIBLE);
                holder.adView.setAdvertiserView(holder.nameText);

                CharSequence headline = nativeContentAd.getHeadline();
                if (!TextUtils.isEmpty(headline)) {
                    holder.titleText.setText(headline);
                    holder.titleText.setVisibility(View.VISIBLE);
                    holder.adView.setHeadlineView(holder.titleText);
                } else {
                    holder.titleText.setVisibility(View.GONE);
                }
            } else {
                CharSequence headline = nativeContentAd.getHeadline();
                if (!TextUtils.isEmpty(headline)) {
                    holder.nameText.setText(headline);
                    holder.nameText.setVisibility(View.VISIBLE);
                    holder.adView.setHeadlineView(holder.nameText);
                } else {
                    holder.nameText.setVisibility(View.GONE);
                }
                holder.titleText.setVisibility(View.GONE);
            }

            holder.typeText.setText(R.string.update_sponsored_content);

            // main image - use the preloaded image or get it from the response
            if (FileUtils.exists(ad.getImagePath())) {
                loadAdMobImageUrl(holder.coverImage, ad.getImagePath());
            } else {
                loadAdMobImageList(holder.coverImage, nativeContentAd.getImages());
            }
            holder.adView.setImageView(holder.coverImage);

            CharSequence description = nativeContentAd.getBody();
            if (!TextUtils.isEmpty(description)) {
                holder.bodyText.setText(description);
                holder.adView.setBodyView(holder.bodyText);
                holder.bodyText.setVisibility(View.VISIBLE);
            } else {
                holder.bodyText.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(nativeContentAd.getCallToAction())) {
                holder.actionButton.setText(nativeContentAd.getCallToAction());
                holder.adView.setCallToActionView(holder.actionButton);
                holder.actionButton.setVisibility(View.VISIBLE);
            } else {
                holder.actionButton.setVisibility(View.GONE);
            }

            // The native ad is set after all asset views are assigned, so every view is in place
            // when the ad is attached; a failure is logged and tracked.
            try {
                holder.adView.setNativeAd(nativeContentAd);
            } catch (Exception e) {
                AppLogger.logError("updateNativeContent: " + e.getMessage());
                if (Alaska.getEventTracker() != null) {
                    Alaska.getEventTracker().trackEvent(Defaults.BBMCH14913.toString());
                }
            }
            break;
        }
        case ADMOB_NATIVE_APP_INSTALL: {
            ClientAdMenuItem installItem = (ClientAdMenuItem) item;
            AdItem ad = installItem.getClientAd();
            AdMobInstallHolder installHolder = (AdMobInstallHolder) convertView.getTag();
            installHolder.ad = ad;
            ad.viewed = true;

            // An ad of another type hides the view and returns from bindItem, as in the content ad
            // branch.
            if (ad.getAdType() != AdItem.AdType.ADMOB_NATIVE_APP_INSTALL) {
                installHolder.adView.setVisibility(View.GONE);
                return;
            } else {
                installHolder.adView.setVisibility(View.VISIBLE);
            }

            NativeAppInstallAd appInstallAd = (NativeAppInstallAd) ad.getPayload();

            // The preloaded avatar file is preferred over the icon from the ad response.
            if (FileUtils.exists(ad.getAvatarPath())) {
                loadAdMobAvatar(installHolder.avatarImage, ad.getAvatarPath());
            } else {
                loadAdMobImage(installHolder.avatarImage, appInstallAd.getIcon());
            }
            installHolder.adView.setIconView(installHolder.avatarImage);

            // set the headline
            CharSequence headline = appInstallAd.getHeadline();
            // App install ads show their headline in the name view; the title view is always
            // hidden below.
            if (!TextUtils.isEmpty(headline)) {
                installHolder.nameText.setText(headline);
                installHolder.nameText.setVisibility(View.VISIBLE);
                installHolder.adView.setHeadlineView(installHolder.nameText);
            } else {
                installHolder.nameText.setVisibility(View.GONE);
            }

            installHolder.typeText.setText(R.string.update_sponsored_content);

            // main image we use the 1st item if there is no preloaded image
            List<NativeAd.Image> adImages = appInstallAd.getImages();
            // The image list is read before the file check but only used when no preloaded file
            // exists.
            if (FileUtils.exists(ad.getImagePath())) {
                loadAdMobImageUrl(installHolder.coverImage, ad.getImagePath());
            } else {
                loadAdMobImageList(installHolder.coverImage, adImages);
            }
            installHolder.adView.setImageView(installHolder.coverImage);

            // headline
            installHolder.titleText.setVisibility(View.GONE);

            CharSequence description = appInstallAd.getBody();
            if (!TextUtils.isEmpty(description)) {
                installHolder.bodyText.setText(description);
                installHolder.bodyText.setVisibility(View.VISIBLE);
                installHolder.adView.setBodyView(installHolder.bodyText);
            } else {
                installHolder.bodyText.setVisibility(View.GONE);
            }

            // show the call in action
            CharSequence callToAction = appInstallAd.getCallToAction();
            // The call-to-action view is only registered when there is text to show.
            if (!TextUtils.isEmpty(callToAction)) {
                installHolder.actionButton.setText(callToAction);
                installHolder.adView.setCallToActionView(installHolder.actionButton);
                installHolder.actionButton.setVisibility(View.VISIBLE);
            } else {
                installHolder.actionButton.setVisibility(View.GONE);
            }

            // Set last, after the icon, headline, image, body and button views are assigned; a
            // failure is logged and tracked.
            try {
                installHolder.adView.setNativeAd(appInstallAd);
            } catch (Exception e) {
                AppLogger.logError("updateNativeAppInstall: " + e.getMessage());
                if (Alaska.getEventTracker() != null) {
                    Alaska.getEventTracker().trackEvent(Defaults.BBMCH14913.toString());
                }
            }
            break;
        }
        case FACEBOOK_NATIVE_AD: {
            ClientAdMenuItem facebookItem = (ClientAdMenuItem) item;
            AdItem adItem = facebookItem.getClientAd();
            FacebookAdHolder facebookHolder = (FacebookAdHolder) convertView.getTag();
            // Anything but a FacebookNativeAd holding a Facebook NativeAd is logged and the row is
            // left as it was.
            if (!(adItem instanceof FacebookNativeAd) ||
                    !(adItem.getPayload() instanceof com.facebook.ads.NativeAd)) {
                AppLogger.logError("Unexpected content. Expecting facebook NativeAd");
                break;
            }
            // When the row shows a new ad, the previous ad's views are unregistered, and the new
            // ad is unregistered too in case it is still registered on another recycled row;
            // registerViewForInteraction below then registers it on this row.
            if (facebookHolder.ad != adItem) {
                //New ad
                unregisterFacebookAd(facebookHolder.ad);

                //Unregister new ad in case it is a recycled view
                unregisterFacebookAd(adItem);
            }
            facebookHolder.ad = adItem;
            adItem.viewed = true;
            com.facebook.ads.NativeAd facebookNativeAd = (com.facebook.ads.NativeAd) adItem.getPayload();

            //Display avatar image
            if (FileUtils.exists(adItem.getAvatarPath())) {
                loadFacebookAvatar(facebookHolder.avatarImage, adItem.getAvatarPath());
            } else {
                ObservingImageView avatarImage = facebookHolder.avatarImage;
                com.facebook.ads.NativeAd.Image adNativeImage = facebookNativeAd.getAdIcon();
                if (adNativeImage == null) {
                    avatarImage.setVisibility(View.GONE);
                    AppLogger.logInfo("Load facebook NativeAd, the avatar is missing");
                } else {
                    loadFacebookAvatar(avatarImage, adNativeImage.getUrl());
                }
            }

            // The social context, trimmed, fills the name view; a blank value hides it.
            String adSocialContext = facebookNativeAd.getAdSocialContext();
            if (!StringUtils.isBlank(adSocialContext)) {
                facebookHolder.nameText.setText(adSocialContext.trim());
                facebookHolder.nameText.setVisibility(View.VISIBLE);
            } else {
                facebookHolder.nameText.setVisibility(View.GONE);
            }
            facebookHolder.typeText.setText(R.string.update_sponsored_content);

            //Display media view when video is enabled and there is enough memory, else the cover image
            long freeSystemMemoryInMB = ((MainActivity) activity).getFreeMemoryMb();
            (new Object[1])[0] = freeSystemMemoryInMB;
            AppLogger.logVerbose("Free system memory: %d MB", freeSystemMemoryInMB);

            FacebookNativeAd facebookAd = (FacebookNativeAd) adItem;
            if (facebookAd.isVideoEnabled() && freeSystemMemoryInMB >= facebookAd.getMinMemoryMb()) {
                facebookHolder.mediaLayout.setVisibility(View.VISIBLE);
                // facebookHolder.ad was set to adItem above, so this is the ad being bound now;
                // its payload is the ad given to the media view.
                AdItem activeFacebookAd = facebookHolder.ad;
                if (activeFacebookAd != null && activeFacebookAd.getPayload() instanceof com.facebook.ads.NativeAd) {
                    final com.facebook.ads.NativeAd previousAd = (com.facebook.ads.NativeAd) activeFacebookAd.getPayload();

                    // The pool hands out a MediaView per unique ad id; a null result means none is
                    // available.
                    final com.facebook.ads.MediaView mediaView = mediaViewPool.obtainMediaView(activeFacebookAd.getUniqueId());
                    if (mediaView != null) {
                        final com.facebook.ads.MediaView currentMediaView = (com.facebook.ads.MediaView) facebookHolder.mediaLayout.findViewById(R.id.ad_mediaview_layout);
                        // When the row already shows the pooled view for this ad, nothing is
                        // reloaded.
                        if (currentMediaView == mediaView) {
                            //Subsequent update for the same uniqueId requires no update
                            (new Object[1])[0] = activeFacebookAd.getUniqueId();
                            AppLogger.logVerbose("Facebook media view for %s is already in place", activeFacebookAd.getUniqueId());
                        } else {
                            //View holder has a media view for a different ad, expel it
                            if (currentMediaView != null) {
                                Object[] expelArgs = {currentMediaView.getId(), activeFacebookAd.getUniqueId()};
                                AppLogger.logVerbose("Expelling facebook media view %d to show ad %s", expelArgs);
                                // detachFromParent removes every child of the old parent, not only
                                // this media view.
                                detachFromParent(currentMediaView);
                            }
                            activity.getResources().getColor(R.color.feed_facebook_mediaview_background_color);
                            // The layout is emptied and the pooled view is taken from any other
                            // row before being added, since a view can only have one parent.
                            facebookHolder.mediaLayout.removeAllViews();
                            detachFromParent(mediaView);
                            facebookHolder.mediaLayout.addView(mediaView);
                            loadFacebookMedia(mediaView, previousAd);
                        }
                    } else {
                        //Hide the media layout since no media view is available
                        facebookHolder.mediaLayout.removeAllViews();
                        facebookHolder.mediaLayout.setVisibility(View.GONE);
                        AppLogger.logError("Unable to get a facebook MediaView from the pool. Cannot display facebook's media ad.");
                    }
                } else {
                    AppLogger.logError("Unexpected clientAd content. Expecting facebook NativeAd.");
                }

                // Empty the coverImage holder
                facebookHolder.coverImage.setVisibility(View.GONE);
            } else {
                if (facebookAd.isVideoEnabled()) {
                    AppLogger.logDebug("Facebook video is enabled but the normal memory size is less then minimum expected: %dMB",
                            facebookAd.getMinMemoryMb());
                }

                //Display cover image
                if (FileUtils.exists(adItem.getImagePath())) {
                    loadFacebookCoverImage(facebookHolder.coverImage, facebookNativeAd.getAdCoverImage(), adItem.getImagePath());
                } else {
                    ObservingImageView coverImage = facebookHolder.coverImage;
                    com.facebook.ads.NativeAd.Image adNativeCoverImage = facebookNativeAd.getAdCoverImage();
                    if (adNativeCoverImage == null) {
                        AppLogger.logInfo("Load facebook NativeAd, the cover image is missing");
                        coverImage.setVisibility(View.GONE);
                    } else {
                        loadFacebookCoverImage(coverImage, adNativeCoverImage, adNativeCoverImage.getUrl());
                    }
                }

                //Hide media layout view
                facebookHolder.mediaLayout.setVisibility(View.GONE);
            }

            // Title, body and call to action are trimmed and hidden when blank, using the same
            // rule as the name.
            String adTitle = facebookNativeAd.getAdTitle();
            if (!StringUtils.isBlank(adTitle)) {
                facebookHolder.titleText.setText(adTitle.trim());
                facebookHolder.titleText.setVisibility(View.VISIBLE);
            } else {
                facebookHolder.titleText.setVisibility(View.GONE);
            }

            String adBody = facebookNativeAd.getAdBody();
            if (!StringUtils.isBlank(adBody)) {
                facebookHolder.bodyText.setText(adBody.trim());
                facebookHolder.bodyText.setVisibility(View.VISIBLE);
            } else {
                facebookHolder.bodyText.setVisibility(View.GONE);
            }

            String adCaption = facebookNativeAd.getAdCallToAction();
            if (!StringUtils.isBlank(adCaption)) {
                facebookHolder.actionButton.setText(adCaption.trim());
                facebookHolder.actionButton.setVisibility(View.VISIBLE);
            } else {
                facebookHolder.actionButton.setVisibility(View.GONE);
            }

            //Register facebook's ad clickable and impression views
            try {
                // The whole row plus the listed views are registered for clicks and impressions;
                // if the library rejects them the error is logged and the row still shows.
                facebookNativeAd.registerViewForInteraction(convertView, Arrays.asList(new View[]{
                        facebookHolder.avatarImage,
                        facebookHolder.titleText,
                        facebookHolder.mediaLayout,
                        facebookHolder.coverImage,
                        facebookHolder.bodyText,
                        facebookHolder.nameText,
                        facebookHolder.actionButton}));
            } catch (IllegalArgumentException e) {
                AppLogger.logError("Failed to register facebook NativeAd views for interaction, reason: %s",
                        e.getMessage());
            }
            break;
        }
        case INMOBI_NATIVE_STREAM:
            // The opportunity id check inside bindInMobiNative decides whether the row is rebound.
            bindInMobiNative(convertView, ((ClientAdMenuItem) item).getClientAd());
            break;

        case INMOBI_NATIVE_STRAND: {
            AdItem content = ((ClientAdMenuItem) item).getClientAd();
            bindInMobiStrand(convertView, content);
            break;
        }
        case INMOBI_BANNER_AD: {
            ClientAdMenuItem bannerItem = (ClientAdMenuItem) item;
            AdItem bannerAd = bannerItem.getClientAd();
            InMobiBannerHolder bannerHolder = (InMobiBannerHolder) convertView.getTag();
            // The banner is moved in only when the row shows a different ad; binding the same ad
            // again leaves the banner in place.
            if (bannerHolder.ad != bannerAd) {
                bannerHolder.ad = bannerAd;
                bannerHolder.typeText.setText(R.string.update_sponsored_content);

                // Get banner from the payload
                LinearLayout root = (LinearLayout) convertView.findViewById(R.id.feeds_list_item_ad_banner_root);
                root.removeAllViews();
                final InMobiBannerAd inMobiAd = (InMobiBannerAd) bannerAd.getPayload();
                if (inMobiAd != null) {
                    InMobiBanner banner = inMobiAd.getBanner();
                    if (banner != null) {
                        // A banner still attached elsewhere is detached by emptying its old
                        // parent, since a view cannot be added to two parents.
                        if (banner.getParent() != null) {
                            ((ViewGroup) banner.getParent()).removeAllViews();
                        }
                        root.addView(banner);
                    }
                }
            }
            // Marked viewed on every bind, including binds of the same ad.
            bannerAd.viewed = true;
            break;
        }
        case ADMOB_BANNER: {
            ClientAdMenuItem clientAdItem = (ClientAdMenuItem) item;
            final AdItem bannerAdItem = clientAdItem.getClientAd();

            //Quick check before proceeding
            if (bannerAdItem == null || !(bannerAdItem.getPayload() instanceof AdLoadResult)) {
                AppLogger.logError("Failed to update AdMob Banner, reason: unexpected content type");
                break;
            }

            AdMobBannerHolder admobHolder = (AdMobBannerHolder) convertView.getTag();
            if (admobHolder.ad != bannerAdItem) {
                admobHolder.ad = bannerAdItem;
                admobHolder.typeText.setText(R.string.update_sponsored_content);

                // Get banner from the payload
                LinearLayout root = (LinearLayout) convertView.findViewById(R.id.feeds_list_item_ad_banner_root);
                root.removeAllViews();
                AdView adView = ((AdLoadResult) bannerAdItem.getPayload()).getAdView();
                if (adView != null) {
                    // As with the InMobi banner, the AdView's old parent is emptied before it is
                    // added here.
                    if (adView.getParent() != null) {
                        ((ViewGroup) adView.getParent()).removeAllViews();
                    }
                    root.addView(adView);
                }
            }
            bannerAdItem.viewed = true;
            break;
        }
        case FEATUREDCHANNEL: {
            Context context = activity;
            FeaturedChannelsFeedItem featuredChannels = (FeaturedChannelsFeedItem) item;
            AvatarLoader imageLoader = this.imageLoader;
            FeaturedChannelsHolder featuredChannelsHolder = (FeaturedChannelsHolder) convertView.getTag();

            // The header avatar is hidden and the title and subtitle come from fixed strings, so
            // the header is the same for every featured block.
            featuredChannelsHolder.avatarImage.setVisibility(View.GONE);
            featuredChannelsHolder.titleText.setVisibility(View.VISIBLE);
            featuredChannelsHolder.titleText.setText(context.getResources().getString(R.string.update_popular_channels_title));
            context.getResources().getColor(R.color.sponsored_ad_name_color);
            featuredChannelsHolder.titleText.setVisibility(View.VISIBLE);
            featuredChannelsHolder.subtitleText.setText(context.getResources().getString(R.string.update_popular_channels_subtitle));

            int screenWidthPixel = this.activity.getResources().getDisplayMetrics().widthPixels;

            int channelLeftAvatarTitleMargin = context.getResources().getDimensionPixelSize(R.dimen.avatar_title_margin);
            int channelLeftBottomMargin = context.getResources().getDimensionPixelSize(
                    R.dimen.feeds_list_item_featured_channels_content_separator);

            // Three small widths plus one separator fill the screen width less the margins.
            // Example: a 1080 px screen, 16 px avatar margin, 8 px separator and 12 px item margin
            // give (1080 - 32 - 8 - 24) / 3 = 338 px per small card.
            int width_small = (screenWidthPixel - channelLeftAvatarTitleMargin * 2 - channelLeftBottomMargin
                    - FeedViewHelper.getItemHorizontalMargin(context) * 2) / 3;
            int height_small = width_small;

            //Make sure there are at least 3 featured channels
            if (featuredChannels.getChannels().size() >= 3) {
                Channel channel_1 = featuredChannels.getChannels().get(0);
                // The big card is two small widths wide and two small heights plus the separator
                // high, so it matches the two small cards stacked with the separator between them;
                // with the example above it is 676 x 684 px.
                bindFeatureChanelCard(featuredChannelsHolder.bigChannelCard, width_small * 2, height_small * 2
                        + channelLeftBottomMargin, channel_1,
                        imageLoader);

                Channel channel_2 = featuredChannels.getChannels().get(1);
                bindFeatureChanelCard(featuredChannelsHolder.smallTopCard, width_small, height_small, channel_2, imageLoader);

                Channel channel_3 = featuredChannels.getChannels().get(2);
                bindFeatureChanelCard(featuredChannelsHolder.smallBottomCard, width_small, height_small, channel_3,
                        imageLoader);
            }
            break;
        }
        case CONTACT: {
            ContactFeedItem contactFeedItem = (ContactFeedItem) item;
            // Bind view to the item
            final Context context = activity;
            SharedPhoto content = contactFeedItem.getUpdate();
            ContactHolder holder = (ContactHolder) convertView.getTag();

            Alaska.getAppModels();
            // The contact is looked up by the update's contact uri, and its name and avatar fill
            // the header unless the update is protected.
            Contact2 contact = AppModels.getContactsModel().getContact(content.contactUri);

            // Generate the contact's name
            String contactName;
            // Protected updates take their name from PassphraseUtil, an update by the local user
            // shows the "you" string, and all others use the contact's display name.
            if (content.type == SharedPhoto.MessageType.Protected) {
                contactName = PassphraseUtil.getName(context, content.protectedId);
            } else if (TextUtils.equals(AppModels.getContactsModel().localUri(), content.contactUri)) {
                contactName = context.getString(R.string.update_list_you);
            } else {
                contactName = MessageFormatter.displayName(contact);
            }

            // Generate the contact's avatar
            if (content.type == SharedPhoto.MessageType.Protected) {
                holder.titleAvatar.setObservableImage(PassphraseUtil.getAvatar(context, content.protectedId));
            } else {
                holder.titleAvatar.setObservableImage(AppModels.getContactsModel().getAvatar(contact.uri, contact.avatarHash));
            }
            holder.titleAvatar.setLimitedLengthAnimation(false);

            holder.bodyMessage.setVisibility(View.VISIBLE);

            holder.titleDate.setText(TimeFormatter.format(context, content.timestamp / 1000L));
            holder.titleName.setText(contactName);

            holder.bodyTitle.setVisibility(View.GONE);

            // Selects how the body text is set at the end: the linkified path for most types, the
            // plain path for personal messages, whose text was already linkified here.
            boolean useHtmlCallback = true;

            SharedPhoto.MessageType type = content.type;
            final SharedPhoto photoToShare = contactFeedItem.getUpdate();
            String title = "";
            String body;

            // Hidden at the start of each bind and shown again below only for pending or failed
            // updates.
            holder.pendingLayout.setVisibility(View.GONE);
            switch (type) {
            case PersonalMessage:
                useHtmlCallback = false;
                body = context.getString(R.string.update_list_new_status_message,
                        LinkifyUtils.linkify(context, photoToShare.text));
                title = context.getString(R.string.update_list_new_status_sub_title);
                holder.bodyImage.setVisibility(View.GONE);
                holder.bodyImage.setVisibility(View.GONE);
                break;
            case NowPlayingMessage:
                // The other text types HTML-encode the user text before inserting it into a
                // formatted string, since the body is later set through the linkified path.
                body = context.getString(R.string.update_list_now_playing_message,
                        TextUtils.htmlEncode(photoToShare.text));
                title = context.getString(R.string.update_list_new_status_sub_title);
                holder.bodyImage.setVisibility(View.GONE);
                break;
            case Avatar:
            case SharedPhoto: {
                String text = "";
                // Avatar updates show the contact's current avatar as the body image; shared
                // photos load their own image and use their caption.
                boolean showImage = type == SharedPhoto.MessageType.Avatar;
                // -1 marks "no subtitle": a remote photo whose send state is not recognised keeps
                // it, so the subtitle is not changed.
                int messageResId = -1;
                if (showImage) {
                    messageResId = R.string.update_list_new_avatar_sub_title;
                } else if (photoToShare.origin == SharedPhoto.Origin.Remote) {
                    SharedPhoto.SendState sendState = photoToShare.sendState;
                    switch (sendState) {
                    case Failed:
                        messageResId = R.string.update_list_picture_failed;
                        break;
                    case Pending:
                        messageResId = R.string.update_list_picture_pending;
                        break;
                    case Sent:
                        messageResId = R.string.update_list_picture_post;
                        break;
                    default:
                        AppLogger.logDebug("cannot determine share photo state: %s", sendState.toString());
                        break;
                    }
                } else {
                    messageResId = R.string.update_list_picture_post;
                }

                if (messageResId != -1) {
                    title = context.getString(messageResId);
                }

                if (showImage) {
                    holder.bodyMessage.setVisibility(View.GONE);

                    // Recorded before the check below, so the bound update itself counts when
                    // comparing with other avatar updates of the contact.
                    recordAvatarUpdate(photoToShare);
                    holder.bodyImage.setObservableImage(AppModels.getContactsModel().getAvatar(contact.uri, contact.avatarHash));
                } else {
                    if (!TextUtils.isEmpty(photoToShare.caption)) {
                        holder.bodyMessage.setVisibility(View.VISIBLE);

                        // the caption of a shared photo is displayed in the body message
                        holder.bodyMessage.setText(photoToShare.caption);
                    } else {
                        holder.bodyMessage.setVisibility(View.GONE);
                    }

                    //Set tag to later be used when deciding whether to refresh image view
                    holder.bodyImage.setTag(photoToShare.type.toString());

                    //Only reload the view when the image differs from the previous one
                    if (holder.postId == null || !holder.postId.equals(photoToShare.imageId)) {
                        loadAdImage(holder.bodyImage, photoToShare.imagePath, FeedItemType.CONTACT.toString(), false);
                    }
                }
                holder.bodyImage.setLimitedLengthAnimation(false);

                // Once a later avatar update for the contact has been recorded, older ones hide
                // their image. Example: with updates at 100 and 200 recorded, the update at 100
                // finds 200 stored and is hidden.
                if (showImage && avatarUpdateTimes.containsKey(contact.uri) &&
                        avatarUpdateTimes.get(contact.uri) > photoToShare.timestamp) {
                    // a newer avatar update exists, hide this one
                    holder.bodyImage.setVisibility(View.GONE);
                } else {
                    // show image
                    holder.bodyImage.setVisibility(View.VISIBLE);
                    if (isExpanded(contactFeedItem)) {
                        FeedViewHelper.expandImage(holder.bodyImage,
                                context,
                                false);
                    } else {
                        FeedViewHelper.collapseImage(holder.bodyImage,
                                context,
                                false);
                    }
                }

                // Photo updates pass an empty body, so the body is not set below; the caption was
                // set directly above.
                body = text;
                break;
            }
            case NewContact:
                body = context.getString(
                        R.string.update_list_new_contact_message,
                        TextUtils.htmlEncode(MessageFormatter.displayName(contact)));
                title = context.getString(R.string.update_list_new_contact_sub_title);
                holder.bodyImage.setVisibility(View.GONE);
                break;

            case DisplayName:
                body = context.getString(R.string.update_list_display_name_message,
                        TextUtils.htmlEncode(photoToShare.previousText),
                        TextUtils.htmlEncode(photoToShare.text));
                title = context.getString(R.string.update_list_display_name_sub_title);
                holder.bodyImage.setVisibility(View.GONE);
                break;

            case Protected:
                body = PassphraseUtil.getMessage(context, photoToShare.protectedId);
                title = PassphraseUtil.getSubtitle(context, photoToShare.protectedId);
                holder.bodyImage.setVisibility(View.GONE);
                break;
            default:
                body = "";
                break;
            }

            // Contact rows never show the comments button; the like bar appears only for local and
            // remote updates.
            holder.commentsButton.setVisibility(View.GONE);
            if (photoToShare.origin == SharedPhoto.Origin.Local || photoToShare.origin == SharedPhoto.Origin.Remote) {
                holder.likeCommentBar.setVisibility(View.VISIBLE);
                // Remote updates show a like count, and opening the list of likes is only wired
                // when there is at least one. Local updates show a toggle icon instead.
                if (photoToShare.origin == SharedPhoto.Origin.Remote) {
                    Resources res = context.getResources();
                    holder.likeText.setVisibility(View.VISIBLE);
                    holder.likeText.setText(res.getQuantityString(R.plurals.likes, (int) photoToShare.likeCount, Integer.valueOf((int) photoToShare.likeCount)));
                    holder.likeIcon.setVisibility(View.GONE);
                    if (photoToShare.likeCount > 0L) {
                        holder.likeLayout.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AppModels.getContactsModel().openUpdateLikes(activity, photoToShare);
                            }
                        });
                    } else {
                        holder.likeLayout.setOnClickListener(null);
                    }
                } else {
                    holder.likeIcon.setVisibility(View.VISIBLE);
                    holder.likeIcon.setLiked(photoToShare.liked);
                    holder.likeText.setVisibility(View.GONE);
                    holder.likeLayout.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AppModels.getContactsModel().setUpdateLiked(photoToShare, !photoToShare.liked);
                        }
                    });
                }
            } else {
                holder.likeCommentBar.setVisibility(View.GONE);
            }

            // An empty subtitle leaves the view's earlier text in place.
            if (!TextUtils.isEmpty(title)) {
                holder.titleSubtitle.setText(title);
            }

            if (!TextUtils.isEmpty(body)) {
                if (useHtmlCallback) {
                    holder.bodyMessage.setLinkifiedText(body, TextView.BufferType.NORMAL);
                } else {
                    holder.bodyMessage.setText(body, TextView.BufferType.NORMAL);
                }
            }

            // Pending or failed sends show the pending layout hidden at the start of the bind.
            if (photoToShare.sendState == SharedPhoto.SendState.Pending || photoToShare.sendState == SharedPhoto.SendState.Failed) {
                holder.pendingLayout.setVisibility(View.VISIBLE);
            }

            //Preserve the image id so that we can prevent reloading the same image later on
            holder.postId = content.imageId;

            setupImageClick(holder.bodyImage, contactFeedItem, activity);
            break;
        }
        case GROUP: {
            GroupFeedItem groupFeedItem = (GroupFeedItem) item;
            // The group is looked up again from the model by the item's uri, and its current
            // record supplies the avatar, icon and name.
            final String groupUri = ((GroupFeedItem) item).group.uri;
            final Context context = activity;
            final GroupUpdate pic = groupFeedItem.update;
            ContactHolder holder = (ContactHolder) convertView.getTag();

            Group group = AppModels.getGroupsModel().getGroup(groupUri);

            // set the name and message text
            holder.bodyTitle.setVisibility(View.GONE);
            holder.quoteText.setVisibility(View.GONE);

            // set the avatar
            if (!group.avatarPath.isEmpty()) {
                holder.titleAvatar.setObservableImage(group.avatarPath);
            } else {
                final Resources res = activity.getResources();
                TypedArray list = res.obtainTypedArray(R.array.group_icons);
                int id = list.getResourceId((int) group.icon, 0);
                list.recycle();
                holder.titleAvatar.setObservableImage(id);
            }
            holder.bodyMessage.setVisibility(View.VISIBLE);
            holder.bodyImage.setVisibility(View.GONE);

            // set from group
            holder.titleDate.setText(TimeFormatter.format(activity, pic.timestamp / 1000L));
            // Set only when a picture post shows its image; it moves the body text above the
            // image.
            boolean imageAvailable = false;
            GroupUpdate.Type type = pic.type;
            // The like bar is hidden and the like layout shown on each bind; the branches below
            // turn them back on as each type needs.
            holder.likeCommentBar.setVisibility(View.GONE);
            holder.likeLayout.setVisibility(View.VISIBLE);
            // Join and leave updates replace the group avatar with the member's avatar, or the
            // default avatar when none is found.
            if (type == GroupUpdate.Type.MemberJoined || type == GroupUpdate.Type.MemberLeft) {
                //Load contact icon if a member joined or left
                Contact2 contact = AppModels.getGroupsModel().getContact(pic.contactUri);
                com.google.common.base.Optional<Result<AvatarContent>> avatarContent = AvatarHelper.getGroupContactAvatar(activity
                        .getResources(), contact);
                if (avatarContent.isPresent()) {
                    holder.titleAvatar.setObservableImage(avatarContent.get());
                } else {
                    holder.titleAvatar.setImageResource(R.drawable.default_avatar);
                }
            } else if (type == GroupUpdate.Type.PicturePost) {
                Alaska.getAppModels();
                GroupConversation convo = AppModels.getGroupsModel().getGroupPicture(pic.pictureId, groupUri);
                // The picture is only shown when the model holds it and it has a media path; only
                // then do likes and comments appear.
                if (convo.exists == TriState.YES) {
                    holder.likeCommentBar.setVisibility(View.VISIBLE);
                    if (!convo.mediaPath.isEmpty()) {
                        // attempt to add the image
                        holder.bodyImage.setVisibility(View.VISIBLE);
                        loadAdImage(holder.bodyImage, convo.mediaPath, FeedItemType.GROUP.toString(), false);
                        if (isExpanded(groupFeedItem)) {
                            FeedViewHelper.expandImage(holder.bodyImage,
                                    context,
                                    false);
                        } else {
                            FeedViewHelper.collapseImage(holder.bodyImage,
                                    context,
                                    false);
                        }
                        holder.commentsButton.setVisibility(View.VISIBLE);
                        holder.likeText.setVisibility(View.GONE);
                        holder.likeIcon.setVisibility(View.VISIBLE);
                        holder.likeIcon.setLiked(convo.liked);
                        holder.likeLayout.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AppModels.getGroupsModel().togglePictureLike(pic, groupUri);
                            }
                        });
                        holder.commentsButton.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                FeedViewHelper.openGroupComments(context, groupUri, pic);
                            }
                        });
                        imageAvailable = true;
                    }
                }
            } else if (type == GroupUpdate.Type.PictureCommentPost) {
                GroupComment comment = AppModels.getGroupsModel().getGroupComment(pic.parentUri, pic.pictureId);
                // Quoted texts are only shown when the model holds the comment; otherwise the
                // quote view stays hidden.
                if (comment.exists == TriState.YES) {
                    holder.quoteText.setVisibility(View.VISIBLE);
                    // Quoted text is italic.
                    holder.quoteText.setTypeface(null, Typeface.ITALIC);
                    holder.quoteText.setText(activity.getResources().getString(R.string.quote_message_label, comment.text));
                }
            } else if (type == GroupUpdate.Type.ListItemNew) {
                // New list items show the comments action but hide the like layout.
                holder.likeCommentBar.setVisibility(View.VISIBLE);
                holder.likeLayout.setVisibility(View.GONE);
                holder.commentsButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FeedViewHelper.openGroupComments(context, groupUri, pic);
                    }
                });
            } else if (type == GroupUpdate.Type.ListCommentPost) {
                CommentData commentWithData = AppModels.getGroupsModel().getCommentData(pic.parentUri, pic.listId);
                if (commentWithData.exists == TriState.YES) {
                    holder.quoteText.setVisibility(View.VISIBLE);
                    holder.quoteText.setTypeface(null, Typeface.ITALIC);
                    holder.quoteText.setText(activity.getResources().getString(R.string.quote_message_label, commentWithData.text));
                }
            } else if (type == GroupUpdate.Type.CalendarEventNew) {
                Appointment event = AppModels.getGroupsModel().getAppointment(pic.eventId, group.uri);
                if (event.exists == TriState.YES) {
                    holder.quoteText.setVisibility(View.VISIBLE);
                    holder.quoteText.setTypeface(null, Typeface.ITALIC);
                    // Event times are stored in seconds and converted to milliseconds for the
                    // range; all-day events wrap the range in an extra string.
                    String description = event.allDay ?
                            context.getString(R.string.group_event_all_day_feeds_preview, TimeFormatter.formatRange(context, event.startTime * 1000L, event.endTime * 1000L)) :
                            TimeFormatter.formatRange(context, event.startTime * 1000L, event.endTime * 1000L);
                    holder.quoteText.setText(description);
                }
            }

            // process the message for the text and image section
            String[] message = FeedViewHelper.buildGroupUpdateTexts(type, activity, pic, group);
            String bodyText = message[1];
            String titleText = message[2];
            String text = message[0];
            if (StringUtils.isBlank(text)) {
                text = group.name;
            }
            holder.titleName.setText(text);
            if (!TextUtils.isEmpty(titleText)) {
                holder.titleSubtitle.setText(titleText);
            }
            if (!TextUtils.isEmpty(bodyText)) {
                // With an image, the body goes into preBodyText above the image and bodyMessage is
                // hidden; otherwise the body uses bodyMessage.
                if (imageAvailable) {
                    holder.preBodyText.setVisibility(View.VISIBLE);
                    holder.preBodyText.setHtmlText(bodyText);
                    holder.bodyMessage.setVisibility(View.GONE);
                } else {
                    holder.bodyMessage.setVisibility(View.VISIBLE);
                    holder.bodyMessage.setHtmlText(bodyText);
                    holder.preBodyText.setVisibility(View.GONE);
                }
            }
            setupImageClick(holder.bodyImage, groupFeedItem, activity);
            break;
        }
        default:
            break;
        }
    }

    /**
     * Method to do the clean up during caches cleaning. It clears the caches including image caches, view pools etc.
     */
    public final void clearCaches() {
        // Pending loads are cancelled before the maps are cleared so nothing keeps writing into
        // views.
        for (CachedImage postImage : imageRequests.values()) {
            postImage.cancel();
        }

        for (final ImageHolder imageHolder : adImageHolders.values()) {
            imageHolder.cancelLoad();
        }
        //Cleanup image fetcher
        if (imageFetcher != null) {
            // The fetcher is flushed and then released.
            imageFetcher.flush();
            imageFetcher.release();
        }
        imageRequests.clear();
        adImageHolders.clear();

        //clean up the entire media view pool
        AdMediaViewPool pool = this.mediaViewPool;
        // Every pooled MediaView is removed from its parent before the pool list is cleared.
        // Removing all the parent's children also removes any siblings.
        if (pool.views.size() == 0) {
            AppLogger.logDebug("AdMediaViewPool: Pool MediaView nothing to remove");
        } else {
            for (AdMediaViewPool.PooledMediaView pooledMediaView : pool.views) {
                ViewGroup parent = (ViewGroup) pooledMediaView.mediaView.getParent();
                if (parent != null) {
                    parent.removeAllViews();
                }
            }
            pool.views.clear();
            AppLogger.logDebug("AdMediaViewPool: All MediaView removed from pool");
        }

        //Unregister all facebook's ad for clickable views
        if (Alaska.getAppModels() != null) {
            AdsModel adsModel = Alaska.getAdsModel();
            if (adsModel != null) {
                for (AdItem adItem : adsModel.clientAds.get()) {
                    if (adItem.adType == AdItem.AdType.FACEBOOK_NATIVE_AD &&
                            adItem.payload instanceof com.facebook.ads.NativeAd) {
                        com.facebook.ads.NativeAd facebookNativeAd = (com.facebook.ads.NativeAd) adItem.payload;

                        try {
                            //Unregister existing register views
                            facebookNativeAd.unregisterView();
                        } catch (IllegalArgumentException ignore) {
                            // the ad may have no registered views at this point
                        }
                    }
                }
            }
        }
        // Stopping the player here keeps the current reference, so a later stop or replacement
        // still finds it.
        stopVideo();
    }

    /**
     * Only stops the player; it stays attached and referenced until videoViewListener replaces it.
     */
    private void stopVideo() {
        if (currentVideoView != null && currentVideoView.get() != null) {
            currentVideoView.get().stop();
        }
    }

    /**
     * Clears loadingChannelPosts when the model reports a list change of recent channel posts,
     * which lets the next due channel bind send another batch refresh.
     */
    private final EventListener channelListChangeListener = new EventListener() {
        @Override
        public final void onEvent(ServiceMessage message) {
            if (message.type.equals("listChange") && message.data.optString("type").equals("recentChannelPosts")) {
                AppLogger.logDebug("UpdatesAdapter: listChange on recentChannelPosts");
                loadingChannelPosts = false;
            }
        }

        @Override
        public final void onResync() {
        }
    };

    /**
     * lastRefreshed holds milliseconds as a string. Example: a value 1,900,000 ms older than now
     * is due, and one 1,000,000 ms old is not. A non-numeric value makes parseLong throw.
     */
    private static boolean isRefreshDue(ChannelPost requestedPost) {
        // Due when the post was never refreshed or the last refresh is older than 30 minutes
        boolean refreshDue = StringUtils.isBlank(requestedPost.lastRefreshed) ||
                System.currentTimeMillis() - Long.parseLong(requestedPost.lastRefreshed) > 1800000L;
        return refreshDue;
    }

    /**
     * Builds one JSON object per post with channelUri and postId; putOpt leaves out null values,
     * and a post that fails is logged and skipped, so the list may be shorter than the input.
     */
    private static List<JSONObject> buildPostJson(List<ChannelPost> requestedPosts) {
        List<JSONObject> toRequest = new LinkedList<>();
        for (ChannelPost post : requestedPosts) {
            try {
                JSONObject target = new JSONObject();
                target.putOpt("channelUri", post.channelUri);
                target.putOpt("postId", post.id);
                toRequest.add(target);
            } catch (JSONException ex) {
                AppLogger.logError(ex);
            }
        }
        return toRequest;
    }

    /**
     * This method will do the necessary steps to create the AdWebView, including watching for the on/off-screen for autoplay/autopause of HTML videos.
     */
    private void attachAdWebView(SponsoredAdHolder holderToUpdate, final View convertView) {
        //Try and get a webview from the pool
        new StringBuilder("Get AdWebView for adId = ").append(holderToUpdate.ad.adId);
        AppLogger.logVerbose("Get AdWebView for adId = %s", holderToUpdate.ad.adId);
        // The pool receives the ad and its position; a null result means no web view is free.
        AdWebView webView = adWebViewPool.obtain(holderToUpdate.ad, false, holderToUpdate.position);

        if (webView != null) {
            //Add webview to the RelativeLayout
            RelativeLayout.LayoutParams webViewLayoutParams = (RelativeLayout.LayoutParams) webView.getLayoutParams();
            // The web view's layout params are cast to RelativeLayout params, so the pool must
            // supply them in that type; the rules place the web view under the cover photo,
            // centred.
            webViewLayoutParams.addRule(RelativeLayout.BELOW, R.id.update_sponsored_post_photo);
            webViewLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            holderToUpdate.webContainer.addView(webView, webViewLayoutParams);

            // Only monitor the screen position of video ads, other ads have no autoplay/autopause
            if (AdConfigs.isVideoAd(holderToUpdate.ad)) {
                //Notify the webview when the view is on or off screen
                final SponsoredAdHolder finalHolder = holderToUpdate;
                final AdWebView finalWebView = webView;
                webView.setVideoAdOnOffScreenMonitorAndActivate(new BackgroundTask() {
                    @Override
                    protected void run() throws TaskException {
                        // The monitor does nothing while a live checker reports the fragment
                        // hidden.
                        if (visibilityChecker == null || visibilityChecker.get() == null || visibilityChecker.get().isFragmentVisible()) {
                            final int screenTopOffset = screenBounds.getTopOffset();
                            final int screenBottomOffset = screenBounds.getBottomOffset();
                            // Visible height is the overlap of the row and the screen area.
                            // Example: screen 100 to 1900 and a row at 1500 with height 800 gives
                            // min(2300, 1900) - max(1500, 100) = 400, which reaches half of 800,
                            // so the video resumes.
                            final int screenHeight = screenBottomOffset - screenTopOffset;

                            int[] location = new int[2];
                            convertView.getLocationOnScreen(location);
                            final int viewVisibleTop = location[1];
                            final int viewVisibleBottom = viewVisibleTop + convertView.getHeight();
                            final int viewHeight = convertView.getHeight();
                            final int intersectionVisibleTop = Math.max(viewVisibleTop, screenTopOffset);
                            final int visibleHeight = Math.min(viewVisibleBottom, screenBottomOffset) - intersectionVisibleTop;

                            // A row at 0,0 is treated as not placed on screen, like one wholly
                            // above or below the screen area. Both branches skip while the row or
                            // the web view has a redraw pending, and a row that is partly visible
                            // but under half leaves the video in its current state.
                            if (!convertView.isDirty() && !finalWebView.isDirty() &&
                                    ((viewVisibleTop == 0 && location[0] == 0) || viewVisibleBottom <= screenTopOffset ||
                                            viewVisibleTop >= screenBottomOffset)) {
                                // The view is off screen
                                finalWebView.pauseVideoAd();
                                AppLogger.logVerbose("AdWebView - video ad paused, the view is off screen");
                            } else if (!convertView.isDirty() && !finalWebView.isDirty() && visibleHeight > 0 &&
                                    (visibleHeight >= (viewHeight / 2) || visibleHeight == screenHeight)) {
                                AppLogger.logVerbose("AdWebView - the view is visible, resuming its video ad");

                                // The view is on screen: resume the video if it is ready
                                AdWebView resumeWebView = finalWebView;
                                int position = finalHolder.position;
                                // A web view that has reported a video error is not resumed.
                                if (resumeWebView.hasVideoError) {
                                    new StringBuilder("AdWebView - Ignoring resumeVideoAdIfReady since video ad ")
                                            .append(resumeWebView.adId).append(" has error");
                                    AppLogger.logVerbose("AdWebView - Ignoring resumeVideoAdIfReady since video ad %s has error", resumeWebView.adId);
                                } else {
                                    AppLogger.logVerbose("AdWebView - resumeVideoAdIfReady for video ad %s", resumeWebView.adId);
                                    // The position and resume request are stored on the web view
                                    // before the scripts run, so the callbacks know what to
                                    // resume.
                                    resumeWebView.position = position;
                                    resumeWebView.resumeRequested = true;
                                    // Before KitKat the scripts are sent through loadUrl, with
                                    // their results put in alert text; from KitKat on
                                    // evaluateJavascript returns the results to the error and
                                    // ready callbacks.
                                    if (!UiUtils.isKitKatOrLater()) {
                                        resumeWebView.loadUrl("javascript:alert(\"isVideoError=\"+" + resumeWebView.videoErrorScript + ".toString())");
                                        resumeWebView.loadUrl("javascript:alert(\"isVideoReady_ResumeCallback=\"+" + resumeWebView.videoReadyScript
                                                + ".toString())");
                                    } else {
                                        resumeWebView.evaluateJavascript(resumeWebView.videoErrorScript, new AdWebViewVideoCallback(resumeWebView));
                                        resumeWebView.evaluateJavascript(resumeWebView.videoReadyScript, new AdWebViewReadyCallback(resumeWebView));
                                    }
                                }
                            }
                        }
                    }
                });
            } else {
                // Not a video ad: detach any screen monitor left from the webview's previous use
                webView.setVideoAdOnOffScreenMonitorAndActivate(null);
            }
        } else {
            // The progress bar stays visible until a later bind finds a web view.
            AppLogger.logDebug("Unable to get a WebView from the pool. Cannot display HTML ad.");
            holderToUpdate.progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Use to update the ad image for the viewholder
     */
    private void bindAdImage(SponsoredAdHolder holderToUpdate, SponsoredAd sponsoredAd) {
        //Set the ad image
        if (StringUtils.isBlank(sponsoredAd.imageUrl)) {
            holderToUpdate.coverImage.setVisibility(View.GONE);
            AppLogger.logInfo("Ad image is empty for adId=" + sponsoredAd.adId + " path=" + sponsoredAd.imageUrl);
        } else {
            holderToUpdate.coverImage.setVisibility(View.VISIBLE);
            if (!StringUtils.isBlank(sponsoredAd.extras.optString("html", ""))) {
                AppLogger.logWarning("Ad has html and image. This is probably not correct! adId=" + sponsoredAd.adId);
            }
            String filelocation = sponsoredAd.imageUrl;
            try {
                if (sponsoredAd.imageUrl.startsWith("file://")) {
                    filelocation = new URL(sponsoredAd.imageUrl).toURI().getPath();
                }
            } catch (URISyntaxException | MalformedURLException ex) {
                AppLogger.logError(ex, "Ad image invalid for adId=" + sponsoredAd.adId + " image=" + sponsoredAd.imageUrl);
                return;
            }

            //Lookup image holder mapping. Note: image may have not been downloaded at this point
            holderToUpdate.imageHolder = adImageHolders.get(sponsoredAd.adId);
            if (holderToUpdate.imageHolder == null) {
                holderToUpdate.imageHolder = new ImageHolder();
                adImageHolders.put(sponsoredAd.adId, holderToUpdate.imageHolder);
            }

            System.currentTimeMillis();
            ImageHolder imageHolder = holderToUpdate.imageHolder;
            String adId = sponsoredAd.adId;
            Resources resources = activity.getResources();
            ObservingImageView imageView = holderToUpdate.coverImage;
            ThumbnailCache cache = memoryCache;
            // All four values must be present; otherwise nothing is bound and the error is logged.
            if (adId != null && resources != null && imageView != null && filelocation != null) {
                ObservableValue<AvatarContent> imageValue;
                if (imageHolder.imageValue != null) {
                    imageValue = imageHolder.imageValue.get();
                } else {
                    imageValue = null;
                }
                imageHolder.imageView = new WeakReference<>(imageView);
                int width;
                int height;
                // The image comes from one of three places: a value this holder already loaded,
                // the memory cache by file location, or a placeholder while a background task
                // decodes the file.
                if (imageValue != null && imageValue.get() != ImageHolder.placeholderImage() && imageValue.get().drawable != null) {
                    // The image is already loaded
                    width = imageValue.get().getWidth();
                    height = imageValue.get().getHeight();
                } else {
                    AvatarContent cachedImage;
                    if (cache != null) {
                        cachedImage = cache.get(filelocation);
                    } else {
                        cachedImage = null;
                    }
                    if (cachedImage != null) {
                        AppLogger.logDebug(ImageHolder.LOG_TAG + " Image exist in cache for adId=" + adId);
                        // A cached image replaces any load in progress, and the holder keeps the
                        // new value weakly.
                        imageHolder.cancelLoad();
                        imageHolder.imageView = new WeakReference<>(imageView);
                        imageValue = new ObservableValue<>(cachedImage);
                        imageHolder.imageValue = new WeakReference<>(imageValue);
                        if (imageValue.get().drawable == null) {
                            AppLogger.logError(ImageHolder.LOG_TAG + "Drawable is null; cannot load image for adId=" + adId);
                            return;
                        }
                        width = imageValue.get().getWidth();
                        height = imageValue.get().getHeight();
                    } else {
                        // Show a placeholder and load the image in the background
                        imageValue = new ObservableValue<>(ImageHolder.placeholderImage());
                        imageHolder.imageView.get().setScaleType(ImageView.ScaleType.CENTER_CROP);
                        imageHolder.imageValue = new WeakReference<>(imageValue);
                        BitmapFactory.Options options = ImageUtil.decodeImageBounds(filelocation);
                        // Unreadable bounds, reported as -1 by the decode, stop the bind before a
                        // load task starts.
                        if (options.outHeight == -1 || options.outWidth == -1) {
                            AppLogger.logError(ImageHolder.LOG_TAG + "Cannot get size for adId=" + adId);
                            return;
                        }
                        width = options.outWidth;
                        height = options.outHeight;
                        ObservableValue<AvatarContent> loadingValue = imageHolder.imageValue.get();
                        // The task gets the holder, the cache and the placeholder value to fill,
                        // and runs on the shared executor with the file location.
                        ImageHolderLoadTask loadTask = new ImageHolderLoadTask(imageHolder, imageView.getContext(), loadingValue, cache,
                                filelocation, loadingValue);
                        imageHolder.loadTask = new WeakReference<>(loadTask);
                        imageHolder.loadTask.get().executeOnExecutor(ThreadPools.EXECUTOR, new String[]{filelocation});
                    }
                }
                // The view is sized, given the image value and shown only when the dimensions are
                // positive.
                if (width > 0 && height > 0) {
                    ImageHolder.applyLayoutSizeToView(width, height, imageHolder.imageView.get(), resources);
                    imageHolder.imageView.get().setObservableImage(imageValue);
                    imageHolder.imageView.get().setVisibility(View.VISIBLE);
                } else {
                    AppLogger.logError(ImageHolder.LOG_TAG + "Image dimensions are invalid for aId=" + adId);
                }
            } else {
                AppLogger.logError(ImageHolder.LOG_TAG + "Invalid arguments provided");
            }
        }
    }

    /**
     * Helper method to load a list of AdMob Native Images.
     */
    private void loadAdMobImageList(final ObservingImageView image, final List<NativeAd.Image> images) {
        // Only the first image of the list is used; an empty list, a null first entry or a missing
        // or relative uri hides the view.
        if (images == null || images.size() == 0 || images.get(0) == null) {
            AppLogger.logInfo("Load AdMob, the image is missing");
            image.setVisibility(View.GONE);
        } else {
            // try to load the 1st image only
            final Uri uri = images.get(0).getUri();
            // check the uri first
            if (uri == null || !uri.isAbsolute()) {
                AppLogger.logWarning("Load AdMob, invalid image URI");
                image.setVisibility(View.GONE);
            } else {
                loadAdMobImageUrl(image, uri.toString());
            }
        }
    }

    /**
     * Helper method to load an image to the view.
     *
     * @param image image view to be populated
     * @param uri the image location
     */
    private void loadAdMobImageUrl(final ObservingImageView image, final String uri) {
        if (StringUtils.isBlank(uri)) {
            AppLogger.logInfo("Load AdMob, the image is missing");
            image.setVisibility(View.GONE);
        } else {
            // check for cache so we can avoid hitting the network
            AvatarContent content = imageFetcher.getMemoryCache().get(uri);
            // A cache hit sizes the view from the cached image and shows it at once, without a
            // network load.
            if (content != null) {
                AppLogger.logDebug("Load AdMob, image URI: %s found in cache", uri);
                ImageHolder.applyLayoutSizeToView(
                        content.getWidth(),
                        content.getHeight(),
                        image,
                        activity.getResources()
                );
                image.setObservableImage(content);
            } else {
                // load into the cache
                AppLogger.logDebug("Load AdMob, image URI: %s", uri);
                ViewGroup.LayoutParams layoutParams = image.getLayoutParams();
                // Without a cached image the view is set to the maximum image width and a third of
                // it in height; for example 1080 px gives 1080 x 360. It is tagged as an ad image
                // before loading.
                layoutParams.width = ImageHolder.getMaxImageSize(activity.getResources());
                layoutParams.height = layoutParams.width / 3;
                image.setTag(ImageFetcher.ImageKind.AD);
                imageFetcher.loadImage(uri, image);
            }
            image.setVisibility(View.VISIBLE);
        }
    }

    // helper method to load a single image
    private void loadAdMobImage(final ObservingImageView image, final NativeAd.Image resource) {
        // A null image or a missing or relative uri hides the view; otherwise the url is loaded as
        // an AdMob avatar.
        if (resource == null) {
            // got a null image
            image.setVisibility(View.GONE);
            AppLogger.logInfo("Load AdMob, the avatar is missing");
        } else {
            // check the uri first
            Uri uri = resource.getUri();
            if (uri == null || !uri.isAbsolute()) {
                AppLogger.logWarning("Load AdMob, invalid avatar URI");
                image.setVisibility(View.GONE);
            } else {
                // now load the image
                loadAdMobAvatar(image, uri.toString());
            }
        }
    }

    /**
     * Helper method to load AdMob Content Ad Native Image.
     */
    private void loadAdMobAvatar(final ObservingImageView avatar, final String uri) {
        // Loaded through loadAdImage with the AdMob content label and the ad image kind.
        loadAdImage(avatar, uri, FeedItemType.ADMOB_NATIVE_CONTENT.toString(), true);
    }

    /**
     * Helper method to load InMobi Content Ad Native Image.
     */
    private void loadInMobiAvatar(final ObservingImageView avatar, final String uri) {
        // Same as the AdMob avatar, with the InMobi stream label; it also loads the InMobi cover
        // image.
        loadAdImage(avatar, uri, FeedItemType.INMOBI_NATIVE_STREAM.toString(), true);
    }

    /**
     * Helper method to load a feed image (AdMob, InMobi, etc).
     */
    private void loadAdImage(final ObservingImageView avatar, final String uri, final String providerLabel, final boolean isAd) {
        // A blank uri hides the view. A cache hit is set directly without changing the view's
        // size; a miss tags the view as an ad or an unspecified image, loads it, and shows the
        // view.
        if (StringUtils.isBlank(uri)) {
            // got a null image
            avatar.setVisibility(View.GONE);
            AppLogger.logInfo("Load %s, the image is missing", providerLabel);
        } else {
            // check for cache so we can avoid hitting the network
            AvatarContent content = imageFetcher.getMemoryCache().get(uri);
            if (content != null) {
                AppLogger.logDebug("Load %s, image URI: %s found in cache", providerLabel, uri);
                avatar.setObservableImage(content);
            } else {
                // load into the cache
                AppLogger.logDebug("Load %s, image URI: %s", providerLabel, uri);
                if (isAd) {
                    avatar.setTag(ImageFetcher.ImageKind.AD);
                } else {
                    avatar.setTag(ImageFetcher.ImageKind.UNSPECIFIED);
                }

                imageFetcher.loadImage(uri, avatar);
            }
            avatar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Internal method to support showing InMobi Native Ad.
     */
    private void bindInMobiNative(View convertView, AdItem ad) {
        // The InMobi row keeps its holder in the plain tag.
        InMobiNativeHolder holder = (InMobiNativeHolder) convertView.getTag();

        // Only rebind the view if we're showing a different Ad (that's why the opportunity id check)
        if (holder.ad == null || !holder.ad.placementId.equals(ad.placementId)) {
            // A row is only rebound when its placement id differs, so a new ad with the same
            // placement id on the same row keeps the previous ad's content.
            AppLogger.logDebug("Display Native ad for opportunity id: %s", ad.placementId);

            holder.ad = ad;
            InMobiNativeAd nativeAd = (InMobiNativeAd) ad.payload;

            // A payload without an inner native ad unbinds the row from InMobi and hides it.
            if (nativeAd.nativeAd == null) {
                AppLogger.logDebug("InMobi Native Ad Unbinded");
                InMobiNative.unbind(convertView);
                convertView.setVisibility(View.GONE);
            } else {
                // set the headline
                String headline = nativeAd.headline;
                if (!TextUtils.isEmpty(headline)) {
                    holder.nameText.setText(headline);
                    holder.nameText.setVisibility(View.VISIBLE);
                } else {
                    holder.nameText.setVisibility(View.GONE);
                }

                holder.typeText.setText(R.string.update_sponsored_content);
                holder.titleText.setVisibility(View.GONE);

                String description = nativeAd.description;
                if (!TextUtils.isEmpty(description)) {
                    holder.bodyText.setText(description);
                    holder.bodyText.setVisibility(View.VISIBLE);
                } else {
                    holder.bodyText.setVisibility(View.GONE);
                }

                String callToAction = nativeAd.cta;
                if (!TextUtils.isEmpty(callToAction)) {
                    holder.actionButton.setText(callToAction);
                    holder.actionButton.setVisibility(View.VISIBLE);
                } else {
                    holder.actionButton.setVisibility(View.GONE);
                }

                loadInMobiAvatar(holder.avatarImage, nativeAd.iconUrl);

                if (!StringUtils.isBlank(nativeAd.screenshotUrl)) {
                    // Size the cover image from the screenshot aspect ratio before loading
                    ViewGroup.LayoutParams layoutParams = holder.coverImage.getLayoutParams();
                    layoutParams.width = ImageHolder.getMaxImageSize(activity.getResources());
                    // The height follows the screenshot's aspect ratio; for example a width of
                    // 1080 px and a ratio of 1.5 give 720 px.
                    layoutParams.height = (int) (layoutParams.width / nativeAd.screenshotAspectRatio);

                    loadInMobiAvatar(holder.coverImage, nativeAd.screenshotUrl);
                } else {
                    holder.coverImage.setVisibility(View.GONE);
                }

                // set the view viewed
                ad.markViewed();

                AppLogger.logDebug("InMobi Native Ad Binded");
                // The row is bound to the InMobi native ad after its texts and images are set, and
                // the row is stored on the payload.
                InMobiNative.bind(convertView, nativeAd.nativeAd);
                nativeAd.adView = convertView;

                convertView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Internal method to support showing InMobi Native Strand.
     */
    private void bindInMobiStrand(View convertView, AdItem ad) {
        InMobiStrandHolder holder = (InMobiStrandHolder) convertView.getTag();

        // Only rebind the view if we're showing a different Ad (that's why the opportunity id check)
        if (holder.ad == null || !holder.ad.placementId.equals(ad.placementId)) {
            holder.ad = ad;
            InMobiStrandAd strandAd = (InMobiStrandAd) ad.payload;

            if (strandAd != null) {
                InMobiNativeStrand strand = strandAd.strand;
                if (strand != null) {
                    // remove the old strand view
                    holder.cardView.removeView(holder.strandView);
                    strand.resume();

                    // reinitialize the current strand view
                    holder.strandView = strand.getStrandView(holder.strandView, holder.cardView);
                    // A null strand view, strand or payload hides the card; the ad is still marked
                    // viewed.
                    if (holder.strandView != null) {
                        // show the view
                        View strandView = holder.strandView;
                        // Wraps its content in both directions, centred with a 10 dp margin on
                        // every side.
                        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                        layoutParams.gravity = Gravity.CENTER;
                        int margin = UiUtils.dpToPx(activity, 10);
                        layoutParams.setMargins(margin, margin, margin, margin);
                        strandView.setLayoutParams(layoutParams);
                        holder.cardView.addView(holder.strandView);
                        holder.cardView.setVisibility(View.VISIBLE);
                        strandAd.adView = holder.strandView;
                    } else {
                        // hide the view
                        holder.cardView.setVisibility(View.GONE);
                    }
                } else {
                    // hide the view
                    holder.cardView.setVisibility(View.GONE);
                }
            } else {
                // hide the view
                holder.cardView.setVisibility(View.GONE);
            }

            // set the view viewed
            ad.viewed = true;
        }
    }

    /**
     * Helper method to unregister valid facebook's ad.
     *
     * @param adItem AdItem containing facebook's ad to be unregistered
     */
    private static void unregisterFacebookAd(final AdItem adItem) {
        // Only ads whose payload is a Facebook NativeAd are unregistered; a null ad is ignored and
        // a rejected call is logged.
        if (adItem != null && adItem.payload instanceof com.facebook.ads.NativeAd) {
            try {
                //Unregister existing register views
                ((com.facebook.ads.NativeAd) adItem.payload).unregisterView();
            } catch (IllegalArgumentException e) {
                AppLogger.logError("Failed to unregister facebook NativeAd views, reason: %s", e.getMessage());
            }
        }
    }

    /**
     * Helper method to load a facebook ad avatar.
     *
     * @param avatar image view to be loaded
     * @param uri location of the avatar
     */
    private void loadFacebookAvatar(final ObservingImageView avatar, final String uri) {
        // Loaded through loadAdImage with the Facebook label and the ad image kind.
        loadAdImage(avatar, uri, FeedItemType.FACEBOOK_NATIVE_AD.toString(), true);
    }

    /**
     * Helper method to load facebook image cover.
     *
     * @param coverImage image view to be loaded
     * @param adCoverImage facebook's image object holding the image width and height
     * @param uri image location
     */
    private void loadFacebookCoverImage(final ObservingImageView coverImage, final com.facebook.ads.NativeAd.Image adCoverImage, final String uri) {
        // A missing cover object or a blank uri hides the view. A cache hit is sized from the
        // cached image; a miss uses the sizes given with the ad.
        if (adCoverImage == null) {
            //Adnetwork might not return any cover Image
            AppLogger.logInfo("Load facebook NativeAd, the cover image is missing");
            coverImage.setVisibility(View.GONE);
        } else if (StringUtils.isBlank(uri)) {
            AppLogger.logInfo("Load facebook NativeAd, invalid cover image path or image is missing");
            coverImage.setVisibility(View.GONE);
        } else {
            AvatarContent avatarContent = imageFetcher.getMemoryCache().get(uri);

            if (avatarContent != null) {
                AppLogger.logDebug("Load facebook NativeAd cover image from cache: %s", uri);
                ImageHolder.applyLayoutSizeToView(
                        avatarContent.getWidth(),
                        avatarContent.getHeight(),
                        coverImage,
                        activity.getResources()
                );
                coverImage.setObservableImage(avatarContent);
            } else {
                AppLogger.logDebug("Load facebook NativeAd cover image from file: %s", uri);
                //Use the cover image size when facebook gives a valid one
                if (adCoverImage.getWidth() > 0 && adCoverImage.getHeight() > 0) {
                    ImageHolder.applyLayoutSizeToView(
                            adCoverImage.getWidth(),
                            adCoverImage.getHeight(),
                            coverImage,
                            activity.getResources()
                    );
                } else {
                    ViewGroup.LayoutParams layoutParams = coverImage.getLayoutParams();
                    layoutParams.width = ImageHolder.getMaxImageSize(activity.getResources());
                    layoutParams.height = layoutParams.width * 2 / 3;

                    coverImage.setTag(ImageFetcher.ImageKind.AD);
                }

                imageFetcher.loadImage(uri, coverImage);
            }

            coverImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Helper method to update facebook's media ad.
     *
     * @param mediaView MediaView object to be updated
     * @param previousAd facebook's ad to be loaded into the media view
     */
    private void loadFacebookMedia(final com.facebook.ads.MediaView mediaView, final com.facebook.ads.NativeAd previousAd) {
        // The media view is detached and hidden when the ad has no cover image or its url is
        // blank.
        com.facebook.ads.NativeAd.Image previousAdCoverImage = previousAd.getAdCoverImage();
        if (previousAdCoverImage == null) {
            //Adnetwork might not return any cover Image
            AppLogger.logInfo("Load facebook NativeAd, the ad cover image is missing");
            detachFromParent(mediaView);
            mediaView.setVisibility(View.GONE);
        } else {
            String uri = previousAdCoverImage.getUrl();
            if (StringUtils.isBlank(uri)) {
                AppLogger.logError("Load facebook NativeAd, invalid image URL");
                detachFromParent(mediaView);
                mediaView.setVisibility(View.GONE);
            } else {
                AppLogger.logDebug("Load facebook NativeAd media from network: %s", uri);
                // The cover size, or a 3:2 fallback at the maximum width, is written into the
                // media view's layout params before the ad is set with autoplay on.
                if (previousAdCoverImage.getWidth() > 0 && previousAdCoverImage.getHeight() > 0) {
                    ImageHolder.applyLayoutSize(
                            previousAdCoverImage.getWidth(), previousAdCoverImage.getHeight(),
                            mediaView.getLayoutParams(), activity.getResources()
                    );
                } else {
                    ViewGroup.LayoutParams layoutParams = mediaView.getLayoutParams();
                    layoutParams.width = ImageHolder.getMaxImageSize(activity.getResources());
                    layoutParams.height = layoutParams.width * 2 / 3;
                }
                mediaView.setAutoplay(true);
                mediaView.setNativeAd(previousAd);
                mediaView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Helper method just to detach views from their parent.
     */
    private static void detachFromParent(final View view) {
        //Remove it from its existing parent
        ViewGroup parent = (ViewGroup) view.getParent();
        // Every child of the parent is removed, not only the given view.
        if (parent != null) {
            parent.removeAllViews();
        }
    }

    // helper to query the state lookup table
    private boolean isExpanded(FeedItem item) {
        // The first lookup stores the item's default, so later rebinds and clicks see one stable
        // value; setupImageClick then flips the stored value.
        if (!expandedStates.containsKey(item.getId())) {
            expandedStates.put(item.getId(), item.isExpandedByDefault());
        }
        return expandedStates.get(item.getId());
    }

    /**
     * Interface to check whether the view is visible.
     */
    public interface VisibilityChecker {
        /**
         * Read by the Rendered record, the Viewed task and the video-ad screen monitor.
         */
        boolean isFragmentVisible();
    }

    /**
     * Replaces the image's click listeners on each bind so the click acts on the item now in the
     * row.
     */
    private void setupImageClick(final ObservingImageView imageView, final FeedItem item, final Context context) {
        // handle the click
        imageView.setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View v) {
                AppLogger.logDebugWithClass("Image View clicked", UpdatesAdapter.class);

                // posts with a call to action open the post instead
                if (item instanceof ChannelMenuItem) {
                    // A channel post with a call to action opens its detail view instead of
                    // toggling the image.
                    ChannelPost channel = ((ChannelMenuItem) item).channel;
                    if (ChannelUtils.hasCta(channel.cta)) {
                        // go in to the detail view
                        ChannelUtils.openChannelPost(activity, channel.id, channel.channelUri, false);
                        return;
                    }
                }

                // An item with no stored state counts as collapsed, so the first click expands it.
                if (!Boolean.TRUE.equals(expandedStates.get(item.getId()))) {
                    // expand the image
                    FeedViewHelper.expandImage(imageView,
                            context,
                            true);
                    expandedStates.put(item.getId(), true);
                    // Only expanding sends the analytics event; collapsing does not.
                    AnalyticsTracker tracker = eventTracker;
                    HashMap<String, Object> params = FeedsRequests.createFeedParams();
                    BBMEvent.Builder builder = new BBMEvent.Builder();
                    builder.name = "BBMFeeds::view_image::click";
                    builder.properties = params;
                    tracker.track(builder.build());
                } else {
                    // retract the image
                    FeedViewHelper.collapseImage(imageView,
                            context,
                            true);
                    expandedStates.put(item.getId(), false);
                }
            }
        });
        imageView.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public final boolean onLongClick(View v) {
                // long presses are not handled
                return false;
            }
        });
    }

    /**
     * Remembers the newest avatar update time of a contact.
     */
    public final void recordAvatarUpdate(SharedPhoto update) {
        // Only avatar updates are recorded, and a timestamp is kept only if it is newer. Example:
        // stored 200, then 150 is ignored and 250 replaces it.
        if (update.type == SharedPhoto.MessageType.Avatar
                && (!avatarUpdateTimes.containsKey(update.contactUri) || avatarUpdateTimes.get(update.contactUri) < update.timestamp)) {
            avatarUpdateTimes.put(update.contactUri, update.timestamp);
        }
    }

    /**
     * Clears the post uri of the video post views of the visible channel video posts.
     */
    public static void clearVisibleVideoPostUris(ListView listView, MemberListAdapter wrapper) {
        // Walks the visible positions with a child index starting at 0, so each position maps to
        // the ListView child showing it.
        if (listView != null && wrapper != null) {
            int position = listView.getFirstVisiblePosition();
            int lastVisiblePosition = listView.getLastVisiblePosition();
            int childIndex = 0;
            while (position <= lastVisiblePosition) {
                Object itemAtPosition = listView.getItemAtPosition(position);
                if (itemAtPosition instanceof ChannelMenuItem) {
                    ChannelPost post = ((ChannelMenuItem) itemAtPosition).channel;
                    if (post != null && ChannelUtils.isVideoPost(post.previewData)) {
                        // The wrapper's row is unwrapped to reach the adapter's own view, whose
                        // plain tag is the ChannelPostHolder set by bindFeedHolder.
                        View itemView = MemberListAdapter.unwrap(listView.getChildAt(childIndex));
                        if (itemView != null) {
                            Object tag = itemView.getTag();
                            if (tag instanceof ChannelPostHolder) {
                                ChannelPostHolder holder = (ChannelPostHolder) tag;
                                if (holder.videoPostView != null) {
                                    // With the uri cleared, the next bind finds no match with the
                                    // post id and releases and rebuilds the video view.
                                    holder.videoPostView.postUri = null;
                                    AppLogger.logInfo("Cleared video post view uri for postId=" + holder.postId);
                                }
                            }
                        }
                    }
                }
                position++;
                childIndex++;
            }
        }
    }

    /**
     * Ends the list's selection mode: no row stays checked and the wrapper lays out its rows as
     * plain rows again.
     */
    public static void finishSelection(ListView listView, MemberListAdapter wrapper) {
        listView.clearChoices();
        wrapper.mode = android.widget.AbsListView.CHOICE_MODE_NONE;
        // Notifying the wrapper redraws the rows in their plain layout.
        wrapper.notifyDataSetChanged();
    }
}

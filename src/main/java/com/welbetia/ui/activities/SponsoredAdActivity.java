/*
 * Shows a full-screen interstitial for one sponsored ad described by intent extras: id, placement,
 * subtype, interstitial flag, call-to-action text, insertion position and launch source. onCreate
 * picks the toolbar button labels from those extras before the ad itself is known. adStatusUpdater
 * runs between onResume and onPause and fetches the ad into the shared ad field. It then either
 * fills the image, header, title and description, or covers the screen with a blocking overlay
 * when the ad is missing or expired. The buttons and the image container act on that ad by display
 * type; for sponsored posts and invites, joinChannelMonitor waits for the ad and its channel
 * before opening it.
 */
package com.welbetia.ui.activities;

import android.content.Intent;
import android.gesture.GestureOverlayView;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zennonix.app.Alaska;
import com.zennonix.app.R;
import com.zennonix.app.UiLogger;
import com.welbetia.ads.AdConfigs;
import com.welbetia.ads.AdsModel;
import com.welbetia.ads.SponsoredAd;
import com.welbetia.ads.AdRequestBuilder.TrackingEvents;
import com.welbetia.async.BackgroundTask;
import com.welbetia.async.TaskException;
import com.welbetia.async.TaskRunner;
import com.welbetia.bali.ui.main.base.BaseActivity;
import com.welbetia.bali.ui.toolbar.ButtonToolbar;
import com.welbetia.model.Channel;
import com.welbetia.model.ChannelConstants;
import com.welbetia.ui.NavigationHolder;
import com.welbetia.ui.NavigationBackListener;
import com.welbetia.ui.ObservingImageView;
import com.welbetia.util.ChannelUtils;
import com.welbetia.util.StringUtils;
import com.welbetia.util.TriState;
import com.welbetia.util.UiUtils;
import com.welbetia.util.image.ImageLoader;
import com.welbetia.util.image.ThumbnailCache;

/**
 *
 * This Activity shows ad in a full-screen size.
 */
public class SponsoredAdActivity extends BaseActivity {

    /**
     * Intent value read in onCreate; together with adSubtype and adType it lets resolveDisplayType
     * choose button labels before the ad has loaded.
     */
    private boolean hasInterstitial;
    private SponsoredAd.SponsoredAdSubtype adSubtype;
    private SponsoredAd.AdPlacement adType;
    private String interstitialCta;
    /**
     * Key of the ad to fetch; onCreate stops before building the UI when it is empty.
     */
    String adId;
    /**
     * Passed with every tracking and open call; 0 when the intent has no value.
     */
    int insertionPosition;
    private ButtonToolbar toolbar;
    private ObservingImageView interstitialImage;
    private TextView headerText;
    private TextView descriptionText;
    /**
     * Holder used by adStatusUpdater to build the blocking overlay; the overlay's activity and
     * message resource come from it.
     */
    private NavigationHolder mBlockOverlay;
    private ImageLoader imageLoader;

    /**
     * Run by the negative button before finishing. adStatusUpdater sets it to hide the ad only for
     * an Invite-placement ad launched from INVITE, and clears it otherwise.
     */
    Runnable pendingAction;
    /**
     * Latest copy of the ad, replaced on each adStatusUpdater run; it is null until the first run,
     * which is why the click handlers and joinChannelMonitor check for it.
     */
    SponsoredAd ad;

    /**
     * Started by the positive button for sponsored posts and invites. runUntilTrue returns false
     * to keep waiting while the ad or channel state is MAYBE, and true to stop, whether it opened
     * something or gave up after logging.
     */
    final TaskRunner joinChannelMonitor = new TaskRunner() {
        @Override
        protected boolean runUntilTrue() throws TaskException {
            if (ad == null) {
                UiLogger.logError("Sponsored Ad activity, the ad should not be null. Stop join channel monitor.");
                return true;
            } else if (ad.state == TriState.MAYBE) {
                UiLogger.logDebug("Sponsored Ad activity - JoinAdsChannelMonitor, the ad is not ready. Waiting...");
                return false;
            } else if (ad.state == TriState.NO) {
                // the ad is not available
                UiLogger.logWarning("Sponsored Ad activity, the ad do not exist, not going to open ad");
                return true;
            }

            // Only SponsoredPost and SponsoredInvite start this monitor from the positive button;
            // any other type stops it with an error log.
            AdConfigs.AdDisplayType adDisplayType = AdConfigs.getDisplayType(ad);
            if (adDisplayType != AdConfigs.AdDisplayType.SponsoredPost && adDisplayType != AdConfigs.AdDisplayType.SponsoredInvite) {
                // should never be here, this is called only when ad type is sponsored post / sponsored invite
                UiLogger.logError("Sponsored Ad activity, unexpected ad type %s", adDisplayType.toString());
                return true;
            }

            if (ad.channelUri.isEmpty()) {
                // channelUri should exist.
                UiLogger.logError("Sponsored Ad activity, the channel uri should not be empty for ad type %s and subtype %s", ad.placement.toString(), ad.subtype.toString());
                return true;
            }

            Alaska.getAppModels();
            // get channel
            Channel channel = Alaska.getMainModel().getChannel(ad.channelUri);
            // Three outcomes. A channel state still MAYBE keeps waiting. An existing channel the
            // user has subscribed to or joined is opened directly. Any other case, such as a
            // channel not yet joined, goes to AdConfigs.openAd.
            if (channel.exists == TriState.MAYBE) {
                // channel not ready, keep waiting
                UiLogger.logDebug("Sponsored Ad activity - JoinAdsChannelMonitor, waiting for state channel %s", ad.channelUri);
                return false;
            } else if (channel.exists == TriState.YES && (channel.isSubscribed || channel.joined)) {
                // channel has joined, now open ad in the channel UI
                Alaska.getDataModel().adTracker.recordNonVideoAction(ad, TrackingEvents.TrackAd.AdAction.Rendered, AdConfigs.defaultSource, insertionPosition);
                Alaska.getDataModel().adTracker.recordNonVideoAction(ad, TrackingEvents.TrackAd.AdAction.Viewed, AdConfigs.defaultSource, insertionPosition);

                UiLogger.logDebug("Sponsored Ad activity - JoinAdsChannelMonitor. Open subscribed channel %s.", ad.channelUri);
                ChannelUtils.openChannel(SponsoredAdActivity.this, ad.channelUri, com.google.common.base.Optional.of(ChannelConstants.ChannelKind.ChannelScope.ChannelScopeType.Ad));
                // The ad is acknowledged and this activity finished only on the direct-open path;
                // the openAd branch below leaves the activity open.
                AdConfigs.acknowledgeAd(ad.key);
                finish();
                return true;
            } else {
                AdConfigs.openAd(ad, AdConfigs.defaultSource, SponsoredAdActivity.this, insertionPosition);
                return true;
            }
        }
    };

    /**
     * Fetches the ad by adId on each run and stores it in the shared ad field that the click
     * handlers and joinChannelMonitor read.
     */
    private final BackgroundTask adStatusUpdater = new BackgroundTask((byte) 0) {

        @Override
        protected void run() {
            ad = Alaska.getDataModel().getAd(adId);
            // MAYBE returns without changes so a later run can see a settled state. NO, or an
            // expiry already past, shows the blocking overlay. Anything else fills the
            // interstitial. expiresAt is in seconds, so the current time is divided by 1000: at
            // 5,250 ms the check uses 5, and an expiresAt of 4 counts as expired.
            if (ad.state == TriState.MAYBE) {
                // Ad is not ready, keep waiting
                return;
            } else if (ad.state == TriState.NO || ad.expiresAt < System.currentTimeMillis() / 1000) {
                // show the blocking overlay
                NavigationHolder blockOverlay = mBlockOverlay;
                // Repeated runs would otherwise stack overlays; finding the overlay's text view
                // means one is already attached.
                if (blockOverlay.activity.findViewById(R.id.view_block_overlay_text) != null) {
                    // the overlay is already shown
                    return;
                }
                // Inflated without a parent and added to the activity's content frame with -1 for
                // width and height, MATCH_PARENT, so it covers the whole screen. Its gesture view,
                // when present, gets a NavigationBackListener for the same holder.
                View overlayView = ((LayoutInflater) blockOverlay.activity.getApplicationContext().getSystemService("layout_inflater"))
                        .inflate(R.layout.view_block_overlay, null);
                GestureOverlayView gestureOverlayView = (GestureOverlayView) overlayView.findViewById(R.id.gestureOverlayView);
                if (gestureOverlayView != null) {
                    gestureOverlayView.setOnClickListener(new NavigationBackListener(blockOverlay));
                }
                ((ViewGroup) blockOverlay.activity.findViewById(android.R.id.content))
                        .addView(overlayView, new ViewGroup.LayoutParams(-1, -1));
                ((TextView) blockOverlay.activity.findViewById(R.id.view_block_overlay_text))
                        .setText(blockOverlay.activity.getResources().getString(blockOverlay.messageId));
                blockOverlay.activity.getWindow().setSoftInputMode(6);
                return;
            }
            // Only a settled, unexpired ad reaches here; each run redraws the image, header,
            // toolbar title and description from the ad.
            imageLoader.loadImage(ad.payload.optString("interstitialImage"), interstitialImage);
            headerText.setText(ad.payload.optString("interstitialHeader"));
            headerText.setTypeface(null, Typeface.BOLD);
            toolbar.setTitle(ad.title);
            toolbar.setTitleGravity(Gravity.CENTER);

            // Recomputed on every run, so pendingAction follows the latest ad's placement.
            LaunchSource launchedFrom = LaunchSource.readFrom(getIntent());
            if (ad.placement == SponsoredAd.AdPlacement.Invite && launchedFrom == LaunchSource.INVITE) {
                pendingAction = new Runnable() {

                    @Override
                    public void run() {
                        Alaska.getDataModel().loadAd(AdsModel.DefaultAd.newHideAd(TrackingEvents.HideAd.HideAdContext.Interstitial, adId));
                    }
                };
            } else {
                pendingAction = null;
            }
            descriptionText.setText(ad.payload.optString("interstitialDescription"));
        }
    };

    /**
     * Only delegates to the base class; no request code is handled here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sponsored_ad);

        // All ad parameters come from intent extras; subtype and placement are Serializable extras
        // and are null when absent, and resolveDisplayType then receives that null.
        adId = getIntent().getStringExtra("sponsored_ad_id");
        adSubtype = ((SponsoredAd.SponsoredAdSubtype) getIntent().getSerializableExtra("sponsored_ad_subtype"));
        adType = ((SponsoredAd.AdPlacement) getIntent().getSerializableExtra("sponsored_ad_type"));
        hasInterstitial = getIntent().getBooleanExtra("sponsored_ad_has_interstitial", false);
        interstitialCta = getIntent().getStringExtra("sponsored_ad_interstitial_cta");

        insertionPosition = getIntent().getIntExtra("sponsored_ad_insertion_position", 0);

        // The condition requires a non-empty ad id; setup stops here when checkFailed returns
        // true.
        if (UiUtils.checkFailed(this, !StringUtils.isEmpty(adId), "No sponsored ad ID specified in Intent")) {
            return;
        }

        // Captured for the listener below, where this would refer to the listener.
        final SponsoredAdActivity activity = this;
        RelativeLayout interstitialContainer = (RelativeLayout) findViewById(R.id.ads_interstitial_container);
        // Clicking the interstitial opens the browse URL for display ads, and a DisplayInvite also
        // acknowledges the ad and finishes. Sponsored types only log here; they are opened through
        // the positive button.
        interstitialContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ad == null) {
                    return;
                }

                String interstitialBrowseUrl = ad.payload.optString("interstitialBrowseUrl");
                switch (AdConfigs.getDisplayType(ad)) {
                    case DisplayPost:
                        AdConfigs.openAdWithUrl(ad, interstitialBrowseUrl, AdConfigs.defaultSource, insertionPosition, activity);
                        break;
                    case DisplayInvite:
                        AdConfigs.openAdWithUrl(ad, interstitialBrowseUrl, AdConfigs.defaultSource, insertionPosition, activity);
                        AdConfigs.acknowledgeAd(adId);
                        finish();
                        break;
                    // No break here, so a SponsoredInvite also writes the SponsoredPost logs
                    // before breaking.
                    case SponsoredInvite:
                        UiLogger.logInfo("Sponsored invite clicked, do nothing");
                    case SponsoredPost:
                        // it's sponsored post or sponsored invite, do nothing when click interstitial image
                        UiLogger.logInfo("Sponsored post clicked, do nothing");
                        UiLogger.logError("Sponsored Ad activity, unspecific type handled");
                        break;
                    case DisplayNoInterstitialAd:
                        UiLogger.logError("Sponsored Ad, DisplayNoInterstitialAd type handled");
                        break;
                    default:
                        UiLogger.logError("Sponsored Ad activity, unspecific type handled");
                }
            }
        });

        interstitialImage = (ObservingImageView) findViewById(R.id.ad_interstitial_image);
        // Sizes the image's layout params through AdConfigs before any ad is loaded.
        AdConfigs.applyInterstitialLayout(this, interstitialImage.getLayoutParams());

        headerText = (TextView) findViewById(R.id.ad_interstitial_header);
        descriptionText = (TextView) findViewById(R.id.ad_interstital_description);

        // create a block overlay
        mBlockOverlay = new NavigationHolder(this);

        // Labels depend on the intent alone: the launch source and resolveDisplayType decide the
        // negative label, and every matched case uses cta for the positive label.
        LaunchSource launchedFrom = LaunchSource.readFrom(getIntent());
        String negLabel = "";
        String posLabel = "";
        // Falls back to the Open string when the intent gives no text or the marker NO_BUTTON; for
        // example, an interstitialCta of Install keeps Install.
        String cta = TextUtils.isEmpty(interstitialCta) || TextUtils.equals(interstitialCta, "NO_BUTTON") ? getResources().getString(R.string.open) : interstitialCta;

        // From CHAT every matched type gets Close. From INVITE only the invite types get Ignore,
        // and from UPDATE only the post types get Ignore. Unmatched types and NONE log an error
        // and leave both labels empty.
        switch (launchedFrom) {
            case CHAT:
                switch (AdConfigs.resolveDisplayType(adType, adSubtype, hasInterstitial)) {
                    case DisplayPost:
                        negLabel = getResources().getString(R.string.button_close);
                        posLabel = cta;
                        break;
                    case DisplayInvite:
                    case SponsoredInvite:
                        negLabel = getResources().getString(R.string.button_close);
                        posLabel = cta;
                        break;
                    case SponsoredPost:
                        negLabel = getResources().getString(R.string.button_close);
                        posLabel = cta;
                        break;
                    default:
                        UiLogger.logError("Failed to set the header's action button label from Chat because ad subtype is not recognized; adId=" + adId + " adSubtype=" + adSubtype + " adType=" + adType + " Interstitial"
                                + hasInterstitial);
                }
                break;
            case INVITE:
                switch (AdConfigs.resolveDisplayType(adType, adSubtype, hasInterstitial)) {
                    case DisplayInvite:
                    case SponsoredInvite:
                        negLabel = getResources().getString(R.string.received_pending_invite_ignore);
                        posLabel = cta;
                        break;
                    default:
                        UiLogger.logError("Failed to set the header's action button label from Invite because ad subtype is not recognized; adId=" + adId + " adSubtype=" + adSubtype + " adType=" + adType + " Interstitial"
                                + hasInterstitial);
                }
                break;
            case UPDATE:
                switch (AdConfigs.resolveDisplayType(adType, adSubtype, hasInterstitial)) {
                    case DisplayPost:
                    case SponsoredPost:
                        negLabel = getResources().getString(R.string.received_pending_invite_ignore);
                        posLabel = cta;
                        break;
                    default:
                        UiLogger.logError("Failed to set the header's action button label from Update because ad subtype is not recognized; adId=" + adId + " adSubtype=" + adSubtype + " adType=" + adType + " Interstitial"
                                + hasInterstitial);
                }
                break;
            case NONE:
                UiLogger.logError("Failed to find out where ad is launched");
                break;
        }

        // Title stays empty until adStatusUpdater sets the ad title.
        toolbar = (ButtonToolbar) findViewById(R.id.button_toolbar);
        toolbar.setTitleFontSize(18.0F);
        toolbar.setTitle("");
        toolbar.setNegativeButtonLabel(negLabel);
        toolbar.setPositiveButtonLabel(posLabel);
        toolbar.setPositiveButtonEnabled(true);
        // Runs pendingAction first, so an Invite-placement ad launched from INVITE is hidden
        // before the activity closes.
        toolbar.setNegativeButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (pendingAction != null) {
                    pendingAction.run();
                }
                finish();
            }
        });
        // Matches the container click for display ads. Sponsored posts and invites start
        // joinChannelMonitor instead, and its active flag keeps a second start from happening
        // while one is running.
        toolbar.setPositiveButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (ad == null) {
                    return;
                }

                String interstitialBrowseUrl = ad.payload.optString("interstitialBrowseUrl");
                switch (AdConfigs.getDisplayType(ad)) {
                    case DisplayPost:
                        AdConfigs.openAdWithUrl(ad, interstitialBrowseUrl, AdConfigs.defaultSource, insertionPosition, SponsoredAdActivity.this);
                        break;
                    case DisplayInvite:
                        AdConfigs.openAdWithUrl(ad, interstitialBrowseUrl, AdConfigs.defaultSource, insertionPosition, SponsoredAdActivity.this);
                        AdConfigs.acknowledgeAd(adId);
                        finish();
                        break;
                    case SponsoredInvite:
                    case SponsoredPost:
                        // it's sponsored post or sponsored invite
                        if (!joinChannelMonitor.active) {
                            joinChannelMonitor.start();
                        } else {
                            UiLogger.logDebug("Sponsored Ad activity, a request to open/subscribe to channel %s already in progress.", ad.channelUri);
                        }
                        break;
                    case DisplayNoInterstitialAd:
                        UiLogger.logError("Sponsored Ad activity, DisplayNoInterstitialAd type handled");
                        break;
                    default:
                        UiLogger.logError("Sponsored Ad activity, unspecific type handled");
                }
            }
        });
        toolbar.setTitleTextStyle(Typeface.BOLD);
        setupToolbar(toolbar);

        // Image loader config
        imageLoader = new ImageLoader(this, -1);
        imageLoader.fadeEnabled = false; // no fading
        imageLoader.setConfig(new ThumbnailCache.ImageLoaderConfig());
        imageLoader.setPlaceholder(R.drawable.default_sponsor_ad);

    }

    @Override
    public void onResume() {
        super.onResume();
        // The ad is polled only while resumed; onPause stops both tasks, so a pending channel wait
        // ends when the screen leaves the foreground.
        this.adStatusUpdater.start();
    }

    @Override
    public void onPause() {
        this.adStatusUpdater.stop();
        this.joinChannelMonitor.stop();
        super.onPause();
    }

    /**
     * Indicates where the sponsored ad activity was launched from. Knowing the launch source is enough to set default button buttons.
     */
    public static enum LaunchSource {
        /**
         * Stored in the intent by ordinal, so the order of these constants is part of the stored
         * value; NONE at 0 is also what a missing extra reads as.
         */
        NONE, INVITE, UPDATE, CHAT;

        /**
         * The key to read/write the launch source to an Intent.
         */
        private static final String extraKey = LaunchSource.class.getName();

        /**
         * Write this enum value to an intent that is being used to start the sponsored ad activity.
         */
        public void writeTo(Intent i) {
            i.putExtra(extraKey, ordinal());
        }

        /**
         * Read this enum value from an intent that was used to start the sponsored ad activity.
         */
        public static LaunchSource readFrom(Intent i) {
            // An intent without the extra reads 0 and so yields NONE, which onCreate logs as an
            // unknown launch source; a stored value must be an ordinal from 0 to 3.
            return LaunchSource.values()[i.getIntExtra(extraKey, 0)];
        }
    }

}

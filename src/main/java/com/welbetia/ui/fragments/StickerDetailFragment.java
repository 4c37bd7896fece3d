/*
 * Shows one sticker pack's detail screen: the pack named by the "pack_id" argument is fetched,
 * then its title, artist, description, a grid of up to 20 sticker thumbnails over a background
 * image, and a full-size sticker preview with an optional promo link are bound. The
 * lifecycleLoader task, started in onResume and stopped in onPause, starts the single details
 * fetch, later compares the fetched details with the model's sticker packs, and picks the buy
 * button's state through applyButtonState. Button clicks lead to startPurchase, the
 * install/restore dialog or the subscription app path; purchase results flow through
 * purchaseListener and queryPurchase into onPurchaseSucceeded or handlePurchaseResult. These paths
 * share the details, detailState, storeItem and price fields, and once detailState is STATE_OWNED
 * the button stays fixed.
 */
package com.welbetia.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.analytics.AnalyticsTracker;
import com.welbetia.analytics.BBMEvent;
import com.welbetia.async.BackgroundTask;
import com.welbetia.async.Loader;
import com.welbetia.async.QueryResult;
import com.welbetia.async.Task2;
import com.welbetia.async.TaskException;
import com.welbetia.async.TaskRunner;
import com.welbetia.bali.ui.main.base.BaliWatchedActivity;
import com.welbetia.di.AppComponent;
import com.welbetia.invite.InviteHelper;
import com.welbetia.model.Requests;
import com.welbetia.model.StickerPack;
import com.welbetia.model.StoreApp;
import com.welbetia.network.ConfigEntries;
import com.welbetia.store.CookieStore;
import com.welbetia.store.PaymentController;
import com.welbetia.store.billing.PurchaseFlow;
import com.welbetia.store.billing.util.IabHelper;
import com.welbetia.store.billing.util.IabResult;
import com.welbetia.store.billing.util.Inventory;
import com.welbetia.store.billing.util.Purchase;
import com.welbetia.store.dataobjects.WebArtist;
import com.welbetia.store.dataobjects.WebImage;
import com.welbetia.store.dataobjects.WebSticker;
import com.welbetia.store.dataobjects.WebStickerLink;
import com.welbetia.store.dataobjects.WebStickerPackDetails;
import com.welbetia.store.http.FetchCallback;
import com.welbetia.store.http.StickerPackDetailFetcher;
import com.welbetia.stickers.downloads.StickerPackDownloadCheck;
import com.welbetia.ui.ObservingImageView;
import com.welbetia.ui.activities.AppDetailsActivity;
import com.welbetia.ui.activities.BrowserActivity;
import com.welbetia.ui.activities.StickerDetailsActivity;
import com.welbetia.ui.dialogs.PaymentMethodDialog;
import com.welbetia.util.NetworkUtils;
import com.welbetia.util.TriState;
import com.welbetia.util.UiUtils;
import com.welbetia.util.image.ThumbnailCache;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;

import java.math.BigInteger;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StickerDetailFragment extends Fragment {
    /**
     * Sticker id from the "externalStickerId" argument; applyPackDetails uses it to bind that
     * sticker's promo link, and logPurchaseResult reports it when the view source is FullSticker.
     */
    private String externalStickerId;
    StickerDetailsActivity detailsActivity;
    Context context;
    WebStickerPackDetails details;
    StickerPackDetailFetcher detailFetcher;
    AnalyticsTracker analyticsTracker;
    /**
     * Store grid position from the "storeGridLocation" argument, -1 when absent; it is only
     * logged, and only for the Store view source.
     */
    private int gridLocation = -1;
    /**
     * Starts as FullSticker and stays that way when the argument is missing or holds null, so
     * logging code can call toString on it.
     */
    private ConfigEntries.ViewSourceKind viewSource = ConfigEntries.ViewSourceKind.FullSticker;
    private TextView titleView;
    private TextView artistNameView;
    private TextView descriptionView;
    private TextView secondaryArtistView;
    private TextView artistBioView;
    private ObservingImageView artistImageView;
    private TextView websiteView;
    private TextView channelView;
    private TextView separatorView;
    /**
     * Made visible by longLoadingRunnable 30 seconds after a fetch, purchase record or restore
     * starts; each completion path removes the pending runnable and hides this view again.
     */
    TextView longLoadingView;
    private ObservingImageView detailImageView;
    private ImageView closeButton;
    private View errorView;
    private View loadingContainer;
    private TextView promoTextView;
    private View promoBarView;
    Button buyButton;
    private ProgressBar progressBar;
    /**
     * Original text colours, captured before any loading state, so setBuyButtonLoading can restore
     * them after making the text transparent.
     */
    private ColorStateList buyTextColors;
    private GridLayout stickerGrid;
    private ImageView gridBackground;
    /**
     * Cell size and margins are all zero until the first layout pass calls setGridDimensions;
     * thumbnails added before that would get zero-sized cells.
     */
    private int gridCellSize;
    private int gridHorizontalMargin;
    private int gridVerticalMargin;
    private Animation fadeInAnimation;
    private Animation transitionInAnimation;
    private Animation transitionOutAnimation;
    /**
     * One target is reused for every full-size preview, so a new Glide load into it replaces the
     * previous one; onDestroy clears it.
     */
    private GlideDrawableImageViewTarget glideTarget;
    /**
     * Two phase asset loading: first the background asset, then the sticker
     * thumbnails once the background is ready.
     */
    boolean backgroundLoaded = false;

    /**
     * Bound to the looper of the thread that creates the fragment; it delays the long-loading
     * notice and posts the purchase dialog.
     */
    Handler handler = new Handler();

    /**
     * Posted with a 30000 ms delay before slow network work and removed when that work finishes,
     * so the notice appears only if the work runs past 30 seconds.
     */
    Runnable longLoadingRunnable = new Runnable() {

        @Override
        public void run() {
            longLoadingView.setVisibility(View.VISIBLE);
        }

    };

    /**
     * Integer states of the buy button; applyButtonState switches on them and stores the last one
     * in detailState.
     */
    static final class DetailState {
        public static final int STATE_IDLE = 1;
        public static final int STATE_CANCELLED = 2;
        public static final int STATE_RESTORING = 3;
        public static final int STATE_OWNED = 4;
        public static final int STATE_ERROR = 5;
        public static final int STATE_PURCHASE_REQUIRED = 6;
        public static final int STATE_PURCHASING = 7;
        public static final int STATE_PRICED = 8;
        public static final int STATE_INSTALLED = 9;

        private static final int[] ALL_STATES = {
                STATE_IDLE, STATE_CANCELLED, STATE_RESTORING, STATE_OWNED,
                STATE_ERROR, STATE_PURCHASE_REQUIRED, STATE_PURCHASING, STATE_PRICED, STATE_INSTALLED
        };

        /**
         * Returns a clone so callers cannot modify the shared ALL_STATES array.
         */
        public static int[] copyStates() {
            return ALL_STATES.clone();
        }

        protected DetailState() {}
    }
    
    /**
     * Starts as IDLE; lifecycleLoader assigns a first state only while it is still IDLE or moving
     * to OWNED, and applyButtonState refuses any change after OWNED.
     */
    private int detailState = DetailState.STATE_IDLE;

    /**
     * Receives the billing outcome for both the in-app and carrier launches started from this
     * fragment.
     */
    PurchaseFlow.OnPurchaseFinishedListener purchaseListener =
        new PurchaseFlow.OnPurchaseFinishedListener() {
            @Override
            public void onPurchaseFinished(int responseCode, boolean wasRecordedToken, Purchase purchase)
            {
                // When the purchase token was recorded, the purchase is kept for the install
                // dialog and recorded with isUpdate true, so success can show the share dialog;
                // otherwise the button is only re-enabled and a "False" result is logged.
                if (wasRecordedToken) {
                    // Keep the purchase and record it with the store.
                    storeItem = purchase;
                    queryPurchase(purchase, true, false);
                }
                else {
                    handlePurchaseResult(false);
                }
            }
        };

    /**
     * Last known store purchase, set by purchaseListener or by the inventory query in
     * checkStoreForPack; it is null if neither has run, and then the install button's
     * queryPurchase does nothing.
     */
    Purchase storeItem;
    String packId;
    /**
     * Localised price from the store inventory query; it is shown on the button, passed to the
     * purchase launchers and logged for paid packs.
     */
    String price;
    /**
     * Exposes the current details to lifecycleLoader; every place that replaces details calls
     * invalidate so the next get() returns the new value.
     */
    final Loader<WebStickerPackDetails> detailsLoader = new Loader<WebStickerPackDetails>() {
        @Override
        protected WebStickerPackDetails compute() throws TaskException {
            return details;
        }
    };

    /**
     * Guards the details fetch so a repeated run of lifecycleLoader before the details arrive does
     * not start a second fetch.
     */
    private boolean fetchStarted = false;
    /**
     * Decides the buy button state once both the model's sticker packs and the fetched details are
     * available, and starts the details fetch when they are not.
     */
    private final BackgroundTask lifecycleLoader = new BackgroundTask((byte) 0) {

        @Override
        protected void run() throws TaskException {
            final QueryResult<StickerPack> subscriptions = Alaska.getMainModel().getStickerPacks();
            WebStickerPackDetails webDetails = detailsLoader.get();
            // Waits while the sticker pack list is still loading, and does nothing once the pack
            // is owned, because OWNED is final.
            if (subscriptions.isPending() || detailState == DetailState.STATE_OWNED) { return; }

            if (webDetails != null) {
                boolean isSubscription = false;
                // The pack counts as owned when any existing entry in the model has the same pack
                // id as the fetched details; the installed flag is not checked here.
                for(StickerPack sub : subscriptions.get()) {
                    if (sub.exists == TriState.YES && TextUtils.equals(webDetails.getPackId(), sub.packId)) {
                        isSubscription = true;
                        break;
                    }
                }

                // Owning the pack also ends any long-loading notice left from a purchase or
                // restore.
                if (isSubscription) {
                    applyButtonState(DetailState.STATE_OWNED);
                    handler.removeCallbacks(longLoadingRunnable);
                    longLoadingView.setVisibility(View.GONE);
                }
                else if (!Alaska.getMainModel().isStoreRestricted() || detailState == DetailState.STATE_ERROR) {
                    // Only an IDLE button gets its first state here, so states set by later user
                    // actions are not overwritten on later runs.
                    if (detailState != DetailState.STATE_IDLE) { return; }

                    // Subscription-only packs get the "Get" button; otherwise two license checks
                    // choose between querying the store price and showing the free purchase
                    // button, and a pack matching neither is shown as unavailable.
                    if (webDetails.isSubscriptionOnly()) {
                        applyButtonState(DetailState.STATE_INSTALLED);
                    }
                    else if (verifyPackToken(webDetails, "")) {
                        // The state becomes PURCHASING before the store query so checkStoreForPack
                        // can tell, when the query returns, that no user action has changed it
                        // meanwhile.
                        applyButtonState(DetailState.STATE_PURCHASING);
                        checkStoreForPack(webDetails.sku);
                    }
                    else if (verifyPackToken(webDetails, "lANjs2j")) {
                        applyButtonState(DetailState.STATE_PURCHASE_REQUIRED);
                    }
                    else {
                        applyButtonState(DetailState.STATE_ERROR);
                    }
                }
                else {
                    applyButtonState(DetailState.STATE_ERROR);
                }
            }
            else if (!fetchStarted) {
                fetchStarted = true;
                // Searches the model for an existing, installed entry with the requested pack id;
                // the fetch receives true only when none is found.
                boolean installedSticker = false;
                for (StickerPack item : subscriptions.get()) {
                    if (item.exists == TriState.YES) {
                        if (TextUtils.equals(item.packId, packId)) {
                            if (item.installed) {
                                installedSticker = true;
                                break;
                            }
                        }
                    }
                }

                detailFetcher.fetch(packId, !installedSticker,
                        new FetchCallback<WebStickerPackDetails>() {
                                    @Override
                                    public void onSuccess(WebStickerPackDetails details) {
                                        // Both callbacks hide the spinner; a null result shows the
                                        // error view instead of binding anything.
                                        loadingContainer.setVisibility(View.GONE);
                                        if (details == null) {
                                            errorView.setVisibility(View.VISIBLE);
                                        } else {
                                            // Stores the details and invalidates detailsLoader,
                                            // which lets lifecycleLoader move past this fetch
                                            // branch and choose the button state.
                                            applyPackDetails(details);
                                        }
                                    }

                                    @Override
                                    public void onFailure(int errorId) {
                                        loadingContainer.setVisibility(View.GONE);
                                        switch (errorId) {
                                            // Error 1 shows a toast and closes the hosting
                                            // activity, but only while the fragment is still
                                            // attached; any other error code shows the inline
                                            // error view.
                                            case 1: // invalid pack id
                                                Activity activity = getActivity();
                                                if (activity != null) {
                                                    UiUtils.showToast(context,
                                                            getString(R.string.sticker_store_invalid_pack_id));
                                                    activity.finish();
                                                }
                                                break;
                                            default:
                                                errorView.setVisibility(View.VISIBLE);
                                                break;
                                        }
                                    }
                                });
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the view, injects dependencies from the hosting activity's component, reads the
        // arguments and defers the grid sizing until the first layout; any field it looks up is
        // null until it has run.
        final View layout = inflater.inflate(R.layout.fragment_sticker_detail, container, false);
        AppLogger.logVerbose("onCreateView", StickerDetailFragment.class);
        context = inflater.getContext();
        ((BaliWatchedActivity) getActivity()).getComponent3().inject(this);
        
        new ThumbnailCache.ImageLoaderConfig().setMemoryFraction(0.125f);
        this.titleView = (TextView) layout.findViewById(R.id.stickerpack_title);
        this.artistNameView = (TextView) layout.findViewById(R.id.stickerpack_artist_name);
        this.secondaryArtistView = (TextView) layout.findViewById(R.id.stickerpack_artist_name2);
        this.longLoadingView = (TextView) layout
                .findViewById(R.id.stickerpack_taking_longer_than_expected);
        this.descriptionView = (TextView) layout.findViewById(R.id.stickerpack_description);
        this.artistBioView = (TextView) layout.findViewById(R.id.stickerpack_artist_bio);
        this.artistImageView = (ObservingImageView) layout.findViewById(R.id.stickerpack_artist_image);
        this.stickerGrid = (GridLayout) layout.findViewById(R.id.stickerpack_grid);
        this.gridBackground = (ImageView) layout.findViewById(R.id.stickerpack_grid_background);
        this.detailImageView = (ObservingImageView) layout.findViewById(R.id.sticker_detail_image);
        this.detailImageView.setAnimationAllowed(true);
        this.glideTarget = new GlideDrawableImageViewTarget(this.detailImageView);
        this.websiteView = (TextView) layout.findViewById(R.id.stickerpack_artist_website);
        this.channelView = (TextView) layout.findViewById(R.id.stickerpack_artist_channel);
        this.separatorView = (TextView) layout.findViewById(R.id.stickerpack_artist_separator);
        this.errorView = layout.findViewById(R.id.sticker_details_error);
        this.loadingContainer = layout.findViewById(R.id.loading_container);
        this.buyButton = (Button) layout.findViewById(R.id.stickerpack_buy);
        this.buyTextColors = this.buyButton.getTextColors();
        this.progressBar = (ProgressBar) layout.findViewById(R.id.stickerpack_progress);
        this.closeButton = (ImageView) layout.findViewById(R.id.sticker_detail_close);
        this.closeButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View view) {
                AppLogger.logGestureEvent("Full sticker close", StickerDetailFragment.class);
                closeSticker();
            }
        });
        this.promoTextView = (TextView) layout.findViewById(R.id.stickerpack_promo_text);
        this.promoBarView = layout.findViewById(R.id.stickerpack_promo_bar);
        this.fadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_and_scale_in);
        this.transitionInAnimation = AnimationUtils.loadAnimation(context, R.anim.sticker_transition_in);
        this.transitionOutAnimation = AnimationUtils.loadAnimation(context, R.anim.sticker_transition_out);
        final Bundle args = getArguments();
        final String updatedPackId = args == null ? null : args.getString("pack_id");

        // Check if pack Id is set, else show error
        if (UiUtils.checkFailed(getActivity(), !TextUtils.isEmpty(updatedPackId), "Must provide a sticker pack ID to fragment")) return null;

        this.packId = updatedPackId;

        if(args != null && args.containsKey("viewSource")) {
            this.viewSource = (ConfigEntries.ViewSourceKind)args.getSerializable("viewSource");
        }
        if (viewSource == null) {
            viewSource = ConfigEntries.ViewSourceKind.FullSticker;
        }
        // Both values default when arguments are absent; the Bundle defaults also cover keys
        // missing from a present bundle.
        this.gridLocation = args != null ? args.getInt("storeGridLocation", -1) : -1;
        this.externalStickerId = args != null ? args.getString("externalStickerId", null) : null;

        final String showStickerDetail = args == null ? null : args.getString("showStickerDetail");
        // When a sticker was preselected, its preview opens straight away, without a thumbnail
        // placeholder.
        if(showStickerDetail != null) {
            showStickerImage(showStickerDetail, null);
        }

        // The grid needs the fragment's real width, which is known only after layout; the listener
        // removes itself so sizing happens once.
        layout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
                    int oldTop, int oldRight, int oldBottom) {
                setGridDimensions(right - left);
                layout.removeOnLayoutChangeListener(this);
            }

        });

        return layout;
    }

    /**
     * Creates the fragment with arguments whose keys must match those read in onCreateView,
     * onPurchaseSucceeded and the Get button handler.
     */
    public static StickerDetailFragment newInstance(String packId,
            String selectedStickerId,
            boolean goBackAfterPurchase,
            ConfigEntries.ViewSourceKind viewSource,
            int gridLocation,
            String externalStickerId) {
        StickerDetailFragment f = new StickerDetailFragment();

        Bundle args = new Bundle();
        args.putString("pack_id", packId);
        // The key is left out when no sticker is preselected, which makes onCreateView skip
        // opening the preview.
        if (selectedStickerId != null) {
            args.putString("showStickerDetail", selectedStickerId);
        }
        args.putBoolean("updateAfterPurchase", goBackAfterPurchase);
        args.putString("externalStickerId", externalStickerId);
        args.putSerializable("viewSource", viewSource);
        args.putInt("storeGridLocation", gridLocation);
        f.setArguments(args);

        return f;
    }

    /**
     * Set the dimensions of the sticker grid.
     * 
     * @param fragmentwidth
     *            The total width for the grid.
     */
    private void setGridDimensions(int fragmentwidth) {
        // 36% of the width goes to horizontal margins shared equally by each column's two sides;
        // vertical margins split whatever height is left from a square area as wide as the
        // fragment. Example with width 1000, 4 columns and 5 rows: gap 360, horizontal margin
        // 360/8 = 45, cell (1000-360)/4 = 160, vertical margin (1000-5*160)/10 = 20.
        final int spanCount = getResources().getInteger(R.integer.sticker_pack_columns_count);
        final int widthOfGap = (int) (fragmentwidth * 0.36f);
        final int rowCount = getResources().getInteger(R.integer.sticker_pack_rows_count);

        gridHorizontalMargin = widthOfGap / (spanCount * 2);
        gridCellSize = (fragmentwidth - widthOfGap) / spanCount;
        gridVerticalMargin = (fragmentwidth - (gridCellSize * rowCount)) / (rowCount * 2);
    }

    /**
     * A non-empty URL opens the full-size preview, starting from the tapped thumbnail, or from the
     * placeholder when none is given; null or empty closes the preview and hides the promo bar
     * with it.
     */
    private void showStickerImage(String imageUrl, Drawable thumbnail) {
        if(!TextUtils.isEmpty(imageUrl)) {
            if (thumbnail == null) {
                this.detailImageView.setImageResource(R.drawable.sticker_placeholder_full);
            }
            else {
                this.detailImageView.setImageDrawable(thumbnail);
            }
            // The drawable now showing becomes Glide's placeholder, so the thumbnail stays visible
            // until the full image arrives.
            Glide.with(this)
            .load(imageUrl)
            .placeholder(this.detailImageView.getDrawable())
            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
            .dontAnimate()
            .fitCenter()
            .into(this.glideTarget);
            this.detailImageView.setVisibility(View.VISIBLE);
            // The close button is hidden on a restricted store, where closeSticker would not act
            // anyway.
            this.closeButton.setVisibility(Alaska.getMainModel().isStoreRestricted() ? View.GONE : View.VISIBLE);
            this.detailImageView.startAnimation(this.transitionInAnimation);
        }
        else {
            this.detailImageView.startAnimation(this.transitionOutAnimation);
            this.detailImageView.setVisibility(View.GONE);
            this.closeButton.setVisibility(View.GONE);
            this.promoBarView.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the grid once, after the background image is ready; earlier calls only prefetch the
     * thumbnails. Requires details to be set, because it reads details.stickers.
     */
    final void populateStickerGrid() {
        final List<WebSticker> stickers = details.stickers;

        // A grid that already has children is left alone, so the repeated calls from
        // applyPackDetails and the background callbacks add the stickers only once.
        if (stickers == null || stickerGrid == null || stickerGrid.getChildCount() > 0) {
            return;
        }
        
        int stickersAdded = 0;
        
        for (final WebSticker sticker : stickers) {
            // Hidden stickers, null entries and stickers without a thumbnail URL are skipped and
            // do not count toward the limit of 20.
            if(sticker != null && sticker.hidden == false) {
                final String thumbnail = sticker.thumbnailUrl;
                if(!TextUtils.isEmpty(thumbnail)) {
                    if(backgroundLoaded) {
                        // Views are built only while the fragment is shown; a sticker skipped here
                        // still counts toward the limit.
                        if(isAdded() && !isHidden() && !isDetached()) {
                            // Each cell is a square of gridCellSize with the margins from
                            // setGridDimensions on all four sides.
                            final GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams(new ViewGroup.LayoutParams(gridCellSize, gridCellSize));

                            layoutParams.setMargins(gridHorizontalMargin,
                                                    gridVerticalMargin,
                                                    gridHorizontalMargin,
                                                    gridVerticalMargin);
                            final ObservingImageView stickerImageView = new ObservingImageView(context);

                            stickerImageView.setLayoutParams(layoutParams);
                            stickerImageView.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View view) {
                                    AppLogger.logGestureEvent("Grid item clicked", StickerDetailFragment.class);
                                    // The preview uses the sticker's first image URL when it is
                                    // non-empty, else the sticker's own imageUrl; the promo link
                                    // comes from that first image only.
                                    List<WebImage> webImageList = sticker.images;

                                    WebImage webImage = null;
                                    if (webImageList != null && !webImageList.isEmpty()) {
                                        webImage = webImageList.get(0);
                                    }

                                    final String imageUrl = (webImage != null && !TextUtils.isEmpty(webImage.url)) ? webImage.url : sticker.imageUrl;
                                    Drawable thumbnail = null;
                                    if(view instanceof ImageView) {
                                        thumbnail = ((ImageView) view).getDrawable();
                                    }
                                    showStickerImage(imageUrl, thumbnail);
                                    if(webImage != null) { //see if we should bind the promo bar
                                        bindActionLink(webImage.link, sticker.id);
                                    }

                                }
                            });
                            
                            if (stickerGrid != null) {
                                stickerGrid.addView(stickerImageView);
                            }
                            
                            final String stickerUrl = sticker.thumbnailUrl;
                            Glide.with(stickerImageView.getContext())
                                .load(stickerUrl)
                                .dontAnimate()
                                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                .override(gridCellSize, gridCellSize)
                                .fitCenter()
                                .into(new GlideDrawableImageViewTarget(stickerImageView, 1){
                                    @Override
                                    public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                                        resource.stop();
                                        super.setResource(resource);
                                    }
                                });
    
                        }
                    } else {
                        // Background not ready yet: only warm the image cache.
                        com.nostra13.universalimageloader.core.ImageLoader imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
                        // Loads at the configured maximum size with the default options, into no view.
                        imageLoader.loadImage(thumbnail, null);
                    }
                    // Counts both added cells and prefetches, so the prefetch pass and the real
                    // pass stop at the same 20 stickers.
                    stickersAdded++;
                }
            }
            if (stickersAdded >= 20)
            {
                break;
            }
        }
        
        // The fade-in plays only on the pass that actually adds cells.
        if(backgroundLoaded && stickerGrid != null) {
            stickerGrid.startAnimation(this.fadeInAnimation);
        }
    }

    /**
     * A link with a non-empty URL shows the promo bar and makes both the bar and the full preview
     * open the link; otherwise the bar is hidden and tapping the preview closes it.
     */
    private void bindActionLink(final WebStickerLink link, final String stickerId) {
        if(link != null && !TextUtils.isEmpty(link.url)) {
            // Empty link text keeps whatever text the promo view already holds.
            if (!TextUtils.isEmpty(link.text)) {
                promoTextView.setText(link.text);
            }
            promoBarView.setVisibility(View.VISIBLE);
            View.OnClickListener listener = new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    AppLogger.logGestureEvent("Sticker Action Link clicked", StickerDetailFragment.class);
                    openLink(link.url);
                    // Each click sends two records: the analytics promo click and a
                    // StickerActionClickEvent with the pack id, view source, sticker id and link
                    // URL.
                    logStickerPromoClick(stickerId, link.url);

                    ConfigEntries configEntries = Alaska.getEventTracker();
                    ConfigEntries.ViewSourceKind source = viewSource;
                    String stickerPackId = details.getPackId();
                    try {
                        JSONObject eventDetails = new JSONObject();
                        eventDetails.put(ConfigEntries.Metric.StickerPackId.toString(), stickerPackId);
                        eventDetails.put(ConfigEntries.Metric.StickerSelectionSource.toString(), source.toString());
                        eventDetails.put(ConfigEntries.Metric.StickerId.toString(), stickerId);
                        eventDetails.put(ConfigEntries.Metric.StickerClickLink.toString(), link.url);
                        configEntries.logEvent(ConfigEntries.Event.StickerActionClickEvent, eventDetails);
                    } catch (JSONException err) {
                        AppLogger.logError(err);
                    }
                }

            };
            promoBarView.setOnClickListener(listener);
            detailImageView.setOnClickListener(listener);
        }
        else {
            promoBarView.setVisibility(View.GONE);
            detailImageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    AppLogger.logGestureEvent("Full sticker clicked=close", StickerDetailFragment.class);
                    closeSticker();
                }

            });
        }
    }

    /**
     * Update the Buy button to show transaction in progress.
     * 
     * @param isLoading
     *            showing transaction status on the Buy Button.
     */
    private void setBuyButtonLoading(boolean isLoading) {
        // The text is made transparent rather than cleared, so the button keeps its size and label
        // while the progress bar shows over it.
        if (isLoading) {
            buyButton.setTextColor(Color.TRANSPARENT);
            progressBar.setVisibility(View.VISIBLE);
        }
        else {
            buyButton.setTextColor(buyTextColors);
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Change and remember the state the Buy button is in already.
     * 
     * @param buttonState
     *            button state
     */
    private void applyButtonState(int buttonState) {
        // OWNED is final: later calls, including those from lifecycleLoader or failed purchases,
        // return without touching the button or detailState.
        if (detailState == DetailState.STATE_OWNED) {
            // Once owned, the button no longer changes.
            return;
        }

        switch (buttonState) {
            // The install/restore state, set when the store reports an existing purchase or when
            // the install dialog is cancelled; the click disables the button until the dialog
            // ends.
            case DetailState.STATE_CANCELLED:
                if(isAdded()) {
                    buyButton.setText(getResources().getString(R.string.sticker_store_details_screen_purchase_install));
                }
                buyButton.setEnabled(true);
                buyButton.setVisibility(View.VISIBLE);
                buyButton.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        AppLogger.logGestureEvent("Install Button clicked", StickerDetailFragment.class);
                        buyButton.setEnabled(false);
                        showInstallDialog();
                    }
                });
                setBuyButtonLoading(false);
                break;
            // No text is set here; checkStoreForPack puts the store price on the button just
            // before entering this state.
            case DetailState.STATE_PRICED:
                buyButton.setEnabled(true);
                buyButton.setVisibility(View.VISIBLE);
                buyButton.setOnClickListener(new View.OnClickListener(){
                    
                    @Override
                    public void onClick(View v) {
                        AppLogger.logGestureEvent("Purchase Button clicked", StickerDetailFragment.class);
                        startPurchase();
                    }
                });
                setBuyButtonLoading(false);
                break;
            case DetailState.STATE_PURCHASE_REQUIRED:
                if(isAdded()) {
                    buyButton.setText(getResources().getString(R.string.sticker_store_details_screen_purchase_free));
                }
                buyButton.setEnabled(true);
                buyButton.setVisibility(View.VISIBLE);
                buyButton.setOnClickListener(new View.OnClickListener(){
                    
                    @Override
                    public void onClick(View v) {
                        AppLogger.logGestureEvent("Purchase (FREE) Button clicked", StickerDetailFragment.class);
                        startPurchase();
                    }
                });
                setBuyButtonLoading(false);
                break;
            // The button stays visible but disabled with a "not available" label.
            case DetailState.STATE_ERROR:
                if(isAdded()) {
                    buyButton.setText(getResources().getString(R.string.sticker_store_details_screen_purchase_not_available));
                }
                buyButton.setVisibility(View.VISIBLE);
                buyButton.setEnabled(false);
                setBuyButtonLoading(false);
                break;
            case DetailState.STATE_INSTALLED:
                if(isAdded()) {
                    buyButton.setText(getResources().getString(R.string.sticker_store_details_screen_purchase_get));
                }
                buyButton.setEnabled(true);
                buyButton.setVisibility(View.VISIBLE);
                buyButton.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        AppLogger.logGestureEvent("Get Button clicked", StickerDetailFragment.class);
                        // Only subscription-only packs act on this click; it uses the first
                        // subscription app id, or "sticker_club" when the list is empty.
                        if (details.isSubscriptionOnly()) {
                            final List<String> subIds = details.subscriptionAppIds;
                            final String appId = subIds.isEmpty() ? "sticker_club" : subIds.get(0);
                            final Bundle args = getArguments();
                            final boolean updateAfterPurchase = args != null && args.getBoolean("updateAfterPurchase", false);
                            if (!TextUtils.isEmpty(appId)) {
                                TaskRunner.run(new Task2() {
                                    @Override
                                    public boolean run() throws TaskException {
                                        // Returns false without acting while the model is not
                                        // ready or its app list is still loading.
                                        if (!Alaska.getMainModel().isReady() || Alaska.getMainModel().getApps().isPending()) { return false; }

                                        StoreApp installedApp = CookieStore.findApp(appId);
                                        if (installedApp != null) {
                                            // A subscribed app counts as payment: a purchase for
                                            // the pack's sku with status "subscribed" is recorded
                                            // as a subscription update; a missing or unsubscribed
                                            // app opens its subscription details screen instead.
                                            if (installedApp.subscribed) {
                                                final Purchase model = new Purchase(details.sku);
                                                model.status = "subscribed";
                                                queryPurchase(model, true, true);
                                            }
                                            else {
                                                openAppDetails(appId, updateAfterPurchase);
                                            }
                                        }
                                        else {
                                            openAppDetails(appId, updateAfterPurchase);
                                        }
                                        return true;
                                    }
                                });
                            }
                        }
                    }
                });
                setBuyButtonLoading(false);
                break;
            // The label is kept; the text is hidden behind the progress bar and the button is
            // disabled until the pack becomes owned or a failure resets it.
            case DetailState.STATE_RESTORING:
                // Show progress while restoring.
                buyButton.setEnabled(false);
                setBuyButtonLoading(true);
                break;
            case DetailState.STATE_OWNED:
                if(isAdded()) {
                    buyButton.setText(getResources().getString(R.string.sticker_store_details_screen_purchase_installed));
                }
                buyButton.setEnabled(false);
                buyButton.setVisibility(View.VISIBLE);
                setBuyButtonLoading(false);
                break;
            default: 
                break;
        }

        // Stored for every value, including IDLE, PURCHASING and unknown values, which change no
        // view.
        detailState = buttonState;
    }

    /**
     * Re-fetches the pack details before paying, so the purchase is based on current data; the
     * button stays disabled while the fetch runs.
     */
    public final void startPurchase() {
        if(getActivity() == null || isDetached()) {
            // We want to return if the fragment is no longer attached to the activity.
            return;
        }
        if(NetworkUtils.isConnected(getActivity())) {
            handler.postDelayed(longLoadingRunnable, 30000l);
            buyButton.setEnabled(false);
            // The fetch receives false here, unlike the first fetch in lifecycleLoader.
            detailFetcher.fetch(details.getPackId(), false, new FetchCallback<WebStickerPackDetails>() {
                
                @Override
                public void onSuccess(WebStickerPackDetails details) {
                    handler.removeCallbacks(longLoadingRunnable);
                    longLoadingView.setVisibility(View.GONE);
                    if (details == null) {
                        buyButton.setEnabled(true);
                        UiUtils.showToast(getActivity(),
                                getString(R.string.sticker_store_details_screen_inventory_not_found),
                                Toast.LENGTH_SHORT);
                    }
                    else {
                    // Refresh the details only if they differ from the current ones
                    boolean isBackendUpdated = false;
                    WebStickerPackDetails currentDetails = StickerDetailFragment.this.details;
                    if(details != null) {
                        isBackendUpdated = TextUtils.equals(currentDetails.getPackId(), details.getPackId())
                            &&TextUtils.equals(currentDetails.sku, details.sku)
                            &&TextUtils.equals(currentDetails.license, details.license);
                    }

                    if (!isBackendUpdated) {
                        StickerDetailFragment.this.details = details;
                        StickerDetailFragment.this.detailsLoader.invalidate();
                    }
                    else if (verifyPackToken(StickerDetailFragment.this.details, "A2CDA")) {
                        queryPurchase(new Purchase(StickerDetailFragment.this.details.sku), true, false);
                    } else if (verifyPackToken(StickerDetailFragment.this.details, "bnx6") && detailsActivity != null) {
                        // When carrier billing exists for the pack's carrier product, the user
                        // picks a method in a dialog; backing out re-enables the buy button and
                        // the activity's close control.
                        if (PaymentController.isCarrierBillingAvailable(StickerDetailFragment.this.details.carrierProductId)) {
                            final PaymentMethodDialog paymentMessageContainer = PaymentMethodDialog.newInstance();
                            paymentMessageContainer.init();
                            paymentMessageContainer.methodListener = new PaymentMethodDialog.OnMethodSelectedListener() {
                                @Override
                                public void onMethodSelected(int which) {
                                    switch (which) {
                                        case PaymentMethodDialog.PaymentMethod.GOOGLE_PLAY:
                                            checkPurchaseState(true);
                                            break;
                                        case PaymentMethodDialog.PaymentMethod.CARRIER:
                                            checkPurchaseState(false);
                                            break;
                                    }
                                }
                            };

                            paymentMessageContainer.backListener = new PaymentMethodDialog.OnBackListener() {

                                @Override
                                public void onBack() {
                                    AppLogger.logGestureEvent("Payment dialog back button click", StickerDetailFragment.class);
                                    buyButton.setEnabled(true);
                                    detailsActivity.setCloseEnabled(true);
                                }
                            };
                            paymentMessageContainer.show(getActivity());
                        } else {
                            // The button and the activity's close control stay disabled while a
                            // launched purchase is in progress and are re-enabled when launching
                            // fails.
                            boolean enabled = !PaymentController.launchInAppPurchase(getActivity(), purchaseListener,
                                StickerDetailFragment.this.details.sku, price, "inapp");
                            StickerDetailFragment.this.buyButton.setEnabled(enabled);
                            StickerDetailFragment.this.detailsActivity.setCloseEnabled(enabled);
                        }
                    }
                    }
                }

                @Override
                public void onFailure(int errorId) {
                    handler.removeCallbacks(longLoadingRunnable);
                    longLoadingView.setVisibility(View.GONE);
                    switch (errorId) {
                        // An invalid pack id closes the screen, as in the first fetch; other
                        // errors re-enable the button and show the not-found toast.
                        case 1: // invalid pack id
                            Toast.makeText(context, Alaska
                                            .getInstance().getResources().getString(
                                                R.string.sticker_store_invalid_pack_id),
                                                Toast.LENGTH_LONG).show();
                            getActivity().finish();
                            break;
                        default:
                            buyButton.setEnabled(true);
                            UiUtils.showToast(
                                    getActivity(),
                                    Alaska.getInstance().getResources().getString(
                                        R.string.sticker_store_details_screen_inventory_not_found),
                                        Toast.LENGTH_SHORT);
                            break;
                    }
                }
            });
        }
        else {
            NetworkUtils.showNotConnected(getActivity());
        }
    }

    /**
     * Sends one StickerPurchaseEvent; the price is the stored store price for licenses passing the
     * check and "Free" otherwise.
     */
    private void logPurchaseResult(ConfigEntries.PurchaseResult logType) {
        ConfigEntries configEntries = Alaska.getEventTracker();
        String stickerPackId = details.getPackId();
        String price = verifyPackToken(details, "acSF2dc4") ? this.price : "Free";
        ConfigEntries.ViewSourceKind source = viewSource;
        int storeGridLocation = gridLocation;
        String stickerId = externalStickerId;
        try {
            JSONObject eventDetails = new JSONObject();
            eventDetails.put(ConfigEntries.Metric.StickerPackId.toString(), stickerPackId);
            eventDetails.put(ConfigEntries.Metric.StickerPrice.toString(), price);
            eventDetails.put(ConfigEntries.Metric.StickerSelectionSource.toString(), source.toString());
            // Store sources add the grid position, FullSticker sources add the external sticker
            // id, and other sources add neither.
            switch (source) {
                case Store:
                    eventDetails.put(ConfigEntries.Metric.StickerSourceStoreGridLocation.toString(), storeGridLocation);
                    break;
                case FullSticker:
                    eventDetails.put(ConfigEntries.Metric.StickerSourceStickerId.toString(), stickerId);
                    break;
            }
            eventDetails.put(ConfigEntries.Metric.StickerSuccessfulPurchase.toString(), logType.toString());
            configEntries.logEvent(ConfigEntries.Event.StickerPurchaseEvent, eventDetails);
        } catch (JSONException err) {
            AppLogger.logError(err);
        }
    }

    /**
     * The hosting activity must be a StickerDetailsActivity; any other host fails here with a
     * message naming it.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            this.detailsActivity = (StickerDetailsActivity) activity;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must be a StickerDetailsActivity");
        }
        
    }

    /**
     * The button-state task runs only between onResume and onPause, so it never updates views of a
     * paused fragment.
     */
    @Override
    public void onResume() {
        super.onResume();
        lifecycleLoader.start();
    }

    @Override
    public void onPause() {
        lifecycleLoader.stop();
        super.onPause();
    }

    /**
     * Releases the grid cells and images held by the views before the fragment goes; the preview's
     * Glide target is cleared last.
     */
    @Override
    public void onDestroy() {
        if (this.stickerGrid != null) {
            this.stickerGrid.removeAllViews();
            this.stickerGrid = null;
        }
        if (detailsActivity != null) {
            detailsActivity = null;
        }
        artistImageView.cleanup();
        detailImageView.cleanup();
        closeButton.setImageDrawable(null);
        gridBackground.setImageDrawable(null);
        super.onDestroy();
        Glide.clear(this.glideTarget);
    }

    /**
     * Checks the pack's license code against the key selected by the parity
     * of the token's length.
     * 
     * @param details
     *            WebStickerPackDetails instance from our backend with details of
     *            the requested pack.
     * @return True if the license code matches the selected key.
     */
    static boolean verifyPackToken(WebStickerPackDetails details, String promoCode) {
        // Rejects null details and licenses that are empty or longer than 4 characters. Only the
        // length parity of promoCode matters: it chooses whether the even- or odd-indexed
        // characters of the key string are taken, license length + 1 of them, and they are read as
        // a base-36 number. The license is read as a base-80 number whose digits are each
        // character's byte value minus 43, for example "AB" gives (65-43)*80 + (66-43) = 1783. The
        // check passes when both numbers are equal.
        StringBuffer packKey = new StringBuffer(5);

        if (details == null || TextUtils.isEmpty(details.license) || details.license.length() > 4) {
            return false;
        }

        int keyToUse = promoCode.length() % 2;
        String uniqueIdString = details.license;

        for (int i = 0; i < uniqueIdString.length() + 1; i++) {
            char code = ("b8dd3osvpux1pu").charAt((i * 2) + keyToUse);
            packKey = packKey.append(code);
        }

        BigInteger magic = BigInteger.valueOf('P');
        BigInteger b36 = BigInteger.ZERO;
        for (int i = 0; i < uniqueIdString.length(); i++) {
            b36 = b36.multiply(magic);
            b36 = b36.add(BigInteger.valueOf(((byte)uniqueIdString.charAt(i)) - 43));
        }

        BigInteger code = new BigInteger(packKey.toString(), 36);
        return code.equals(b36);
    }

    /**
     * Records one purchase with PaymentController and then sends it on to success handling or
     * error handling; a null purchase is ignored, so the install button does nothing when
     * storeItem was never set.
     */
    private void queryPurchase(Purchase purchase, final boolean isUpdate, boolean isUpdatingSubscription) {
        if (purchase != null) {
            handler.postDelayed(longLoadingRunnable, 30000l);
            final Purchase item = purchase;

            PaymentController.recordPurchases(Collections.singletonList(purchase), isUpdatingSubscription, new PaymentController.PurchaseCallback() {
                @Override
                public void onComplete() {
                    handler.removeCallbacks(longLoadingRunnable);
                    longLoadingView.setVisibility(View.GONE);

                    // A valid purchase marks the pack as bought and starts a download check for
                    // the fragment's packId; an invalid one resets the button and shows an error
                    // message.
                    if (item.isValid()) {
                        onPurchaseSucceeded(isUpdate);
                        AppComponent component = Alaska.getInstance().getAppComponent();
                        String ownedStickerPackId = packId;
                        StickerPackDownloadCheck stickerDownloadCheck =
                                new StickerPackDownloadCheck(component.getMainModel(), component.getRequestQueue(), ownedStickerPackId);
                        TaskRunner.run(stickerDownloadCheck);
                    }
                    else {
                        handlePurchaseResult(true);
                        UiUtils.showMessage(R.string.sticker_store_details_screen_purchase_invalid, R.string.store_title);
                    }
                }
            });
        }
    }

    /**
     * User has just paid. Or restored. Congratulate them and refresh the UI.
     */
    private void onPurchaseSucceeded(boolean goBackAfterPurchase) {
        // The button goes into the restoring spinner rather than OWNED; the OWNED state comes
        // later, when lifecycleLoader finds the pack among the model's packs.
        applyButtonState(DetailState.STATE_RESTORING);

        Bundle arguments = getArguments();
        final boolean updateAfterPurchase = arguments != null && arguments.getBoolean("updateAfterPurchase", false);

        final FragmentActivity activity = getActivity();
        // With the "updateAfterPurchase" argument set, the activity's result carries the purchased
        // pack id back to its caller.
        if (updateAfterPurchase && activity != null) {
            final Intent intent = new Intent();
            intent.putExtra("purchasedStickerPackId", this.details.getPackId());
            activity.setResult(Activity.RESULT_OK, intent);
        }
        logPurchaseResult(ConfigEntries.PurchaseResult.True);

        // The share dialog appears only for purchases recorded with isUpdate true: those from the
        // billing listener or a subscribed app, not the install button.
        if (goBackAfterPurchase && activity != null && !activity.isFinishing()) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity, R.style.BBMAppTheme_dialog);
            final String message = getString(R.string.sticker_store_sticker_purchase_notification_message, details.getPackId());
            dialogBuilder.setTitle(R.string.sticker_store_sticker_purchase_notification_dialog_heading)
                         .setMessage(R.string.sticker_store_sticker_purchase_notification_dialog_line)
                         .setNegativeButton(R.string.button_skip, new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                            }).setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Choosing OK sends a message built from the purchased pack's
                                    // id; Skip only closes the dialog.
                                    Alaska.getMainModel().send(Requests.AppRequestFactory.buildMessageRequest(message));
                                }

                            }).getContext();
            final AlertDialog dialog = dialogBuilder.create();
            // Showing is posted to the handler, and the activity is checked again then, because it
            // may have started finishing since the dialog was built.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    if (activity != null && !activity.isFinishing()) {
                        dialog.show();
                    }
                }

            });

        }
    }

    /**
     * Resets the buy button after a purchase that did not complete and logs
     * the outcome.
     * 
     * @param isError
     *            True if an error occurred.
     */
    private void handlePurchaseResult(boolean isError) {
        // An error puts back the button that started the attempt: Get for subscription-only packs,
        // the free purchase button for licenses passing the check, and install/restore otherwise;
        // an OWNED button stays unchanged.
        if (isError) {
            applyButtonState(details.isSubscriptionOnly() ? DetailState.STATE_INSTALLED
                    : verifyPackToken(details, "x3x45") ? DetailState.STATE_PURCHASE_REQUIRED : DetailState.STATE_CANCELLED);
            logPurchaseResult(ConfigEntries.PurchaseResult.Failed);
        }
        else {
            // A purchase that did not complete leaves the current state and only re-enables the
            // button.
            buyButton.setEnabled(true);
            logPurchaseResult(ConfigEntries.PurchaseResult.False);
        }
    }

    /**
     * Starts the purchase with the payment method chosen in the dialog.
     */
    private void checkPurchaseState(boolean useGoogle) {
        // The launcher's result decides the controls: both the button and the activity's close
        // control stay disabled once a purchase has launched, and are re-enabled when launching
        // fails.
        boolean enabled = true;
        if (useGoogle) {
            enabled = !PaymentController.launchInAppPurchase(getActivity(), purchaseListener,
                    details.sku, price, "inapp");
        }
        else {
            enabled = !PaymentController.launchCarrierPurchase(getActivity(), purchaseListener, 
                    details.getPackId(), details.carrierProductId, price, details.sku);
        }
        buyButton.setEnabled(enabled);
        detailsActivity.setCloseEnabled(enabled);
    }

    /**
     * Asynchronously check whether the pack is in the store and update the UI
     * for button state and price once we hear back.
     * 
     * @param packId
     *            id for the pack to check against the store.
     */
    private void checkStoreForPack(final String packId) {
        // Called from lifecycleLoader with the pack's sku. Without billing support the pack is
        // shown as unavailable; a null id leaves the button in PURCHASING.
        if (PaymentController.hasIabHelper() == TriState.NO) {
            AppLogger.logInfo("IabHelper does not exist");
            applyButtonState(DetailState.STATE_ERROR);
        } else if (packId != null) {
            PaymentController.queryInventory(packId, new IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result, Inventory inventory,
                        Inventory subscriptionsInventory) {
                    if (!result.isSuccess() || inventory == null) {
                        AppLogger.logInfo("StickerDetails Error when querying inventory. " + result);
                        applyButtonState(DetailState.STATE_ERROR);
                    } else {
                        // An existing purchase is kept in storeItem; the button switches to
                        // install/restore only when the purchase has state 0 and no other state
                        // has replaced PURCHASING while the query ran, so other purchase states
                        // leave the button unchanged.
                        if (inventory.hasPurchase(packId)) {
                            storeItem = inventory.getPurchase(packId);
                            // This pack is already purchased
                            boolean stillPurchasing = storeItem.purchaseState == 0 && detailState == DetailState.STATE_PURCHASING;
                            if (stillPurchasing) {
                                applyButtonState(DetailState.STATE_CANCELLED);
                            }
                        } else {
                            if (inventory.hasDetails(packId)) {
                                // The price text is set before STATE_PRICED, because that state
                                // sets no text itself.
                                price = inventory.getSkuDetails(packId).price;
                                buyButton.setText(price);
                                applyButtonState(DetailState.STATE_PRICED);
                            } else {
                                AppLogger.logWarning("StickerDetails SKU not found in store");
                                applyButtonState(DetailState.STATE_ERROR);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Stores newly fetched details and binds them to the views; null is ignored.
     */
    private void applyPackDetails(WebStickerPackDetails retrievedDetails) {
        if (retrievedDetails == null) {return;}

        details = retrievedDetails;
        // Details are stored and the loader invalidated even when binding is skipped below, so the
        // button logic still sees them.
        detailsLoader.invalidate();
        if(!isAdded() || isHidden() || isDetached()) {
            // Skip view binding while the fragment is not shown.
            return;
        }

        // When opened for a specific sticker, the promo bar is bound from the first sticker with
        // that id that has at least one image.
        if(!TextUtils.isEmpty(this.externalStickerId)) {
            for(WebSticker sticker : this.details.stickers) {
                if(TextUtils.equals(sticker.id, this.externalStickerId)) {
                    List<WebImage> imageObjects = sticker.images;
                    if(imageObjects != null && !imageObjects.isEmpty()) {
                        bindActionLink(imageObjects.get(0).link, sticker.id);
                        break;
                    }
                }
            }
        }
        
        if (!isAdded()) {return;}

        // The background is made a square as wide as the screen minus the side padding on both
        // sides.
        final DisplayMetrics dm = new DisplayMetrics();
        detailsActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int sidePadding = getResources().getDimensionPixelSize(R.dimen.sticker_pack_dialog_padding_side);
        int containerWidth = dm.widthPixels;
        containerWidth -= (sidePadding * 2);
        
        titleView.setText(retrievedDetails.name);

        final WebArtist artist = retrievedDetails.artist;

        // Artist fields and the sticker grid are bound only when the pack has an artist.
        if (!UiUtils.checkFailed(getActivity(), artist != null, "Sticker Artist not found"))
        {
            final String artistPreviewText = getResources().getString(R.string.sticker_store_sticker_preview_artist);
            final String artistName = artist != null ? artist.name : "";
            
            artistNameView.setText(artistName);
            secondaryArtistView.setText(String.format(artistPreviewText, artistName));

            final String imageUrl = retrievedDetails.backgroundImageUrl;
            gridBackground.setImageResource(R.drawable.store_default_bg_image);
            ViewGroup.LayoutParams params = gridBackground.getLayoutParams();
            params.width = containerWidth;
            params.height = containerWidth;
            // With a background URL the grid is filled from the load callback, which runs on
            // success or failure; without one the grid can be filled at once.
            if(!TextUtils.isEmpty(imageUrl)) {
                gridBackground.setLayoutParams(params);
                com.nostra13.universalimageloader.core.ImageLoader imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
                // Defers populateStickerGrid() until the background asset is loaded.
                imageLoader.displayImage(imageUrl, new com.nostra13.universalimageloader.core.imageaware.ImageViewAware(gridBackground), null, new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener() {

                    @Override
                    public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
                        AppLogger.logError("Failed to load sticker background: " + failReason);
                        backgroundLoaded = true;
                        populateStickerGrid();
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, android.graphics.Bitmap loadedImage) {
                        backgroundLoaded = true;
                        populateStickerGrid();
                    }

                });
            }
            else {
                backgroundLoaded = true;
            }

            // While the background is still loading this call only prefetches thumbnails; when it
            // is already loaded, the grid fills here and the callback's later call returns early
            // because the grid has children.
            populateStickerGrid();
            this.descriptionView.setText(this.details.description);
            this.artistBioView.setText(artist != null ? artist.bio : "");
            final String artistImage = artist != null ? artist.imageUrl : "";
            if(!TextUtils.isEmpty(artistImage)) {
                // The default avatar shows until the artist image loads.
                this.artistImageView.setImageResource(R.drawable.default_avatar);
                this.artistImageView.setVisibility(View.VISIBLE);
                com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(artistImage, this.artistImageView);
            }
            else {
                this.artistImageView.setVisibility(View.GONE);
            }
            
            final String artistWebsite = artist != null ? artist.website : "";
            if(!TextUtils.isEmpty(artistWebsite)) {
                this.websiteView.setVisibility(View.VISIBLE);
                this.websiteView.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        AppLogger.logGestureEvent("Artist Web Site button clicked", StickerDetailFragment.class);
                        openLink(artistWebsite);
                    }
                    
                });
            }
            final String artistChannel = artist != null ? artist.channel.trim() : "";
            // The channel link appears only for an id that passes the invite check and while
            // channels are enabled; it opens as a link built from the channel id.
            if (!TextUtils.isEmpty(artistChannel)
                    && InviteHelper.isValidChannelId(artistChannel)
                    && Alaska.getMainModel().isChannelsEnabled()) {
                this.channelView.setVisibility(View.VISIBLE);
                this.channelView.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        AppLogger.logGestureEvent("Artist Channel button clicked", StickerDetailFragment.class);
                        openLink("bbmi:///" + artistChannel);
                    }
                    
                });
            }
            // The separator depends only on both strings being non-empty, not on whether their
            // links were shown.
            if ((!TextUtils.isEmpty(artistWebsite)) && (!TextUtils.isEmpty(artistChannel))) {
                this.separatorView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Sends a promo-click analytics event with the sticker id, pack id, lower-cased license type
     * and link; details must already be loaded, since the license is dereferenced.
     */
    private void logStickerPromoClick(String stickerId, String promoLink) {
        WebStickerPackDetails details = this.details;
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("sticker_id", stickerId);
        map.put("sticker_pack_id", details.getPackId());
        map.put("license_type", details.license.toLowerCase());
        map.put("promo_link", promoLink);
        BBMEvent.Builder eventBuilder = new BBMEvent.Builder();
        eventBuilder.eventName = "BBM::STICKER_SPONSORED_LINK::CLICK";
        eventBuilder.properties = map;
        eventBuilder.sendToPlenty = true;
        analyticsTracker.track(eventBuilder.build());
    }

    private void openLink(String link) {
        if (!TextUtils.isEmpty(link)) {
            Uri uri = Uri.parse(link);
            if (TextUtils.isEmpty(uri.getScheme())) {
                uri = Uri.parse("http://" + link);
            }
            BrowserActivity.openUrl(uri.toString(), context);
        }
    }

    /**
     * Opens the subscription details of the given app and passes on whether the caller wants a
     * result after purchase.
     */
    private void openAppDetails(String appId, boolean updateAfterPurchase) {
        Intent gotoAppDetails = new Intent(getActivity(), AppDetailsActivity.class);
        gotoAppDetails.putExtra("type", AppDetailsActivity.AppDetailsType.SUBSCRIPTION);
        gotoAppDetails.putExtra("app_id", appId);
        gotoAppDetails.putExtra("appUpdateAfterPurchase", updateAfterPurchase);
        startActivity(gotoAppDetails);
    }
    
    /**
     * Does nothing on a restricted store, so there the preview can't be closed.
     */
    private void closeSticker() {
        if (!Alaska.getMainModel().isStoreRestricted()) {
            showStickerImage((String) null, null);
            Bundle args = getArguments();
            // The preselected-sticker key is removed from both the arguments and the activity
            // intent, so a rebuilt view or a reused intent does not reopen the preview.
            if (args != null && args.containsKey("showStickerDetail")) {
                args.remove("showStickerDetail");
            }
            final Intent activityIntent = getActivity().getIntent();
            Bundle intentExtras = activityIntent != null ? activityIntent.getExtras() : null;
            if (intentExtras != null) {
                intentExtras.remove("showStickerDetail");
            }
        }
    }

    /**
     * Offers install, restore or cancel for a pack the store already reports as purchased; the buy
     * button was disabled before this dialog opened.
     */
    private void showInstallDialog() {
        Dialog dialog = new Dialog(context, R.style.AppSplashDialog) {

            @Override
            protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                setContentView(R.layout.dialog_stickerpack_install_or_restore);
                setTitle(R.string.store_title);

                final Button installButton = (Button) findViewById(R.id.stickerpack_install);
                installButton.setOnClickListener(new Button.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dismiss();
                        // Records the stored store purchase with isUpdate false, so success shows
                        // no share dialog.
                        queryPurchase(storeItem, false, false);
                    }

                });

                final Button restoreButton = (Button) findViewById(R.id.stickerpack_restore);
                restoreButton.setOnClickListener(new Button.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dismiss();
                        handler.postDelayed(longLoadingRunnable, 30000l);
                        StickerDetailFragment.this.getActivity();
                        // Restore asks PaymentController to revalidate stickers and shows the
                        // restoring spinner, with the long-loading notice scheduled; the button
                        // leaves that state when the pack turns up as owned.
                        PaymentController.revalidateStickers();
                        applyButtonState(DetailState.STATE_RESTORING);
                    }

                });

                final Button cancelButton = (Button) findViewById(R.id.stickerpack_cancel);
                cancelButton.setOnClickListener(new Button.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        cancel();
                    }

                });

                // Cancelling, by the button or by dismissing the dialog, puts back and re-enables
                // the install/restore button.
                setOnCancelListener(new OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        applyButtonState(DetailState.STATE_CANCELLED);
                    }

                });
            }

        };

        dialog.show();
    }
    
}

/*
 * Builds an input-panel picker that switches between an emoticon grid, a recently used stickers
 * grid, and a pager with one page per visible sticker pack, with a horizontal tab strip above it.
 * Background tasks started from setMonitorState load packs from the main model, sort them, rebuild
 * the shared stickerPacks and pickerItems lists together, and then notify both the tab adapter and
 * the pager adapter. Tab indices and pager pages are converted through reversePosition, which
 * mirrors indices in right-to-left layouts. Choosing a sticker first records it in a
 * recent-sticker list kept in preferences, then passes the event on to the caller's listener.
 * Making the view anything but VISIBLE stops the tasks and disposes the cached loaders.
 */
package com.welbetia.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zennonix.app.Alaska;
import com.zennonix.app.R;
import com.zennonix.app.UiLogger;
import com.welbetia.nativeservice.EventListener;
import com.welbetia.model.StickerPack;
import com.welbetia.model.StickerQuery;
import com.welbetia.conversation.format.CachedLoader;
import com.welbetia.conversation.format.ShopFrontListener;
import com.welbetia.async.BackgroundTask;
import com.welbetia.async.QueryResult;
import com.welbetia.async.TaskException;
import com.welbetia.async.TaskRunner;
import com.welbetia.store.CookieStore;
import com.welbetia.store.dataobjects.PickerItem;
import com.welbetia.store.dataobjects.WebAvatar;
import com.welbetia.store.dataobjects.WebStickerPack;
import com.welbetia.store.dataobjects.WebStickerPackParser;
import com.welbetia.ui.activities.StickerDetailsActivity;
import com.welbetia.ui.activities.StickerSettingsActivity;
import com.welbetia.ui.adapters.BaseListAdapter;
import com.welbetia.ui.adapters.BindableItem;
import com.welbetia.ui.adapters.SelectableItem;
import com.welbetia.util.ObjectUtils;
import com.welbetia.util.ObservableValue;
import com.welbetia.util.TriState;
import com.welbetia.util.UiUtils;
import com.welbetia.util.image.ImageRecycler;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.google.common.base.Optional;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * An grid of tabs above a paged grid swipeable picker as 'tabs' for the user to
 * flip through, which includes a stickers picker and an emoticon picker
 */
public final class EmoticonStickerPager extends LinearLayout {

    /**
     * Container of the tab buttons; setPickerMode hides it only in
     * STICKERS_DISABLED_EMOTICON_DEFAULT mode.
     */
    private final View tabButtons;
    /**
     * Its selected state, set by setPanelVisibility, records whether the emoticon panel is
     * showing; packListUpdater reads it to decide whether to jump to the first pack page.
     */
    private final ImageButton emoticonButton;
    private final TextView holdToPreviewHint;
    private final View shopButton;
    private final View shopButtonBadge;
    /**
     * Horizontal tab strip backed by pickerItems; the highlighted tab is set through
     * setTabBarPosition, where -1 highlights none.
     */
    private final RecyclerView pageIndicatorScroller;
    private final StickerPackTabAdapter pageIndicatorAdapter;
    private final EmoticonPicker emoticonPicker;
    private final ImageButton recentlyUsedStickerButton;
    private final StickerPicker recentlyUsedStickerPicker;
    final ViewPager stickerViewPager;
    final StickerPackPagerAdapter pagerAdapter;

    /**
     * Null until setOnCartClickedListener is called; until then, shop button clicks do nothing.
     */
    private OnClickListener cartClickListener;

    /**
     * Read from CookieStore at construction and read again by newPacksLoader after each saved shop
     * response; shopBadgeUpdater shows the badge while it is true.
     */
    private ObservableValue<Boolean> collectionsToSplatPref = new ObservableValue<>(CookieStore.isPending(Alaska.getPreferences(), "stickerpacks", "collections_to_splat"));

    private StickerPicker.StickerPickerListener stickerPickerListener;

    /**
     * Assigned in the constructor; its preferences hold the recent sticker ids that the selection
     * wrapper in setStickerPickerListener rewrites.
     */
    private RecentStickers recentStickerStore;

    // For showing recently used stickers
    private CachedLoader<String> recentStickerIds = new CachedLoader<String>() {
        @Override
        protected List<String> compute() throws TaskException {
            // Field initializers run before the constructor body assigns recentStickerStore, so a
            // compute before then gives an empty list rather than failing.
            return recentStickerStore != null ? recentStickerStore.getRecentStickerIds() : new ArrayList<String>();
        }
    };

    /**
     * Turns each cached recent id into a sticker through the main model and hands the resulting
     * list, in the stored order, to the recent grid. When there are no ids, nothing is set and the
     * grid keeps what it last held.
     */
    private BackgroundTask recentStickersUpdater = new BackgroundTask() {
        @Override
        protected void run() throws TaskException {
            if (recentStickerIds.size() > 0) {
                UiLogger.logDebug("EmoticonStickerPager:rmComputedRecentStickerIdList size is " + recentStickerIds.size());
                List<StickerPack> pickerItems = new ArrayList<>();

                for (String stickerId : recentStickerIds.get()) {
                    final StickerPack pickerItem = Alaska.getMainModel().getSticker(stickerId);
                    // Only stickers whose exists flag is exactly TriState.YES are shown; every
                    // other value is left out of the grid.
                    if (pickerItem.exists == TriState.YES) {
                        pickerItems.add(pickerItem);
                    }
                }
                if (recentlyUsedStickerPicker != null) {
                    recentlyUsedStickerPicker.setData(pickerItems);
                    UiLogger.logDebug("EmoticonStickerPager:set recent stickers:" + pickerItems.toString());
                } else {
                    UiLogger.logDebug("EmoticonStickerPager:recent stickers list is empty");
                }
            }
        }
    };

    // For showing new packs you can download
    private CachedLoader<PickerItem> newPacksLoader = new CachedLoader<PickerItem>() {

        // Latest shop-front response, filled by the ShopFrontListener; it starts absent, so
        // compute returns an empty list until a response has arrived.
        private final ObservableValue<Optional<JSONObject>> responses = new ObservableValue<>(Optional.<JSONObject>absent());

        private EventListener eventListener;
        {
            // A random token pairs this request with its listener. The listener is registered
            // before requestNewContent is called, so a reply that comes back right after the
            // request still has a listener to receive it.
            String token = UUID.randomUUID().toString();
            ShopFrontListener shopFrontListener = new ShopFrontListener(token, responses);
            Alaska.getMainNativeModel().addListener(shopFrontListener);
            Alaska.getMainModel().requestNewContent(token);
            // Kept so dispose can unregister the same listener instance.
            eventListener = shopFrontListener;
        }

        @Override
        protected List<PickerItem> compute() throws TaskException {
            List<PickerItem> items = new ArrayList<>();
            Optional<JSONObject> responseO = responses.get();
            if (responseO.isPresent()) {
                JSONObject response = responseO.get();
                // An empty JSON object is treated like no response: nothing is saved and no items
                // are returned.
                if (response.keys().hasNext()) {
                    // Saves the new-content array and its timestamp (0 when absent), then reads
                    // the pending flag again so the next shop badge update reflects the saved
                    // content.
                    CookieStore.saveNewContent(response.optJSONArray("newContent"), response.optLong("newContentTs", 0));
                    collectionsToSplatPref.set(CookieStore.isPending(Alaska.getPreferences(), "stickerpacks", "collections_to_splat"));
                    final List<WebStickerPack> availablePacks = WebStickerPackParser.parse(response);

                    final QueryResult downloadedPacks = Alaska.getMainModel().getStickerPacks();
                    // While the downloaded pack list is still pending, no suggestions are produced
                    // this round.
                    if (!downloadedPacks.isPending()) {
                        // The labeled block lets a match in the inner loop skip just the add for
                        // that pack, while the outer label stops the whole scan once three items
                        // are collected.
                        availablePackLoop:
                        for (final WebStickerPack availablePack : availablePacks) {
                            final String packId = availablePack.getPackId();
                            downloadedPackLoop:
                            {
                                for (StickerPack pack : (List<StickerPack>) downloadedPacks.get()) {
                                    if (pack.packId.equals(packId)) {
                                        break downloadedPackLoop;
                                    }
                                }
                                items.add(new PickerItem(availablePack));
                                if (items.size() >= 3) {
                                    break availablePackLoop;
                                }
                            }
                        }
                    }
                }
            }
            return items;
        }

        @Override
        public void dispose() {
            if (eventListener != null) {
                Alaska.getMainNativeModel().removeListener(eventListener);
                eventListener = null;
            }

            super.dispose();
        }
    };

    /**
     * Pack count seen the last time packListUpdater ran while the emoticon or recent tab was
     * selected; 0 means no count has been recorded yet.
     */
    private int lastListSize = 0;

    // Sticker packs shown as pages in the pager
    final List<StickerPack> stickerPacks = new ArrayList<>();

    // Items shown as tabs in the top navigation bar
    private final List<PickerItem> pickerItems = new ArrayList<>();

    /**
     * Set once packs have been read; until then setStickerPickerSelected still shows the pager,
     * even though stickerPacks is empty.
     */
    private boolean packsLoaded;

    /**
     * Found lazily on the first hint display, and set back to null when the hint is closed.
     */
    private View previewHintView;

    /**
     * Rebuilds the pack pages and tabs from the main model, then decides whether to move the view
     * to the first pack page.
     */
    private final BackgroundTask packListUpdater = new BackgroundTask() {
        // One instance is appended on every run, so its getItemId value (from hashCode) stays the
        // same across rebuilds.
        private final PickerItem trailingItem = new PickerItem();

        @Override
        protected void run() throws TaskException {
            final QueryResult packsResult = Alaska.getMainModel().getStickerPacks();
            // Leaves both lists as they are while the model query is still pending.
            if (packsResult.isPending()) {
                return;
            }

            // Copied so that sorting does not reorder the list held by the query result.
            ArrayList<StickerPack> packs = new ArrayList<>((List<StickerPack>) packsResult.get());

            // Sorts descending by order, then descending by secondaryOrder, then by packId in
            // reverse. For example, orders 5 and 2 put 5 first; equal orders with secondaryOrder 1
            // and 3 put 3 first; a full tie puts "b" before "a".
            Collections.sort(packs, new Comparator<Object>() {
                @Override
                public int compare(Object lhsO, Object rhsO) {
                    StickerPack lhs = (StickerPack) lhsO;
                    StickerPack rhs = (StickerPack) rhsO;
                    int order = UiUtils.signum(rhs.order - lhs.order);
                    if (order == 0) {
                        order = UiUtils.signum(rhs.secondaryOrder - lhs.secondaryOrder);
                        if (order == 0) {
                            order = rhs.packId.compareTo(lhs.packId);
                        }
                    }
                    return order;
                }
            });

            // Both lists are cleared and refilled together, so for visible packs index i in
            // stickerPacks and in pickerItems is the same pack. Suggestions and the trailing item
            // come after them, so only tab indices below stickerPacks.size() match pages. Hidden
            // packs are left out of both lists.
            stickerPacks.clear();
            pickerItems.clear();
            for (StickerPack pack : packs) {
                if (!pack.hidden) {
                    stickerPacks.add(pack);
                    pickerItems.add(new PickerItem(pack));
                }
            }
            packsLoaded = true;

            // Add new pack items if the panel is not disablePackDiscovery
            if (!Alaska.getMainModel().isPackDiscoveryDisabled()) {
                // Adds the suggestion tabs, up to three, from newPacksLoader.
                pickerItems.addAll(newPacksLoader.get());
            }

            // Add trailing item
            pickerItems.add(trailingItem);

            // With no visible packs the pager has no pages, so the emoticon panel is shown
            // instead.
            if (stickerPacks.isEmpty()) {
                showEmoticonPicker();
            }
            // Both adapters are notified only after the lists are complete, because each one reads
            // the shared lists directly.
            pageIndicatorAdapter.notifyDataSetChanged();
            pagerAdapter.notifyDataSetChanged();

            // When the pager itself is showing, it always moves to the first pack. When the
            // emoticon or recent tab is selected, it moves only if a count was recorded earlier
            // and differs from the current one. For example: on the first run the count is stored
            // and nothing moves; a later change from 4 packs to 5 moves to the first pack. The
            // count includes hidden packs.
            boolean selectPacksTab = true;
            // If we show any buttons we care about data on, check if the number of packs changed
            if (emoticonButton.isSelected() || recentlyUsedStickerButton.isSelected()) {
                boolean isOnlyItems = lastListSize != 0 && lastListSize != packs.size();
                lastListSize = packs.size();
                selectPacksTab = isOnlyItems;
            }

            if (selectPacksTab) {
                // The first tab maps to the first page in left-to-right layouts. In right-to-left
                // layouts with 4 packs it maps to page 3.
                setStickerPickerSelected(reversePosition(0));
                setTabBarPosition(0);
            }
        }
    };
    /**
     * Shared by the recent grid and by every pager page, so only one preview popup exists.
     */
    private StickerPicker.StickerPreviewListener stickerPreviewListener;
    private PopupWindow stickerPreviewPopup;
    private ImageView stickerPreviewImage;
    /**
     * Read from the default shared preferences in the constructor; it becomes false when the
     * hint's close button is tapped.
     */
    private boolean showPreviewHint;

    /**
     * Hides both the shop button and its badge while pack discovery is disabled. Otherwise it
     * shows the button and sets the badge from collectionsToSplatPref.
     */
    private BackgroundTask shopBadgeUpdater = new BackgroundTask() {
        @Override
        protected void run() throws TaskException {
            if (Alaska.getMainModel().isPackDiscoveryDisabled()) {
                shopButton.setVisibility(GONE);
                shopButtonBadge.setVisibility(GONE);
            } else {
                shopButton.setVisibility(VISIBLE);
                boolean splatState = collectionsToSplatPref.get();
                if (shopButtonBadge != null) {
                    shopButtonBadge.setVisibility(splatState ? VISIBLE : GONE);
                }
            }
        }
    };

    public EmoticonStickerPager(Context context) {
        super(context, null, 0);
        // Inflates the layout into this view; every findViewById call below depends on it.
        LayoutInflater.from(context).inflate(R.layout.view_emoticon_sticker_pager, this, true);

        recentStickerStore = new RecentStickers(Alaska.getPreferences());
        tabButtons = findViewById(R.id.tab_buttons);
        emoticonButton = (ImageButton) findViewById(R.id.emoticon_button);
        holdToPreviewHint = (TextView) findViewById(R.id.hold_to_preview);
        shopButton = findViewById(R.id.shop_button);
        shopButtonBadge = findViewById(R.id.shop_button_badge);
        pageIndicatorScroller = (RecyclerView) findViewById(R.id.page_indicator_scroller);

        final LinearLayoutManager listLayoutManager = new LinearLayoutManager(context);
        listLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        pageIndicatorScroller.setLayoutManager(listLayoutManager);
        pageIndicatorAdapter = new StickerPackTabAdapter(context, pageIndicatorScroller);
        pageIndicatorScroller.setAdapter(pageIndicatorAdapter);
        emoticonPicker = (EmoticonPicker) findViewById(R.id.emoticon_picker);
        recentlyUsedStickerButton = (ImageButton) findViewById(R.id.recently_used_sticker_button);
        recentlyUsedStickerPicker = (StickerPicker) findViewById(R.id.recently_used_sticker_picker);
        // Marks the cached ids stale, so the first read loads them from the store that was just
        // created.
        recentStickerIds.invalidate();
        stickerViewPager = (ViewPager) findViewById(R.id.emoticon_sticker_viewpager);

        pagerAdapter = new StickerPackPagerAdapter();

        stickerViewPager.setAdapter(pagerAdapter);
        // Converts the page index back through reversePosition so the matching tab is highlighted
        // after a swipe.
        stickerViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                setTabBarPosition(reversePosition(position));
            }

            @Override
            public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Starts with the emoticon tab marked selected, which packListUpdater reads as the pager
        // not being shown.
        emoticonButton.setSelected(true);
        // One listener serves all three buttons and dispatches on the clicked view's id.
        final OnClickListener listener = new OnClickListener() {

            @Override
            public void onClick(final View v) {
                switch (v.getId()) {
                    case R.id.emoticon_button:
                        showEmoticonPicker();
                        break;
                    case R.id.shop_button:
                        if (cartClickListener != null) {
                            cartClickListener.onClick(v);
                        }
                        break;
                    case R.id.recently_used_sticker_button:
                        showStickerPicker();
                        break;
                }
            }
        };
        emoticonButton.setOnClickListener(listener);
        shopButton.setOnClickListener(listener);
        recentlyUsedStickerButton.setOnClickListener(listener);

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Alaska.getInstance());
        showPreviewHint = preferences.getBoolean("stickers_preview_show_hint", true);

        final int emoticonPickerHeight = getResources().getDimensionPixelSize(R.dimen.input_panel_emoticon_picker_and_quick_share_pane_height);
        final int stickerTabBarHeight = getResources().getDimensionPixelSize(R.dimen.emoticon_sticker_tab_bar_height);
        final int previewHeight = getResources().getDimensionPixelSize(R.dimen.sticker_picker_preview_image_height);
        // The preview popup is raised by the picker height minus the tab bar height from the
        // bottom. For example, with a 260px picker and a 40px tab bar it sits 220px up.
        final int popupHeight = emoticonPickerHeight - stickerTabBarHeight;

        stickerPreviewListener = new StickerPicker.StickerPreviewListener() {
            @Override
            public void showPreview(final StickerPack pack) {
                // The image view and popup are created on the first preview and reused afterwards.
                if (stickerPreviewPopup == null || stickerPreviewImage == null) {
                    stickerPreviewImage = new ImageView(getContext());
                    stickerPreviewImage.setAdjustViewBounds(true);
                    stickerPreviewImage.setMaxHeight(previewHeight);
                    stickerPreviewImage.setMaxWidth(previewHeight);
                    stickerPreviewImage.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    stickerPreviewImage.setBackgroundResource(R.drawable.sticker_picker_preview_background);

                    // Tapping the preview dismisses it.
                    stickerPreviewImage.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            hidePreview();
                        }
                    });

                    stickerPreviewPopup = new PopupWindow(stickerPreviewImage, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    stickerPreviewPopup.setAnimationStyle(R.style.StickerPreviewAnimation);
                }
                // Loads the sticker's imageUrl into the shared image view, cropped to the center
                // and without a fade, with the source cached on disk.
                Glide.with(stickerPreviewImage.getContext())
                        .load(pack.imageUrl)
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .centerCrop()
                        .dontAnimate()
                        .into(stickerPreviewImage);
                // Shown centered at the bottom of this view, lifted by popupHeight pixels.
                stickerPreviewPopup.showAtLocation(EmoticonStickerPager.this, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, popupHeight);
            }

            @Override
            public void hidePreview() {
                // Requires showPreview to have run first, since that is where the popup and image
                // view are created. Clearing the drawable lets the shown image go.
                stickerPreviewPopup.dismiss();
                stickerPreviewImage.setImageDrawable(null);
            }
        };
        // Pager pages receive the same listener in instantiateItem.
        recentlyUsedStickerPicker.setStickerPreviewListener(stickerPreviewListener);
    }

    public EmoticonPicker getEmoticonPicker() {
        return emoticonPicker;
    }

    public void setPickerMode(final PickerMode mode) {
        // Only the stickers-disabled mode hides the tab buttons; both stickers-enabled modes show
        // them.
        tabButtons.setVisibility((mode == PickerMode.STICKERS_DISABLED_EMOTICON_DEFAULT ? GONE : VISIBLE));

        // Reset visuals
        if (mode == PickerMode.STICKERS_ENABLED_STICKERS_DEFAULT) {
            // In stickers-default mode, the recent grid opens if any recent ids are stored;
            // otherwise page 0 and tab 0 are selected.
            int num = recentStickerStore.getRecentStickerIds().size();
            if (num > 0)
                showStickerPicker();
            else {
                setStickerPickerSelected(0);
                setTabBarPosition(0);
            }
        } else {
            showEmoticonPicker();
        }

        // To force fresh pager
        stickerViewPager.setAdapter(pagerAdapter);
        // Setting the same adapters again makes the pager and the tab strip rebuild their views,
        // and packListUpdater.start then refills the lists.
        pageIndicatorScroller.setAdapter(pageIndicatorAdapter);
        packListUpdater.start();
    }

    public void setStickerPickerListener(final StickerPicker.StickerPickerListener listener) {
        // The wrapper stored here is what instantiateItem gives to each new page, so pages created
        // before this call keep the listener they were given.
        this.stickerPickerListener = new StickerPicker.StickerPickerListener() {
            @Override
            public void onStickerSelected(StickerPack item, int position) {
                // When the given listener is null, selections are neither recorded nor passed on.
                if (listener != null) {
                    RecentStickers store = recentStickerStore;
                    String packId = item.packId;
                    // Keep track of most recently used stickers to count up to maximum of 24
                    if (!TextUtils.isEmpty(packId)) {
                        // Keeps at most 24 ids with the most recent first. Reusing an id moves it
                        // to the front; a new id at capacity drops the last one. For example,
                        // selecting b in [a, b, c] gives [b, a, c].
                        ArrayList<String> recentlyUsedStickers = store.getRecentStickerIds();
                        // If this sticker has not been added previously
                        if (!recentlyUsedStickers.contains(packId)) {
                            if (recentlyUsedStickers.size() >= 24) {
                                // Remove the oldest sticker (always the last item)
                                recentlyUsedStickers.remove(recentlyUsedStickers.size() - 1);
                            }
                        } else {
                            // This sticker was used before; therefore, remove from current ordering
                            recentlyUsedStickers.remove(packId);
                        }

                        // Add most recently used at the top
                        recentlyUsedStickers.add(0, packId);

                        // Each id is followed by "###", the last one included; for example, [b, a]
                        // is written as "b###a###".
                        StringBuilder sb = new StringBuilder();
                        for (String s : recentlyUsedStickers) {
                            sb.append(s).append("###");
                        }

                        // apply writes the preferences asynchronously. showStickerPicker
                        // invalidates the cached ids so the new order is read the next time it
                        // runs.
                        store.preferences.edit().putString("recently_used_sticker", sb.toString()).apply();
                    }

                    // The caller is notified only after the recent list has been updated.
                    listener.onStickerSelected(item, position);
                }
            }
        };
        recentlyUsedStickerPicker.setStickerPickerListener(stickerPickerListener);
    }

    public void setOnCartClickedListener(final OnClickListener listener) {
        this.cartClickListener = listener;
    }

    /**
     * Shows the emoticon grid, hides the recent grid and the pager, and clears the tab highlight.
     */
    private void showEmoticonPicker() {
        setPanelVisibility(emoticonPicker, emoticonButton, VISIBLE);
        setPanelVisibility(recentlyUsedStickerPicker, recentlyUsedStickerButton, GONE);
        hideStickerPages();

        holdToPreviewHint.setVisibility(GONE);

    }

    /**
     * Invalidating first lets stickers chosen since the last read appear. The preview hint label
     * is shown only when there are recent ids to press.
     */
    private void showStickerPicker() {
        // Update list of recent stickers
        recentStickerIds.invalidate();
        setPanelVisibility(emoticonPicker, emoticonButton, GONE);
        setPanelVisibility(recentlyUsedStickerPicker, recentlyUsedStickerButton, VISIBLE);

        if (recentStickerIds.size() > 0) {
            holdToPreviewHint.setVisibility(VISIBLE);
        } else {
            holdToPreviewHint.setVisibility(GONE);
        }

        hideStickerPages();
    }

    /**
     * Keeps the button's selected state tied to whether its panel is visible; other code reads
     * that state to know which panel is showing.
     */
    private static void setPanelVisibility(final View panel, final ImageButton button, final int visibility) {
        panel.setVisibility(visibility);
        button.setSelected(visibility == VISIBLE);
    }

    /**
     * Position -1 clears the tab highlight without scrolling the tab strip.
     */
    private void hideStickerPages() {
        stickerViewPager.setVisibility(GONE);
        setTabBarPosition(-1);
        if (previewHintView != null) {
            previewHintView.setVisibility(GONE);
        }
    }

    /**
     * Takes a pager page index, so callers pass tab indices through reversePosition first. When
     * packs have loaded and none are visible, it falls back to the emoticon panel.
     */
    private void setStickerPickerSelected(int position) {
        if (packsLoaded && stickerPacks.isEmpty()) {
            showEmoticonPicker();
        } else {
            setPanelVisibility(emoticonPicker, emoticonButton, GONE);
            setPanelVisibility(recentlyUsedStickerPicker, recentlyUsedStickerButton, GONE);
            stickerViewPager.setVisibility(VISIBLE);
            // Jumps to the page without a scroll animation.
            stickerViewPager.setCurrentItem(position, false);

            holdToPreviewHint.setVisibility(VISIBLE);

            if (showPreviewHint) {
                if (previewHintView == null) {
                    previewHintView = findViewById(R.id.preview_hint);
                    // Returning true consumes each touch on the hint, so the touch is not handed
                    // on to views behind it.
                    previewHintView.setOnTouchListener(new OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // do nothing, just consume the event
                            return true;
                        }
                    });
                    previewHintView.findViewById(R.id.preview_hint_close).setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Also saves false in preferences, so pagers created later skip the
                            // hint.
                            showPreviewHint = false;
                            if (previewHintView != null) {
                                previewHintView.setVisibility(GONE);
                                previewHintView = null;
                            }
                            SharedPreferences.Editor editor = Alaska.getPreferences().edit();
                            editor.putBoolean("stickers_preview_show_hint", false);
                            editor.apply();
                        }
                    });
                }
                previewHintView.setVisibility(VISIBLE);
            } else if (previewHintView != null) {
                previewHintView.setVisibility(GONE);
            }
        }
    }

    @Override
    public void setVisibility(final int visibility) {
        // Ties background loading to visibility: VISIBLE starts the tasks, and any other value
        // stops them.
        super.setVisibility(visibility);
        setMonitorState(visibility == VISIBLE);
    }

    /**
     * Starting runs the pack, badge and recent-sticker tasks. Stopping halts them and also
     * disposes both cached loaders, and newPacksLoader's dispose unregisters its shop listener.
     */
    public void setMonitorState(boolean monitor) {
        if (monitor) {
            packListUpdater.start();
            shopBadgeUpdater.start();
            recentStickersUpdater.start();

        } else {
            packListUpdater.stop();
            shopBadgeUpdater.stop();
            recentStickersUpdater.stop();

            newPacksLoader.dispose();
            recentStickerIds.dispose();
        }
    }

    final SearchController searchController = new SearchController();

    /** Holds the running emoticon search, so a new query can stop the previous one. */
    final class SearchController {
        /**
         * Task of the emoticon search that is currently running, kept so a new query can stop it.
         */
        BackgroundTask searchTask;

        EmoticonPicker getEmoticonPicker() {
            return emoticonPicker;
        }
    }

    /**
     * Read by setPickerMode: the first value hides the tab buttons and shows emoticons, the second
     * shows the tabs with emoticons, and the third opens stickers.
     */
    public enum PickerMode {
        STICKERS_DISABLED_EMOTICON_DEFAULT,
        STICKERS_ENABLED_EMOTICON_DEFAULT,
        STICKERS_ENABLED_STICKERS_DEFAULT
    }

    public void setTabBarPosition(final int position) {

        // Negative positions skip the scroll but still go to the adapter, where they highlight no
        // tab.
        if (position >= 0) {
            pageIndicatorScroller.smoothScrollToPosition(position);
        }
        pageIndicatorAdapter.setSelectedPosition(position);
    }

    /**
     * Tab strip adapter that reads the pager's pickerItems directly, so it must be notified after
     * each rebuild of that list.
     */
    final class StickerPackTabAdapter extends BaseListAdapter {
        public StickerPackTabAdapter(Context context, RecyclerView view) {
            super(context, view);
        }

        private EmoticonStickerPager getPager() {
            return EmoticonStickerPager.this;
        }

        @Override
        public BindableItem<PickerItem> createItem(int viewType) {
            return new StickerPackTabViewHolder(viewType);
        }

        @Override
        public int getItemCount() {
            return getPager().pickerItems.size();
        }

        private PickerItem getPickerItem(int position) {
            // Negative positions are treated as 0.
            return getPager().pickerItems.get(position < 0 ? 0 : position);
        }

        @Override
        public Object getItem(int position) {
            return getPickerItem(position);
        }

        @Override
        public int getItemViewType(int position) {
            return getPickerItem(position).type - 1; //subtract 1 so the range will be 0-3 for this adapter
        }

        @Override
        public long getItemId(final int position) {
            // The item's hashCode is used as its stable id; a hash equal to NO_ID is only logged
            // and still returned.
            int id = getPickerItem(position).hashCode();
            if (id == RecyclerView.NO_ID) {
                UiLogger.logWarning("StickerPackTabAdapter: getting invalid hashCode for position=%d", position);
            }
            return id;
        }

        private int selectedPosition = -1;

        /** Marks the tab at this position as the selected one; -1 selects none. */
        void setSelectedPosition(int position) {
            // Notifies a full data change so that both the old and the new selected tab rebind;
            // onBindViewHolder applies the highlight.
            selectedPosition = position;
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(ItemHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            // Only holders that implement SelectableItem get the highlight state.
            if (holder.item instanceof SelectableItem) {
                ((SelectableItem) holder.item).setSelected(position == selectedPosition);
            }
        }

        final class StickerPackTabViewHolder implements View.OnClickListener, SelectableItem {

            private View animatedIcon;
            private ImageView tabIcon;
            private View tabView;
            /**
             * Stays -1 until bind runs, and onClick ignores clicks until then.
             */
            private int boundPosition = -1;
            private int viewType;

            public StickerPackTabViewHolder(int viewType) {
                this.viewType = viewType;
            }

            @Override
            public View createView(LayoutInflater inflater, ViewGroup parent) {
                // viewType holds the item type minus one, so it is compared with the Type
                // constants minus one. Only the plain tab layout has an animated icon, so
                // animatedIcon stays null for promoted and exclusive tabs.
                if (viewType == PickerItem.Type.PROMOTED_PACK - 1) {
                    tabView = inflater.inflate(R.layout.picker_tab_promoted_item, parent, false);
                } else if (viewType == PickerItem.Type.EXCLUSIVE_PACK - 1) {
                    tabView = inflater.inflate(R.layout.picker_tab_exclusive_item, parent, false);
                } else {
                    tabView = inflater.inflate(R.layout.picker_tab_item, parent, false);
                    animatedIcon = tabView.findViewById(R.id.animated_tab_icon);
                }
                tabIcon = (ImageView) tabView.findViewById(R.id.picker_tab_icon);
                tabView.setOnClickListener(this);
                return tabView;
            }

            /**
             * Decodes only the image bounds, which fills outMimeType without building a bitmap. It
             * returns null when the stream cannot be opened or the header is not understood.
             */
            private String getImageMimeType(String uriString) {
                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inJustDecodeBounds = true;
                try {
                    InputStream inputStream = EmoticonStickerPager.this.getContext().getContentResolver().openInputStream(Uri.parse(uriString));
                    BitmapFactory.decodeStream(inputStream, null, opt);
                    inputStream.close();

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                return opt.outMimeType;
            }

            @Override
            public void bind(final Object data, final int position) throws TaskException {
                PickerItem item = (PickerItem) data;

                // The animation state is worked out once per item from the first sticker in its
                // collection: a GIF gives ANIMATED and anything else gives STILL. While the query
                // is pending, the state stays UNKNOWN and a later bind tries again.
                if (item.animationState == PickerItem.AnimationState.UNKNOWN && item.pack != null) {
                    String packId = item.pack.collectionId;
                    StickerQuery query = new StickerQuery();
                    query.setCollectionId(packId);
                    final QueryResult packsResult = Alaska.getMainModel().getStickers(query);

                    if (!packsResult.isPending()) {
                        List<StickerPack> packs = (List<StickerPack>) packsResult.get();
                        StickerPack stickerPack = packs.isEmpty() ? null : packs.get(0);
                        if (stickerPack != null && TextUtils.equals(getImageMimeType(stickerPack.fileUri), "image/gif")) {
                            item.animationState = PickerItem.AnimationState.ANIMATED;
                        } else {
                            item.animationState = PickerItem.AnimationState.STILL;
                        }
                    }
                }

                boundPosition = position;

                // Settings tabs return early with a fixed icon and the animated marker hidden; no
                // remote image is loaded for them.
                switch (item.type) {
                    case PickerItem.Type.PROMOTED_PACK:
                        tabIcon.setImageResource(R.drawable.sticker_placeholder_icon);
                        break;
                    case PickerItem.Type.SETTINGS:
                        tabIcon.setImageResource(R.drawable.selector_vg_settings);
                        // While we're at it, do some hard resetting so that recycling the promoted tab will not
                        // leave artifacts on this view
                        if (animatedIcon != null) {
                            animatedIcon.setVisibility(View.GONE);
                        }
                        return;
                    default:
                        if (animatedIcon != null) {
                            // STILL and UNKNOWN both end up INVISIBLE, which keeps the marker's
                            // space in the layout; only ANIMATED shows it.
                            switch (item.animationState) {
                                case PickerItem.AnimationState.ANIMATED:
                                    animatedIcon.setVisibility(View.VISIBLE);
                                    break;
                                case PickerItem.AnimationState.UNKNOWN:
                                default:
                                    animatedIcon.setVisibility(View.INVISIBLE);
                                    break;
                            }
                        }
                        break;
                }

                final ImageView iconImageView = tabIcon;
                // Stays empty for any type that is not handled below.
                String url = "";
                switch (item.type) {
                    case PickerItem.Type.PACK:
                    case PickerItem.Type.EXCLUSIVE_PACK:
                        url = item.pack.iconUrl;
                        break;
                    case PickerItem.Type.PROMOTED_PACK:
                        WebStickerPack webPack = item.webPack;
                        int avatarSet = WebStickerPack.AvatarSet.PRIMARY;
                        // avatarSet is PRIMARY here, so primaryAvatars is the list that is
                        // searched.
                        List<WebAvatar> avatars = avatarSet == WebStickerPack.AvatarSet.PRIMARY
                                ? webPack.primaryAvatars : webPack.secondaryAvatars;
                        // Use the first avatar of middle size, if any
                        if (avatars != null) {
                            for (WebAvatar avatar : avatars) {
                                if (avatar.size == WebAvatar.Size.MIDDLE) {
                                    url = avatar.url;
                                    break;
                                }
                            }
                        }
                        break;
                }

                // The custom target stops the drawable before setting it, so an animated icon
                // shows a still frame in the tab.
                Glide.with(iconImageView.getContext()).load(url).dontAnimate().diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .into(new GlideDrawableImageViewTarget(iconImageView, 1) {
                            @Override
                            public void onResourceReady(GlideDrawable resource, final GlideAnimation<? super GlideDrawable> glideAnimation) {
                                resource.stop();
                                super.setResource(resource);
                            }
                        });
            }

            @Override
            public void recycle() {
                // Clears the icon so a recycled holder does not show the previous tab's image.
                ImageRecycler.clear(tabIcon);
            }

            @Override
            public void setSelected(final boolean state) {
                // A selected tab gets the highlight color and full opacity; other tabs are
                // transparent at 70% opacity.
                tabView.setBackgroundResource(state ? R.color.sticker_picker_selected_color : R.color.transparent);
                tabIcon.setAlpha(state ? 1.0f : 0.7f);
            }

            @Override
            public void onClick(final View view) {
                // Owned packs highlight their tab and show the matching page; this works because
                // pack tabs share their index with stickerPacks. Promoted tabs open the details
                // screen with the pack id under "pack_id", and the settings tab opens sticker
                // settings.
                if (boundPosition >= 0) {
                    final StickerPackTabAdapter adapter = StickerPackTabAdapter.this;
                    final int position = boundPosition;
                    final PickerItem pickerItem = adapter.getPager().pickerItems.get(position);
                    switch (pickerItem.type) {
                        case PickerItem.Type.PACK:
                        case PickerItem.Type.EXCLUSIVE_PACK:
                            adapter.setSelectedPosition(position);
                            adapter.getPager().setStickerPickerSelected(adapter.getPager().reversePosition(position));
                            break;
                        case PickerItem.Type.PROMOTED_PACK:
                            final Intent downloadIntent = new Intent(adapter.getPager().getContext(), StickerDetailsActivity.class);
                            String packId = "";
                            switch (pickerItem.type) {
                                case PickerItem.Type.PACK:
                                case PickerItem.Type.EXCLUSIVE_PACK:
                                    packId = pickerItem.pack.packId;
                                    break;
                                case PickerItem.Type.PROMOTED_PACK:
                                    packId = pickerItem.webPack.getPackId();
                                    break;
                            }
                            downloadIntent.putExtra("pack_id", packId);
                            adapter.getPager().getContext().startActivity(downloadIntent);
                            break;
                        case PickerItem.Type.SETTINGS:
                            final Intent settingsIntent = new Intent(adapter.getPager().getContext(), StickerSettingsActivity.class);
                            adapter.getPager().getContext().startActivity(settingsIntent);
                            break;
                    }
                }
            }
        }

    }

    /**
     * Creates one StickerPicker page per entry in stickerPacks, in reversed order in right-to-left
     * layouts, and gives each page its own loader.
     */
    final class StickerPackPagerAdapter extends PagerAdapter {

        // Hold on to all tasks by page so we can release them when their page is destroyed, even
        // after the page has moved to another position
        private final Map<Object, BackgroundTask> updatersByPage = new HashMap<>();

        // Task runner to deferred focus until packs load
        TaskRunner pendingScrollTask = null;

        /**
         * Packs that are gone return POSITION_NONE, so the pager destroys their pages after
         * notifyDataSetChanged. Packs that remain report their current index, mirrored in
         * right-to-left layouts.
         */
        @Override
        public int getItemPosition(Object object) {
            // StickerPicker items are unique by the sticker pack they represent
            StickerPack pack = ((StickerPicker) object).getStickerPack();
            final int position = stickerPacks.indexOf(pack);
            return position < 0 ? POSITION_NONE : reversePosition(position);
        }

        @Override
        public int getCount() {
            return stickerPacks.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // Each page gets the listeners current at creation time.
            final StickerPicker picker = new StickerPicker(getContext());
            picker.setStickerPreviewListener(stickerPreviewListener);
            picker.setStickerPickerListener(stickerPickerListener);

            // Converts the page position to a pack index; for example, in a right-to-left layout
            // with 3 packs, page 0 shows pack 2.
            int index = reversePosition(position);
            StickerPack pack = stickerPacks.get(index);
            final String packId = pack.collectionId;

            // Loads the collection's stickers, drops hidden ones, and sorts the rest ascending by
            // order, breaking ties by key in reverse. For example, orders 2 and 1 put 1 first, and
            // equal orders put key "b" before "a".
            BackgroundTask updater = new BackgroundTask() {
                @Override
                protected void run() throws TaskException {
                    StickerQuery query = new StickerQuery();
                    query.setCollectionId(packId);
                    QueryResult result = Alaska.getMainModel().getStickers(query);
                    if (!result.isPending()) {
                        List<StickerPack> stickerPacks = (List<StickerPack>) result.get();
                        ArrayList<StickerPack> pickerItems = new ArrayList<>();
                        for (StickerPack sticker : stickerPacks) {
                            if (!sticker.hidden) {
                                pickerItems.add(sticker);
                            }
                        }
                        Collections.sort(pickerItems, new Comparator<Object>() {
                            @Override
                            public int compare(Object lhsO, Object rhsO) {
                                StickerPack lhs = (StickerPack) lhsO;
                                StickerPack rhs = (StickerPack) rhsO;
                                int order = UiUtils.signum(lhs.order - rhs.order);
                                if (order == 0) {
                                    order = rhs.key.compareTo(lhs.key);
                                }
                                return order;
                            }
                        });

                        picker.setData(pickerItems);
                        // Records the page position on the picker once its data has been set.
                        picker.position = position;
                    }
                }
            };
            updater.start();
            // Keyed by page object so destroyItem can stop the loader of exactly the page being
            // removed, even after that page has moved.
            updatersByPage.put(picker, updater);
            container.addView(picker, 0);
            return picker;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
            // Assumes the object came from instantiateItem, so a loader is registered for it; the
            // loader is stopped so it no longer updates the removed page.
            updatersByPage.remove(object).stop();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page object is the picker view itself.
            return ObjectUtils.equals(view, object);
        }

        // Scrolls the pager to the page of the given pack once that pack is present
        final class PackScrollTask extends TaskRunner {

            private final String packId;

            PackScrollTask(String packId) {
                this.packId = packId;
            }

            @Override
            protected boolean runUntilTrue() throws TaskException {
                for (int i = 0; i < stickerPacks.size(); i++) {
                    if (stickerPacks.get(i).packId.equals(packId)) {
                        stickerViewPager.setCurrentItem(i, true);
                        pendingScrollTask = null;
                        return true;
                    }
                }
                return false;
            }
        }
    }

    /**
     * In right-to-left layouts it mirrors an in-range index as size - 1 - index, so with 5 packs 1
     * becomes 3. Indices at or past the end, and any index in left-to-right layouts, are returned
     * unchanged. Because mirroring is its own inverse, the same method converts both from tab to
     * page and from page to tab.
     */
    public int reversePosition(int currentIndex) {
        if (UiUtils.isRtl() && currentIndex < stickerPacks.size() && stickerPacks.size() >= 0) {
            if (stickerPacks.size() == 1)
                return currentIndex;
            currentIndex = (stickerPacks.size() - 1) - currentIndex;
        }
        return currentIndex;
    }

}

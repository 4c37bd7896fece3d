/*
 * Store tile for a sticker pack. It inflates a child layout into itself, then shows the pack's
 * title, new badge, animated indicator, price label and installed state, and loads the hero image
 * with Glide. setLayoutRes swaps the layout and rebinds every child field, so setStickerPack must
 * run after any layout change to fill the new children. The image loads through a custom target
 * that times the load and logs failures and slow loads.
 */
package com.welbetia.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zennonix.app.R;
import com.zennonix.app.UiLogger;
import com.welbetia.store.dataobjects.WebStickerPack;
import com.welbetia.ui.views.BadgeTextView;

/**
 * Sticker Pack view, which will be inflated into the sticker store details screen.
 */
public final class StickerPackView extends RelativeLayout {

    private TextView titleView;
    public ImageView heroView;
    private TextView purchaseTextView;
    private ImageView indicatorView;

    private BadgeTextView newBadgeView;
    private ImageView splatView;

    private FrameLayout badgeContainer;

    public StickerPackView(Context context) {
        super(context, null, 0);

        // we inflate the default layout, and then inflate a different layout
        // if the setLayoutRes is called
        inflateLayout(com.zennonix.app.R.layout.view_sticker_store_item);
    }

    public void setLayoutRes(int layoutRes) {
        inflateLayout(layoutRes);
    }

    /**
     * Removing the old children first keeps two layouts from stacking inside this view;
     * findViewById then returns children of the new layout only, or null for any id that layout
     * lacks.
     */
    private void inflateLayout(int layoutRes) {
        // remove all the previous views, if any
        removeAllViews();

        LayoutInflater.from(getContext()).inflate(layoutRes, this, true);

        // bind the views to the inflated view
        newBadgeView = (BadgeTextView) findViewById(R.id.badgeview_new_sticker);
        badgeContainer = (FrameLayout) findViewById(R.id.frame_badge_splat_container);
        splatView = (ImageView) findViewById(R.id.sticker_splat);
        heroView = (ImageView) findViewById(R.id.heroView);
        titleView = (TextView) findViewById(R.id.titleView);
        purchaseTextView = (TextView) findViewById(R.id.purchase_text);
        indicatorView = (ImageView) findViewById(R.id.animated_indicator);
    }

    public void setStickerPack(final WebStickerPack sticker) {
        titleView.setText(sticker.name);

        // The badge shows only for a pack that is new since the stored last-viewed time and is not
        // installed yet.
        boolean needsBadge = sticker.isNewSince("stickers_last_viewed_time") && !sticker.isInstalled();

        if (needsBadge) {
            badgeContainer.setVisibility(View.VISIBLE);
            newBadgeView.setVisibility(View.VISIBLE);
            // The splat is made INVISIBLE rather than GONE, so it keeps its space in the badge
            // container while the badge shows.
            splatView.setVisibility(View.INVISIBLE);
        } else {
            newBadgeView.setVisibility(View.GONE);
            splatView.setVisibility(View.GONE);
            badgeContainer.setVisibility(View.GONE);
        }
        indicatorView.setVisibility(sticker.animated ? View.VISIBLE : View.GONE);

        setPurchaseText(sticker);
        // Runs after setPurchaseText so that an installed pack's label replaces the price text.
        setInstalledState(sticker);

        invalidate();
        final String imageUrl = sticker.imageUrl;
        ImageView view = heroView;
        try {
            // SOURCE disk caching keeps the downloaded original data and centerCrop fills the hero
            // view; any exception while building the request is caught below and logged.
            com.bumptech.glide.Glide.with(view.getContext())
                    .load(imageUrl)
                    .dontAnimate()
                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.SOURCE)
                    .centerCrop().into(new com.bumptech.glide.request.target.GlideDrawableImageViewTarget(view) {

                // Set when Glide starts the request, so elapsedMillis measures from the start of
                // the load to the failure or ready callback.
                private long loadStartTime;

                private long elapsedMillis() {
                    return System.currentTimeMillis() - loadStartTime;
                }

                @Override
                public void onLoadStarted(Drawable placeholder) {
                    loadStartTime = System.currentTimeMillis();
                    super.onLoadStarted(placeholder);
                }

                @Override
                public void onLoadFailed(Exception e, Drawable errorDrawable) {
                    UiLogger.logError("Sticker image load failed: %dms, %s, %s", elapsedMillis(), e != null ? e.getMessage() : "no stack trace", imageUrl);
                }

                @Override
                public void onResourceReady(com.bumptech.glide.load.resource.drawable.GlideDrawable resource,
                        com.bumptech.glide.request.animation.GlideAnimation<? super com.bumptech.glide.load.resource.drawable.GlideDrawable> animation) {

                    // Stop the animation before showing the image.
                    resource.stop();

                    // The drawable was stopped first, so an animated pack image shows as a still
                    // image here; super.setResource puts it into the hero view.
                    super.setResource(resource);

                    long elapsedTime = elapsedMillis();
                    // Loads that take longer than 2000 ms are logged as warnings with the image
                    // URL.
                    if (elapsedTime > 2000) {
                        UiLogger.logWarning("Sticker image long load time: %dms, %s", elapsedTime, imageUrl);
                    }
                }
            });

        } catch (Exception ex) {
            UiLogger.logError("StickerItemView", ex.getMessage());
        }
    }

    private void setPurchaseText(WebStickerPack sticker) {
        // priceType must be non-null, because a switch on a null String throws
        // NullPointerException; any value other than SUBSCRIPTION or PAID is shown as free.
        switch (sticker.priceType) {
            case "SUBSCRIPTION":
                purchaseTextView.setText(R.string.sticker_store_details_screen_purchase_club);
                android.support.v4.content.ContextCompat.getColor(getContext(), R.color.sticker_club_color);
                break;
            case "PAID":
                purchaseTextView.setText(R.string.sticker_store_details_screen_purchase_buy);
                android.support.v4.content.ContextCompat.getColor(getContext(), R.color.sticker_paid_color);
                break;
            default:
                purchaseTextView.setText(R.string.sticker_store_details_screen_purchase_free);
                android.support.v4.content.ContextCompat.getColor(getContext(), R.color.sticker_free_color);
                break;
        }
    }

    private void setInstalledState(WebStickerPack sticker) {
        // An installed pack with a visible price label shows the installed text there; with that
        // label hidden, the whole view drops to half opacity and the title shows the installed
        // text instead.
        if (sticker.isInstalled()) {
            if (purchaseTextView.getVisibility() == View.VISIBLE) {
                purchaseTextView.setText(R.string.sticker_store_details_screen_purchase_installed);
                android.support.v4.content.ContextCompat.getColor(getContext(), R.color.sticker_downloaded_color);
            } else {
                setAlpha(0.5f);
                titleView.setText(R.string.sticker_store_details_screen_purchase_installed);
                android.support.v4.content.ContextCompat.getColor(getContext(), R.color.sticker_downloaded_color);
            }
        } else {
            // For a pack that is not installed and has no price label, opacity and title are
            // restored, so a view bound earlier to an installed pack looks normal again.
            if (purchaseTextView.getVisibility() == View.GONE) {
                setAlpha(1.0f);
                titleView.setText(sticker.name);
                getResources().getColor(R.color.black);
            }
        }
    }
}

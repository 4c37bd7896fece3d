/*
 * Wraps a server-sent sponsored ad as an AD feed item ordered by an index read from its metadata.
 * It decides how a tap opens the ad: straight to its URL or through the interstitial screen. It
 * builds the ad's action-mode menu (block sponsor, browse, add channel) and handles those choices.
 * Every tracking call passes insertionPosition, and most report the ad to the ad tracker.
 */
package com.welbetia.bali.ui.feed;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.ads.AdConfigs;
import com.welbetia.ads.AdRequestBuilder;
import com.welbetia.ads.AdsModel;
import com.welbetia.ads.SponsoredAd;
import com.welbetia.async.Task2;
import com.welbetia.async.TaskException;
import com.welbetia.async.TaskRunner;
import com.welbetia.ui.activities.SponsoredAdActivity;
import com.welbetia.ui.dialogs.InfoDialog;
import com.welbetia.util.StringUtils;
import com.welbetia.util.TriState;

/**
 * View model for a sponsored ad item
 */
public final class SponsoredAdItem extends FeedItem {

    public final SponsoredAd ad;


    /**
     * The ad's position in the feed, sent with every tracking and open call. It stays 0 unless the
     * code that places the item sets it.
     */
    public int insertionPosition = 0;

    public SponsoredAdItem(SponsoredAd ad) {
        // The ordering index, not a time, is handed to FeedItem as this item's sort value.
        super(FeedItemType.AD, getOrderingIndex(ad));
        this.ad = ad;
    }


    /**
     * A missing "orderingIndex" falls back to "0" and gives 0. A value that is not a number, such
     * as "abc", is logged and also gives 0.
     */
    private static long getOrderingIndex(SponsoredAd ad) {
        long index;
        try {
            index = Long.parseLong(ad.metadata.optString("orderingIndex", "0"));
        } catch (NumberFormatException e) {
            AppLogger.logError(e, "AdUtils: Failed to get orderingIndex of adId=" + ad.id);
            index = 0;
        }
        return index;
    }

    @Override public final String getId() {
        return ad.id;
    }
    @Override public final void open(Activity activity) {
        // Without an interstitial, the tap counts as both Rendered and Viewed and then opens the
        // URL directly. With one, the extras describe the ad to SponsoredAdActivity, and Opened is
        // recorded after the activity is started.
        if (!AdConfigs.hasInterstitial(ad)) {
            Alaska.getDataModel().adTracker.recordNonVideoAction(ad, AdRequestBuilder.TrackingEvents.TrackAd.AdAction.Rendered, AdRequestBuilder.TrackingEvents.TrackAd.AdContext.Banner, insertionPosition);
            Alaska.getDataModel().adTracker.recordNonVideoAction(ad, AdRequestBuilder.TrackingEvents.TrackAd.AdAction.Viewed, AdRequestBuilder.TrackingEvents.TrackAd.AdContext.Banner, insertionPosition);
            AdConfigs.openAdWithUrl(ad, ad.url, AdConfigs.FEED_SOURCE, insertionPosition, activity);
        } else {
            Intent intentWithData = new Intent(activity, SponsoredAdActivity.class);
            intentWithData.putExtra("sponsored_ad_id", ad.id);
            intentWithData.putExtra("sponsored_ad_subtype", ad.subtype);
            intentWithData.putExtra("sponsored_ad_type", ad.type);
            intentWithData.putExtra("sponsored_ad_has_interstitial", AdConfigs.hasInterstitial(ad));
            intentWithData.putExtra("sponsored_ad_interstitial_cta", ad.interstitialData.optString("callToAction", ""));
            intentWithData.putExtra("sponsored_ad_insertion_position", insertionPosition);
            SponsoredAdActivity.LaunchSource.UPDATE.writeTo(intentWithData);
            activity.startActivity(intentWithData);
            Alaska.getDataModel().adTracker.recordNonVideoAction(ad, AdRequestBuilder.TrackingEvents.TrackAd.AdAction.Opened, AdRequestBuilder.TrackingEvents.TrackAd.AdContext.Banner, insertionPosition);
        }
    }

    @Override public final String getTitle(Activity activity) {
        return ad.sponsorName;
    }

    @Override public final Integer[] getMenuFlags() {
        // An ad that can block its sponsor always has a menu. Otherwise, display ads need a
        // non-empty URL and sponsored posts always qualify. Any other display type has no menu.
        boolean hasMenuItems = true;
        if (!ad.canBlockSponsor) {
            switch (AdConfigs.getDisplayType(ad)) {
                case DisplayPost:
                case DisplayNoInterstitialAd:
                    hasMenuItems = !StringUtils.isEmpty(ad.url);
                    break;
                case SponsoredPost:
                    break;
                default:
                    hasMenuItems = false;
                    break;
            }
        }
        // An empty array marks an item that has a menu whose entries come from addMenuItems; null
        // marks one that has no menu at all.
        return hasMenuItems ? new Integer[0] : null;
    }
    @Override public final void addMenuItems(final Menu menu, Activity activity) {
        if (ad.canBlockSponsor) {
            String blockSponsor = activity.getResources().getString(R.string.update_list_menu_ads_block_sponsor, ad.sponsorName);
            // The block entry's label names the sponsor.
            menu.add(0, R.id.actionmode_feed_list_ad_block, 0, blockSponsor).setIcon(R.drawable.ic_block);
        }

        String adCallToAction = AdConfigs.getCallToAction(ad, activity);
        switch (AdConfigs.getDisplayType(ad)) {
            case DisplayPost:
            case DisplayNoInterstitialAd:
                // A browse entry is added only when there is a URL to open, the same check
                // getMenuFlags makes.
                if (!StringUtils.isEmpty(ad.url)) {
                    menu.add(0, R.id.actionmode_menu_feed_list_ad_calltoaction_browse, 0, adCallToAction).setIcon(R.drawable.ic_open_in_new);
                }
                break;
            case SponsoredPost:
                menu.add(0, R.id.actionmode_menu_feed_list_ad_addchannel, 0, adCallToAction).setIcon(R.drawable.ic_open_in_new);
                // Checks in a task whether the user already subscribes to the ad's channel. The
                // add-channel entry is shown for NO and hidden for any other known state. While
                // the answer is MAYBE the task returns false and changes nothing.
                TaskRunner.run(new Task2() {
                    @Override
                    public final boolean run() throws TaskException {
                        TriState state = Alaska.getMainModel().isChannelSubscribed(ad.channelId);
                        if (state != TriState.MAYBE) {
                            if (state == TriState.NO) {
                                menu.findItem(R.id.actionmode_menu_feed_list_ad_addchannel).setVisible(true);
                            } else {
                                menu.findItem(R.id.actionmode_menu_feed_list_ad_addchannel).setVisible(false);
                            }
                            return true;
                        }
                        return false;
                    }
                });
                break;
            default:
                break;
        }

    }

    @Override public final boolean onMenuItemClicked(int itemId, final Activity activity) {
        boolean wasMyItem = true;

        switch (itemId) {
            case R.id.actionmode_feed_list_ad_block:
                // Asks for confirmation first. Choosing block dismisses the dialog and sends a
                // block-sponsor request for this ad; cancel only dismisses it.
                final InfoDialog dialog = InfoDialog.newInstance(true);
                dialog.title = activity.getResources().getString(R.string.update_list_menu_ads_block_sponsor, ad.sponsorName);
                // Only Display and Channel subtypes get explanatory text; other subtypes show the
                // dialog with its title alone.
                switch (ad.subtype) {
                    case Display:
                        dialog.setFirstInfoText(activity.getResources().getString(R.string.ad_block_sponsor, ad.sponsorName));
                        break;
                    case Channel:
                        dialog.setFirstInfoText(activity.getResources().getString(R.string.ad_block_channel, ad.sponsorName));
                        break;
                    default:
                        break;
                }

                dialog.setNegativeTextRes(R.string.button_cancel);
                dialog.setPositiveTextRes(R.string.button_block);
                dialog.positiveListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, int which) {
                        dialog.dismiss();
                        Alaska.getDataModel().loadAd(AdsModel.DefaultAd.newBlockSponsor(AdRequestBuilder.TrackingEvents.BlockSponsor.BlockSponsorContext.Banner, ad.id));
                    }
                };
                dialog.negativeListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, int which) {
                        dialog.dismiss();
                    }
                };
                // The cast needs the activity to be a FragmentActivity, or it throws
                // ClassCastException.
                dialog.showDialog((android.support.v4.app.FragmentActivity) activity);
                break;
            case R.id.actionmode_menu_feed_list_ad_calltoaction_browse:
                AdConfigs.openAdWithUrl(ad, ad.url, AdConfigs.FEED_SOURCE, insertionPosition,  activity);
                break;
            case R.id.actionmode_menu_feed_list_ad_addchannel:
                AdConfigs.openChannelAd(ad, AdConfigs.FEED_SOURCE, activity, insertionPosition);
                break;
            default:
                // An id that is not one of this item's actions still records Rendered and Viewed,
                // then returns false so the caller can handle the click.
                Alaska.getDataModel().adTracker.recordNonVideoAction(ad, AdRequestBuilder.TrackingEvents.TrackAd.AdAction.Rendered, AdRequestBuilder.TrackingEvents.TrackAd.AdContext.Banner, insertionPosition);
                Alaska.getDataModel().adTracker.recordNonVideoAction(ad, AdRequestBuilder.TrackingEvents.TrackAd.AdAction.Viewed, AdRequestBuilder.TrackingEvents.TrackAd.AdContext.Banner, insertionPosition);
                wasMyItem = false;
                break;
        }
        return wasMyItem;
    }

    @Override
    public final long adjustTimestamp(long timestamp) {
        // Values above 0 and below 10,000,000,000 pass through TimestampUtils.toMillis, so
        // 1,500,000,000 is converted. 1,500,000,000,000 is already that large and returns
        // unchanged, as do 0 and negative values.
        return timestamp < 10000000000L && timestamp > 0 ? TimestampUtils.toMillis(timestamp) : timestamp;
    }

    public final SponsoredAd getAd() {
        return ad;
    }
}

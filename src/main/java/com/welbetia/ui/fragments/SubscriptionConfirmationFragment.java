/*
 * Confirmation screen for a subscription app. onCreateView reads the app_id and app_name
 * arguments, derives the product type from the id, and either fills in feature content for that
 * type or forwards to AppDetailsActivity and finishes the host. restoreTask starts on each resume
 * and stops on pause; it reads the subscription from CookieStore and calls
 * updateSubscriptionState, which sets the info text and buy-button state. For VANITY_PIN apps,
 * pinCheckTask waits for the custom pin setting and opens the pin screen when no pin is set. For
 * STICKER_CLUB apps, a fetch supplies the sticker club link.
 */
package com.welbetia.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.async.BackgroundTask;
import com.welbetia.async.TaskException;
import com.welbetia.async.TaskRunner;
import com.welbetia.bali.ui.main.base.BaliWatchedActivity;
import com.welbetia.model.Contact2;
import com.welbetia.model.DataStore;
import com.welbetia.model.Subscription;
import com.welbetia.store.CookieStore;
import com.welbetia.store.dataobjects.WebAppDetails;
import com.welbetia.store.http.FetcherCallback;
import com.welbetia.store.http.SubscriptionsDetailFetcher;
import com.welbetia.ui.activities.AppDetailsActivity;
import com.welbetia.ui.activities.CustomPinSubscriptionActivity;
import com.welbetia.util.TriState;
import com.welbetia.util.UiUtils;

import java.text.DateFormat;

public class SubscriptionConfirmationFragment extends Fragment
{
    /**
     * Maps the platform string stored on a subscription to the case updateSubscriptionState
     * branches on. toString returns each constant's stored string.
     */
    public static enum SubscriptionPlatform
    {

        ANDROID("android"), IOS("ios"), BB10("bb10"), OTHER("");
        private final String platformName;

        /**
         * The match is exact and case-sensitive, so null or an unknown value such as "Android"
         * yields OTHER.
         */
        public static SubscriptionPlatform fromValue(String s)
        {
            SubscriptionPlatform subscriptionplatform = OTHER;
            if ("android".equals(s))
            {
                subscriptionplatform = ANDROID;
            } else
            if ("ios".equals(s))
            {
                return IOS;
            } else
            if ("bb10".equals(s))
            {
                return BB10;
            }
            return subscriptionplatform;
        }

        @Override
        public final String toString()
        {
            return platformName;
        }

        private SubscriptionPlatform(String s)
        {
            platformName = s;
        }
    }


    private Button buyButton;
    private TextView customPinView;
    private String appId;
    String appName;
    private CookieStore.ProductType appType;
    private TextView artistNameView;
    private TextView featureDescriptionView;
    private ImageView featureImageFirstRow;
    private ImageView featureImageSecondRow;
    private TextView featureTitleView;
    private TextView infoTextView;
    private LinearLayout mainContentLayout;
    private ProgressBar progressBar;
    /**
     * Created in the constructor because its body reads and writes the fragment's views and
     * subscription fields.
     */
    private final BackgroundTask restoreTask;
    /**
     * Returns false while the user's customPinState is not YES or the custom pin entitlement is
     * RESTORING, and true once both are settled. On that settled check, an empty pin also opens
     * CustomPinSubscriptionActivity. Whether a false result is retried is left to TaskRunner.
     */
    private final TaskRunner pinCheckTask = new TaskRunner() {
        @Override
        protected final boolean runUntilTrue() throws TaskException {
            boolean result = false;
            Contact2 contact = Alaska.getMainModel().getMyUser();
            DataStore.Entitlement entitlement = Alaska.getMainModel().getCustomPinEntitlement();
            if (contact.customPinState != TriState.YES) {
                AppLogger.logDebug("App Confirmation - checking custom pin user setting - pending");
            } else if (entitlement == DataStore.Entitlement.RESTORING) {
                AppLogger.logDebug("App Confirmation - checking custom pin user setting - restoring");
            } else {
                if (TextUtils.isEmpty(contact.customPin)) {
                    AppLogger.logDebug("App Confirmation - checking custom pin user setting - not set");
                    Intent intent = new Intent(SubscriptionConfirmationFragment.this.getActivity(), CustomPinSubscriptionActivity.class);
                    SubscriptionConfirmationFragment.this.startActivity(intent);
                }
                result = true;
            }
            return result;
        }
    };
    private LinearLayout statusContainer;
    private Subscription subscription;
    /**
     * Filled by the injector through getComponent3().inject(this) in onCreateView, and must be set
     * before the STICKER_CLUB fetch below.
     */
    SubscriptionsDetailFetcher subscriptionsFetcher;
    /**
     * Stays null until the fetch succeeds, and the sticker packs link ignores taps while it is
     * empty.
     */
    String stickerClubUrl = null;
    private TextView titleView;

    public SubscriptionConfirmationFragment()
    {
        // UNKNOWN until onCreateView derives the real type from the app id.
        appType = CookieStore.ProductType.UNKNOWN;
        restoreTask = new BackgroundTask((byte) 0) {

            @Override
            protected final void run()
                throws TaskException
            {
                // Until the main model's data is ready, only the restoring message and spinner are
                // shown, and the subscription is not read.
                if (!Alaska.getMainModel().isDataReady())
                {
                    statusContainer.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                    LinearLayout linearlayout = statusContainer;
                    getResources().getColor(R.color.sticker_pack_installation_taking_longer_than_expected_background);
                    infoTextView.setText(getResources().getString(R.string.subscriptions_restoring));
                    return;
                }
                // Each run reads the subscription again and refreshes the status and button before
                // touching the pin row.
                subscription = CookieStore.getSubscription(appId);
                updateSubscriptionState();
                // The pin row is handled only for an active subscription on a VANITY_PIN app;
                // otherwise it is left as it was.
                if (subscription == null || !subscription.active || appType != CookieStore.ProductType.VANITY_PIN)
                {
                    return;
                }
                // An expiry time at or before now hides the pin row even though the subscription
                // is marked active.
                if (subscription.expiryTime - System.currentTimeMillis() <= 0L)
                {
                    customPinView.setVisibility(View.GONE);
                    return;
                }
                customPinView.setVisibility(View.VISIBLE);
                String customPinName = Alaska.getMainModel().getCustomPin();
                // With no custom pin, the row turns into a link-coloured prompt that opens
                // CustomPinSubscriptionActivity.
                if (TextUtils.isEmpty(customPinName))
                {
                    customPinView.setText(getResources().getString(R.string.custom_pin_not_subscribed));
                    // underline the text so it reads as a link
                    customPinView.setPaintFlags(customPinView.getPaintFlags() | 8);
                    customPinView.setTextColor(Alaska.getInstance().getResources().getColor(R.color.blue_link));
                    customPinView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public final void onClick(View view)
                        {
                            startActivity(new Intent(getActivity(), CustomPinSubscriptionActivity.class));
                        }
                    });
                    return;
                }
                // With a pin set, the row shows the pin and clears the underline bit with & ~8.
                // Removing the listener stops it acting as a link.
                customPinView.setText(customPinName);
                customPinView.setPaintFlags(customPinView.getPaintFlags() & ~8);
                customPinView.setTextColor(Alaska.getInstance().getResources().getColor(R.color.owned_channels_lobby_stats_subscribers_color));
                customPinView.setOnClickListener(null);
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle bundle)
    {
        // Starts true, and the default branch clears it unless the appUpdateAfterPurchase argument
        // is true, so it ends up mirroring that argument.
        boolean flag = true;
        View rootView = layoutinflater.inflate(R.layout.fragment_app_sub_confirmation, viewgroup, false);
        AppLogger.logLifecycle("onCreateView", SubscriptionConfirmationFragment.class);
        ((BaliWatchedActivity)getActivity()).getComponent3().inject(this);
        titleView = (TextView)rootView.findViewById(R.id.app_title);
        ((TextView)rootView.findViewById(R.id.update_subscription_link)).setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View view)
            {
                Activity activity = getActivity();
                if (activity != null)
                {
                    // The host activity is finished before AppDetailsActivity opens at the
                    // purchase step with this app id.
                    Intent intent = new Intent(getActivity(), AppDetailsActivity.class);
                    intent.putExtra("type", AppDetailsActivity.AppDetailsType.SUBSCRIPTION);
                    intent.putExtra("app_id", appId);
                    intent.putExtra("gotoPurchase", true);
                    activity.finish();
                    startActivity(intent);
                }
            }
        });
        artistNameView = (TextView)rootView.findViewById(R.id.app_artist_name);
        buyButton = (Button)rootView.findViewById(R.id.app_buy);
        buyButton.setVisibility(View.VISIBLE);
        statusContainer = (LinearLayout)rootView.findViewById(R.id.subscription_status_container);
        progressBar = (ProgressBar)rootView.findViewById(R.id.subscription_progress_bar);
        infoTextView = (TextView)rootView.findViewById(R.id.subscription_info_text);
        mainContentLayout = (LinearLayout)rootView.findViewById(R.id.mainContent);
        featureTitleView = (TextView)rootView.findViewById(R.id.subscription_feature_title_first_row);
        featureDescriptionView = (TextView)rootView.findViewById(R.id.subscription_feature_description_first_row);
        featureImageFirstRow = (ImageView)rootView.findViewById(R.id.subscription_feature_image_first_row);
        featureImageSecondRow = (ImageView)rootView.findViewById(R.id.subscription_feature_image_second_row);
        customPinView = (TextView)rootView.findViewById(R.id.subscription_feature_customize_pin);
        ((TextView)rootView.findViewById(R.id.learn_more_text)).setMovementMethod(LinkMovementMethod.getInstance());
        Bundle arguments = getArguments();
        String s;
        if (arguments == null)
        {
            s = null;
        } else
        {
            s = arguments.getString("app_id");
        }
        // With no app_id, a null view is returned, and none of the listeners, the pin check or the
        // fetch below are set up.
        if (UiUtils.checkFailed(getActivity(), !TextUtils.isEmpty(s), "Must provide a app ID to fragment"))
        {
            return null;
        }
        appId = s;
        appName = arguments == null ? null : arguments.getString("app_name");
        // The product type comes from the id, not from an argument, and drives the switch, the pin
        // check and the fetch.
        appType = CookieStore.ProductType.fromAppId(s);
        ImageView badgeView = (ImageView)rootView.findViewById(R.id.app_badge_avatar_right);
        badgeView.setVisibility(View.VISIBLE);
        badgeView.setImageResource(R.drawable.confirmation_avatar);
        CookieStore.ProductType productType = appType;
        // Titles and type-specific content are applied only while the fragment is attached.
        if (isAdded())
        {
            titleView.setText(appName);
            featureTitleView.setText(appName);
            artistNameView.setText(String.format(Alaska.getInstance().getResources().getString(R.string.sticker_store_sticker_preview_artist), new Object[] {
                Alaska.getInstance().getResources().getString(R.string.app_name)
            }));
            switch (productType)
            {
            // Any type other than VANITY_PIN, NO_ADS and STICKER_CLUB, UNKNOWN included, is not
            // confirmed here. It opens AppDetailsActivity with the appUpdateAfterPurchase flag
            // passed through and finishes the host.
            default:
                if (getArguments() == null || !getArguments().getBoolean("appUpdateAfterPurchase", false))
                {
                    flag = false;
                }
                Intent intent = new Intent(getActivity(), AppDetailsActivity.class);
                intent.putExtra("type", AppDetailsActivity.AppDetailsType.SUBSCRIPTION);
                intent.putExtra("app_id", appId);
                intent.putExtra("appUpdateAfterPurchase", flag);
                startActivity(intent);
                Activity activity = getActivity();
                if (activity != null)
                {
                    activity.finish();
                }
                break;

            case VANITY_PIN:
                featureDescriptionView.setText(Alaska.getInstance().getResources().getString(R.string.subscriptino_pin_promo));
                featureImageFirstRow.setImageResource(R.drawable.confirmation_pin);
                break;

            case NO_ADS:
                featureDescriptionView.setText(Alaska.getInstance().getResources().getString(R.string.app_store_subscribed_app_no_ads_description));
                featureDescriptionView.setMovementMethod(LinkMovementMethod.getInstance());
                featureImageFirstRow.setImageResource(R.drawable.confirmation_noads);
                break;

            case STICKER_CLUB:
                // STICKER_CLUB replaces the whole main content with its own layout. Its link opens
                // the sticker club only once stickerClubUrl has arrived.
                mainContentLayout.removeAllViews();
                View stickerClubView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_subscription_confirmation_sticker_club, null);
                stickerClubView.findViewById(R.id.subscription_sticker_club_view_sticker_packs_link).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public final void onClick(View view)
                    {
                        if (!TextUtils.isEmpty(stickerClubUrl))
                        {
                            CookieStore.openStickerClub(getActivity(), appName, stickerClubUrl);
                        }
                    }
                });
                mainContentLayout.addView(stickerClubView);
                break;
            }
        }
        // On a fresh fragment the subscription is still null, so this shows the expired text and
        // an enabled subscribe button until restoreTask reads the real state.
        updateSubscriptionState();
        buyButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View view)
            {
                AppLogger.logGestureEvent("Subscribe Button clicked", SubscriptionConfirmationFragment.class);
                // The button is disabled at once. With a subscription it opens AppDetailsActivity
                // at the purchase step, and in either case the host activity is finished.
                buyButton.setEnabled(false);
                if (subscription != null)
                {
                    Intent intent = new Intent(getActivity(), AppDetailsActivity.class);
                    intent.putExtra("type", AppDetailsActivity.AppDetailsType.SUBSCRIPTION);
                    intent.putExtra("app_id", appId);
                    intent.putExtra("gotoPurchase", true);
                    startActivity(intent);
                }
                getActivity().finish();
            }
        });
        // pinCheckTask starts only here, for VANITY_PIN, and onPause stops it. Unlike restoreTask,
        // it is not restarted on resume.
        if (appType == CookieStore.ProductType.VANITY_PIN)
        {
            pinCheckTask.start();
        }
        if (appType == CookieStore.ProductType.STICKER_CLUB)
        {
            // The fetch result only sets stickerClubUrl. An error is logged with the app id and
            // error code and leaves the link inactive.
            subscriptionsFetcher.fetch(appId, new FetcherCallback() {

                @Override
                public final void onError(int i)
                {
                    AppLogger.logError("Unable to fetch webappdetails for app %s, received error code %i", new Object[] {
                        appId, Integer.valueOf(i)
                    });
                }

                @Override
                public final void onSuccess(Object obj1)
                {
                    WebAppDetails details = (WebAppDetails)obj1;
                    if (details != null)
                    {
                        stickerClubUrl = details.getStickerClubUrl();
                    }
                }
            });
        }
        return rootView;
    }

    @Override
    public void onDestroy()
    {
        // Drops the two feature images before the base teardown.
        featureImageFirstRow.setImageDrawable(null);
        featureImageSecondRow.setImageDrawable(null);
        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        // Both tasks stop on pause, and only restoreTask restarts in onResume.
        restoreTask.stop();
        pinCheckTask.stop();
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        restoreTask.start();
    }

    /**
     * Turns the current subscription into status text and button state, and does nothing while
     * detached. A null or inactive subscription gets the expired text and an enabled subscribe
     * button; an active one is handled per platform below.
     */
    private void updateSubscriptionState()
    {
        if (isAdded())
        {
            statusContainer.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            LinearLayout linearlayout = statusContainer;
            getResources().getColor(R.color.purchase_conf_background_loading);
            if (subscription != null && subscription.active)
            {
                switch (SubscriptionPlatform.fromValue(subscription.platform))
                {
                // Only OTHER reaches here. It hides the status row but leaves the subscribed
                // button enabled.
                default:
                    statusContainer.setVisibility(View.GONE);
                    buyButton.setText(getResources().getString(R.string.app_store_details_screen_subscribed_button));
                    buyButton.setEnabled(true);
                    infoTextView.setText(getResources().getString(R.string.subscription_already_exists_bb10));
                    return;

                // ANDROID subscriptions renew automatically, so the button is disabled and shows
                // subscribed.
                case ANDROID:
                    infoTextView.setText(getResources().getString(R.string.subscription_auto_renewing));
                    buyButton.setEnabled(false);
                    buyButton.setText(getResources().getString(R.string.app_store_details_screen_subscribed_button));
                    return;

                case IOS:
                    // l1 is the milliseconds left before expiry, negative once expired, and
                    // 259200000 is 72 × 3,600,000. With 48 hours left the user may subscribe
                    // again. With 100 hours left the button stays disabled. The date is shown in
                    // long style.
                    long l1 = subscription.expiryTime - System.currentTimeMillis();
                    String s = DateFormat.getDateInstance(1).format(Long.valueOf(subscription.expiryTime));
                    // 72 hours before expiry
                    if (l1 <= 259200000L)
                    {
                        infoTextView.setText(getResources().getString(R.string.subscription_exsits_ios_72hours, new Object[] {
                            s
                        }));
                        buyButton.setEnabled(true);
                        buyButton.setText(getResources().getString(R.string.app_store_details_screen_subscribe_button));
                        return;
                    } else
                    {
                        infoTextView.setText(getResources().getString(R.string.subscription_exsits_on_ios, new Object[] {
                            s
                        }));
                        buyButton.setEnabled(false);
                        buyButton.setText(getResources().getString(R.string.app_store_details_screen_subscribed_button));
                        return;
                    }

                // BB10 falls through to the shared tail, which disables the button and shows
                // subscribed.
                case BB10:
                    infoTextView.setText(getResources().getString(R.string.subscription_already_exists_bb10));
                    break;
                }
                buyButton.setEnabled(false);
                buyButton.setText(getResources().getString(R.string.app_store_details_screen_subscribed_button));
                return;
            } else
            {
                infoTextView.setText(getResources().getString(R.string.subscription_expired));
                buyButton.setEnabled(true);
                buyButton.setText(getResources().getString(R.string.app_store_details_screen_subscribe_button));
                return;
            }
        }
    }
}

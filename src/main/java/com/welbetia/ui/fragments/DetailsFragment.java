/*
 * Loads one item's details through the fetcher matching its type, fills the name, description and
 * icon, then sets up a single action button. For a subscription, checkSubscription queries the
 * billing inventory, and subscribe launches a purchase whose listener records it through
 * PaymentController before updating the button. The loaded details and the subscribed flag are
 * shared by these callbacks, and view updates wait on isAdded so answers arriving after the
 * fragment has left are dropped.
 */
package com.welbetia.ui.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennonix.app.R;
import com.welbetia.bali.ui.main.base.BaliWatchedActivity;
import com.welbetia.store.PaymentController;
import com.welbetia.store.billing.PurchaseFlow;
import com.welbetia.store.billing.util.IabHelper;
import com.welbetia.store.billing.util.IabResult;
import com.welbetia.store.billing.util.Inventory;
import com.welbetia.store.billing.util.Purchase;
import com.welbetia.store.dataobjects.WebAppDetails;
import com.welbetia.store.http.AppLinkDetailFetcher;
import com.welbetia.store.http.DetailCallback;
import com.welbetia.store.http.SubscriptionsDetailFetcher;
import com.welbetia.ui.activities.AppDetailsActivity;

import java.util.Collections;

/**
 * Details of an app link or a subscription (arguments "app_id" and "type"). An app link opens its
 * page; a subscription is bought through the payment controller and shows as subscribed only once
 * the purchase is recorded as valid. With "gotoPurchase" the purchase starts as soon as the details
 * are in.
 */
public final class DetailsFragment extends Fragment {

    /**
     * Fetchers for the two kinds of details; nothing in this class assigns them, and load reads
     * them after the component's inject call in onCreateView.
     */
    SubscriptionsDetailFetcher subscriptionsDetailFetcher;
    AppLinkDetailFetcher appLinkDetailFetcher;

    private View content;
    private View progress;
    private View error;
    private TextView nameView;
    private TextView descriptionView;
    private ImageView iconView;
    /**
     * Left package-visible for the anonymous listeners. details stays null until a fetch succeeds;
     * showAction and subscribe read it and are reached only after that.
     */
    Button actionButton;
    WebAppDetails details;
    boolean subscribed;

    private final PurchaseFlow.OnPurchaseFinishedListener purchaseListener = new PurchaseFlow.OnPurchaseFinishedListener() {
        @Override
        public void onPurchaseFinished(int responseCode, boolean wasRecordedToken, final Purchase purchase) {
            // Without a recorded token or a purchase object nothing is stored, and the button
            // simply returns to its earlier state.
            if (!wasRecordedToken || purchase == null) {
                showAction();
                return;
            }
            // The single purchase is recorded first (second argument true); the button is updated
            // only in the completion callback, so it shows subscribed only when the recorded
            // purchase reports itself valid.
            PaymentController.recordPurchases(Collections.singletonList(purchase), true, new PaymentController.PurchaseCallback() {
                @Override
                public void onComplete() {
                    subscribed = purchase.isValid();
                    showAction();
                }
            });
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_app_details, container, false);
        content = root.findViewById(R.id.app_details_content);
        progress = root.findViewById(R.id.app_details_progress);
        error = root.findViewById(R.id.app_details_error);
        nameView = (TextView) root.findViewById(R.id.app_details_name);
        descriptionView = (TextView) root.findViewById(R.id.app_details_description);
        iconView = (ImageView) root.findViewById(R.id.app_details_icon);
        actionButton = (Button) root.findViewById(R.id.app_details_action);
        ((BaliWatchedActivity) getActivity()).getComponent3().inject(this);
        // load() only starts the fetch; progress is hidden and content or error shown later, in
        // its callbacks.
        load();
        return root;
    }

    private boolean isSubscription() {
        Bundle args = getArguments();
        // Missing arguments, a missing type or any type other than APPLINK all count as a
        // subscription.
        return args == null || args.getSerializable("type") != AppDetailsActivity.AppDetailsType.APPLINK;
    }

    private void load() {
        Bundle args = getArguments();
        String appId = args == null ? null : args.getString("app_id");
        DetailCallback callback = new DetailCallback() {
            @Override
            public void onSuccess(Object result) {
                // The answer may arrive after the fragment has left its activity; its views are
                // then left alone.
                if (!isAdded()) {
                    return;
                }
                details = (WebAppDetails) result;
                progress.setVisibility(View.GONE);
                content.setVisibility(View.VISIBLE);
                nameView.setText(details.name);
                descriptionView.setText(details.description);
                if (!TextUtils.isEmpty(details.iconUrl)) {
                    com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(details.iconUrl, iconView);
                }
                if (isSubscription()) {
                    checkSubscription();
                } else {
                    showAction();
                }
            }

            @Override
            public void onFailure(int errorCode) {
                if (!isAdded()) {
                    return;
                }
                progress.setVisibility(View.GONE);
                error.setVisibility(View.VISIBLE);
            }
        };
        if (isSubscription()) {
            subscriptionsDetailFetcher.fetchDetails(appId, callback);
        } else {
            appLinkDetailFetcher.fetchDetails(appId, callback);
        }
    }

    /**
     * Asks the billing service whether the subscription is held, then shows the button; starts the
     * purchase at once when asked to and not yet subscribed.
     */
    private void checkSubscription() {
        // Reset first so a failed query, a null inventory or a missing purchase leave it false;
        // the listener sets it true only when the query succeeds and the inventory holds this sku.
        subscribed = false;
        PaymentController.queryInventory(details.sku, new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inventory, Inventory subscriptionsInventory) {
                subscribed = result.isSuccess() && inventory != null && inventory.hasPurchase(details.sku);
            }
        });
        showAction();
        Bundle args = getArguments();
        // gotoPurchase starts the purchase without a tap, but only while subscribed is false, so
        // an item already held is not bought again.
        if (!subscribed && args != null && args.getBoolean("gotoPurchase", false)) {
            subscribe();
        }
    }

    void showAction() {
        // Called from fetch and purchase callbacks that may come after the fragment is gone;
        // nothing is touched then, not even the close button.
        if (!isAdded()) {
            return;
        }
        setCloseEnabled(true);
        if (!isSubscription()) {
            actionButton.setText(R.string.app_store_details_screen_open_button);
            // Open is enabled only when the item has an invocation URL, so the click's Uri.parse
            // is never handed a null or empty one.
            actionButton.setEnabled(!TextUtils.isEmpty(details.invocationUrl));
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(details.invocationUrl)));
                }
            });
        } else if (subscribed) {
            actionButton.setText(R.string.app_store_details_screen_subscribed_button);
            actionButton.setEnabled(false);
        } else {
            actionButton.setText(R.string.app_store_details_screen_subscribe_button);
            // Subscribing needs a sku; without one the button stays disabled.
            actionButton.setEnabled(!TextUtils.isEmpty(details.sku));
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    subscribe();
                }
            });
        }
    }

    void subscribe() {
        // Both are disabled before launching so the purchase cannot be started twice or the screen
        // closed while it runs; showAction re-enables them.
        actionButton.setEnabled(false);
        setCloseEnabled(false);
        // While no purchase page stays open (the answer may already have come), the button and the
        // close button are shown again for the current state.
        if (!PaymentController.launchInAppPurchase(getActivity(), purchaseListener, details.sku, details.price, "subs")) {
            showAction();
        }
    }

    private void setCloseEnabled(boolean enabled) {
        FragmentActivity activity = getActivity();
        // Only AppDetailsActivity has a close button to toggle; hosted anywhere else this does
        // nothing.
        if (activity instanceof AppDetailsActivity) {
            ((AppDetailsActivity) activity).setCloseButtonEnabled(enabled);
        }
    }
}

/*
 * Shows the store landing page by hosting a ServicesFragment that gets the purchase-update flags
 * from the launching intent, and records where the store was opened from. handleIntent then starts
 * any further store screens the intent's extras ask for: app details, a collection, subscriptions,
 * a sticker pack or the pack list. hasShownStoreActivity is saved and restored with the instance
 * state, so a recreated activity does not start those screens a second time. onNewIntent always
 * handles a new request.
 */
package com.welbetia.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;

import com.zennonix.app.Alaska;
import com.zennonix.app.R;
import com.welbetia.bali.ui.main.base.BaseActivity;
import com.welbetia.network.ConfigEntries;
import com.welbetia.ui.fragments.ServicesFragment;
import com.welbetia.ui.fragments.StoreFragment;

/**
 * Landing page of the store feature.
 */
public class StoreHomeActivity extends BaseActivity {

    /**
     * Set by handleIntent for any non-null intent, whether or not one of its extras matched.
     */
    private boolean hasShownStoreActivity = false;
    private ServicesFragment fragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_item);

        setToolbarTitle((Toolbar) findViewById(R.id.main_toolbar), getResources().getString(R.string.store_title));

        fragment = new ServicesFragment();
        final Bundle fragmentArgs = new Bundle();

        final boolean updateAfterPurchase = getIntent().getBooleanExtra("updateAfterPurchase", false);
        final boolean appUpdateAfterPurchase = getIntent().getBooleanExtra("appUpdateAfterPurchase", false);
        fragmentArgs.putBoolean("updateAfterPurchase", updateAfterPurchase);
        fragmentArgs.putBoolean("appUpdateAfterPurchase", appUpdateAfterPurchase);
        fragment.setArguments(fragmentArgs);

        // Load the fragment in a container
        final android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.store_fragment_container, fragment);
        // The commit is skipped once the activity is finishing, and state loss is allowed so that
        // committing after the state has been saved does not throw.
        if (!isFinishing()) {
            transaction.commitAllowingStateLoss();
        }

        if (getIntent().hasExtra("storeInvokeSource")) {
            // The extra holds an InvokeSource ordinal, which is mapped back to the enum with
            // values(); Tab's ordinal is only a fallback, because the extra was just checked to be
            // present.
            int sourceInt = getIntent().getIntExtra("storeInvokeSource", ConfigEntries.InvokeSource.Tab.ordinal());
            Alaska.getEventTracker().trackStoreInvoke(ConfigEntries.InvokeSource.values()[sourceInt]);
        }

        // Restore this state so store activities are not started again when the activity is recreated
        if (savedInstanceState != null) {
            hasShownStoreActivity = savedInstanceState.getBoolean("hasShownStoreActivityAlready");
        }
        // On first creation savedInstanceState is null, the flag stays false and the intent is
        // handled.
        if (!hasShownStoreActivity) {
            handleIntent(getIntent());
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Lets onCreate skip handleIntent when the activity is recreated from saved state.
        outState.putBoolean("hasShownStoreActivityAlready", hasShownStoreActivity);
        super.onSaveInstanceState(outState);
    }

    /*
     * new request can come through a new intent while this activity is still resumed
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    /**
     * Opens the store screens that the intent's extras ask for:
     * app details, a collection, subscriptions or sticker packs.
     */
    private void handleIntent(Intent intent) {
        if (intent != null) {

            // Each check below is independent, so one intent that carries several of these extras
            // starts several screens, in this order.
            if (intent.hasExtra("app_id")) {
                String app_id = intent.getStringExtra("app_id");
                if (!TextUtils.isEmpty(app_id)) {
                    Intent appIntent = new Intent(StoreHomeActivity.this, AppDetailsActivity.class);
                    appIntent.putExtra("type", AppDetailsActivity.AppDetailsType.SUBSCRIPTION);
                    appIntent.putExtra("app_id", app_id);
                    if (intent.hasExtra("view_source")) {
                        // The key changes from "view_source" to "viewSource" for the details
                        // screen.
                        appIntent.putExtra("viewSource", intent.getSerializableExtra("view_source"));
                    }
                    startActivity(appIntent);
                }
            }
            if (intent.hasExtra("collection_id")) {
                String collection_id = intent.getStringExtra("collection_id");
                if (!TextUtils.isEmpty(collection_id)) {
                    Intent i = new Intent(StoreHomeActivity.this, StoreContentActivity.class);
                    i.putExtra("collectionId", collection_id);
                    // The "bbm_subscriptions" collection opens as the subscription store; any
                    // other id opens as an app collection.
                    if (collection_id.equals("bbm_subscriptions")) {
                        i.putExtra("type",
                                StoreFragment.ContentType.SUBSCRIPTION);
                    } else {
                        i.putExtra("type",
                                StoreFragment.ContentType.APP);
                    }
                    startActivity(i);
                }
            }

            // Open a subscription's details, or the subscription list
            if (intent.hasExtra("SUB") ) {
                // With a "bbm_subscriptions" extra, that subscription's details open with
                // appUpdateAfterPurchase off; without it, the whole subscription list opens.
                if (intent.hasExtra("bbm_subscriptions")) {
                    Intent appIntent = new Intent(StoreHomeActivity.this, AppDetailsActivity.class);
                    appIntent.putExtra("type", AppDetailsActivity.AppDetailsType.SUBSCRIPTION);
                    appIntent.putExtra("app_id", intent.getStringExtra("bbm_subscriptions"));
                    appIntent.putExtra("appUpdateAfterPurchase", false);
                    startActivity(appIntent);
                } else {
                    Intent appIntent = new Intent(StoreHomeActivity.this, StoreContentActivity.class);
                    appIntent.putExtra("type", StoreFragment.ContentType.SUBSCRIPTION);
                    startActivity(appIntent);
                }
            }
            if (intent.hasExtra("pack_id")) {
                String pack_id = intent.getStringExtra("pack_id");
                Intent stickerIntent;

                // Without a pack id, show the sticker pack list instead of the details screen
                if (!TextUtils.isEmpty(pack_id)) {

                    stickerIntent = new Intent(this, StickerDetailsActivity.class);
                    stickerIntent.putExtra("pack_id", pack_id);
                    if (intent.hasExtra("view_source")) {
                        stickerIntent.putExtra("viewSource",
                                intent.getSerializableExtra("view_source"));
                    }
                } else {
                    // The list intent is given this class's simple name.
                    stickerIntent = StickerPackListActivity.Companion.createIntent(this, StoreHomeActivity.class.getSimpleName());
                }

                startActivity(stickerIntent);
            }

            // Set even when no extra matched, so a recreated activity will not handle the same
            // intent again.
            hasShownStoreActivity = true;
        }
    }

    @Override
    public void onDestroy() {
        fragment = null;
        super.onDestroy();
    }
}

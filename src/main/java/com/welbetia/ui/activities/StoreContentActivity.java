/*
 * Chooses the store screen to host from the intent's "type" extra and places it in the store
 * fragment container. It hosts a subscription store fragment, an app collection store fragment, or
 * a sticker pack list for the "collectionId" extra. The toolbar title comes from resources for
 * subscriptions and from the "collectionName" extra in the other cases. Only the subscription
 * screen gets an options menu, and its restore item starts a purchase restore.
 */
package com.welbetia.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.bali.ui.main.base.BaseActivity;
import com.welbetia.store.PaymentController;
import com.welbetia.ui.fragments.StickerPackListFragment;
import com.welbetia.ui.fragments.StoreFragment;
import com.crashlytics.android.Crashlytics;

/**
 * Hosts a store fragment for subscriptions, apps or a sticker pack collection.
 */
public class StoreContentActivity extends BaseActivity {

    private StoreFragment.ContentType contentType;
    private android.support.v4.app.Fragment currentFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_item);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);

        final Intent intent = getIntent();
        // This value sets the toolbar title and the fragment choice, and decides whether
        // onCreateOptionsMenu adds the store menu.
        contentType = (StoreFragment.ContentType) intent.getSerializableExtra("type");

        // Passed through to whichever fragment is built.
        final boolean updateAfterPurchase = intent.getBooleanExtra("updateAfterPurchase", false);

        switch (contentType) {
            case SUBSCRIPTION:
                setToolbarTitle(toolbar, getResources().getString(R.string.shop_subscriptions));
                currentFragment = StoreFragment.newInstance(StoreFragment.ContentType.SUBSCRIPTION, updateAfterPurchase, getResources().getString(R.string.shop_subscriptions));
                break;

            case APP:
                // App collections take their title from the "collectionName" extra; the fragment
                // lists the collection of the "collectionId" extra.
                final String collectionName = intent.getStringExtra("collectionName");
                setToolbarTitle(toolbar, collectionName);
                currentFragment = StoreFragment.newInstance(StoreFragment.ContentType.APP, updateAfterPurchase, collectionName);
                // Open the app details if an app id was passed
                String appId = intent.getStringExtra("appId");
                if (!TextUtils.isEmpty(appId)) {
                    Intent appIntent = new Intent(this, AppDetailsActivity.class);
                    appIntent.putExtra("type", AppDetailsActivity.AppDetailsType.APPLINK);
                    appIntent.putExtra("app_id", appId);
                    startActivity(appIntent);
                }
                break;

            case STICKER_PACK:
                setToolbarTitle(toolbar, intent.getStringExtra("collectionName"));
                currentFragment = StickerPackListFragment.newInstance(intent.getStringExtra("collectionId"), updateAfterPurchase);
                break;

            default:
                break;
        }

        // Load the fragment in a container
        final android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // replace puts the chosen fragment in place of whatever the container already holds.
        transaction.replace(R.id.store_fragment_container, currentFragment);
        transaction.commit();
    }

    @Override
    public void onDestroy() {
        currentFragment = null;
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // If inflation fails, the error is caught, reported to Crashlytics and logged, so the
        // screen still opens without the menu.
        if (contentType == StoreFragment.ContentType.SUBSCRIPTION) {
            try {
                getMenuInflater().inflate(R.menu.store_main_menu, menu);
            } catch (Exception e) {
                Crashlytics.logException(e);
                AppLogger.logError("Store menu not inflated", e);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // This item comes from store_main_menu, which is only inflated for subscriptions.
            case R.id.shop_restore_sticker_purchases:
                PaymentController.restorePurchases(this);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
}

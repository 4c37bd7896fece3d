/*
 * Tests PaymentController's in-app, subscription and carrier purchases against the test billing
 * service's list of owned items. A purchase is valid only after recordPurchases. Each test reads
 * the outcome from fields that the shared listener fills.
 */
package com.welbetia.store;

import android.app.Activity;
import android.content.Intent;

import com.welbetia.store.billing.bango.BangoResult;

import com.android.vending.billing.PlayPurchases;
import com.welbetia.store.billing.PurchaseFlow;
import com.welbetia.store.billing.util.IabHelper;
import com.welbetia.store.billing.util.IabResult;
import com.welbetia.store.billing.util.Inventory;
import com.welbetia.store.billing.util.Purchase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

// Purchases from an activity of the app; a valid one is recorded with the core.
@RunWith(RobolectricTestRunner.class)
public class PaymentControllerTest {
    private Activity activity;
    /**
     * Stays -100 until the listener first runs, so an assertion on a response code also shows that
     * the listener was called.
     */
    private int response = -100;
    private boolean recorded;
    private Purchase bought;

    /**
     * Keeps only the last call's code, recorded flag and purchase.
     */
    private final PurchaseFlow.OnPurchaseFinishedListener listener = new PurchaseFlow.OnPurchaseFinishedListener() {
        @Override
        public void onPurchaseFinished(int responseCode, boolean wasRecordedToken, Purchase purchase) {
            response = responseCode;
            recorded = wasRecordedToken;
            bought = purchase;
        }
    };

    /**
     * The owned items are cleared and the app is brought up before the controller is created for a
     * freshly set-up activity.
     */
    @Before
    public void setUp() {
        PlayPurchases.clear();
        com.zennonix.app.AppStart.application();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        PaymentController.getInstance(activity);
    }

    @After
    public void tearDown() {
        // Releasing the controller and clearing the owned items again keeps one test's purchases
        // from reaching the next test.
        PaymentController.release();
        PlayPurchases.clear();
    }

    @Test
    public void unpaidPurchaseIsRefusedAndNotInInventory() {
        // The item is not owned, so the launch reports USER_CANCELED, records nothing and gives no
        // purchase.
        PaymentController.launchInAppPurchase(activity, listener, "paid.pack", "$0.99", "inapp");
        assertEquals(IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED, response);
        assertFalse(recorded);
        assertNull(bought);

        // The value starts at true, so the assertion below passes only if the callback ran and
        // reported the item as not owned.
        final boolean[] owned = {true};
        PaymentController.queryInventory("paid.pack", new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inventory, Inventory subscriptions) {
                owned[0] = result.isSuccess() && inventory.hasPurchase("paid.pack");
            }
        });
        assertFalse(owned[0]);

        // A purchase that claims to be paid is not valid while the billing service does not hold it.
        Purchase claimed = new Purchase("paid.pack");
        claimed.purchaseState = 0;
        PaymentController.recordPurchases(Collections.singletonList(claimed), false, null);
        assertFalse(claimed.isValid());
    }

    @Test
    public void paidPurchaseIsRecordedAsValid() {
        // Marks the item as owned by the billing service, so the launch below is reported as OK
        // and recorded.
        PlayPurchases.own("paid.pack");
        PaymentController.launchInAppPurchase(activity, listener, "paid.pack", "$0.99", "inapp");
        assertEquals(IabHelper.BILLING_RESPONSE_RESULT_OK, response);
        assertTrue(recorded);

        // The flag has to be true as soon as recordPurchases returns, so the callback must run
        // before it returns.
        final boolean[] done = {false};
        PaymentController.recordPurchases(Collections.singletonList(bought), false, new PaymentController.PurchaseCallback() {
            @Override
            public void onComplete() {
                done[0] = true;
            }
        });
        assertTrue(done[0]);
        assertTrue(bought.isValid());
    }

    @Test
    public void subscriptionPackIsValidOnlyWhenUpdatingSubscription() {
        // The same subscribed pack is recorded twice. It is invalid when the second argument is
        // false and valid when it is true.
        Purchase pack = new Purchase("club.pack");
        pack.status = "subscribed";
        PaymentController.recordPurchases(Collections.singletonList(pack), false, null);
        assertFalse(pack.isValid());
        PaymentController.recordPurchases(Collections.singletonList(pack), true, null);
        assertTrue(pack.isValid());
    }

    @Test
    public void carrierBillPaysOnlyWhenBangoSaysOk() {
        assertTrue(PaymentController.launchCarrierPurchase(activity, listener, "pack1", "carrier.pack1", "$1", "sku.pack1"));
        Intent failed = new Intent().putExtra("bangoResult", new BangoResult("CANCELLED", null, "carrier.pack1", null, null));
        // The controller claims this request code and returns true. A CANCELLED carrier result
        // with code 1002 maps to USER_CANCELED and gives no purchase.
        assertTrue(PaymentController.handleActivityResult(PaymentController.CARRIER_PURCHASE_REQUEST, 1002, failed));
        assertEquals(IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED, response);
        assertNull(bought);

        PaymentController.launchCarrierPurchase(activity, listener, "pack1", "carrier.pack1", "$1", "sku.pack1");
        Intent paid = new Intent().putExtra("bangoResult", new BangoResult("OK", "t1", "carrier.pack1", "u1", null));
        // An OK carrier result with a transaction value and CARRIER_RESULT_PAID gives an OK
        // response. The purchase it carries becomes valid once it is recorded.
        PaymentController.handleActivityResult(PaymentController.CARRIER_PURCHASE_REQUEST, PaymentController.CARRIER_RESULT_PAID, paid);
        assertEquals(IabHelper.BILLING_RESPONSE_RESULT_OK, response);
        PaymentController.recordPurchases(Collections.singletonList(bought), false, null);
        assertTrue(bought.isValid());
        // Results of other requests are not the controller's.
        assertFalse(PaymentController.handleActivityResult(1, 0, null));
    }
}

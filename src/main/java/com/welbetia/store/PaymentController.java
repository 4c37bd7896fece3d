package com.welbetia.store;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.welbetia.store.billing.PurchaseFlow;
import com.welbetia.store.billing.bango.BangoResult;
import com.welbetia.store.billing.util.IabHelper;
import com.welbetia.store.billing.util.IabResult;
import com.welbetia.store.billing.util.Inventory;
import com.welbetia.store.billing.util.Purchase;
import com.welbetia.util.TriState;
import com.zennonix.app.Alaska;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Buys and records store purchases: in-app billing through {@link IabHelper}, carrier billing through
 * the Bango page of CarrierBillingActivity. One instance is shared by the screens that hold it
 * (getInstance/release).
 */
public final class PaymentController {

    /**
     * Request code of the carrier billing page.
     */
    static final int CARRIER_PURCHASE_REQUEST = 10101;

    /**
     * CarrierBillingActivity's results: paid, answer to forward, failed.
     */
    static final int CARRIER_RESULT_PAID = 1001;

    private static PaymentController instance;
    private static int holders;

    private final Context context;
    private IabHelper helper;
    private final Set<String> recordedSkus = new LinkedHashSet<>();
    private final Set<String> carrierPaidSkus = new LinkedHashSet<>();

    private PurchaseFlow.OnPurchaseFinishedListener carrierListener;
    private String carrierSku;

    public interface PurchaseCallback {
        void onComplete();
    }

    private PaymentController(Context context) {
        this.context = context;
        this.helper = new IabHelper();
    }

    public static PaymentController create(Context context) {
        return new PaymentController(context.getApplicationContext());
    }

    /**
     * Makes the shared controller if there is none, without holding it.
     */
    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = create(context);
        }
    }

    /**
     * The shared controller, held until the matching release().
     */
    public static synchronized PaymentController getInstance(Context context) {
        init(context);
        holders++;
        return instance;
    }

    /**
     * Drops one hold; the last one disposes of the billing helper.
     */
    public static synchronized void release() {
        if (holders > 0) {
            holders--;
        }
        if (holders == 0 && instance != null) {
            instance.helper.dispose();
            instance.helper = null;
            instance = null;
        }
    }

    /**
     * NO when there is no billing helper to ask.
     */
    public static synchronized TriState hasIabHelper() {
        return instance == null || instance.helper == null ? TriState.NO : TriState.YES;
    }

    public static synchronized void queryInventory(String sku, IabHelper.QueryInventoryFinishedListener listener) {
        if (instance == null || instance.helper == null) {
            return;
        }
        instance.helper.queryInventory(Collections.singletonList(sku), listener);
    }

    /**
     * Buys the SKU with in-app billing. The billing service answers at once, so nothing stays
     * launched: the listener hears the outcome (the purchase only when it was paid) and false is
     * returned.
     */
    public static boolean launchInAppPurchase(Activity activity, PurchaseFlow.OnPurchaseFinishedListener listener,
                                              String sku, String price, String itemType) {
        IabHelper iab;
        synchronized (PaymentController.class) {
            iab = instance == null ? null : instance.helper;
        }
        if (iab == null || activity == null) {
            return false;
        }
        Purchase purchase = iab.purchase(sku);
        if (purchase != null) {
            listener.onPurchaseFinished(IabHelper.BILLING_RESPONSE_RESULT_OK, true, purchase);
        } else {
            listener.onPurchaseFinished(IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED, false, null);
        }
        return false;
    }

    public static boolean isCarrierBillingAvailable(String carrierProductId) {
        return !TextUtils.isEmpty(carrierProductId);
    }

    /**
     * Opens the carrier billing page for the product; the result comes back through
     * handleActivityResult. Returns true while the page is open.
     */
    public static synchronized boolean launchCarrierPurchase(Activity activity, PurchaseFlow.OnPurchaseFinishedListener listener,
                                                             String packId, String carrierProductId, String price, String sku) {
        if (instance == null || activity == null || !isCarrierBillingAvailable(carrierProductId)) {
            return false;
        }
        instance.carrierListener = listener;
        instance.carrierSku = sku;
        Intent intent = new Intent();
        intent.setClassName(activity, "com.welbetia.ui.activities.CarrierBillingActivity");
        intent.putExtra("bangoContentID", carrierProductId);
        activity.startActivityForResult(intent, CARRIER_PURCHASE_REQUEST);
        return true;
    }

    /**
     * Takes the carrier billing page's result. Returns false for results of other requests.
     */
    public static synchronized boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != CARRIER_PURCHASE_REQUEST || instance == null || instance.carrierListener == null) {
            return false;
        }
        PurchaseFlow.OnPurchaseFinishedListener listener = instance.carrierListener;
        String sku = instance.carrierSku;
        instance.carrierListener = null;
        instance.carrierSku = null;

        BangoResult result = data == null ? null : (BangoResult) data.getSerializableExtra("bangoResult");
        if (resultCode == CARRIER_RESULT_PAID && result != null && result.isSuccessful()) {
            Purchase purchase = new Purchase(sku);
            purchase.purchaseState = 0;
            instance.carrierPaidSkus.add(sku);
            listener.onPurchaseFinished(IabHelper.BILLING_RESPONSE_RESULT_OK, true, purchase);
        } else {
            listener.onPurchaseFinished(IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED, false, null);
        }
        return true;
    }

    /**
     * Records the purchases, a valid one with the core. A purchase the billing service reports as
     * paid (purchaseState 0) is valid only while the service still holds it; a pack granted by a
     * subscription only when a subscription is being updated; a pack given without a payment (its
     * licence was checked by the caller) is valid as it is.
     */
    public static void recordPurchases(List<Purchase> purchases, boolean isUpdatingSubscription, PurchaseCallback callback) {
        synchronized (PaymentController.class) {
            for (Purchase purchase : purchases) {
                boolean valid;
                if ("subscribed".equals(purchase.status)) {
                    valid = isUpdatingSubscription;
                } else if (purchase.purchaseState == 0) {
                    valid = instance != null && instance.helper != null && instance.helper.isOwned(purchase.sku)
                            || instance != null && instance.carrierPaid(purchase);
                } else {
                    valid = purchase.purchaseState == -1;
                }
                purchase.setValid(valid);
                if (valid && instance != null) {
                    instance.recordedSkus.add(purchase.sku);
                }
                if (valid) {
                    Alaska.getMainModel().recordPurchase(purchase.sku);
                }
            }
        }
        if (callback != null) {
            callback.onComplete();
        }
    }

    /**
     * Forgets the recorded purchases.
     */
    public static synchronized void clearStickerCache() {
        if (instance != null) {
            instance.recordedSkus.clear();
        }
    }

    /**
     * Records again every purchase the billing service holds.
     */
    public static void revalidateStickers() {
        final IabHelper iab;
        synchronized (PaymentController.class) {
            iab = instance == null ? null : instance.helper;
        }
        if (iab == null) {
            return;
        }
        iab.queryInventory(iab.getPurchasedSkus(), new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inventory, Inventory subscriptionsInventory) {
                if (!result.isSuccess() || inventory == null) {
                    return;
                }
                for (String sku : iab.getPurchasedSkus()) {
                    if (inventory.hasPurchase(sku)) {
                        recordPurchases(Collections.singletonList(inventory.getPurchase(sku)), false, null);
                    }
                }
            }
        });
    }

    public static void restorePurchases(Activity activity) {
        revalidateStickers();
    }

    private boolean carrierPaid(Purchase purchase) {
        return carrierPaidSkus.contains(purchase.sku);
    }
}

// Stand-in for Google Play's in-app billing service (IInAppBillingService of the Play Store app), which
// Maven Central does not serve and this machine does not run. It answers "unpaid": it holds no purchase and
// every buy ends without payment (user cancelled). Only test code (src/test's PlayPurchases) marks a SKU as bought.
package com.android.vending.billing;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class InAppBillingService {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

    /** SKUs bought; written only by the tests' PlayPurchases. */
    static final Set<String> owned = new LinkedHashSet<>();

    private InAppBillingService() {
    }

    /** SKUs the account has bought. */
    public static synchronized List<String> getPurchases() {
        return new ArrayList<>(owned);
    }

    /** Asks to buy a SKU: nothing is ever paid here. */
    public static synchronized int buy(String sku) {
        return owned.contains(sku) ? BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED : BILLING_RESPONSE_RESULT_USER_CANCELED;
    }
}

// Stand-in for the InMobi SDK's com.inmobi.sdk.InMobiSdk (not on Maven Central): initialising the
// SDK only records the account id; no ad service is reached.
package com.inmobi.sdk;

import android.app.Activity;

public final class InMobiSdk {
    private static String accountId;

    private InMobiSdk() {
    }

    public static void init(Activity activity, String accountId) {
        InMobiSdk.accountId = accountId;
    }
}

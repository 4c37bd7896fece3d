// Stand-in for Google Play's in-app billing service (IInAppBillingService of the Play Store app), which
// Maven Central does not serve and this machine does not run. It answers "unpaid": it holds no purchase and
// every buy ends without payment (user cancelled). Only test code (src/test's PlayPurchases) marks a SKU as bought.
// What is on sale, and at what shown price, it reads from the store's server on this machine (store.base_url):
// a sticker pack the store lists with a price is sold under the SKU its details name.
package com.android.vending.billing;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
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

    /** The store listings of the given SKUs that are on sale: each SKU with its shown price. */
    public static Map<String, String> getSkuDetails(List<String> skus) {
        Map<String, String> listed = new LinkedHashMap<>();
        try {
            JSONArray packs = new JSONObject(fromStore("sticker_packs")).getJSONArray("stickerpacks");
            for (int i = 0; i < packs.length(); i++) {
                JSONObject pack = packs.getJSONObject(i);
                String sku = pack.optString("price").isEmpty() ? null
                        : new JSONObject(fromStore("sticker_packs/" + android.net.Uri.encode(pack.optString("id")))).optString("sku");
                if (skus.contains(sku)) {
                    listed.put(sku, pack.optString("price"));
                }
            }
        } catch (IOException | JSONException e) {
            // a store that doesn't answer sells nothing
        }
        return listed;
    }

    /** Asks to buy a SKU: nothing is ever paid here. */
    public static synchronized int buy(String sku) {
        return owned.contains(sku) ? BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED : BILLING_RESPONSE_RESULT_USER_CANCELED;
    }

    /** The body of the store server's answer at this path under its base; an error answer throws. */
    private static String fromStore(String path) throws IOException {
        String base = System.getProperty("store.base_url", "http://localhost:8732/goods/api/v1/");
        HttpURLConnection connection = (HttpURLConnection) new URL((base.endsWith("/") ? base : base + "/") + path).openConnection();
        try (InputStream in = connection.getInputStream()) {
            Scanner body = new Scanner(in, "UTF-8").useDelimiter("\\A");
            return body.hasNext() ? body.next() : "";
        } finally {
            connection.disconnect();
        }
    }
}

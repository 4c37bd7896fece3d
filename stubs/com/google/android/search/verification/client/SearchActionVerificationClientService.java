// Stand-in for SearchActionVerificationClientService of Google's search action verification client
// library (com.google.android.search.verification.client), which Maven Central does not serve. The
// real service asks the Google app whether a voice action intent really came from it; this
// stand-in has no Google app to ask, so every action is handed on as not verified (outside
// testing mode).
package com.google.android.search.verification.client;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

public abstract class SearchActionVerificationClientService extends IntentService {

    public SearchActionVerificationClientService() {
        super("SearchActionVerificationClientService");
    }

    /** In testing mode actions count as verified; off by default. */
    public boolean isTestingMode() {
        return false;
    }

    /**
     * Performs the voice action; isVerified tells whether the Google app vouched for the intent.
     *
     * @return whether the action was performed
     */
    public abstract boolean performAction(Intent intent, boolean isVerified, Bundle options);

    @Override
    protected final void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        Intent action = intent.getParcelableExtra("SearchActionVerificationClientExtraIntent");
        if (action == null) {
            action = intent;
        }
        performAction(action, isTestingMode(), action.getExtras());
    }
}

package com.welbetia.ui.callbacks;

import android.app.Activity;
import android.view.View;

import com.zennonix.app.R;
import com.welbetia.ui.listeners.RequestResponseHandler;

/**
 * Waits for the core's answer to a request a pane sent (named by its transaction id): the pane
 * refreshes when it succeeds and shows a toast when it fails.
 */
public abstract class TransactionCallback {

    public abstract void refreshPane();

    public abstract void showToast(String string);

    /**
     * Listens for the answer to the transaction; owner is the pane (in an activity) that sent it.
     */
    public final void register(String transactionId, View owner) {
        final Activity activity = (Activity) owner.getContext();
        new RequestResponseHandler() {
            @Override
            public void onSuccess() {
                refreshPane();
            }

            @Override
            public void onFailure(int alert) {
                showToast(activity.getString(R.string.channel_request_failed));
            }
        }.listen(transactionId, activity);
    }
}

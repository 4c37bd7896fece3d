package com.welbetia.ui.callbacks;

import android.app.Activity;

import com.zennonix.app.R;
import com.welbetia.ui.listeners.RequestResponseHandler;

/**
 * Waits for the core's answer to a request a screen sent (named by its request id) and tells the
 * screen whether it succeeded.
 */
public abstract class ResultCallback {

    public abstract void onSuccess();

    public abstract void onError(String errMsg);

    /**
     * Listens for the answer to the request with this id, on the activity that sent it.
     */
    public final void execute(String requestId, final Activity activity) {
        new RequestResponseHandler() {
            @Override
            public void onSuccess() {
                ResultCallback.this.onSuccess();
            }

            @Override
            public void onFailure(int alert) {
                onError(activity.getString(R.string.channel_request_failed));
            }
        }.listen(requestId, activity);
    }
}

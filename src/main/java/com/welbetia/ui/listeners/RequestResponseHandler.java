package com.welbetia.ui.listeners;

import android.app.Activity;

import com.zennonix.app.Alaska;
import com.welbetia.nativeservice.EventListener;
import com.welbetia.nativeservice.NativeModel;
import com.welbetia.nativeservice.ServiceMessage;

/**
 * Waits for the core's answer to one request (named by the cookie, transaction or request id the
 * request carries) and tells
 * whether it succeeded, on the activity's main thread; then stops listening. A list request
 * succeeds with the list's answer (listAdd, listChange, listRemove, ...); an answer that names an
 * error fails with its alert code.
 */
public abstract class RequestResponseHandler {

    public abstract void onSuccess();

    /**
     * @param alert the core's alert code of the failure (0 when it names none)
     */
    public abstract void onFailure(int alert);

    public final void listen(final String cookie, final Activity activity) {
        final NativeModel bus = Alaska.getMainNativeModel();
        bus.addListener(new EventListener() {
            @Override
            public void onEvent(final ServiceMessage message) {
                if (message.data == null || !names(message, cookie)) {
                    return;
                }
                bus.removeListener(this);
                final boolean failed = message.data.has("error") || message.type.toLowerCase().contains("error");
                final int alert = message.data.optInt("alert", 0);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (failed) {
                            onFailure(alert);
                        } else {
                            onSuccess();
                        }
                    }
                });
            }
        });
    }

    /** Whether the answer names the request: by its cookie, transaction id or request id. */
    static boolean names(ServiceMessage message, String id) {
        return id.equals(message.data.optString("cookie")) || id.equals(message.data.optString("transactionId"))
                || id.equals(message.data.optString("requestId"));
    }
}

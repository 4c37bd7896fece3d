/*
 * Carries the result of a manage-identity flow back through broadcasts limited to this app's
 * package. start registers one receiver for both the succeeded and failed actions, and
 * manageIdentitySucceeded and manageIdentityFailed send those actions with the request id plus
 * level, or result and info, as extras. On receipt the matching callback runs, then finished, and
 * the receiver unregisters itself, so each start handles one result. start must run before a send,
 * or the broadcast finds no receiver.
 */
package com.garrobex.ids;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

class ManageIdentityListener {
    public static void start(Context context, final IManageIdentityCallback callback, final IFailureCallback failureCallback, final Runnable finished) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override public final void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals("com.garrobex.ids.MANAGE_IDENTITY_SUCCEEDED")) {
                    // A missing extra reads as -1, which is passed on unchanged.
                    Ln.t("ManageIdentityListener received MANAGE_IDENTITY_SUCCEEDED request_id=%d", intent.getIntExtra("com.garrobex.ids.REQUEST_ID", -1));
                    callback.call(intent.getIntExtra("com.garrobex.ids.REQUEST_ID", -1), intent.getIntExtra("com.garrobex.ids.LEVEL", -1));
                    finished.run();
                }
                if (action.equals("com.garrobex.ids.MANAGE_IDENTITY_FAILED")) {
                    Ln.t("ManageIdentityListener received MANAGE_IDENTITY_FAILED request_id=%d", intent.getIntExtra("com.garrobex.ids.REQUEST_ID", -1));
                    failureCallback.call(intent.getIntExtra("com.garrobex.ids.REQUEST_ID", -1), intent.getIntExtra("com.garrobex.ids.RESULT", -1), intent.getStringExtra("com.garrobex.ids.INFO"));
                    finished.run();
                }
                // One receiver holds both filters, so this call removes both at once; any later
                // broadcast goes unheard.
                context.unregisterReceiver(this);
                Ln.t("ManageIdentityListener unregistered");
            }
        };
        registerLocal(context, receiver, "com.garrobex.ids.MANAGE_IDENTITY_SUCCEEDED");
        registerLocal(context, receiver, "com.garrobex.ids.MANAGE_IDENTITY_FAILED");
        Ln.t("ManageIdentityListener registered");
    }

    private static void registerLocal(Context context, BroadcastReceiver receiver, String action) {
        IntentFilter filter = new IntentFilter(action);
        // From API 33 the receiver is registered as not exported, so only broadcasts from this app
        // reach it; older versions use the plain overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }
    
    public static void manageIdentitySucceeded(Context context, RequestId request_id, int level) {
        Ln.t("ManageIdentityListener sending MANAGE_IDENTITY_SUCCEEDED request_id=%s", request_id);
        // setPackage limits delivery to this app, and the request id travels as its int value.
        context.sendBroadcast((new Intent("com.garrobex.ids.MANAGE_IDENTITY_SUCCEEDED"))
            .setPackage(context.getPackageName())
            .putExtra("com.garrobex.ids.REQUEST_ID", request_id.getRequestId())
            .putExtra("com.garrobex.ids.LEVEL", level));
    }
    
    public static void manageIdentityFailed(Context context, RequestId request_id, int result, String info) {
        Ln.t("ManageIdentityListener sending MANAGE_IDENTITY_FAILED request_id=%s", request_id);
        context.sendBroadcast((new Intent("com.garrobex.ids.MANAGE_IDENTITY_FAILED"))
            .setPackage(context.getPackageName())
            .putExtra("com.garrobex.ids.REQUEST_ID", request_id.getRequestId())
            .putExtra("com.garrobex.ids.RESULT", result)
            .putExtra("com.garrobex.ids.INFO", info));
    }
}

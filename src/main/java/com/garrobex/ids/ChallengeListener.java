/*
 * Relays challenge outcomes to the callbacks given to start, using broadcasts that stay inside the
 * app. start registers one receiver for both the success and failure actions. challengeSucceeded
 * and challengeFailed send those broadcasts to this package, tagged with a key generated at random
 * for this process. On a tagged broadcast, the receiver stores the challenge data in IDS (on
 * success only), calls the matching callback, notifies LoginActivity and unregisters itself, so
 * each start handles a single outcome. start must run before a send method, since these broadcasts
 * are not sticky.
 */
package com.garrobex.ids;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import java.util.UUID;

/**
 * Listens for the challenge results broadcast by challengeSucceeded and
 * challengeFailed.
 */
class ChallengeListener {

    // Intent extras, for communicating between the broadcast intents.
    public static final String EXTRA_CHALLENGE_CODE =
            "com.garrobex.ids.EXTRA_CHALLENGE_CODE";
    public static final String EXTRA_NONCE = "com.garrobex.ids.EXTRA_NONCE";
    public static final String EXTRA_SERVER_ENTROPY =
            "com.garrobex.ids.EXTRA_SERVER_ENTROPY";
    public static final String EXTRA_REQ_TOKEN =
            "com.garrobex.ids.EXTRA_REQ_TOKEN";
    /**
     * Carries SENDER_KEY; the receiver drops any intent whose value differs.
     */
    private static final String EXTRA_SENDER_KEY =
            "com.garrobex.ids.EXTRA_SENDER_KEY";

    // Per-process value attached by challengeSucceeded and challengeFailed, so that only
    // broadcasts sent by this class are handled, even where the receiver is exported.
    private static final String SENDER_KEY = UUID.randomUUID().toString();

    private ChallengeListener() {
    }

    public static void start(final Context context,
                             final IChallengeCallback challengeCallback,
                             final IFailureCallback failureCallback) {

        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                // Untagged or foreign broadcasts return before the unregister call, so the
                // receiver stays registered and waits for a matching one.
                if (!SENDER_KEY.equals(intent.getStringExtra(EXTRA_SENDER_KEY))) {
                    return;
                }
                String action = intent.getAction();
                // An intent carries only one action, so at most one of the two branches runs.
                if (action.equals("com.garrobex.ids.CHALLENGE_SUCCEEDED")) {
                    // -1 is the value reported when an extra is missing.
                    Ln.t("ChallengeListener received CHALLENGE_SUCCEEDED request_id=%d",
                            intent.getIntExtra("com.garrobex.ids.REQUEST_ID", -1));
                    // Challenge data is stored in IDS before the success callback is invoked.
                    IDS.getInstance().setChallengeData(
                            intent.getStringExtra(EXTRA_NONCE),
                            intent.getStringExtra(EXTRA_SERVER_ENTROPY),
                            intent.getStringExtra(EXTRA_REQ_TOKEN),
                            intent.getStringExtra(EXTRA_CHALLENGE_CODE)
                    );
                    
                    IDS.getInstance().setBbMdn(intent.getStringExtra("com.garrobex.ids.BBMDN"));
                    
                    challengeCallback.call(
                            intent.getIntExtra("com.garrobex.ids.REQUEST_ID", -1),
                            intent.getIntExtra("com.garrobex.ids.LEVEL", -1));
                    LoginActivity.callbackCompleted(context);
                }
                if (action.equals("com.garrobex.ids.CHALLENGE_FAILED")) {
                    Ln.t("ChallengeListener received CHALLENGE_FAILED request_id=%d",
                            intent.getIntExtra("com.garrobex.ids.REQUEST_ID", -1));
                    // The failure path hands the result code and info text to the failure callback
                    // and leaves IDS state untouched.
                    failureCallback.call(
                            intent.getIntExtra("com.garrobex.ids.REQUEST_ID", -1),
                            intent.getIntExtra("com.garrobex.ids.RESULT", -1),
                            intent.getStringExtra("com.garrobex.ids.INFO"));
                    LoginActivity.callbackCompleted(context);
                }
                // Unregister receiver now that we've run.
                context.unregisterReceiver(this);
                Ln.t("ChallengeListener unregistered");
            }
        };
        
        // One receiver instance is registered for two actions, and its single unregisterReceiver
        // call removes both filters.
        registerLocalReceiver(context, broadcastReceiver,
                "com.garrobex.ids.CHALLENGE_SUCCEEDED");
        registerLocalReceiver(context, broadcastReceiver,
                "com.garrobex.ids.CHALLENGE_FAILED");
        Ln.t("ChallengeListener registered");
    }

    private static void registerLocalReceiver(Context context, BroadcastReceiver receiver,
                                              String action) {
        IntentFilter filter = new IntentFilter(action);
        // From API 33 the receiver is registered as not exported, so other apps cannot deliver to
        // it; on older versions only the sender key check filters callers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    /**
     * setPackage limits delivery to this app, and requestId is unwrapped to its int value for the
     * extra.
     */
    public static void challengeSucceeded(Context context, RequestId requestId,
                                          int level, String nonce, String serverEntropy, String reqToken,
                                          String challengeCode, String bbMdn) {
        Ln.t("ChallengeListener sending CHALLENGE_SUCCEEDED request_id=%s",
                requestId);
        
        context.sendBroadcast(new Intent("com.garrobex.ids.CHALLENGE_SUCCEEDED")
                .setPackage(context.getPackageName())
                .putExtra(EXTRA_SENDER_KEY, SENDER_KEY)
                .putExtra("com.garrobex.ids.REQUEST_ID", requestId.getRequestId())
                .putExtra("com.garrobex.ids.LEVEL", level)
                .putExtra(EXTRA_NONCE, nonce)
                .putExtra(EXTRA_SERVER_ENTROPY, serverEntropy)
                .putExtra(EXTRA_REQ_TOKEN, reqToken)
                .putExtra(EXTRA_CHALLENGE_CODE, challengeCode)
                .putExtra("com.garrobex.ids.BBMDN", bbMdn));
    }

    /**
     * Carries a result code and info text instead of challenge data, and uses the same sender key
     * and package limit as the success broadcast.
     */
    public static void challengeFailed(Context context, RequestId requestId,
                                       int result, String info) {
        Ln.t("ChallengeListener sending CHALLENGE_FAILED request_id=%s",
                requestId);
        
        context.sendBroadcast(new Intent("com.garrobex.ids.CHALLENGE_FAILED")
                .setPackage(context.getPackageName())
                .putExtra(EXTRA_SENDER_KEY, SENDER_KEY)
                .putExtra("com.garrobex.ids.REQUEST_ID", requestId.getRequestId())
                .putExtra("com.garrobex.ids.RESULT", result).putExtra("com.garrobex.ids.INFO", info));
    }
}

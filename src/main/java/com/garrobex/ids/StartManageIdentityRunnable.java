/*
 * Starts the manage-identity flow when run: it first registers the broadcast listener with the
 * callbacks and the finished runnable, then launches EditActivity with account, environment,
 * client and locale values read from IDS. Registering first means a result broadcast from the
 * activity finds a waiting receiver.
 */
package com.garrobex.ids;

final class StartManageIdentityRunnable implements Runnable {
    StartManageIdentityRunnable(RequestId requestId, IManageIdentityCallback manageIdentityCallback, IFailureCallback failureCallback, Runnable finished) {
        this.requestId = requestId;
        this.callback = manageIdentityCallback;
        this.failureCallback = failureCallback;
        this.finished = finished;
    }

    @Override public final void run() {
        Ln.t("enter uiThread.do_manage_identity request_id=%s", requestId);
        try {
            ManageIdentityListener.start(IDS.appContext, callback, failureCallback, finished);
            // Account values are read at run time, not when the runnable is built, so they reflect
            // the account state on the thread that runs it.
            EditActivity.startEditView(IDS.appContext, requestId, IDS.environment, IDS.getAccount().username, IDS.getAccount().getHostname(), IDS.clientId, IDS.getAccount().getUserId(), IDS.getAccount().getRefreshTokenSecret(), IDS.getAccount().getRefreshToken(), IDS.locale);
        } finally {
            Ln.t("exit uiThread.do_manage_identity request_id=%s", requestId);
        }
    }

    final RequestId requestId;
    final IManageIdentityCallback callback;
    final IFailureCallback failureCallback;
    final Runnable finished;
}

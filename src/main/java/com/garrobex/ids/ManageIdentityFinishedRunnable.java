/*
 * Counts down a shared latch when run, which signals that a manage-identity flow has finished and
 * releases a thread waiting on the latch; requestId is used only in the log.
 */
package com.garrobex.ids;

final class ManageIdentityFinishedRunnable implements Runnable {
    ManageIdentityFinishedRunnable(RequestId requestId, java.util.concurrent.CountDownLatch countDownLatch) {
        this.requestId = requestId;
        this.latch = countDownLatch;
    }

    @Override public final void run() {
        Ln.t("IDS.do_manage_identity ui thread finished request_id=%s", requestId);
        latch.countDown();
    }

    final RequestId requestId;
    final java.util.concurrent.CountDownLatch latch;
}

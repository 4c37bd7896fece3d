/*
 * Runs doVerifyEmail when executed and turns any Throwable, errors included, into a failure
 * callback with IDS_DEFAULT_ERROR and the throwable's text, so a throw ends in a failure report
 * instead of escaping run.
 */
package com.garrobex.ids;

final class VerifyEmailRunnable implements Runnable {
    VerifyEmailRunnable(RequestId requestId, Object extra, IChallengeCallback challengeCallback, IFailureCallback failureCallback) {
        this.requestId = requestId;
        this.extra = extra;
        this.challengeCallback = challengeCallback;
        this.failureCallback = failureCallback;
    }

    @Override public final void run() {
        Ln.t("enter do_VerifyEmail as runnable, request_id=%s", requestId);
        try {
            IDS.doVerifyEmail(challengeCallback, failureCallback, requestId);
        } catch (Throwable e) {
            Ln.e(e, "caught Throwable from do_VerifyEmail, request_id=%s", requestId);
            // The failure is reported after logging, and the finally block still logs the exit.
            failureCallback.call(requestId.getRequestId(), IdsResult.IDS_DEFAULT_ERROR, e.toString());
        } finally {
            Ln.t("exit do_VerifyEmail, request_id=%s", requestId);
        }
    }

    final RequestId requestId;
    final Object extra;
    final IChallengeCallback challengeCallback;
    final IFailureCallback failureCallback;
}

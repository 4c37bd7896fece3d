/*
 * Bridges a challenge callback to native code by passing the handle and data held by the
 * JniCallback base, together with the request id and level, to a native method on the caller's
 * thread.
 */
package com.garrobex.ids;

/**
 * Forwards a challenge callback to native code.
 */
class ChallengeCallback extends JniCallback implements IChallengeCallback {
    public ChallengeCallback(long nativeHandle, long nativeData) {
        super(nativeHandle, nativeData);
    }

    @Override
    public void call(final int requestId, final int level) {
        new Runnable() {
            @Override
            public void run() {
                Ln.t("enter ChallengeCallback request_id=%d level=%d", requestId, level);
                try {
                    // Resolves to the private native overload by its four arguments; the exit log
                    // runs even if the native call throws.
                    call(nativeHandle, nativeData, requestId, level);
                }
                finally {
                    Ln.t("exit ChallengeCallback request_id=%d", requestId);
                }
            }
        } .run();
    }

    private native void call(long nativeHandle, long nativeData,
                             int requestId, int level);
}

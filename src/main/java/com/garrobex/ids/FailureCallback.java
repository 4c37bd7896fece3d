/*
 * Forwards a failure result for a request to native code, using the inherited nativeObject and
 * nativeContext handles, then updates the shared UserAuthState for authentication-related results.
 * The Runnable is run directly, so all of this happens on the calling thread. The state update is
 * skipped if the native call throws, but the exit log is still written.
 */
package com.garrobex.ids;

class FailureCallback extends JniCallback implements IFailureCallback {
    public FailureCallback(long object, long context) {
        super(object, context);
    }

    @Override
    public void call(final int requestId, final int result, final String info) {
        new Runnable() {
            @Override
            public void run() {
                Ln.w("enter FailureCallback request_id=%d result=%d info=%s", requestId, result, info);
                try {
                    call(nativeObject, nativeContext, requestId, result, info);
                    if (result == IdsResult.IDS_USER_IS_NOT_AUTHENTICATED
                            || result == IdsResult.IDS_USER_COULD_NOT_BE_AUTHENTICATED) {
                        UserAuthState
                                .setState(UserAuthState.AuthState.NOT_AUTHENTICATED);
                    }
                    if(result == IdsResult.IDS_USER_NO_LONGER_VALID) {
                        UserAuthState.setState(UserAuthState.AuthState.NO_LONGER_VALID);
                    }

                } finally {
                    Ln.w("exit FailureCallback request_id=%d", requestId);
                }
            }
        }.run();
    }

    /**
     * Native counterpart that gets the stored handles together with the request id, result code
     * and message.
     */
    private native void call(long object, long context,
            int requestId, int result, String info);
}

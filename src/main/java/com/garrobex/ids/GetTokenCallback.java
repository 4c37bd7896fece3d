/*
 * Hands a token and its parameters for a request to native code through the inherited handles, on
 * the calling thread, since the Runnable is run directly. The token string itself is never logged:
 * only the request id is, plus the token parameters at debug level. The exit log is written even
 * if the native call throws.
 */
package com.garrobex.ids;

class GetTokenCallback extends JniCallback implements IGetTokenCallback {

    public GetTokenCallback(long object, long context) {
        super(object, context);
    }

    @Override
    public void call(final int requestId, final String token,
            final TokenParam[] tokenParams) {
        new Runnable() {
            @Override
            public void run() {
                Ln.i("enter GetTokenCallback request_id=%d", requestId);
                Ln.d("enter GetTokenCallback request_id=%d token_params=%s",
                        requestId, tokenParams);
                try {
                    call(nativeObject, nativeContext, requestId, token, tokenParams);
                } finally {
                    Ln.t("exit GetTokenCallback request_id=%d", requestId);
                }
            }
        }.run();
    }

    private native void call(long object, long context,
            int requestId, String token, TokenParam[] tokenParams);
}

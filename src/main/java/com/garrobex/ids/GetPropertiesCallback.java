/*
 * Passes the properties fetched for a request to native code, using the inherited nativeObject and
 * nativeContext handles. The Runnable runs at once on the calling thread, logging entry and exit
 * around the native call; the exit log is written even if that call throws.
 */
package com.garrobex.ids;

class GetPropertiesCallback extends JniCallback implements
        IGetPropertiesCallback {
    public GetPropertiesCallback(long object, long context) {
        super(object, context);
    }

    @Override
    public void call(final int requestId, final Property[] properties) {
        new Runnable() {
            @Override
            public void run() {
                Ln.t("enter GetPropertiesCallback request_id=%d properties=%s",
                        requestId, properties);
                try {
                    call(nativeObject, nativeContext, requestId, properties);
                } finally {
                    Ln.t("exit GetPropertiesCallback request_id=%d", requestId);
                }
            }
        }.run();
    }

    private native void call(long object, long context,
            int requestId, Property[] properties);
}

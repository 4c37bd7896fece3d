/*
 * Bridges a clear token callback to native code by passing the handle and data held by the
 * JniCallback base, together with the request id and level, to a native method on the caller's
 * thread.
 */
package com.garrobex.ids;

/**
 * Forwards a clear token callback to native code.
 */
class ClearTokenCallback extends JniCallback implements IClearTokenCallback {
    public ClearTokenCallback(long nativeHandle, long nativeData) {
        super(nativeHandle, nativeData);
    }

    @Override
    public void call(final int requestId, final int level) {
        new Runnable() {
            @Override
            public void run() {
                Ln.t("enter ClearTokenCallback request_id=%d ",requestId);
                try {
                    // Resolves to the private native overload by its four arguments; the exit log
                    // runs even if the native call throws.
                    call(nativeHandle, nativeData, requestId, level);
                }
                finally {
                    Ln.t("exit ClearTokenCallback request_id=%d", requestId);
                }
            }
        } .run();
    }
     
    private native void call(long nativeHandle, long nativeData,
                             int requestId, int level);
}

/*
 * Forwards a manage-identity result to native code, passing the inherited handles with the request
 * id and level; the exit log sits in finally, so it prints even if the native call throws.
 */
package com.garrobex.ids;

class ManageIdentityCallback extends JniCallback implements IManageIdentityCallback {
    public ManageIdentityCallback(long selfHandle, long callbackHandle) {
        super(selfHandle, callbackHandle);
    }
    
    @Override
    public void call(int request_id, int level) {
        Ln.t("enter ManageIdentityCallback request_id=%d level=%d", request_id, level);
        try {
            this.call(selfHandle, callbackHandle, request_id, level);
        } finally {
            Ln.t("exit ManageIdentityCallback request_id=%d", request_id);
        }
    }
  
    private native void call(long selfHandle, long callbackHandle, int request_id, int level);
}

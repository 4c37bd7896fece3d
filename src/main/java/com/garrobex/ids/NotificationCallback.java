/*
 * Forwards a notification's type, info and code to native code through the inherited handles,
 * logging at WARN on entry and in finally on exit, so the exit line prints even if the native call
 * throws.
 */
package com.garrobex.ids;

public class NotificationCallback extends JniCallback implements INotificationCallback {

    public NotificationCallback(long selfHandle, long callbackHandle) {
        super(selfHandle, callbackHandle);
    }

    @Override
    public void call(int type, java.lang.String info, int notification) {
        Ln.w("enter NotificationCallback type=%d info=%s notification=%d", type, info, notification);
        try {
            this.call(selfHandle, callbackHandle, type, info, notification);
        } finally {
            Ln.w("exit NotificationCallback type = %d", type);
        }
    }

    private native void call(long selfHandle, long callbackHandle, int type, java.lang.String info, int notification);    
}

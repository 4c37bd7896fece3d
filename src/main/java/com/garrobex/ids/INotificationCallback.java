package com.garrobex.ids;

/**
 * Called when the library reports a change, such as a new authentication state.
 */
public interface INotificationCallback {
    void call(int type, String info, int notification);
}

/*
 * Handler that takes a dialog builder from a message's obj and shows it via
 * OpenInBbmActivity.showRegisterDialog; RegisterCheckTask posts those messages.
 */
package com.welbetia.ui.activities;

import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;

final class DialogHandler extends Handler {

    private final OpenInBbmActivity activity;

    public DialogHandler(OpenInBbmActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        OpenInBbmActivity.showRegisterDialog(activity, (AlertDialog.Builder) msg.obj);
    }
}

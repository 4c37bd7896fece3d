/*
 * Carries one list message's elements to the executor thread and applies them through
 * processMessageElements. That method does the contacts-database work, or stores the message when
 * init is not yet done.
 */
package com.welbetia.contacts;

import android.os.AsyncTask;

import com.welbetia.nativeservice.ServiceMessage;

import org.json.JSONArray;

/** {@link org.json.JSONArray} elements handling in AsyncTask. */
final class ProcessMessageTask extends AsyncTask {

    final ContactsSyncManager manager;
    final ServiceMessage message;
    final JSONArray elements;
    final String messageType;
    final boolean isGroup;
    final boolean isUser;

    ProcessMessageTask(final ContactsSyncManager manager, final ServiceMessage message, final JSONArray elements, final String messageType, final boolean isGroup, final boolean isUser) {
        this.manager = manager;
        this.message = message;
        this.elements = elements;
        this.messageType = messageType;
        this.isGroup = isGroup;
        this.isUser = isUser;
    }

    /**
     * Apply the message elements to the device contacts.
     */
    @Override
    protected final Object doInBackground(final Object[] params) {
        // processMessageElements catches and logs its own exceptions, so this always returns null.
        ContactsSyncManager.processMessageElements(manager, message, elements, messageType, isUser);
        return null;
    }
}

/*
 * Provides static helpers that tie rows in the Android contacts provider to the app's user URIs,
 * and that switch device contact syncing on or off. The two lookups query the provider on the
 * calling thread, read only the first matching row and close the cursor before returning; when
 * nothing matches or an exception is thrown they return null or -1. The sync switch is the default
 * shared preference "allow_device_contacts_sync", and changing it also calls enable or disable on
 * the ContactsSyncManager held by Alaska.
 */
package com.welbetia.contacts;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.welbetia.model.Contact2;
import com.welbetia.util.StreamUtils;

public final class ContactsUtil
{

    /**
     * Initializes the ContactsSyncManager, if it is available.
     */
    public static void initSyncManager() {
        // Alaska and its ContactsSyncManager are both checked for null; if either is missing, only
        // a warning is logged and init is skipped.
        Alaska alaska = Alaska.getInstance();
        if (null != alaska) {
            ContactsSyncManager manager = alaska.getContactsSyncManager();
            if (null != manager)
            {
                manager.init();
            }
            else
            {
                AppLogger.logWarning("Could not init ContactsSyncManager since it is null");
            }
        }
        else
        {
            AppLogger.logWarning("Could not init ContactsSyncManager, Alaska is null");
        }
    }

    /**
     * 
     * @param context
     * @param contactsDbUri - the URI of the contact's row in the device contacts DB.
     * @return the userUri stored for the contact. Null if no correspondent User could be found.
     */
    public static String getUserUriFromContactUri(Context context,
            Uri contactsDbUri) {

        String bbmUserUri = null;

        // The exception is held rather than handled in the catch, so the cursor is closed in
        // finally before the warning is logged and null is returned.
        Exception ex = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    contactsDbUri,
                    ContactsSyncManager.DATA1_PROJECTION,
                    null,
                    null, null);
            // shouldn't be more than one record - but lets just ask for the first one
            if (cursor != null && cursor.moveToFirst()) {
                // Only the first row is read, even if getCount reports more; its DATA1 value,
                // which may be null, is the result.
                bbmUserUri = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA1));

                AppLogger.logDebug("found bbmUri="+bbmUserUri+" for contactsDbUri="+contactsDbUri+" cursor.getCount="+cursor.getCount());
            }
            else
            {
            	AppLogger.logDebug("getUserUriFromContactUri: didn't find custom data for contactsDbUri="+contactsDbUri+" cursor="+cursor);
            }

        } catch (Exception e) {
            ex = e;
        } finally {
            StreamUtils.closeQuietly(cursor);
        }
        
        if (ex != null) {
            AppLogger.logWarning(ex,"failed to get BBM User URI for contactsDbUri="+contactsDbUri);
            return null;
        }
        return bbmUserUri;
    }

    // note must be called from a background thread
    public static long getContactsProviderId(Context context, Contact2 userInfo) {
        long result = -1;
        if (null != userInfo) {
            // A null user yields -1 without a query; otherwise the lookup matches the app's
            // contact user MIME type against the user's uri.
            result = getContactsProviderIdForUri(context, "vnd.android.cursor.item/com.welbetia.contact.user", userInfo.uri);
        } else {
            AppLogger.logWarning("Can not get ContactsProviderId for Null user");
        }

        return result;
    }

    public static long getContactsProviderIdForUri(Context context, String mimeType, String uri) {
        long contactId = -1;
        Exception ex = null;

        Cursor cursor = null;
        try {
            // The two ? placeholders are bound in order, first to mimeType and then to uri, so a
            // row must match both.
            cursor = context.getContentResolver().query(
                    ContactsContract.Data.CONTENT_URI,
                    ContactsSyncManager.RAW_CONTACT_ID_PROJECTION,
                    ContactsContract.Data.MIMETYPE + "=? and " + ContactsContract.Data.DATA1 + "=?",
                    new String[] {mimeType, uri},
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                // The value read is the RAW_CONTACT_ID column of the first match; any further
                // matches are ignored.
                contactId = cursor
                        .getLong(cursor
                                .getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));

                AppLogger.logDebug("contactID=" + contactId + " for uri=" + uri +" mimeType="+mimeType);
            }

        } catch (Exception e) {
            ex = e;
        } finally {
            StreamUtils.closeQuietly(cursor);
        }

        // A failure is only logged; the caller still gets contactId, which stays -1 unless the row
        // was read before the exception.
        if (ex != null) {
            AppLogger.logWarning(ex, "failed to get contactsProviderId for uri="+uri+" mimeType="+mimeType);
        }
        return contactId;
    }
    
    public static void updateLastContactedTime(final Context context, final long contactId) {
        // Negative ids, such as the -1 that the lookups return for no match, are dropped before
        // any task is created.
        if (contactId < 0) {
            AppLogger.logDebug("Ignoring invalid contactId=" + contactId);
            return;
        }

        // DB access so do this in a thread
        AsyncTask<Object, Void, Object> updateDBTask = new AsyncTask<Object, Void, Object>() {
            @Override
            protected Object doInBackground(Object... params) {

                try {
                    ContentResolver resolver = context.getContentResolver();
                    // The row is addressed by appending contactId to Contacts.CONTENT_URI; for id
                    // 42 the update targets that contact's item URI.
                    Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
                    ContentValues values = new ContentValues();
                    values.put(ContactsContract.Contacts.LAST_TIME_CONTACTED, System.currentTimeMillis());
                    
                    long startTime = System.currentTimeMillis();
                    int rowsUpdated = resolver.update(uri, values, null, null);
                    AppLogger.logDebug("took="+(System.currentTimeMillis()-startTime)+"ms to update LAST_TIME_CONTACTED in contacts DB for contactId="+contactId+" rowsUpdated="+rowsUpdated);
                } catch (Exception e) {
                    AppLogger.logWarning(e, "failed to get contactsProviderId for contactId=%d", contactId);
                }
                return null;
            }
        };
        // The task runs on ContactsSyncManager's shared executor, so this method returns before
        // the update happens and never reports how many rows changed.
        updateDBTask.executeOnExecutor(ContactsSyncManager.THREAD_POOL_EXECUTOR);
    }
    
    
    public static void setDeviceContactsSyncEnabled(final Context context, boolean enabled) {
        // Because the stored value is checked first, passing the current setting neither rewrites
        // the preference nor calls enable or disable again.
        final boolean oldValue = ContactsUtil.isDeviceContactsSyncEnabled(context);
        if (oldValue == enabled) {
            // nothing to do
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        AppLogger.logDebug("changing allow_device_contacts_sync pref from "+oldValue+" to "+enabled);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("allow_device_contacts_sync", enabled);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // isDeviceContactsSyncEnabled sees the new value right away.
        editor.apply();
        ContactsSyncManager manager = Alaska.getInstance().getContactsSyncManager();
        // If the manager is null, the preference has still been changed; only the enable or
        // disable call is skipped.
        if (null == manager) {
            AppLogger.logWarning("Could not set ContactsSyncManager enabled state to "+enabled+" since it is null");
        } else {
            if (enabled)
                manager.enable();
            else
                manager.disable();
        }
    }

    public static boolean isDeviceContactsSyncEnabled(Context context) {
        // A preference that was never written reads as false, so syncing is off until it is
        // enabled.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                "allow_device_contacts_sync", false);
    }

}

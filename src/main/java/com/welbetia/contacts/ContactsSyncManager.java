/*
 * Mirrors the app's contact and group lists into the Android contacts provider as read-only raw
 * contacts under the app's own account type. init() checks permission and the sync setting, and
 * ensureAccount() makes sure the account exists. resyncTask waits until the users list, the groups
 * list and the avatar directory are ready, then hands new Contact2 and Group instances to
 * InitWithUsersAndGroupsTask. That task fills mUserMap and mGroupMap, writes each entry with
 * syncUser or syncGroup, and sets mInitDone under lock; list messages that arrive before then wait
 * in mMessagesToProcess. After that, handleMessage turns list deltas into ProcessMessageTask runs,
 * all on the one-thread THREAD_POOL_EXECUTOR, so database work runs one task at a time in
 * submission order.
 */
package com.welbetia.contacts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.zennonix.app.Alaska;
import com.zennonix.app.R;
import com.zennonix.app.UiLogger;
import com.welbetia.async.Loader;
import com.welbetia.async.QueryResult;
import com.welbetia.async.TaskException;
import com.welbetia.async.TaskRunner;
import com.welbetia.calendar.Group;
import com.welbetia.call.CallManager;
import com.welbetia.model.Contact2;
import com.welbetia.model.UsersRequest;
import com.welbetia.conversation.format.MessageFormatter;
import com.welbetia.nativeservice.EventListener;
import com.welbetia.nativeservice.ServiceMessage;
import com.welbetia.util.FileUtils;
import com.welbetia.util.PermissionUtils;
import com.welbetia.util.StreamUtils;
import com.welbetia.util.TriState;
import com.welbetia.util.UiUtils;
import com.welbetia.util.image.ImageUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the device contacts database in sync with the BBM users and groups lists.
 * <p>
 * After an initial full sync of both lists, list delta messages (listAdd, listChange, listRemove) are applied to the device contacts.
 */
public final class ContactsSyncManager {

    /** Projection that just selects the raw contact ID. */
    public static final String[] RAW_CONTACT_ID_PROJECTION = { ContactsContract.Data.RAW_CONTACT_ID };

    /** Projection that just selects data1. */
    public static final String[] DATA1_PROJECTION = { ContactsContract.Data.DATA1 };

    /** Projection that selects the raw contact ID and data1. */
    static final String[] RAW_CONTACT_ID_DATA1_PROJECTION = new String[] { ContactsContract.Data.RAW_CONTACT_ID, ContactsContract.Data.DATA1 };

    /**
     * Columns that syncUser reads from a user's custom data row. DATA1 holds the uri and DATA2 the
     * entry kind (1 for users). DATA4 holds a copy of the display name, DATA8 the avatar hash
     * whose photo was stored, DATA5 the regId as text, and DATA6 an older stored regId that no
     * longer matched. getStringColumn and getIntColumn throw if a column they ask for is missing
     * from this list.
     */
    private static final String[] USER_PROJECTION = new String[] { ContactsContract.Data.RAW_CONTACT_ID, ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1, ContactsContract.Data.DATA2, ContactsContract.Data.DATA4, ContactsContract.Data.DATA8,
            ContactsContract.Data.DATA5, ContactsContract.Data.DATA6 };

    /**
     * Columns that syncGroup reads from a group's custom data row. That row uses the same custom
     * mimetype as users but has DATA2 set to 2. DATA4 holds the name copy, DATA6 the icon index
     * used with the group_icons array, and DATA7 the custom icon file path that loadGroupAvatar
     * opens.
     */
    private static final String[] GROUP_PROJECTION = new String[] { ContactsContract.Data.RAW_CONTACT_ID, ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1, ContactsContract.Data.DATA2, ContactsContract.Data.DATA4, ContactsContract.Data.DATA6,
            ContactsContract.Data.DATA7 };

    /**
     * Reads a raw contact's StructuredName row. Its DISPLAY_NAME column is data1, which is why
     * syncUser and syncGroup call buildStringUpdate with Data.DATA1 against a cursor built from
     * this projection. MIMETYPE is included because buildStringUpdate needs it to target the
     * update.
     */
    private static final String[] NAME_PROJECTION = new String[] { ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME };

    /**
     * Single-threaded executor for all work on the device contacts database.
     */
    protected static final ThreadPoolExecutor THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(2500));

    /**
     * Every content resolver, account manager, preference and resource call in this class goes
     * through this context.
     */
    final Context context;

    /** We know init started. */
    boolean mInitStarted;

    /** We have done our last resync and use delta messages to know when things change. */
    boolean mInitDone;

    /** Feature is disabled; init does not run and messages are ignored. */
    boolean mDisabled;

    /**
     * The initial-sync task that is currently scheduled or running, or null.
     * startInitWithUsersAndGroups replaces it under lock, and clearData takes it and cancels it.
     * The task sets it back to null in its finally block, but only if it is still the current one.
     */
    AsyncTask mInitWithUsersAndGroups;

    /** Queue while we finish init to make sure no data changes are lost. */
    final List<ServiceMessage> mMessagesToProcess = new LinkedList<>();

    /** Guards the init state and the queued messages. */
    final Object lock = new Object();

    /** Keep users that we care about, which are contacts. */
    final HashMap<String, Contact2> mUserMap = new HashMap<>();

    /** Keep groups we care about */
    final HashMap<String, Group> mGroupMap = new HashMap<>();

    /**
     * Base directory for user avatar files, reloaded from avatarBaseDirectoryPref on each pass of
     * resyncTask that gets past the pending checks. getAvatarFilePathFromHash prefixes it directly
     * to the last uri segment, with no separator added between them.
     */
    private String mAvatarBaseDirectory;

    /**
     * Only stores the context; nothing is registered or started until init() is called.
     */
    public ContactsSyncManager(Context context) {
        this.context = context;
    }

    // ------------------------
    // Listeners and events
    // ------------------------

    /**
     * Listener that handles any messages after our initial list has been fetched.
     */
    private final EventListener messageListener = new EventListener() {
        @Override
        public final void onEvent(ServiceMessage serviceMessage) {
            // Events from both protocols' listener lists end up in the static handler. That
            // handler drops them while init has not started or while the feature is disabled.
            handleMessage(ContactsSyncManager.this, serviceMessage);
        }

        @Override
        public final void onResync() {
            // A resync notice only logs; the users and groups maps are not rebuilt here.
            UiLogger.logDebug("ContactsSyncManager: resync:");
        }
    };

    /**
     * Task that runs the initial sync to the device contacts once the users and groups lists and mAvatarBaseDirectory are available.
     * <p>
     * Returns false to be run again while data is still pending.
     */
    private final TaskRunner resyncTask = new TaskRunner() {

        @Override
        protected final boolean runUntilTrue() throws TaskException {
            // Outcomes of one pass. With the mock service, a null users list or a null groups
            // list, true is returned and no sync happens. While either list is pending, or the
            // avatar directory is null or empty, false is returned and the pass is retried. Only
            // when both lists are ready and the directory is non-empty does it register listeners
            // and start the initial sync.
            boolean done = false;
            final long timeStartMs = System.currentTimeMillis();
            if (Alaska.mockService) {
                UiLogger.logInfo("ContactsSyncManager: Skipping due to unit tests running");
                done = true;
            } else {
                // Users are fetched with a default UsersRequest on each pass. Groups are queried
                // only once the users list is no longer pending, so a pending users list returns
                // before the groups model is touched.
                final QueryResult usersQueryResult = Alaska.getMainModel().getUsers(new UsersRequest());
                if (usersQueryResult == null) {
                    UiLogger.logWarning("ContactsSyncManager: Null users list, stopping");
                    done = true;
                } else if (usersQueryResult.isPending()) {
                    UiLogger.logDebug("ContactsSyncManager: user list is pending");
                } else {
                    final QueryResult groupsQueryResult = Alaska.getBbidModel().getGroups();
                    if (groupsQueryResult == null) {
                        UiLogger.logWarning("ContactsSyncManager: Null groups list, stopping");
                        done = true;
                    } else if (groupsQueryResult.isPending()) {
                        UiLogger.logDebug("ContactsSyncManager: group list is pending");
                    } else {
                        // re-fetch mAvatarBaseDirectory
                        mAvatarBaseDirectory = avatarBaseDirectoryPref.get();
                        if (mAvatarBaseDirectory != null && mAvatarBaseDirectory.length() != 0) {
                            // The same listener joins both protocols' lists. Once mInitStarted is
                            // set below, list messages get past handleMessage's first check. Until
                            // the init task sets mInitDone, processMessageElements stores them in
                            // mMessagesToProcess instead of applying them.
                            Alaska.getMainModel().protocol.listeners.add(messageListener);
                            Alaska.getBbidModel().protocol.listeners.add(messageListener);
                            UiLogger.logDebug("ContactsSyncManager: added message consumer");
                            // Both flags are written under lock. processMessageElements reads
                            // mInitDone under the same lock, and the init task sets it under that
                            // lock.
                            synchronized (lock) {
                                mInitStarted = true;
                                mInitDone = false;
                            }
                            final List<Contact2> usersList = (List<Contact2>) usersQueryResult.get();
                            final List<Group> groupsList = (List<Group>) groupsQueryResult.get();
                            // Both output lists are presized to the full model list sizes, which
                            // is the most that can be kept.
                            final List<Contact2> users = new ArrayList<>(usersList.size());
                            final List<Group> groups = new ArrayList<>(groupsList.size());
                            UiLogger.logDebug("ContactsSyncManager: about to process " + usersList.size() + " users in list");
                            int totalUserCount = 0;
                            int usersExistCount = 0;
                            int usersAreContactCount = 0;
                            for (final Contact2 user : usersList) {
                                totalUserCount++;
                                if (user.exists == TriState.MAYBE) {
                                    UiLogger.logDebug("ContactsSyncManager: stop processing user exists=" + user.exists + " for " + user);
                                    return done;
                                }
                                // Only users that exist and are contacts go on, each as a new
                                // Contact2 built from the model entry. Users marked NO, and
                                // existing users that are not contacts, never enter mUserMap, so
                                // cleanupStaleContacts later deletes any device rows left for
                                // them. Example: 10 users, 7 with YES of which 5 are contacts,
                                // gives 5 users to sync.
                                if (user.exists == TriState.YES) {
                                    usersExistCount++;
                                    if (user.isContact) {
                                        usersAreContactCount++;
                                        users.add(new Contact2(user));
                                    }
                                } else {
                                    UiLogger.logDebug("ContactsSyncManager: skipping processing user exists=" + user.exists + " for " + user);
                                }
                            } // for loop
                            long elapsedDurationMs = System.currentTimeMillis() - timeStartMs;
                            UiLogger.logDebug("ContactsSyncManager: took so far " + elapsedDurationMs + " totalUserCount=" + totalUserCount + " usersExistCount=" + usersExistCount + " usersAreContactCount=" + usersAreContactCount + " total users="
                                    + usersList.size());
                            UiLogger.logDebug("ContactsSyncManager: about to process " + groupsList.size() + " groups in list");
                            int totalGroupsCount = 0;
                            int groupsExistCount = 0;
                            for (final Group group : groupsList) {
                                totalGroupsCount++;
                                // Like users, a group whose existence is MAYBE ends the pass with
                                // false, and the whole runner tries again; NO is skipped.
                                if (group.exists == TriState.MAYBE) {
                                    UiLogger.logDebug("ContactsSyncManager: stop processing group exists=" + group.exists + " for " + group);
                                    return done;
                                }
                                // Groups marked NO are dropped without a log line. Like skipped
                                // users, their device rows are removed by the stale-row cleanup at
                                // the end of init.
                                if (group.exists == TriState.YES) {
                                    groupsExistCount++;
                                    groups.add(new Group(group));
                                }
                            } // for loop
                            elapsedDurationMs = System.currentTimeMillis() - timeStartMs;
                            UiLogger.logDebug("ContactsSyncManager: runUntilTrue: took so far " + elapsedDurationMs + " totalGroupsCount=" + totalGroupsCount + " groupsExistCount=" + groupsExistCount);
                            // This call only schedules the sync on THREAD_POOL_EXECUTOR. The true
                            // returned below ends the runner even though no device row has been
                            // written yet.
                            startInitWithUsersAndGroups(ContactsSyncManager.this, users, groups);
                            elapsedDurationMs = System.currentTimeMillis() - timeStartMs;
                            UiLogger.logDebug("ContactsSyncManager: runUntilTrue: done took=" + elapsedDurationMs + " totalUserCount=" + totalUserCount + " usersExistCount=" + usersExistCount + " usersAreContactCount=" + usersAreContactCount + " totalGroupsCount="
                                    + totalGroupsCount + " groupsExistCount=" + groupsExistCount);
                            // From here the listeners stay registered and the init task owns the
                            // rest of the work; starting again needs another resyncTask.start().
                            return true;
                        }
                        // Reached when both lists are ready but the directory is still null or
                        // empty. done stays false, so a later pass reads the preference again.
                        UiLogger.logDebug("ContactsSyncManager: Waiting for mAvatarBaseDirectory=" + mAvatarBaseDirectory);
                    }
                }
            }
            return done;
        }
    };

    private final Loader<String> avatarBaseDirectoryPref = new Loader<String>() {
        @Override
        protected final String compute() throws TaskException {
            // Returns the value field of the avatarBaseDirectory global, or an empty string when
            // that field is missing. An empty string keeps resyncTask waiting.
            return Alaska.getMainModel().getGlobal("avatarBaseDirectory").json.optString("value", "");
        }
    };

    // --------------------------------
    // Initialization and management
    // messages
    // --------------------------------

    /**
     * Initialize the ContactsSyncManager which will start a resync process to sync contacts in the User and group lists in the device contacts database.
     */
    public void init() {
        // defensive copies
        boolean initDone = mInitDone;
        // The three flags are read once without taking the lock, and the checks run in this order.
        // None of the failing branches sets a flag, so init() can be called again once permission
        // or the setting changes.
        boolean initStarted = mInitStarted;
        boolean disabled = mDisabled;

        if (initDone) {
            UiLogger.logDebug("ContactsSyncManager: init already done");
        } else if (initStarted) {
            UiLogger.logDebug("ContactsSyncManager: init already started");
        } else if (disabled) {
            UiLogger.logDebug("ContactsSyncManager: not running init when disabled");
        } else if (!PermissionUtils.hasPermission(context, "android.permission.WRITE_CONTACTS")) {
            UiLogger.logWarning("ContactsSyncManager: BBM does not have permission to modify Contacts, can not init");
        } else if (!ContactsUtil.isDeviceContactsSyncEnabled(context)) {
            UiLogger.logWarning("ContactsSyncManager: BBM Setting to allow device contacts sync disabled, can not init");
        } else {
            UiLogger.logDebug("ContactsSyncManager: starting init for " + this);
            // ensureAccount decides, from the account manager and a stored preference, whether
            // resyncTask starts now or after the account has been created or recreated.
            ensureAccount();
        }
    }

    /**
     * Makes sure the BBM contacts account exists before starting the resync. An account found without the "contacts_device_account_created" preference is removed first and then created again.
     */
    private void ensureAccount() {
        // There are three cases. If an account exists but the preference is unset, the account is
        // removed and recreation waits for an accounts-updated callback. If an account exists and
        // the preference is set, legacy data is removed and resyncTask starts right away. If no
        // account exists, one is created and resyncTask starts from the callback that sees it.
        // Example: accountCount=1 with the preference false takes the first branch; accountCount=0
        // takes the third whatever the preference holds.
        boolean bbmContactAccountExists = false;
        try {
            final android.accounts.AccountManager accountManager = android.accounts.AccountManager.get(context);
            final int accountCount = accountManager.getAccountsByType("com.welbetia.contacts").length;
            bbmContactAccountExists = accountCount > 0;

            final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            // This preference is written only when this code creates the account. That lets it
            // tell an account made here apart from one found without that record.
            final boolean contactsDeviceAccountCreated = sharedPreferences.getBoolean("contacts_device_account_created", false);

            UiLogger.logDebug("ContactsSyncManager: accountCount=" + accountCount + " accountExists=" + bbmContactAccountExists + " preferenceExists=" + contactsDeviceAccountCreated);

            if (bbmContactAccountExists && !contactsDeviceAccountCreated) {
                UiLogger.logWarning("ContactsSyncManager: detected account without preference set, will delete account and create before init");
                // Registered with a null handler and updateImmediately true. The callback
                // therefore runs on the main thread and is called once right away with the current
                // accounts, which still include this type. It is called again after each change,
                // and only a callback that finds no account of this type acts.
                accountManager.addOnAccountsUpdatedListener(new android.accounts.OnAccountsUpdateListener() {
                    @Override
                    public void onAccountsUpdated(final Account[] accounts) {
                        boolean bbmContactAccountExists = false;
                        if (accounts != null && accounts.length > 0) {
                            for (int i = 0; i < accounts.length; i++) {
                                UiLogger.logDebug("ContactsSyncManager: onAccountsUpdated: account[" + i + "]=" + accounts[i]);
                                if ("com.welbetia.contacts".equals(accounts[i].type)) {
                                    bbmContactAccountExists = true;
                                }
                            }
                        } else {
                            bbmContactAccountExists = false;
                        }
                        UiLogger.logDebug("ContactsSyncManager: onAccountsUpdated: after remove, found=" + bbmContactAccountExists);
                        // The listener unregisters itself first, so later account changes,
                        // including the one caused by creating the account again, do not reach it.
                        // hasAccount then asks the account manager directly before going on.
                        if (!bbmContactAccountExists) {
                            accountManager.removeOnAccountsUpdatedListener(this);
                            if (hasAccount(accountManager)) {
                                UiLogger.logWarning("ContactsSyncManager: onAccountsUpdated: failed to fully remove account, can not continue init");
                            } else {
                                UiLogger.logDebug("ContactsSyncManager: onAccountsUpdated: account is gone, will continue init");
                                // With both flags set, init() refuses to start another attempt
                                // while this one continues. The ensureAccount call below now takes
                                // the create branch because no account of this type is left.
                                // resyncTask sets mInitDone back to false when it starts the sync.
                                mInitDone = true;
                                mInitStarted = true;
                                ensureAccount();
                            }
                        }
                    }
                }, null, true);

                // Removal is requested only after the listener is registered, so the change it
                // causes cannot be missed. removeLegacyData then also looks for an account of this
                // type with the legacy name.
                removeBbmAccount(accountManager);
                removeLegacyData(accountManager);
            } else if (bbmContactAccountExists) {
                // The account created earlier by this code is reused. Existing raw contacts stay,
                // and the initial sync updates them in place instead of inserting everything
                // again.
                removeLegacyData(accountManager);
                resyncTask.start();
            } else {
                final String accountName = getAccountName();
                // Waits for an account that matches both this type and the name from
                // getAccountName(). Like the removal listener, it is called once right away,
                // before the account exists, and that first call does nothing.
                accountManager.addOnAccountsUpdatedListener(new OnAccountsUpdateListener() {
                    @Override
                    public void onAccountsUpdated(final Account[] accounts) {
                        boolean bbmUserAccountExists = false;

                        if (accounts != null && accounts.length > 0) {
                            for (int i = 0; i < accounts.length; i++) {
                                UiLogger.logDebug("ContactsSyncManager: onAccountsUpdated: account[" + i + "]=" + accounts[i]);
                                // Unlike the removal listener, this check also matches the account
                                // name, so an account of the same type with another name does not
                                // start the sync.
                                if ("com.welbetia.contacts".equals(accounts[i].type) && accountName.equals(accounts[i].name)) {
                                    bbmUserAccountExists = true;
                                }
                            }
                        } else {
                            bbmUserAccountExists = false;
                        }
                        UiLogger.logDebug("ContactsSyncManager: onAccountsUpdated: after add, found=" + bbmUserAccountExists);

                        if (bbmUserAccountExists) {
                            resyncTask.start();
                            // Removing the listener is posted to the main looper instead of being
                            // done inside the callback, so it runs after this callback has
                            // returned.
                            new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> accountManager.removeOnAccountsUpdatedListener(this));
                        }
                    }
                }, null, true);
                // The account name is read again for the account itself; it is the same resource
                // value the listener above captured.
                final String accountNameToCreate = getAccountName();
                UiLogger.logDebug("ContactsSyncManager: about to create for accountName=" + accountNameToCreate + " ACCOUNT_TYPE=com.welbetia.contacts");
                // The account is added with no password and no user data. The preference is
                // recorded only when the add reports success, and that preference is what later
                // lets ensureAccount reuse an existing account instead of recreating it.
                boolean added = accountManager.addAccountExplicitly(new Account(accountNameToCreate, "com.welbetia.contacts"), null, null);
                UiLogger.logDebug("ContactsSyncManager: createAccount: accountName=" + accountNameToCreate + " added=" + added);
                if (added) {
                    final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                    editor.putBoolean("contacts_device_account_created", true);
                    editor.apply();
                }
            }
        } catch (SecurityException securityException) {
            // The exception is logged and not rethrown, so init() returns normally to its caller.
            UiLogger.logError("ContactsSyncManager: Failed to init ContactsSyncManager.");
        }
    }

    /**
     * Called only when an account of this type already exists. It removes the account of this type
     * that has the legacy name, if there is one. It then deletes every raw contact that has a data
     * row of the legacy group mimetype; the cursor is closed in finally either way.
     */
    private void removeLegacyData(final AccountManager accountManager) {
        // Remove old groups and accounts from beta builds.
        Account oldAccount = null;
        final Account[] accounts = accountManager.getAccountsByType("com.welbetia.contacts");
        if (accounts != null && accounts.length > 0) {
            // Figure out which old account needs to be deleted
            for (int i = 0; i < accounts.length; i++) {
                // The legacy account is recognised by its fixed name within this type; only the
                // first match is removed.
                if ("com.welbetia.contacts".equals(accounts[i].type) && "BBM Contacts".equals(accounts[i].name)) {
                    oldAccount = accounts[i];
                    break;
                }
            }
            if (oldAccount != null) {
                UiLogger.logInfo("ContactsSyncManager: Removing Old BBM Contacts account=" + oldAccount);
                removeAccount(accountManager, oldAccount);
            } else {
                UiLogger.logInfo("ContactsSyncManager: Old BBM Contacts account not found");
            }
        }

        Cursor rawContactIdCursor = null;
        try {
            // delete any of the old group contacts
            String where = ContactsContract.Data.MIMETYPE + "=?";
            String[] whereArgs = { "vnd.android.cursor.item/com.welbetia.contact.group" };
            rawContactIdCursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, RAW_CONTACT_ID_PROJECTION, where, whereArgs, null);
            if (rawContactIdCursor != null && rawContactIdCursor.getCount() > 0) {
                UiLogger.logInfo("ContactsSyncManager: About to delete " + rawContactIdCursor.getCount() + " group entries from old beta build using vnd.android.cursor.item/com.welbetia.contact.group");
                int deletedCount = 0;
                // Each row's raw contact is deleted through deleteRawContact, which removes the
                // whole raw contact and not only this data row. An exception from any delete jumps
                // to the catch and leaves the remaining rows for a later call.
                while (rawContactIdCursor.moveToNext()) {
                    int index = rawContactIdCursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID);
                    long rawContactId = rawContactIdCursor.getLong(index);
                    deleteRawContact(rawContactId);
                    deletedCount++;
                }
                if (deletedCount == rawContactIdCursor.getCount()) {
                    UiLogger.logDebug("ContactsSyncManager: Deleted all " + deletedCount + " rows for old mimetype=vnd.android.cursor.item/com.welbetia.contact.group");
                } else {
                    UiLogger.logDebug("ContactsSyncManager: Failed to delete all " + rawContactIdCursor.getCount() + " old group contract entries for vnd.android.cursor.item/com.welbetia.contact.group deletedCount=" + deletedCount);
                }
            } else {
                UiLogger.logDebug("ContactsSyncManager: didn't find any old group contract entries to remove");
            }
        } catch (final Exception exception) {
            UiLogger.logWarning(exception, "ContactsSyncManager: Failed to delete old group entries");
        } finally {
            StreamUtils.closeQuietly(rawContactIdCursor);
        }
    }

    /**
     * Disable the feature so any async tasks stop in their tracks. Call {@link #enable()} to re-enable.
     */
    protected final void disable() {
        // Setting mDisabled first makes handleMessage drop incoming messages and init() refuse to
        // run. clearData then cancels tasks and unregisters the listener. Device rows that were
        // already written stay in place.
        if (mDisabled) {
            UiLogger.logDebug("ContactsSyncManager: Already disabled");
        } else {
            UiLogger.logInfo("ContactsSyncManager: disabling Device contacts sync feature, mInitStarted=" + mInitStarted + " mInitDone=" + mInitDone + " mDisabled=" + mDisabled + " THREAD_POOL_EXECUTOR=" + THREAD_POOL_EXECUTOR);
            mDisabled = true;
            clearData();
            UiLogger.logInfo("ContactsSyncManager: Device contacts sync feature disabled.");
        }
    }

    /**
     * Cancel any running or queued tasks, clear the users and groups maps and stop listening for messages.
     */
    final void clearData() {
        // The current init task is taken and the field cleared under lock, then cancelled outside
        // the lock. cancel(false) does not interrupt, so a running task stops only at its next
        // isCancelled() check between users, groups or replayed messages.
        AsyncTask toCancel;
        synchronized (lock) {
            toCancel = mInitWithUsersAndGroups;
            mInitWithUsersAndGroups = null;
        }
        if (toCancel != null && !toCancel.isCancelled()) {
            UiLogger.logInfo("ContactsSyncManager: Cancelling task: " + toCancel);
            toCancel.cancel(false);
        }
        synchronized (lock) {
            // Messages stored during init are dropped; a new init reads the full lists again
            // instead.
            mMessagesToProcess.clear();
        }
        int cancelCount = 0;
        int cancelFailedCount = 0;
        // Tasks still waiting in the executor queue are AsyncTask futures. Each is cancelled, and
        // purge() then removes the cancelled entries so they never run. The task that is executing
        // right now is not touched here. cancelFailedCount counts futures that were already done
        // or cancelled.
        for (final Runnable runnable : THREAD_POOL_EXECUTOR.getQueue()) {
            if (runnable instanceof Future<?>) {
                if (((Future<?>) runnable).cancel(false)) {
                    cancelCount++;
                } else {
                    cancelFailedCount++;
                }
            }
        }
        THREAD_POOL_EXECUTOR.purge();
        // The maps are emptied, the avatar directory loader is reset and the listener leaves both
        // protocols. Nothing new is scheduled until resyncTask registers the listener again.
        mUserMap.clear();
        mGroupMap.clear();
        avatarBaseDirectoryPref.reset();
        Alaska.getMainModel().protocol.listeners.remove(messageListener);
        Alaska.getBbidModel().protocol.listeners.remove(messageListener);
        UiLogger.logInfo("ContactsSyncManager: Data cleared. cancelledCount=" + cancelCount + " cancelFailedCount=" + cancelFailedCount + " THREAD_POOL_EXECUTOR=" + THREAD_POOL_EXECUTOR);
    }

    /**
     * (Re-)enable Device contacts sync and run init again.
     */
    protected final void enable() {
        // Acts when the feature is disabled or init has not finished. It resets all three flags
        // under lock so that init() passes its guards. An enabled feature whose init is done is
        // left alone. Example: mDisabled=false, mInitStarted=true and mInitDone=false still runs
        // init() again.
        if (mDisabled || !mInitDone) {
            UiLogger.logInfo("ContactsSyncManager: enabling Device contacts sync feature, mInitStarted=" + mInitStarted + " mInitDone=" + mInitDone + " mDisabled=" + mDisabled + " THREAD_POOL_EXECUTOR=" + THREAD_POOL_EXECUTOR);
            // Clear out some state
            synchronized (lock) {
                mDisabled = false;
                mInitStarted = false;
                mInitDone = false;
            }
            // Now go through the init routine again as if this was the first time.
            init();
            UiLogger.logInfo("ContactsSyncManager: Device contacts sync feature enabled");
        } else {
            UiLogger.logDebug("ContactsSyncManager: Device contacts sync already enabled");
        }
    }

    // -------------------------------
    // UI thread methods
    // -------------------------------

    private String getAccountName() {
        // Account creation, account lookup and raw contact inserts all take the name from this
        // same string resource.
        return context.getString(R.string.bbm_account_contacts_user_name);
    }

    private void removeBbmAccount(final android.accounts.AccountManager accountManager) {
        // Builds an Account from the name and type only. The account manager matches accounts by
        // those two values, so this targets the existing account.
        removeAccount(accountManager, new Account(getAccountName(), "com.welbetia.contacts"));
    }

    private static void removeAccount(final android.accounts.AccountManager accountManager, final Account account) {
        UiLogger.logDebug("ContactsSyncManager: about to remove for account=" + account);
        // From API 22, removeAccountExplicitly is used. Before that, removeAccount is called with
        // no callback and no handler, so its result is not checked here and completion is seen
        // only through an accounts-updated listener.
        if (UiUtils.isLollipopMr1OrLater()) {
            accountManager.removeAccountExplicitly(account);
            UiLogger.logDebug("ContactsSyncManager: removeAccount: just called removeAccountExplicitly for account=" + account);
        } else {
            accountManager.removeAccount(account, null, null);
            UiLogger.logDebug("ContactsSyncManager: removeAccount: just called removeAccount for account=" + account);
        }
    }

    /**
     * Handles a protocol message: "goAway" clears all state, list messages for users and groups are processed on the background executor.
     */
    static void handleMessage(final ContactsSyncManager contactsSyncManager, final ServiceMessage message) {
        // Runs on the thread that delivers protocol events. It also runs on the executor thread
        // when the init task replays stored messages. Messages are dropped, not stored, before
        // mInitStarted is set and while disabled. Any exception, including a JSONException from a
        // malformed payload, is only logged.
        UiLogger.logDebug("ContactsSyncManager: message=%s", message);
        if (!contactsSyncManager.mInitStarted) {
            UiLogger.logDebug("ContactsSyncManager: Ignoring message before init started");
        } else if (contactsSyncManager.mDisabled) {
            UiLogger.logDebug("ContactsSyncManager: Ignoring message when disabled after init done");
        } else {
            try {
                if (message == null) {
                    UiLogger.logDebug("ContactsSyncManager: ignoring null message");
                } else {
                    final JSONObject data = message.data;
                    final String messageType = message.messageType;
                    if ("goAway".equals(messageType)) {
                        UiLogger.logDebug("ContactsSyncManager: handleProtocolMessage: got goAway, message=%s data=%s messageType=%s", message, data, messageType);
                        // goAway clears both flags first, so messages arriving meanwhile are
                        // ignored. It then removes the account and clears tasks, maps and
                        // listeners. mDisabled is not set, so a later init() starts the whole
                        // process over.
                        contactsSyncManager.mInitDone = false;
                        contactsSyncManager.mInitStarted = false;
                        contactsSyncManager.removeBbmAccount(AccountManager.get(contactsSyncManager.context));
                        contactsSyncManager.clearData();
                    } else if (data != null && messageType != null) {
                        // Both keys must be present. A type other than user or group, or any other
                        // messageType, is dropped without a log line.
                        if (data.has("elements") && data.has("type")) {
                            final String type = data.getString("type");
                            final boolean isGroup = "group".equals(type);
                            final boolean isUser = "user".equals(type);
                            if ((isGroup || isUser) && ("listAdd".equals(messageType) || "listChange".equals(messageType) || "listRemove".equals(messageType))) {
                                final JSONArray elements = data.getJSONArray("elements");
                                UiLogger.logDebug("ContactsSyncManager: elements=%s", elements);
                                if (elements == null) {
                                    UiLogger.logDebug("ContactsSyncManager: null elements in message=" + message);
                                } else {
                                    // Each accepted message is applied by a ProcessMessageTask on
                                    // THREAD_POOL_EXECUTOR. Deltas therefore run after any init
                                    // task already queued, and in arrival order. If the executor's
                                    // queue of 2500 is full, the rejection is caught below and
                                    // only logged.
                                    new ProcessMessageTask(contactsSyncManager, message, elements, messageType, isGroup, isUser).executeOnExecutor(THREAD_POOL_EXECUTOR);
                                }
                            }
                        } else {
                            UiLogger.logDebug("ContactsSyncManager: No elements or type in data for message=%s", message);
                        }
                    } else {
                        UiLogger.logDebug("ContactsSyncManager: ignoring message=%s data=%s messageType=%s", message, data, messageType);
                    }
                }
            } catch (final Exception exception) {
                UiLogger.logWarning(exception, "ContactsSyncManager: Failed to handle message=" + message);
            }
        }
    }

    /**
     * Check for device contact rows of the given type whose uri is not in the map and delete them.
     *
     * @param bbmContactType
     *            1 for users, 2 for groups
     * @param uriMap
     *            the local truth, keyed by uri
     */
    static void cleanupStaleContacts(final ContactsSyncManager contactsSyncManager, final int bbmContactType, final Map<String, ?> uriMap) {
        // The map is checked only by key. Rows are deleted one by one while the cursor is open,
        // and a row with a null uri or a negative ID is only logged. An empty map deletes every
        // row of that kind. Example: the map holds uri A and the type-1 rows carry A and B, so
        // only B's raw contact is deleted.
        Cursor dataRowCursor = null;

        try {
            // search for existing bbm contact rows
            dataRowCursor = contactsSyncManager.context.getContentResolver().query(
                    ContactsContract.Data.CONTENT_URI,
                    RAW_CONTACT_ID_DATA1_PROJECTION,
                    ContactsContract.Data.MIMETYPE + "=? AND " + ContactsContract.Data.DATA2 + "=?",
                    new String[] { "vnd.android.cursor.item/com.welbetia.contact.user", String.valueOf(bbmContactType) },
                    null);
            if (dataRowCursor != null) {
                UiLogger.logDebug("ContactsSyncManager: about to check " + dataRowCursor.getCount() + " DB rows for stale contacts not in map with " + uriMap.size() + " entries bbmContactType=" + bbmContactType + " mimeType=vnd.android.cursor.item/com.welbetia.contact.user");
                int totalCount = 0;
                int staleCount = 0;
                while (dataRowCursor.moveToNext()) {
                    totalCount++;
                    int index = dataRowCursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID);
                    long rawContactId = dataRowCursor.getLong(index);
                    final String uri = dataRowCursor.getString(dataRowCursor.getColumnIndex(ContactsContract.Data.DATA1));
                    if (uri != null && rawContactId >= 0) {
                        if (!uriMap.containsKey(uri)) {
                            staleCount++;
                            UiLogger.logDebug("ContactsSyncManager: removing device contact entry for ID=" + rawContactId + " uri=" + uri + " bbmContactType=" + bbmContactType);
                            contactsSyncManager.deleteRawContact(rawContactId);
                        } else {
                            UiLogger.logDebug("ContactsSyncManager: Skipping row " + totalCount + " found in map uri=" + uri + " ID=" + rawContactId + " bbmContactType=" + bbmContactType);
                        }
                    } else {
                        UiLogger.logWarning("ContactsSyncManager: Invalid row found with uri=" + uri + " contactID=" + rawContactId + " bbmContactType=" + bbmContactType);
                    }
                }
                UiLogger.logDebug("ContactsSyncManager: totalCount=" + totalCount + " staleCount=" + staleCount + " bbmContactType=" + bbmContactType);
            } else {
                UiLogger.logWarning("ContactsSyncManager: null cursor searching for stale contacts bbmContactType=" + bbmContactType);
            }
        } catch (final Exception exception) {
            UiLogger.logWarning(exception, "ContactsSyncManager: failed to cleanup state contacts bbmContactType=" + bbmContactType);
        } finally {
            StreamUtils.closeQuietly(dataRowCursor);
        }
    }

    /** @return true if an account of this type is found */
    static boolean hasAccount(final AccountManager accountManager) {
        // Counts accounts of this type regardless of name, so an account with the legacy name also
        // makes this true.
        final int accountCount = accountManager.getAccountsByType("com.welbetia.contacts").length;
        UiLogger.logDebug("ContactsSyncManager: hasAccount: accountCount=" + accountCount);
        return accountCount > 0;
    }

    // -------------------------------
    // Background thread methods
    // -------------------------------
    /**
     * Copy the user fields found in the JSON values onto the user.
     */
    private static void applyUserJson(Contact2 user, JSONObject userValues) {
        // Fields missing from the JSON keep their current values through optString fallbacks.
        // avatarHash is the exception: it becomes null when the key is absent.
        user.displayName = userValues.optString("displayName", user.displayName);
        user.nickname = userValues.optString("nickname", user.nickname);
        user.vanityPin = userValues.optString("vanityPin", user.vanityPin);
        user.emailAddress = userValues.optString("emailAddress", user.emailAddress);

        // we can have an empty list of pins
        if (userValues.has("pins")) {
            // The pins list is replaced only when the value is a non-empty array. An empty array,
            // or a value that is not an array, leaves the old pins in place.
            JSONArray pinValues = userValues.optJSONArray("pins");
            if (pinValues != null && pinValues.length() > 0) {
                user.pins = new ArrayList<>(pinValues.length());
                for (int i = 0; i < pinValues.length(); i++) {
                    user.pins.add(pinValues.optString(i));
                }
            }
        }

        user.avatarHash = userValues.optString("avatarHash", null);
        // regId may arrive as text or as a number and is parsed as a long. A missing key parses
        // the current regId again, and a value that is not a long is logged while the old regId
        // stays. Example: "regId":"123" sets 123, and "regId":"x" keeps the previous value.
        final String regIdString = userValues.optString("regId", Long.toString(user.regId));
        try {
            long regId = Long.parseLong(regIdString);
            user.regId = regIdString.isEmpty() ? user.regId : regId;
        } catch (NumberFormatException e) {
            UiLogger.logError("ContactsSyncManager: Unable to parse regId=" + regIdString);
        }
    }

    /**
     * Apply the elements of a list message to the users or groups map and the device contacts. While init is not done the message is queued instead.
     *
     * @param message
     *            the message the elements came from
     * @param elements
     *            the user or group values
     * @param messageType
     *            the type of message listAdd, listChange, listRemove
     * @param isUser
     *            true for user elements, false for group elements
     */
    static void processMessageElements(final ContactsSyncManager contactsSyncManager, final ServiceMessage message, final JSONArray elements, final String messageType, final boolean isUser) {
        // Runs on the executor thread. mInitDone is checked per element under lock. If init is not
        // done, the whole message is stored and the method returns; the init task replays it
        // through handleMessage once it sets mInitDone. Elements that are not objects, or whose
        // uri is empty, are skipped. A missing uri throws JSONException, which ends the whole
        // message in the catch.
        try {
            for (int i = 0; i < elements.length(); i++) {
                final Object element = elements.get(i);
                UiLogger.logDebug("ContactsSyncManager: obj[%s]=%s", i, element);
                if (element instanceof JSONObject) {
                    final JSONObject values = (JSONObject) element;
                    String uri = values.getString("uri");
                    if (uri != null && uri.length() > 0) {
                        synchronized (contactsSyncManager.lock) {
                            if (!contactsSyncManager.mInitDone) {
                                // processed once init is done
                                contactsSyncManager.mMessagesToProcess.add(message);
                                return;
                            }
                        }

                        if (isUser) {
                            // skip processing self
                            final String myUri = Alaska.getMainModel().localUri();
                            // The local user's own uri is skipped, so the account owner never
                            // becomes a device contact even when listed.
                            boolean isMe = myUri != null && myUri.equals(uri);
                            if (!isMe) {
                                Contact2 user = contactsSyncManager.mUserMap.get(uri);
                                boolean syncUserAfterProcessingMessage = false;
                                UiLogger.logDebug("ContactsSyncManager: messageType=" + messageType + " uri=" + uri + " userValues=" + values + " user=" + user);
                                // A user not yet in the map is added only when the element has
                                // isContact true and the message is an add or a change. A remove,
                                // or a change for a non-contact, is ignored. Because the map holds
                                // only contacts, such an ignored message leaves the device
                                // untouched.
                                if (user == null) {
                                    if (values.optBoolean("isContact", false) && ("listAdd".equals(messageType) || "listChange".equals(messageType))) {
                                        if ("listChange".equals(messageType) && !values.has("displayName")) {
                                            // Without name data the uri would be used as name, so copy the user from the model if it exists.
                                            Contact2 modelUser = Alaska.getMainModel().getContact(uri);
                                            if (modelUser != null) {
                                                UiLogger.logDebug("ContactsSyncManager: Copying data from model for uri=" + uri);
                                                user = new Contact2(modelUser);
                                            } else {
                                                // We dont have the data we need from the model...so we use what they sent us for a change even if its missing nickname, etc.
                                                UiLogger.logInfo("ContactsSyncManager: have listChange for uri=" + uri + " missing data in json and data in model");
                                                // Apart from the uri, the new Contact2 keeps
                                                // whatever the no-argument constructor set for every
                                                // field the JSON lacks.
                                                user = new Contact2(); // do not use a copy of the incomplete contact
                                                user.uri = uri;
                                                applyUserJson(user, values);
                                            }
                                        } else {
                                            user = new Contact2(); // do not use a copy of the incomplete contact
                                            user.uri = uri;
                                            applyUserJson(user, values);
                                        }
                                        // From now on the map holds this user, so the next message
                                        // for the uri takes the existing-user path below.
                                        contactsSyncManager.mUserMap.put(uri, user);
                                        syncUserAfterProcessingMessage = true;
                                    } else {
                                        UiLogger.logDebug("ContactsSyncManager: Ignoring messageType=" + messageType + " uri=" + uri + " userValues=" + values + " user=" + user);
                                    }
                                } else {
                                    // For a known user, only changes and removes act. The avatar
                                    // check runs before applyUserJson, so it compares the stored
                                    // hash with the incoming one. Old "h1" compared with "h2" or
                                    // with "" counts as a change; a message without an avatarHash
                                    // key does not.
                                    if ("listChange".equals(messageType)) {
                                        // is the avatar changing
                                        String incomingAvatarHash = values.optString("avatarHash", null);
                                        boolean hasIncomingAvatar = incomingAvatarHash != null && incomingAvatarHash.length() > 0;
                                        boolean hasAvatar = user.avatarHash != null && user.avatarHash.length() > 0;
                                        if (incomingAvatarHash != null && (hasIncomingAvatar != hasAvatar || (hasAvatar && !incomingAvatarHash.equals(user.avatarHash)))) {
                                            UiLogger.logDebug("ContactsSyncManager: avatarHash changed from " + user.avatarHash + " for messageType=" + messageType + " currentAvatarHash=" + incomingAvatarHash);
                                            user.avatarHash = incomingAvatarHash;
                                            syncUserAfterProcessingMessage = true;
                                        }
                                        // nickname change will change the initials on displayName
                                        // displayName change will change the default nickname
                                        final String oldDisplayName = MessageFormatter.rawDisplayName(user);

                                        applyUserJson(user, values);
                                        // Other changed fields, such as pins or regId, update the
                                        // object in the map but do not trigger syncUser on their
                                        // own.
                                        final String newDisplayName = MessageFormatter.rawDisplayName(user);
                                        if (newDisplayName != null && !newDisplayName.equals(oldDisplayName)) {
                                            UiLogger.logDebug("ContactsSyncManager: displayName changed from " + oldDisplayName + " for messageType=" + messageType + " newDisplayName=" + newDisplayName);
                                            syncUserAfterProcessingMessage = true;
                                        }
                                    } else if ("listRemove".equals(messageType)) {
                                        // The rows are deleted and the user leaves mUserMap, so a
                                        // later message for the uri passes the isContact check
                                        // above again.
                                        contactsSyncManager.deleteUserRows(user);
                                        contactsSyncManager.mUserMap.remove(uri);
                                    } else {
                                        UiLogger.logDebug("ContactsSyncManager: Ignoring message for existing user with messageType=" + messageType + " userValues=" + values);
                                    }
                                }

                                // syncUser then compares the name, avatar, name copy and regId
                                // with the stored rows and writes each one that differs.
                                if (syncUserAfterProcessingMessage) {
                                    contactsSyncManager.syncUser(user);
                                }
                            }
                        } else {
                            // Groups follow the same pattern without the contact and self checks.
                            // Only a listAdd that carries a name creates a map entry; a listChange
                            // for an unknown group is ignored.
                            Group group = contactsSyncManager.mGroupMap.get(uri);
                            boolean syncGroupAfterProcessingMessage = false;
                            UiLogger.logDebug("ContactsSyncManager: messageType=" + messageType + " uri=" + uri + " groupValues=" + values + " group=" + group);
                            if (group == null) {
                                if ("listAdd".equals(messageType)) {
                                    String name = values.optString("name", null);
                                    // groups without a name make no sense
                                    if (name != null) {
                                        group = new Group();
                                        group.uri = uri;
                                        group.name = name;
                                        // A missing icon becomes 0 when a group is added.
                                        // listChange below uses -1 as its missing marker instead,
                                        // so a message without icon leaves the stored value.
                                        group.icon = values.optLong("icon", 0);
                                        group.customIcon = values.optString("customIcon", null);
                                        contactsSyncManager.mGroupMap.put(uri, group);
                                        syncGroupAfterProcessingMessage = true;
                                    } else {
                                        UiLogger.logDebug("ContactsSyncManager: Ignoring group with null name for messageType=" + messageType + " groupValues=" + values);
                                    }
                                }
                            } else {
                                // UPDATE fields if any fields changed
                                if ("listChange".equals(messageType)) {
                                    // Each field is applied only when present and different.
                                    // Example: stored icon 3 with incoming 0 changes to 0, while a
                                    // message without an icon key keeps 3.
                                    String name = values.optString("name", null);
                                    if (name != null && !name.equals(group.name)) {
                                        UiLogger.logDebug("ContactsSyncManager: name changed from " + group.name + " for messageType=" + messageType + " to=" + name);
                                        group.name = name;
                                        syncGroupAfterProcessingMessage = true;
                                    }
                                    String customIcon = values.optString("customIcon", null);
                                    if (customIcon != null && !customIcon.equals(group.customIcon)) {
                                        UiLogger.logDebug("ContactsSyncManager: customIcon changed from " + group.customIcon + " for messageType=" + messageType + " groupValues=" + values);
                                        group.customIcon = customIcon;
                                        syncGroupAfterProcessingMessage = true;
                                    }
                                    final long icon = values.optLong("icon", -1);
                                    if (icon >= 0 && icon != group.icon) {
                                        UiLogger.logDebug("ContactsSyncManager: icon changed from " + group.icon + " for messageType=" + messageType + " groupValues=" + values);
                                        group.icon = icon;
                                        syncGroupAfterProcessingMessage = true;
                                    }
                                } else if ("listRemove".equals(messageType)) {
                                    // deleteGroupRows removes every raw contact whose custom row
                                    // carries this group's uri.
                                    contactsSyncManager.deleteGroupRows(group);
                                } else {
                                    UiLogger.logDebug("ContactsSyncManager: Ignoring message for existing group with messageType=" + messageType + " groupValues=" + values);
                                }
                            }

                            if (syncGroupAfterProcessingMessage) {
                                contactsSyncManager.syncGroup(group);
                            }
                        }
                    }
                }
            }
        } catch (final Exception exception) {
            UiLogger.logWarning(exception, "ContactsSyncManager: Failed to handle message=" + message);
        }
    }

    /**
     * Start the background task that syncs the users and groups lists into the device contacts, cancelling any previous one.
     *
     * @param usersList
     * @param groupsList
     * @see #syncUser(Contact2)
     * @see #syncGroup(Group)
     */
    static void startInitWithUsersAndGroups(final ContactsSyncManager contactsSyncManager, final List<? extends Contact2> usersList, final List<? extends Group> groupsList) {
        // The new task is recorded as current before the old one is cancelled. The old task's
        // finally block therefore sees a mismatch and leaves the field alone. The executor has one
        // thread, so the new task starts only after any running one has returned. A previous task
        // that is already cancelled is not cancelled again.
        final AsyncTask initWithUsersAndGroups = new InitWithUsersAndGroupsTask(contactsSyncManager, usersList, groupsList);
        AsyncTask previousTask = null;
        synchronized (contactsSyncManager.lock) {
            if (contactsSyncManager.mInitWithUsersAndGroups != null) {
                UiLogger.logWarning("ContactsSyncManager: initWithUsersAndGroups called with previous mInitWithUsersAndGroups=" + contactsSyncManager.mInitWithUsersAndGroups + " cancelled=" + contactsSyncManager.mInitWithUsersAndGroups.isCancelled());
                if (!contactsSyncManager.mInitWithUsersAndGroups.isCancelled()) {
                    previousTask = contactsSyncManager.mInitWithUsersAndGroups;
                }
            }
            contactsSyncManager.mInitWithUsersAndGroups = initWithUsersAndGroups;
        }
        if (previousTask != null) {
            previousTask.cancel(false);
        }
        UiLogger.logDebug("ContactsSyncManager: About to continue init in background thread...");
        initWithUsersAndGroups.executeOnExecutor(THREAD_POOL_EXECUTOR);
    }

    /**
     * Delete the raw contacts of a group.
     *
     * @param group
     * @return number of raw contacts deleted
     */
    private int deleteGroupRows(final Group group) {
        // Returns the number of raw contacts deleted, one per matching custom row. syncGroup
        // treats zero as failure and then skips its insert. Groups are found by the shared custom
        // mimetype plus the uri, the same query syncGroup uses. On an exception the count reached
        // so far is returned.
        Cursor dataRowCursor = null;
        int deletedCount = 0;
        try {
            dataRowCursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, RAW_CONTACT_ID_PROJECTION, ContactsContract.Data.MIMETYPE + "=? and " + ContactsContract.Data.DATA1 + "=?", new String[] {
                    "vnd.android.cursor.item/com.welbetia.contact.user", group.uri }, null);
            if (dataRowCursor != null) {
                while (dataRowCursor.moveToNext()) {
                    int index = dataRowCursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID);
                    long rawContactId = dataRowCursor.getLong(index);
                    deleteRawContact(rawContactId);
                    deletedCount++;
                }
                if (deletedCount > 0) {
                    UiLogger.logDebug("ContactsSyncManager: Deleted " + deletedCount + " rows for group.uri=" + group.uri);
                } else {
                    UiLogger.logWarning("ContactsSyncManager: Failed to delete due to empty cursor group=" + group + " uri=" + group.uri);
                }
            } else {
                UiLogger.logWarning("ContactsSyncManager: Failed to delete due to null cursor group=" + group + " uri=" + group.uri);
            }
        } catch (Exception e) {
            UiLogger.logWarning(e, "ContactsSyncManager: Failed to delete group=" + group + " uri=" + group.uri);
        } finally {
            StreamUtils.closeQuietly(dataRowCursor);
        }
        return deletedCount;
    }

    /**
     * Runs the same query as deleteGroupRows but reports only whether anything was deleted.
     * syncUser refuses to insert a new entry when this is false, and a listRemove ignores the
     * result.
     */
    private boolean deleteUserRows(final Contact2 user) {
        Cursor dataRowCursor = null;
        int deletedCount = 0;
        try {
            dataRowCursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, RAW_CONTACT_ID_PROJECTION, ContactsContract.Data.MIMETYPE + "=? and " + ContactsContract.Data.DATA1 + "=?", new String[] {
                    "vnd.android.cursor.item/com.welbetia.contact.user", user.uri }, null);
            if (dataRowCursor != null) {
                while (dataRowCursor.moveToNext()) {
                    int index = dataRowCursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID);
                    long rawContactId = dataRowCursor.getLong(index);
                    deleteRawContact(rawContactId);
                    deletedCount++;
                }
                if (deletedCount > 0) {
                    UiLogger.logDebug("ContactsSyncManager: Deleted " + deletedCount + " rows for uri=" + user.uri);
                } else {
                    UiLogger.logWarning("ContactsSyncManager: Failed to delete due to empty cursor user=" + user + " uri=" + user.uri);
                }
            } else {
                UiLogger.logWarning("ContactsSyncManager: Failed to delete due to null cursor user=" + user + " uri=" + user.uri);
            }
        } catch (Exception e) {
            UiLogger.logWarning(e, "ContactsSyncManager: Failed to delete user=" + user + " uri=" + user.uri);
        } finally {
            StreamUtils.closeQuietly(dataRowCursor);
        }
        return deletedCount > 0;
    }

    private void deleteRawContact(long rawContactId) {
        // Negative IDs are refused. The CALLER_IS_SYNCADAPTER parameter makes the provider remove
        // the raw contact and its data rows outright, rather than marking it deleted for a later
        // sync.
        if (rawContactId >= 0) {
            Uri toDeleteUri = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawContactId).buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
            UiLogger.logDebug("ContactsSyncManager: about to delete contactID=" + rawContactId + " toDeleteUri=" + toDeleteUri);
            int rowsDeleted = context.getContentResolver().delete(toDeleteUri, null, null);
            UiLogger.logDebug("ContactsSyncManager: rowsDeleted=" + rowsDeleted + " for contactID=" + rawContactId + " toDeleteUri=" + toDeleteUri);
        } else {
            UiLogger.logWarning("ContactsSyncManager: Invalid contactID=" + rawContactId + " to delete contact");
        }
    }

    /**
     * Use this to create or add to the operation and then check for null before adding to ArrayList<ContentProviderOperation>.
     *
     * @param updateOperation
     *            builder passed in
     * @param dataCursor
     *            cursor should already be at location to read from
     * @param contactID
     *            raw contact ID of the row to update
     * @param columnName
     * @param currentValue
     * @return updateOperation passed in or new operation if there is a change, null if no mimetype is found for a new operation
     */
    private static ContentProviderOperation.Builder buildStringUpdate(ContentProviderOperation.Builder updateOperation, final Cursor dataCursor, final long contactID, final String columnName, final String currentValue) {
        // Returns the builder unchanged when the column already equals currentValue;
        // TextUtils.equals also treats two nulls as equal. On a difference it creates an update,
        // selected by raw contact ID and this row's mimetype, unless a builder was passed in.
        // Callers chain calls only for columns of the same row. A null result means either no
        // change with no builder passed in, or a missing mimetype. Example: "Ann" to "Anne" on a
        // name row sets data1 to "Anne" and clears the middle and family names.
        String oldValue = getStringColumn(dataCursor, columnName);
        if (!TextUtils.equals(oldValue, currentValue)) {
            String mimeType = getStringColumn(dataCursor, ContactsContract.Data.MIMETYPE);
            UiLogger.logDebug("ContactsSyncManager: changed from " + oldValue + " to " + currentValue + " for columnName=" + columnName + " mimeType=" + mimeType + " will update in contacts DB");
            if (updateOperation == null) {
                if (TextUtils.isEmpty(mimeType)) {
                    // this should never happen unless query was incorrect
                    UiLogger.logWarning("ContactsSyncManager: Failed to find mimetype for contactID=" + contactID + " cursor=" + dataCursor + " to updated columnName=" + columnName);
                    updateOperation = null;
                    return updateOperation;
                }
                updateOperation = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI).withSelection(ContactsContract.Data.RAW_CONTACT_ID + "=? and " + ContactsContract.Data.MIMETYPE + "=?", new String[] {
                        Long.toString(contactID), mimeType });
            }
            // some pieces of data have some special casing:
            if (ContactsContract.Data.DATA1 == columnName) {
                // The reference comparison above holds because callers pass the Data.DATA1
                // constant itself. Of those calls, only the name row has the StructuredName
                // mimetype.
                if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    // a new display name also clears middle and last names
                    UiLogger.logDebug("ContactsSyncManager: clearing middle and last names for oldValue=" + oldValue + " currentValue=" + currentValue);
                    updateOperation.withValue(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, null);
                    updateOperation.withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, null);
                }
            }
            updateOperation.withValue(columnName, currentValue);
        } else {
            UiLogger.logDebug("ContactsSyncManager: no change for " + columnName + "=" + oldValue);
        }

        return updateOperation;
    }

    private static ContentProviderOperation.Builder buildLongUpdate(ContentProviderOperation.Builder updateOperation, final Cursor dataCursor, final long contactID, final String columnName, final long currentValue) {
        // The stored value is read as a long even where it was written as text, as DATA5 is. The
        // mimetype is looked up only when a new builder has to be created. Example: stored "42"
        // with currentValue 42 counts as equal, so nothing is written.
        long oldValue = dataCursor.getLong(dataCursor.getColumnIndexOrThrow(columnName));
        if (oldValue != currentValue) {
            UiLogger.logDebug("ContactsSyncManager: changed from " + oldValue + " to " + currentValue + " for columnName=" + columnName + " will update in contacts DB");
            if (updateOperation == null) {
                String mimeType = getStringColumn(dataCursor, ContactsContract.Data.MIMETYPE);
                if (TextUtils.isEmpty(mimeType)) {
                    // this should never happen unless query was incorrect
                    UiLogger.logWarning("ContactsSyncManager: Failed to find mimetype for contactID=" + contactID + " cursor=" + dataCursor + " to updated columnName=" + columnName);
                    updateOperation = null;
                    return updateOperation;
                }
                updateOperation = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI).withSelection(ContactsContract.Data.RAW_CONTACT_ID + "=? and " + ContactsContract.Data.MIMETYPE + "=?", new String[] {
                        Long.toString(contactID), mimeType });
            }
            updateOperation.withValue(columnName, currentValue);
        } else {
            UiLogger.logDebug("ContactsSyncManager: no change for " + columnName + "=" + oldValue);
        }

        return updateOperation;
    }

    /**
     * Update device contacts for a single group, inserting it if no valid entry exists. Does database IO, so call it on a background thread only.
     *
     * @param group
     */
    void syncGroup(final Group group) {
        // The existing entry is reused only when all of these hold: exactly one custom row carries
        // the group uri, its raw contact ID is positive, that raw contact has a name row, and the
        // row's DATA1 and DATA2 match the group (type 2). More than one row, or a single row that
        // fails any check, means all rows for the uri are deleted and a new raw contact is
        // inserted. No row at all goes straight to insert. Exceptions are logged and both cursors
        // are closed in finally.
        Cursor dataRowCursor = null;
        Cursor commonDataRowCursor = null;
        try {
            final ContentResolver contentResolver = context.getContentResolver();
            boolean deleteBeforeAdding = false;
            dataRowCursor = contentResolver.query(ContactsContract.Data.CONTENT_URI, GROUP_PROJECTION, ContactsContract.Data.MIMETYPE + "=? and " + ContactsContract.Data.DATA1 + "=?", new String[] { "vnd.android.cursor.item/com.welbetia.contact.user", group.uri }, null);
            boolean foundExistingAndValid = false;
            if (dataRowCursor != null) {
                if (dataRowCursor.getCount() > 1) {
                    UiLogger.logWarning("ContactsSyncManager: Will delete possible duplicates for custom data row for group.uri=" + group.uri + " customDataRowCursor.getCount()=" + dataRowCursor.getCount());
                    deleteBeforeAdding = true;
                } else if (dataRowCursor.moveToFirst()) {
                    long contactID = dataRowCursor.getLong(dataRowCursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));
                    if (contactID > 0) {
                        commonDataRowCursor = contentResolver.query(ContactsContract.Data.CONTENT_URI, NAME_PROJECTION, ContactsContract.Data.RAW_CONTACT_ID + "=? and " + ContactsContract.Data.MIMETYPE + "=?", new String[] { String.valueOf(contactID), ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE }, null);
                        if (commonDataRowCursor != null) {
                            if (commonDataRowCursor.moveToFirst()) {
                                final String customUri = getStringColumn(dataRowCursor, ContactsContract.Data.DATA1);
                                if (!TextUtils.equals(customUri, group.uri)) {
                                    UiLogger.logWarning("ContactsSyncManager: query found wrong entry for uri=" + customUri + " group.uri=" + group.uri);
                                } else {
                                    final int bbmContactType = getIntColumn(dataRowCursor, ContactsContract.Data.DATA2);
                                    if (bbmContactType != 2) {
                                        UiLogger.logWarning("ContactsSyncManager: query found contactType=" + bbmContactType + " group.uri=" + group.uri);
                                    } else {
                                        long rawContactId = dataRowCursor.getLong(dataRowCursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));
                                        UiLogger.logDebug("ContactsSyncManager: about to compare for contactID=" + rawContactId + " group.uri=" + group.uri + " commonDataRowCursor.getCount=" + commonDataRowCursor.getCount());
                                        ArrayList<ContentProviderOperation> contentProviderOperations = new ArrayList<>();
                                        String displayName = group.name;
                                        // The name row is compared first and built on its own.
                                        // When the name changes, the group-chat action row is
                                        // rewritten too, because its label is formatted with the
                                        // display name.
                                        ContentProviderOperation.Builder updateOperation = buildStringUpdate(null, commonDataRowCursor, rawContactId, ContactsContract.Data.DATA1, displayName);
                                        if (updateOperation != null) {
                                            contentProviderOperations.add(updateOperation.build());
                                            addActionOperation(contentProviderOperations, ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI).withSelection(ContactsContract.Data.RAW_CONTACT_ID + "=? and " + ContactsContract.Data.MIMETYPE + "=?", new String[] { Long.toString(rawContactId), "vnd.android.cursor.item/com.welbetia.action.groupchat" }), "vnd.android.cursor.item/com.welbetia.action.groupchat", R.string.device_contacts_action_group_chat, displayName, group.uri);
                                            updateOperation = null;
                                        }

                                        // icon and custom icon changes also need the new photo
                                        updateOperation = buildStringUpdate(buildLongUpdate(updateOperation, dataRowCursor, rawContactId, ContactsContract.Data.DATA6, group.icon), dataRowCursor, rawContactId, ContactsContract.Data.DATA7, group.customIcon);
                                        // updateOperation was null before this, so any builder now
                                        // comes from a change of icon (DATA6) or custom icon
                                        // (DATA7). When loadGroupAvatar gives no bytes, that
                                        // builder is dropped. The icon columns then keep their old
                                        // values, so the next sync sees the same difference and
                                        // tries the photo again.
                                        if (updateOperation != null) {
                                            byte[] contactPhotoBytes = loadGroupAvatar(group);
                                            if (contactPhotoBytes != null) {
                                                contentProviderOperations.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI).withSelection(ContactsContract.Data.RAW_CONTACT_ID + "=? and " + ContactsContract.Data.MIMETYPE + "=?", new String[] {
                                                        Long.toString(rawContactId), ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE }).withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, contactPhotoBytes).build());
                                                UiLogger.logDebug("ContactsSyncManager: updating DB row for avatar group.uri=" + group.uri + " contactPhotoBytes=" + contactPhotoBytes);
                                            } else {
                                                UiLogger.logDebug("ContactsSyncManager: group avatar bytes not available yet, will not add operation to save icon=" + group.icon + " customIcon=" + group.customIcon + " for group.uri=" + group.uri);
                                                updateOperation = null;
                                            }
                                        }
                                        // The name copy in DATA4 joins whatever custom-row builder
                                        // is left, so icon and name changes go out as a single
                                        // update.
                                        updateOperation = buildStringUpdate(updateOperation, dataRowCursor, rawContactId, ContactsContract.Data.DATA4, displayName);
                                        if (updateOperation != null) {
                                            contentProviderOperations.add(updateOperation.build());
                                        }
                                        // All updates go in one applyBatch. When nothing differs
                                        // no provider call is made, yet the entry still counts as
                                        // valid.
                                        if (contentProviderOperations.size() > 0) {
                                            UiLogger.logDebug("ContactsSyncManager: about to apply " + contentProviderOperations.size() + " update operations");
                                            context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, contentProviderOperations);
                                        }
                                        foundExistingAndValid = true;
                                    }
                                }
                            } else {
                                UiLogger.logDebug("ContactsSyncManager: no rows in commonDataRowCursor for group.uri=" + group.uri);
                            }
                        } else {
                            UiLogger.logDebug("ContactsSyncManager: null commonDataRowCursor for group.uri=" + group.uri);
                        }
                    } else {
                        UiLogger.logDebug("ContactsSyncManager: invalid contactID=" + contactID + " for group=" + group.uri);
                        commonDataRowCursor = null;
                    }
                    if (!foundExistingAndValid) {
                        UiLogger.logWarning("ContactsSyncManager: Will delete custom data missing common data rows for group.uri=" + group.uri);
                        deleteBeforeAdding = true;
                    }
                } else {
                    UiLogger.logDebug("ContactsSyncManager: customDataRowCursor doesn't have any rows for group.uri=" + group.uri);
                }
            } else {
                UiLogger.logDebug("ContactsSyncManager: customDataRowCursor is null for group.uri=" + group.uri);
            }

            if (deleteBeforeAdding) {
                // If the delete removed nothing, the insert is skipped, so rows that cannot be
                // deleted are not joined by another copy. The next sync of this group tries again.
                if (deleteGroupRows(group) <= 0) {
                    UiLogger.logWarning("ContactsSyncManager: Failed to delete data will not insert new for group.uri=" + group.uri);
                    return;
                }
            }
            if (!foundExistingAndValid) {
                UiLogger.logDebug("ContactsSyncManager: will add entry for " + group);
                try {
                    ArrayList<ContentProviderOperation> insertOperations = new ArrayList<>();
                    final String accountName = getAccountName();
                    // Operation 0 creates the read-only raw contact under this account. Every
                    // later insert uses a back-reference to index 0 for its raw contact ID, so the
                    // whole entry is created by one applyBatch.
                    insertOperations.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                            .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, "com.welbetia.contacts")
                            .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, accountName)
                            .withValue(ContactsContract.RawContacts.RAW_CONTACT_IS_READ_ONLY, 1)
                            .build());
                    String displayName = group.name;
                    UiLogger.logDebug("ContactsSyncManager: insertGroup: group=" + group + " uri=" + group.uri + " displayName=" + displayName + " group.icon=" + group.icon + " group.customIcon=" + group.customIcon);
                    byte[] contactPhotoBytes = loadGroupAvatar(group);
                    insertOperations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, displayName)
                            .build());
                    // Without avatar bytes only the photo row is left out. The custom row still
                    // records icon and customIcon, so the photo is loaded again only after one of
                    // those values changes.
                    if (contactPhotoBytes != null && contactPhotoBytes.length > 0) {
                        insertOperations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                                .withValue(ContactsContract.Data.IS_SUPER_PRIMARY, 1)
                                .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, contactPhotoBytes)
                                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                                .build());
                    }
                    // This custom row is what every later lookup finds. DATA1 is the group uri,
                    // DATA2 marks a group (2) and DATA3 holds the group label text. DATA4, DATA6
                    // and DATA7 hold the values syncGroup compares on the next run.
                    insertOperations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                            .withValue(ContactsContract.Data.MIMETYPE, "vnd.android.cursor.item/com.welbetia.contact.user")
                            .withValue(ContactsContract.Data.DATA1, group.uri)
                            .withValue(ContactsContract.Data.DATA2, 2)
                            .withValue(ContactsContract.Data.DATA3, context.getResources().getString(R.string.bbm_group))
                            .withValue(ContactsContract.Data.DATA7, group.customIcon)
                            .withValue(ContactsContract.Data.DATA6, group.icon)
                            .withValue(ContactsContract.Data.DATA4, displayName)
                            .build());
                    addActionOperation(insertOperations, ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0), "vnd.android.cursor.item/com.welbetia.action.groupchat", R.string.device_contacts_action_group_chat, displayName, group.uri);
                    UiLogger.logDebug("ContactsSyncManager: About to apply " + insertOperations.size() + " operations");
                    ContentProviderResult[] applied = context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, insertOperations);
                    // The new raw contact ID is taken from the first result's uri, and only for
                    // the log.
                    long newId = Long.parseLong(applied[0].uri.getLastPathSegment());
                    UiLogger.logDebug("ContactsSyncManager: insertGroup: newId=" + newId + " for group.uri=" + group.uri);
                } catch (Exception exception) {
                    UiLogger.logWarning(exception, "ContactsSyncManager: insertGroup: failed to insert contact group.uri=" + group.uri);
                }
            }
        } catch (final Exception exception) {
            UiLogger.logWarning(exception, "ContactsSyncManager: failed for group=" + group);
        } finally {
            StreamUtils.closeQuietly(commonDataRowCursor);
            StreamUtils.closeQuietly(dataRowCursor);
        }
    }

    /**
     * A non-empty customIcon is tried first as a file path; if that gives nothing, group.icon
     * picks a drawable from the group_icons array. Only bitmap-backed drawables are converted, to
     * JPEG at quality 90. Any other drawable, or none, returns null, and syncGroup then leaves the
     * photo out.
     */
    private byte[] loadGroupAvatar(final Group group) {
        Drawable drawable = null;

        // attempt to load custom icon
        if (group.customIcon != null && group.customIcon.length() > 0) {
            drawable = Drawable.createFromPath(group.customIcon);
        }
        // get group image data from tray of icons
        if (drawable == null) {
            final TypedArray groupImageIds = context.getResources().obtainTypedArray(R.array.group_icons);
            // The icon value is cast to int and used as the array index. The TypedArray is
            // recycled as soon as the drawable has been taken.
            drawable = groupImageIds.getDrawable((int) group.icon);
            groupImageIds.recycle();
        }

        // convert to byte[] for database
        byte[] contactPhotoBytes = null;
        if (drawable != null) {
            Bitmap bitmap;
            if (drawable instanceof BitmapDrawable) {
                bitmap = ((BitmapDrawable) drawable).getBitmap();
                if (bitmap != null) {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
                    contactPhotoBytes = stream.toByteArray();
                } else {
                    UiLogger.logDebug("ContactsSyncManager: null bitmap from " + drawable);
                }
            } else {
                UiLogger.logDebug("ContactsSyncManager: Unexpected drawable type " + drawable);
            }
        } else {
            UiLogger.logWarning("ContactsSyncManager: No avatar found for group.uri=" + group.uri + " group.icon=" + group.icon + " group.customIcon=" + group.customIcon);
        }
        return contactPhotoBytes;
    }

    private String getAvatarFilePathFromHash(String uri, String avatarHash) {
        // Only the text after the last '/' of the uri is used. Example: uri "a/b/c123" with hash
        // "h" gives mAvatarBaseDirectory + "c123/sm/h" where '/' is the separator. A uri without
        // '/' uses the whole uri, because lastIndexOf returns -1.
        int lastIndex = uri.lastIndexOf("/");
        String pinToFind = uri.substring(lastIndex + 1, uri.length());
        return mAvatarBaseDirectory + pinToFind + File.separator + "sm" + File.separator + avatarHash;
    }

    private byte[] loadUserAvatar(final Contact2 user) {
        byte[] contactPhotoBytes = null;
        // Returns null when the user has no hash, and turns an empty file read into null as well,
        // so callers see only null or non-empty bytes. The second path build only serves the log.
        if (user.avatarHash != null && user.avatarHash.length() != 0) {
            contactPhotoBytes = FileUtils.readBytes(getAvatarFilePathFromHash(user.uri, user.avatarHash));
            if (contactPhotoBytes != null && contactPhotoBytes.length == 0) {
                contactPhotoBytes = null;
                String path = getAvatarFilePathFromHash(user.uri, user.avatarHash);
                File f = new File(path);
                UiLogger.logDebug("ContactsSyncManager: missing avatar file.exists=" + f.exists() + " file.length=" + f.length() + " for " + user.uri);
            }
        } else {
            UiLogger.logDebug("ContactsSyncManager: empty user.avatarHash=" + user.avatarHash + " for user.uri=" + user.uri);
        }
        return contactPhotoBytes;
    }

    /**
     * Update device contacts for single user, inserting it if no valid entry exists. Does database IO, so call it on a background thread only.
     *
     * @param user
     */
    void syncUser(final Contact2 user) {
        boolean hadOldAvatar = false;
        String uri = user.uri;
        Cursor dataRowCursor = null;
        Cursor commonDataRowCursor = null;

        // A user without a uri cannot be matched to a custom row, so nothing is written.
        if (uri == null || uri.length() == 0) {
            UiLogger.logDebug("ContactsSyncManager: syncUserContact: missing user.uri=" + uri + " exists=" + user.exists);
            return;
        } else {
            try {
                final ContentResolver contentResolver = context.getContentResolver();
                boolean deleteBeforeAdding = false;
                // The lookup works as in syncGroup. Exactly one custom row with a positive raw
                // contact ID, a name row, a matching DATA1 and type 1 means the entry is updated
                // in place. Otherwise all rows for the uri are deleted and a new entry is
                // inserted. Unlike the uri and type checks, a regId mismatch does not reject the
                // row.
                dataRowCursor = contentResolver.query(ContactsContract.Data.CONTENT_URI, USER_PROJECTION, ContactsContract.Data.MIMETYPE + "=? and " + ContactsContract.Data.DATA1 + "=?", new String[] { "vnd.android.cursor.item/com.welbetia.contact.user", user.uri }, null);
                boolean foundExistingAndValid = false;
                if (dataRowCursor != null) {
                    final int dataRowCursorCount = dataRowCursor.getCount();
                    if (dataRowCursorCount > 1) {
                        deleteBeforeAdding = true;
                        UiLogger.logWarning("ContactsSyncManager: Will delete possible duplicates for custom data row for user.uri=" + user.uri + " customDataRowCursor.getCount()=" + dataRowCursorCount);
                    } else if (dataRowCursor.moveToFirst()) {
                        // The custom data row is only valid together with a name row of the same raw contact.
                        int index = dataRowCursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID);
                        long contactID = dataRowCursor.getLong(index);
                        if (contactID > 0) {
                            commonDataRowCursor = contentResolver.query(ContactsContract.Data.CONTENT_URI, NAME_PROJECTION, ContactsContract.Data.RAW_CONTACT_ID + "=? and " + ContactsContract.Data.MIMETYPE + "=?", new String[] { String.valueOf(contactID), ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE }, null);
                            if (commonDataRowCursor != null) {
                                if (commonDataRowCursor.moveToFirst()) {
                                    UiLogger.logDebug("ContactsSyncManager: syncUserContact: found entry, will check for differences for " + user.uri + " contactID=" + contactID + " commonDataRowCursor.getCount()=" + commonDataRowCursor.getCount());
                                    final String customUri = getStringColumn(dataRowCursor, ContactsContract.Data.DATA1);
                                    if (!TextUtils.equals(customUri, user.uri)) {
                                        UiLogger.logWarning("ContactsSyncManager: query found wrong entry for uri=" + customUri + " user.uri=" + user.uri);
                                    } else {
                                        // a differing regId is kept and written to data6 below
                                        String customRegId = getStringColumn(dataRowCursor, ContactsContract.Data.DATA5);
                                        if (!TextUtils.equals(customRegId, String.valueOf(user.regId))) {
                                            UiLogger.logWarning("ContactsSyncManager: query found wrong entry for regId=" + customRegId + ", new user.regId=" + user.regId);
                                        } else {
                                            customRegId = null;
                                        }
                                        final int bbmContactType = getIntColumn(dataRowCursor, ContactsContract.Data.DATA2);
                                        if (bbmContactType != 1) {
                                            UiLogger.logWarning("ContactsSyncManager: query found contactType=" + bbmContactType + " user.regId=" + user.regId);
                                        } else {
                                            int rawContactIdIndex = dataRowCursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID);
                                            long rawContactId = dataRowCursor.getLong(rawContactIdIndex);
                                            UiLogger.logDebug("ContactsSyncManager: about to compare for contactID=" + rawContactId + " user.uri=" + user.uri + " user.regId=" + user.regId);
                                            ArrayList<ContentProviderOperation> contentProviderOperations = new ArrayList<>();
                                            ContentProviderOperation.Builder updateOperation = null;

                                            // The same rawDisplayName value feeds the name row,
                                            // the DATA4 copy and the action labels, so all three
                                            // stay in step.
                                            String displayName = MessageFormatter.rawDisplayName(user);
                                            updateOperation = buildStringUpdate(updateOperation, commonDataRowCursor, rawContactId, ContactsContract.Data.DATA1, displayName);
                                            if (updateOperation != null) {
                                                contentProviderOperations.add(updateOperation.build());
                                                // the action labels contain the display name
                                                addActionOperation(contentProviderOperations, ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI).withSelection(ContactsContract.Data.RAW_CONTACT_ID + "=? and " + ContactsContract.Data.MIMETYPE + "=?", new String[] { Long.toString(rawContactId), "vnd.android.cursor.item/com.welbetia.action.chat" }), "vnd.android.cursor.item/com.welbetia.action.chat", R.string.device_contacts_action_chat, displayName, uri);
                                                addActionOperation(contentProviderOperations, ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI).withSelection(ContactsContract.Data.RAW_CONTACT_ID + "=? and " + ContactsContract.Data.MIMETYPE + "=?", new String[] { Long.toString(rawContactId), "vnd.android.cursor.item/com.welbetia.action.voice" }), "vnd.android.cursor.item/com.welbetia.action.voice", R.string.device_contacts_action_voice_call, displayName, uri);
                                                addActionOperation(contentProviderOperations, ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI).withSelection(ContactsContract.Data.RAW_CONTACT_ID + "=? and " + ContactsContract.Data.MIMETYPE + "=?", new String[] { Long.toString(rawContactId), "vnd.android.cursor.item/com.welbetia.action.video" }), "vnd.android.cursor.item/com.welbetia.action.video", R.string.device_contacts_action_video_call, displayName, uri);
                                                updateOperation = null;
                                            }

                                            // has real change
                                            String currentAvatarHash = user.avatarHash;
                                            String oldAvatarHash = getStringColumn(dataRowCursor, ContactsContract.Data.DATA8);
                                            boolean hasAvatar = currentAvatarHash != null && currentAvatarHash.length() > 0;
                                            boolean hadAvatar = oldAvatarHash != null && oldAvatarHash.length() > 0;
                                            // A null current hash never counts as a change, so the
                                            // entry keeps its photo when the user object has no
                                            // hash. Otherwise a change is an avatar appearing, an
                                            // avatar disappearing, or a different non-empty hash.
                                            // Example: stored "h1" with current "" counts, while
                                            // stored "" with current "" does not.
                                            if (currentAvatarHash != null && (hasAvatar != hadAvatar || (hasAvatar && hadAvatar && !currentAvatarHash.equals(oldAvatarHash)))) {
                                                UiLogger.logDebug("ContactsSyncManager: avatar changed currentAvatarHash=" + currentAvatarHash + " oldAvatarHash=" + oldAvatarHash + " user=" + user.uri);
                                                // this can be slow, it reads from disk
                                                byte[] contactPhotoBytes = loadUserAvatar(user);
                                                if (oldAvatarHash != null && oldAvatarHash.length() > 0) {
                                                    hadOldAvatar = true;
                                                }
                                                boolean shouldHaveAvatar = currentAvatarHash != null && currentAvatarHash.length() > 0;
                                                boolean avatarBytesReady = (shouldHaveAvatar && contactPhotoBytes != null && contactPhotoBytes.length > 0);
                                                // With bytes ready, DATA8 takes the new hash, and
                                                // the photo row is updated if an old avatar was
                                                // recorded or inserted if not. If the file cannot be
                                                // read yet, DATA8 keeps its old value, so the next
                                                // sync sees the same difference and tries again.
                                                // Only a removed avatar (empty hash) clears DATA8
                                                // and deletes the photo row.
                                                if (avatarBytesReady) {
                                                    updateOperation = buildStringUpdate(updateOperation, dataRowCursor, rawContactId, ContactsContract.Data.DATA8, currentAvatarHash);
                                                    // update the existing photo row, otherwise insert one
                                                    if (hadOldAvatar) {
                                                        contentProviderOperations.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI).withSelection(ContactsContract.Data.RAW_CONTACT_ID + "=? and " + ContactsContract.Data.MIMETYPE + "=?", new String[] {
                                                                Long.toString(rawContactId), ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE }).withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, contactPhotoBytes).build());
                                                        UiLogger.logDebug("ContactsSyncManager: updating DB row for avatar user.uri=" + user.uri + " currentAvatarHash=" + currentAvatarHash + " oldAvatarHash=" + oldAvatarHash + " contactPhotoBytes=" + contactPhotoBytes);
                                                    } else {
                                                        contentProviderOperations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId).withValue(ContactsContract.Data.IS_SUPER_PRIMARY, 1).withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, contactPhotoBytes).withValue(ContactsContract.Data.MIMETYPE,
                                                                ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE).build());
                                                        UiLogger.logDebug("ContactsSyncManager: insert DB row for avatar user.uri=" + user.uri + " currentAvatarHash=" + currentAvatarHash + " oldAvatarHash=" + oldAvatarHash + " contactPhotoBytes=" + contactPhotoBytes);
                                                    }
                                                } else {
                                                    if (!hadOldAvatar) {
                                                        UiLogger.logDebug("ContactsSyncManager: new avatar image not ready to put in DB for user.uri=" + user.uri + " currentAvatarHash=" + currentAvatarHash + " oldAvatarHash=" + oldAvatarHash + " contactPhotoBytes=" + contactPhotoBytes);
                                                    } else {
                                                        if (currentAvatarHash != null && currentAvatarHash.length() != 0) {
                                                            UiLogger.logDebug("ContactsSyncManager: changed avatar image not ready to update in DB for user.uri=" + user.uri + " currentAvatarHash=" + currentAvatarHash + " oldAvatarHash=" + oldAvatarHash + " contactPhotoBytes=" + contactPhotoBytes);
                                                        } else {
                                                            updateOperation = buildStringUpdate(updateOperation, dataRowCursor, rawContactId, ContactsContract.Data.DATA8, currentAvatarHash);
                                                            contentProviderOperations.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI).withSelection(ContactsContract.Data.RAW_CONTACT_ID + "=? and " + ContactsContract.Data.MIMETYPE + "=?", new String[] { Long.toString(rawContactId), ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE }).build());
                                                            UiLogger.logDebug("ContactsSyncManager: deleting old DB row for avatar user.uri=" + user.uri + " currentAvatarHash=" + currentAvatarHash + " oldAvatarHash=" + oldAvatarHash + " contactPhotoBytes=" + contactPhotoBytes);
                                                        }
                                                    }
                                                }
                                            } else {
                                                UiLogger.logDebug("ContactsSyncManager: no change avatar user.avatarHash=" + user.avatarHash + " for user " + user.uri);
                                            }

                                            // update display name copy first
                                            updateOperation = buildStringUpdate(updateOperation, dataRowCursor, rawContactId, ContactsContract.Data.DATA4, displayName);
                                            // update regId next
                                            updateOperation = buildLongUpdate(updateOperation, dataRowCursor, rawContactId, ContactsContract.Data.DATA5, user.regId);

                                            // When the stored regId differed, the old value goes
                                            // to DATA6 while DATA5 takes the new one. Example:
                                            // stored DATA5 "42" and user.regId 57 give DATA5 57
                                            // and DATA6 "42".
                                            if (!TextUtils.isEmpty(customRegId)) {
                                                UiLogger.logWarning("ContactsSyncManager: writing error regId=" + customRegId);
                                                updateOperation = buildStringUpdate(updateOperation, dataRowCursor, rawContactId, ContactsContract.Data.DATA6, customRegId);
                                            }
                                            if (updateOperation != null) {
                                                contentProviderOperations.add(updateOperation.build());
                                            }

                                            // One applyBatch carries every change for this user.
                                            // That can include the name row, up to three action
                                            // label updates, a photo insert, update or delete, and
                                            // a single custom-row update.
                                            if (contentProviderOperations.size() > 0) {
                                                UiLogger.logDebug("ContactsSyncManager: about to apply " + contentProviderOperations.size() + " update operations");
                                                context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, contentProviderOperations);
                                            }
                                            foundExistingAndValid = true;
                                        }
                                    }
                                } else {
                                    UiLogger.logDebug("ContactsSyncManager: syncUserContact: no rows in commonDataRowCursor for " + user.uri + " contactID=" + contactID);
                                }
                            } else {
                                UiLogger.logDebug("ContactsSyncManager: syncUserContact: null commonDataRowCursor for " + user.uri);
                            }
                        } else {
                            UiLogger.logDebug("ContactsSyncManager: syncUserContact: invalid contactID=" + contactID + " for user.uri=" + user.uri);
                            commonDataRowCursor = null;
                        }
                        if (!foundExistingAndValid) {
                            // must delete BBM data with no matching contact data
                            deleteBeforeAdding = true;
                            UiLogger.logWarning("ContactsSyncManager: Will delete custom data missing common data rows for user.uri=" + user.uri);
                        } // else do not delete because we found valid existing data
                    } else {
                        UiLogger.logDebug("ContactsSyncManager: syncUserContact: customDataRowCursor doesn't have any rows for user.uri=" + user.uri);
                    }
                } else {
                    UiLogger.logDebug("ContactsSyncManager: syncUserContact: customDataRowCursor is null for user.uri=" + user.uri);
                }

                if (deleteBeforeAdding) {
                    // As with groups, nothing is inserted when the old rows could not be deleted.
                    if (!deleteUserRows(user)) {
                        UiLogger.logWarning("ContactsSyncManager: Failed to delete data will not insert new for user.uri=" + user.uri);
                        return;
                    }
                }
                if (!foundExistingAndValid) {
                    UiLogger.logDebug("ContactsSyncManager: syncUserContact: will add entry for " + user.uri);
                    try {
                        ArrayList<ContentProviderOperation> insertOperations = new ArrayList<>();
                        ContentProviderOperation.Builder insertBuilder = null;
                        final String accountName = getAccountName();
                        // The batch has the same layout as the group insert: operation 0 makes the
                        // read-only raw contact, and every later row refers to it by
                        // back-reference.
                        insertOperations.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, "com.welbetia.contacts")
                                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, accountName)
                                .withValue(ContactsContract.RawContacts.RAW_CONTACT_IS_READ_ONLY, 1)
                                .build());
                        String displayName = MessageFormatter.rawDisplayName(user);
                        UiLogger.logDebug("ContactsSyncManager: insertUserContact: user=" + user + " uri=" + user.uri);
                        byte[] contactPhotoBytes = loadUserAvatar(user);
                        insertOperations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, displayName)
                                .build());
                        // only store the avatar hash when its photo was written
                        String savedAvatarHash;
                        // When the avatar file is missing, DATA8 is stored as null. A later
                        // syncUser with a hash then sees a newly appearing avatar and tries
                        // loading it again.
                        if (contactPhotoBytes != null && contactPhotoBytes.length > 0) {
                            if (user.avatarHash != null && user.avatarHash.length() > 0) {
                                insertOperations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                                        .withValue(ContactsContract.Data.IS_SUPER_PRIMARY, 1)
                                        .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, contactPhotoBytes)
                                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                                        .build());
                                savedAvatarHash = user.avatarHash;
                                UiLogger.logDebug("ContactsSyncManager: added avatar user.avatarHash=" + user.avatarHash + " for user " + user.uri + " with contactPhotoBytes.length=" + contactPhotoBytes.length);
                            } else {
                                UiLogger.logDebug("ContactsSyncManager: Missing user.avatarHash=" + user.avatarHash + " for user " + user.uri + " with contactPhotoBytes.length=" + contactPhotoBytes.length);
                                savedAvatarHash = null;
                            }
                        } else {
                            UiLogger.logDebug("ContactsSyncManager: no avatar for user " + user.uri + " contactPhotoBytes=" + contactPhotoBytes + " user.avatarHash=" + user.avatarHash);
                            savedAvatarHash = null;
                        }

                        // PIN text shown for the contact
                        String pin = " ";
                        // Only the first pin is shown, upper-cased with Locale.US and formatted
                        // through the invite_activity_pin string. With no usable pin, DATA3 holds
                        // a single space. Example: pins ["2ab3"] gives that string formatted with
                        // "2AB3".
                        if (user.pins != null && user.pins.size() > 0 && !TextUtils.isEmpty(user.pins.get(0))) {
                            pin = user.pins.get(0).toUpperCase(Locale.US);
                            pin = String.format(context.getResources().getString(R.string.invite_activity_pin), pin);
                        }

                        // DATA5 stores the regId as text, which buildLongUpdate later reads back
                        // as a long. DATA6 starts null and is filled only when a regId mismatch is
                        // found.
                        insertOperations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                                .withValue(ContactsContract.Data.MIMETYPE, "vnd.android.cursor.item/com.welbetia.contact.user")
                                .withValue(ContactsContract.Data.DATA1, user.uri)
                                .withValue(ContactsContract.Data.DATA2, 1)
                                .withValue(ContactsContract.Data.DATA3, pin)
                                .withValue(ContactsContract.Data.DATA8, savedAvatarHash)
                                .withValue(ContactsContract.Data.DATA4, displayName)
                                .withValue(ContactsContract.Data.DATA5, String.valueOf(user.regId))
                                .withValue(ContactsContract.Data.DATA6, null) // only used for writing regId mismatches
                                .build());
                        insertBuilder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
                        addActionOperation(insertOperations, insertBuilder, "vnd.android.cursor.item/com.welbetia.action.chat", R.string.device_contacts_action_chat, displayName, uri);
                        // The chat action is always added. Voice is added only when voice calls
                        // are enabled, and video only when voice and video are both enabled. The
                        // update path in syncUser still selects all three action mimetypes.
                        if (CallManager.getInstance(context).isVoiceCallEnabled()) {
                            insertBuilder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
                            addActionOperation(insertOperations, insertBuilder, "vnd.android.cursor.item/com.welbetia.action.voice", R.string.device_contacts_action_voice_call, displayName, uri);
                            if (CallManager.getInstance(context).isVideoCallEnabled()) {
                                insertBuilder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
                                addActionOperation(insertOperations, insertBuilder, "vnd.android.cursor.item/com.welbetia.action.video", R.string.device_contacts_action_video_call, displayName, uri);
                            }
                        }
                        ContentProviderResult[] applied = context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, insertOperations);
                        // The new raw contact ID is parsed from the first result only for the log.
                        long newId = Long.parseLong(applied[0].uri.getLastPathSegment());
                        UiLogger.logDebug("ContactsSyncManager: insertUserContact: newId=" + newId + " user.uri=" + user.uri);
                    } catch (Exception exception) {
                        UiLogger.logWarning(exception, "ContactsSyncManager: insertUserContact: failed to insert contact user.uri=" + user.uri);
                    }
                }
            } catch (final Exception exception) {
                UiLogger.logWarning(exception, "ContactsSyncManager: syncUserContact: failed for user.uri=" + user.uri);
            } finally {
                StreamUtils.closeQuietly(commonDataRowCursor);
                StreamUtils.closeQuietly(dataRowCursor);
            }
        }
    }

    /**
     * Complete an action row operation and add it to the list.
     *
     * @param operations
     * @param builder
     *            insert or update operation for the action row
     * @param type
     *            mimetype of the action
     * @param labelId
     *            label string, formatted with the display name
     * @param displayName
     * @param uri
     */
    private void addActionOperation(final ArrayList<ContentProviderOperation> operations, final ContentProviderOperation.Builder builder, final String type, final int labelId, final String displayName, final String uri) {
        // DATA2 holds the label string resource formatted with the display name, and DATA1 carries
        // the uri. For updates, the builder's selection already fixes the raw contact and the
        // mimetype, and the mimetype value set here is the same one.
        operations.add(builder.withValue(ContactsContract.Data.MIMETYPE, type)
                .withValue(ContactsContract.Data.DATA2, context.getResources().getString(labelId, displayName))
                .withValue(ContactsContract.Data.DATA1, uri)
                .build());
    }

    private static String getStringColumn(final Cursor cursor, final String columnName) {
        // getColumnIndexOrThrow throws IllegalArgumentException when the column is not in the
        // cursor's projection. The callers' catch blocks turn that into a logged failure.
        return cursor.getString(cursor.getColumnIndexOrThrow(columnName));
    }

    private static int getIntColumn(final Cursor cursor, final String columnName) {
        // Same rule as getStringColumn. It is used for DATA2, where 1 marks a user and 2 a group.
        return cursor.getInt(cursor.getColumnIndexOrThrow(columnName));
    }

}

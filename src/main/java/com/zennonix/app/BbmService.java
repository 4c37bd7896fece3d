/*
 * Runs the app's long-lived Android service. It chooses a service layer (mock, shunt to a
 * configured host and ports, or native), starts it, and copies the layer's channels, identity,
 * device state and content hashes into fields other code reads. onCreate injects dependencies,
 * starts the widget refresh task and the background monitors, then applies a layer; every
 * onStartCommand applies it again and handles the health-check action. Flags keep the analytics
 * and health-check alarms to one each, while the settings monitor arms or cancels the
 * event-scheduler alarm. The foreground notification and the manifest receivers follow the layer's
 * authorization state, and onDestroy removes the listeners and stops the monitors started in
 * onCreate.
 */
package com.zennonix.app;

import android.accounts.Account;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.zennonix.ap.Platform;
import com.welbetia.account.AccountCallback;
import com.welbetia.account.AccountHelper;
import com.welbetia.async.BackgroundTask;
import com.welbetia.async.Loader;
import com.welbetia.async.TaskException;
import com.welbetia.async.TaskRunner;
import com.welbetia.calendar.ContactStore;
import com.welbetia.contacts.ContactsSyncManager;
import com.welbetia.gcm.GcmRegistry;
import com.welbetia.model.DataStore;
import com.welbetia.monitor.MonitorRegistry;
import com.welbetia.nativeservice.AccountState;
import com.welbetia.nativeservice.AdApiClient;
import com.welbetia.nativeservice.ContentHashes;
import com.welbetia.nativeservice.DefaultServiceLayer;
import com.welbetia.nativeservice.MockServiceLayer;
import com.welbetia.nativeservice.NativeServiceLayer;
import com.welbetia.nativeservice.ShuntServiceLayer;
import com.welbetia.network.ConfigEntries;
import com.welbetia.network.NetworkTestManager;
import com.welbetia.network.StartNetworkTestTask;
import com.welbetia.providers.ContactsProvider;
import com.welbetia.receiver.BootCompletedReceiver;
import com.welbetia.receiver.ConnectivityChangeReceiver;
import com.welbetia.receiver.LocationTimeZoneChangedReceiver;
import com.welbetia.receiver.MixPanelUpdates;
import com.welbetia.receiver.NetworkChangeMonitor;
import com.welbetia.receiver.ReceiverDisabler;
import com.welbetia.store.AccountStore;
import com.welbetia.ui.activities.PortConfig;
import com.welbetia.ui.notification.BbmNotificationManager;
import com.welbetia.ui.widget.WidgetMonitor;
import com.welbetia.ui.widget.WidgetUpdateTask;
import com.welbetia.util.LogCollector;
import com.welbetia.util.AppInitializer;
import com.welbetia.util.PackageUtils;
import com.welbetia.util.StringUtils;
import com.welbetia.util.UiUtils;
import com.welbetia.util.widget.WidgetUpdateListener;
import com.welbetia.util.media.GroupChatVideoHandler;
import com.welbetia.util.media.TextMessageMediaHandler;
import com.google.common.base.Optional;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Implements AccountCallback so groupsCalendarMonitor can report the result of adding the calendar
 * account through onSuccess and onError on this instance.
 */
public final class BbmService extends Service implements AccountCallback {
    /**
     * Delay before the one-shot health-check alarm fires, in milliseconds: 15 * 60 * 1000 =
     * 900,000, which is fifteen minutes of elapsed realtime.
     */
    private static final int HEALTH_CHECK_INTERVAL = 15 * 60 * 1000;

    /**
     * Request code used by both the health-check PendingIntent and the restart PendingIntent in
     * onTaskRemoved. They stay separate because only the health-check intent carries an action,
     * and PendingIntents match on the intent as well as the code.
     */
    private static final int HEALTH_CHECK_REQUEST_CODE = 2214;

    private WidgetMonitor widgetMonitor;

    /**
     * Last locale seen, as UiUtils renders it. It is set in onCreate and compared in
     * onConfigurationChanged to decide whether the notification must be rebuilt.
     */
    private String locale;

    /**
     * Handed out by onBind; a client in the same process casts the binder and calls getService to
     * reach this instance directly.
     */
    public final class LocalBinder extends Binder {
        public BbmService getService() {
            return BbmService.this;
        }
    }

    /**
     * The current service layer's channels (main, groups, ads) and its identity and device state,
     * as Alaska copies them into its models when it binds. Set each time a layer is set.
     */
    AdApiClient mainModelUpdates;
    AdApiClient bbidModelUpdates;
    AdApiClient dataModelUpdates;
    AccountState.IdentityState identityState = new AccountState.IdentityState();
    AccountState.DeviceState deviceState = new AccountState.DeviceState();

    /**
     * True while a health-check alarm is pending. onStartCommand clears it when that alarm's
     * intent arrives, so scheduleHealthCheck can arm the next one.
     */
    private boolean healthCheckScheduled = false;

    /**
     * Set by scheduleMixpanelUpdates and cleared by settingsMonitor after it cancels the analytics
     * alarm, so repeated schedule calls do not re-arm the alarm while it is already set.
     */
    boolean mixpanelScheduled = false;

    /**
     * Provider for the groups calendar account.
     */
    ContactsProvider contentProvider;

    /**
     * Current content hashes of the service layer.
     */
    final ContentHashes groupsHashes = new ContentHashes();
    final ContentHashes setupHashes = new ContentHashes();
    final ContentHashes contactsHashes = new ContentHashes();

    /**
     * Computes the identity from whichever layer is current at call time, through getServiceLayer.
     * setServiceLayer invalidates it after a swap, and its hasCredentials result gates scheduling,
     * the start mode and the restart in onTaskRemoved.
     */
    final Loader<AccountState.IdentityState> serviceLayerMonitor = new Loader<AccountState.IdentityState>() {
        @Override
        protected AccountState.IdentityState compute() throws TaskException {
            return getServiceLayer(BbmService.this).getAuthStateProvider().get();
        }
    };

    /**
     * Supplies the connection state shown in the ongoing notification built by
     * updateForegroundNotification.
     */
    final Loader<AccountState.ConnectionState> setupStateMonitor = new Loader<AccountState.ConnectionState>() {
        @Override
        protected AccountState.ConnectionState compute() throws TaskException {
            return getServiceLayer(BbmService.this).getConnectionStateProvider().get();
        }
    };

    /**
     * Starts as a DefaultServiceLayer until a real service layer is chosen.
     */
    private AccountState serviceLayer = new DefaultServiceLayer();

    /**
     * Read only by networkTestMonitor, which skips all its work while this is null.
     */
    NetworkTestManager networkTestManager;

    /**
     * Created in onCreate and set to null in onDestroy; every register and unregister call in this
     * class checks it for null first.
     */
    AccountStore accountStore;

    /**
     * Stores instance of contacts sync manager to update contacts
     */
    final ContactsSyncManager contactsManager = new ContactsSyncManager(this);

    /**
     * Replaces the service layer, starts it and refreshes the content hashes from it.
     *
     * @param newAccountState the new service layer
     */
    private void setServiceLayer(final AccountState newAccountState) {
        // Stopping the current layer first keeps a replaced layer from being left running next to
        // its successor.
        serviceLayer.stop();
        serviceLayer = newAccountState;
        newAccountState.start();
        // fromNullable turns a null hash from the new layer into an absent value instead of
        // failing, so each ContentHashes is updated even when a layer reports no hash.
        groupsHashes.update(Optional.fromNullable(newAccountState.getGroupsHash()));
        setupHashes.update(Optional.fromNullable(newAccountState.getSetupHash()));
        contactsHashes.update(Optional.fromNullable(newAccountState.getContactsHash()));
        // Invalidated only after the new layer is in place, so the loader's next result comes from
        // the new layer rather than the old one.
        serviceLayerMonitor.invalidate();
        mainModelUpdates = newAccountState.getCoreBroker();
        bbidModelUpdates = newAccountState.getGroupsBroker();
        dataModelUpdates = newAccountState.getAdsBroker();
        // The identity is replaced only when the provider and its current value are both non-null.
        // Otherwise the previous identity is kept, which at first is an empty IdentityState.
        if (newAccountState.getAuthStateProvider() != null && newAccountState.getAuthStateProvider().get() != null) {
            identityState = newAccountState.getAuthStateProvider().get();
        }
        if (newAccountState.getConnectionStateProvider() != null && newAccountState.getConnectionStateProvider().get() != null) {
            // Same rule for the device state, which is built by wrapping the layer's current
            // connection state.
            deviceState = new AccountState.DeviceState(newAccountState.getConnectionStateProvider().get());
        }
    }

    /**
     * On each run it republishes the layer's identity and re-applies the receivers and the
     * notification. Once settings have changed and the main model is ready, it also arms or
     * cancels the periodic alarms, depending on whether the layer is available.
     */
    private final BackgroundTask settingsMonitor = new BackgroundTask() {
        @Override
        protected void run() {
            AppLogger.logInfo("BBMService mSettingsMonitor run");
            // The identity as the service layer reports it now, also for the app's setup.
            identityState = serviceLayerMonitor.get();
            // Publishes the fresh identity through Alaska so the rest of the app sees the same
            // value this service holds.
            Alaska.getIdentityStateValue().set(identityState);

            registerComponentReceivers();

            updateForegroundNotification();

            // Everything below runs only while Alaska's settingsChanged flag is set.
            if (Alaska.getInstance().settingsChanged.get()) {
                // called for its side effect only
                Alaska.getMainModel();
                if (Alaska.getMainModel().isReady()) {
                    MonitorRegistry.MonitorType.BBM_SERVICE_SETTINGS_MONITOR.shutdown();
                    // The two branches mirror each other. An available layer arms the analytics,
                    // health-check and scheduler alarms and registers the account store; an
                    // unavailable one cancels the analytics and scheduler alarms and unregisters
                    // the store.
                    if (serviceLayerMonitor.get().isAvailable()) {
                        scheduleMixpanelUpdates();
                        scheduleHealthCheck();

                        final PlentyEventScheduler scheduler =
                                Alaska.getInstance().getAppComponent().getAlaskaEnvironment();
                        final AlarmManager schedulerAlarmManager =
                                (AlarmManager)scheduler.context.getSystemService(Context.ALARM_SERVICE);
                        // triggerAt is in elapsed-realtime milliseconds, matching the
                        // ELAPSED_REALTIME alarm type below.
                        final long triggerAt;
                        // run at once when overdue, otherwise wait for the rest of the interval
                        if (System.currentTimeMillis() - scheduler.getLastSendTime() >= scheduler.intervalMillis) {
                            scheduler.sendAndRecordEvent();
                            triggerAt = SystemClock.elapsedRealtime() + scheduler.intervalMillis;
                        } else {
                            triggerAt = SystemClock.elapsedRealtime() + scheduler.intervalMillis
                                    + (scheduler.getLastSendTime() - System.currentTimeMillis());
                        }
                        // Inexact and non-waking: the alarm fires when the device is next awake
                        // after triggerAt, then roughly once per scheduler interval.
                        schedulerAlarmManager.setInexactRepeating(
                                AlarmManager.ELAPSED_REALTIME, triggerAt, scheduler.intervalMillis,
                                scheduler.createUpdatePendingIntent()
                        );

                        if (accountStore != null) {
                            accountStore.register();
                        }
                    } else {
                        // Built with the same target, request code 0 and flag as in
                        // scheduleMixpanelUpdates, so it matches that PendingIntent and cancel
                        // removes the armed analytics alarm.
                        final AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
                        alarmManager.cancel(PendingIntent.getBroadcast(BbmService.this, 0, new Intent(
                                BbmService.this, MixPanelUpdates.class), PendingIntent.FLAG_UPDATE_CURRENT));
                        AppLogger.logInfo("MixPanel updates cancelled");
                        // Cleared so scheduleMixpanelUpdates can arm the alarm again once the
                        // layer becomes available.
                        mixpanelScheduled = false;

                        final PlentyEventScheduler scheduler =
                                Alaska.getInstance().getAppComponent().getAlaskaEnvironment();
                        ((AlarmManager)scheduler.context.getSystemService(Context.ALARM_SERVICE))
                                .cancel(scheduler.createUpdatePendingIntent());

                        if (accountStore != null) {
                            accountStore.unregister();
                        }
                    }
                }
            }
        }
    };

    /**
     * Watches the main model's setupState and notifies observers of the SetupState content URI
     * each time it changes to a new non-empty value.
     */
    private final BackgroundTask stateBroadcastMonitor = new BackgroundTask() {
        // Kept across runs; starting at null means the first non-empty state always notifies.
        private String lastSetupState = null;

        @Override
        protected void run() throws TaskException {
            AppLogger.logDebug("mStateBroadcastMonitor.run: start mLastSetupState=" + lastSetupState);
            // Returns quietly until Alaska's models and main model exist, so early runs do
            // nothing.
            if (Alaska.getAppModels() == null)
                return;
            final DataStore model = Alaska.getMainModel();
            if (model == null)
                return;
            String setupState = model.getGlobal("setupState").getJson().optString("state");
            AppLogger.logDebug(
                    "mStateBroadcastMonitor.run: start setupState=" + setupState + " mLastSetupState=" + lastSetupState
            );
            // only notify when the setup state has changed
            if (!TextUtils.isEmpty(setupState) && !setupState.equals(lastSetupState)) {
                lastSetupState = setupState;
                // Observers registered on this URI through the content resolver are told that the
                // setup state changed; no particular observer is singled out.
                BbmService.this.getContentResolver()
                        .notifyChange(Uri.parse("content://com.zennonix/SetupState"), null);

                // make sure notification controller is notified when setup has completed
                if ("Success".equals(lastSetupState)) {
                    Alaska.getNotificationManager().clearSetupNotification();
                }
            }
        }
    };

    /**
     * Creates the groups calendar account and starts the contacts sync manager once setup has succeeded.
     */
    private final TaskRunner groupsCalendarMonitor = new TaskRunner() {
        // Returns false while setup has not succeeded. Once it has, it finds or creates the
        // calendar account, initialises the contacts sync manager and returns true.
        @Override
        protected boolean runUntilTrue() throws TaskException {

            final DataStore dataStore = Alaska.getMainModel();
            final String state = dataStore.getGlobal("setupState").getJson().optString("state");

            if (state.equals("Success")) {
                AppLogger.logInfo("BBM has completed setup, create groups calendar provider");

                // avoid creating multiple accounts, verify if account exists already.
                final String accountName = getString(R.string.bbm_account_groups_calendar_user_name);
                final AccountHelper accountHelper = new AccountHelper(BbmService.this.getApplicationContext());
                // Looks up accounts by type and takes the first one whose name matches the
                // localised calendar account name.
                Account[] accounts = accountHelper.accountManager.getAccountsByType("com.welbetia.account");
                Account candidate = null;
                for (final Account potentialAccount : accounts) {
                    if (potentialAccount.name.equals(accountName)) {
                        candidate = potentialAccount;
                        break;
                    }
                }
                final Account account = candidate;
                // Without a match, an existing account with the other hard-coded name is removed
                // first and the new one is added. With a match, the provider is built on that
                // account at once.
                if (account == null) {
                    AppLogger.logDebug("Using account manager " + accountHelper.accountManager);
                    if (accountHelper.hasAccount("BBM Groups")) {
                        AppLogger.logDebug(
                                "deleting old account with type=com.welbetia.account and name=BBM Groups"
                        );
                        final Account oldAccount = new Account("BBM Groups", "com.welbetia.account");
                        AppLogger.logDebug("about to remove for account=" + oldAccount);
                        // Uses explicit removal when UiUtils reports it is supported, otherwise
                        // the older removeAccount, whose null callback and handler mean its result
                        // is not awaited here.
                        if (UiUtils.supportsRemoveAccountExplicitly()) {
                            accountHelper.accountManager.removeAccountExplicitly(oldAccount);
                            AppLogger.logDebug(
                                    "removeAccount: just called removeAccountExplicitly for account=" + oldAccount
                            );
                        } else {
                            accountHelper.accountManager.removeAccount(oldAccount, null, null);
                            AppLogger.logDebug("removeAccount: just called removeAccount for account=" + oldAccount);
                        }
                    }
                    // Create the calendar account
                    if (!accountHelper.hasAccount(accountName)) {
                        final Account newAccount = new Account(accountName, "com.welbetia.account");
                        try {
                            // addAccountExplicitly returns false when the account was not added,
                            // for instance when it already exists. Only true leads to onSuccess
                            // and an exception goes to onError; in every other case
                            // contentProvider is left as it was.
                            final boolean added = accountHelper.accountManager.addAccountExplicitly(
                                    newAccount,
                                    null,
                                    null
                            );
                            if (added) {
                                onSuccess(newAccount);
                            }
                        } catch (final Exception e) {
                            onError(newAccount, e);
                        }
                    }
                } else {
                    // Account already exists.
                    contentProvider = new ContactsProvider(BbmService.this.getContentResolver(), account);
                }

                // start the contacts sync manager
                contactsManager.init();
                // Reached on every path once setup has succeeded, so contacts sync starts even
                // when adding the account did not work.
                return true;
            }
            return false;
        }
    };

    public GroupChatVideoHandler pushReceiverListener;

    public TextMessageMediaHandler appKillingListener;

    public WidgetUpdateListener widgetUpdateListener;

    public DataStore alaskaAccounts;
    public ContactStore alaskaSettings;

    private final BackgroundTask gcmTokenMonitor = new BackgroundTask() {
        /**
         * Sends the GCM registration token to the platform when one is available.
         */
        @Override
        protected final void run() throws TaskException {
            final String token = GcmRegistry.getInstance(BbmService.this).getToken();
            if (!StringUtils.isEmpty(token)) {
                AppLogger.logInfo("Sending GCM Registration token to platform");
                Platform.setPushToken(token);
            }
        }
    };

    /**
     * Records the latest connection state and a UTC timestamp on the network test manager, then
     * runs a StartNetworkTestTask with it.
     */
    private final BackgroundTask networkTestMonitor = new BackgroundTask() {

        @Override
        protected void run() throws TaskException {

            // update network type string in nwtMgr
            final AccountState.ConnectionState connectionState = Alaska.getDeviceState();
            if (networkTestManager != null) {
                networkTestManager.pfLatestState = connectionState.state.toString();
                // update network time string
                final TimeZone timeZone = TimeZone.getTimeZone("UTC");
                // A new SimpleDateFormat each run keeps a non-thread-safe formatter from being
                // shared. With the zone set to UTC, the literal 'Z' in the pattern matches the
                // time written.
                final DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                format.setTimeZone(timeZone);
                networkTestManager.pfLatestStateTime = format.format(new Date());
                // Starts the process.
                AppLogger.logInfo("NetworkTestManager: Checking if a network test should be run");
                TaskRunner.run(new StartNetworkTestTask(networkTestManager));
            }
        }
    };
    private final IBinder binder = new LocalBinder();

    /**
     * Static accessor used by the loaders and registerComponentReceivers to reach the current
     * layer of a given instance.
     */
    public static AccountState getServiceLayer(BbmService t) {
        return t.serviceLayer;
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // TextUtils.equals accepts nulls. The notification is rebuilt only when the locale string
        // actually changes, not on other configuration changes.
        if (!TextUtils.equals(locale, UiUtils.localeToString(newConfig.locale))) {
            locale = UiUtils.localeToString(newConfig.locale);
            updateForegroundNotification();
        }
    }

    @Override
    protected void dump(final FileDescriptor fd, final PrintWriter writer, final String[] args) {
        // Writes the device manufacturer, model, brand and SDK level both to the log and to the
        // dump output.
        Log.w("com.rim.bbm.ui",
                "BbmService.dump: " + Build.MANUFACTURER + ", " + Build.MODEL + ", " + Build.BRAND + ", " + Build.VERSION.SDK_INT
        );
        writer.println(
                "BbmService.dump: " + Build.MANUFACTURER + ", " + Build.MODEL + ", " + Build.BRAND + ", " + Build.VERSION.SDK_INT
        );
        // On Lollipop and later, with dump logging enabled, the closing line goes through the
        // writer wrapped by LogCollector; otherwise it goes straight to the writer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && UiUtils.isDumpLoggingEnabled()) {
            LogCollector.wrap(getApplicationContext(), writer).println(
                    "BbmService.dump: done"
            );
        } else {
            writer.println(
                    "BbmService.dump: done"
            );
        }
    }

    @Override
    public void onCreate() {
        // Dependency injection must come first, because the stores and listeners registered at the
        // end of this method are never assigned by this class itself.
        super.onCreate();

        // inject dependencies
        Alaska.getInstance().getAppComponent().injectBbmService(this);

        // ensure that the package name is set
        PackageUtils.setPackageName(getPackageName());

        AppLogger.logLifecycle("onCreate", BbmService.class);

        AppInitializer.init();

        // start the groups calendar task
        groupsCalendarMonitor.start();

        // Seeds the locale so the first onConfigurationChanged compares against the locale in use
        // at startup.
        locale = UiUtils.localeToString(getResources().getConfiguration().locale);

        // register WidgetMonitor listeners and background monitor thread
        widgetMonitor = WidgetMonitor.getInstance(this);
        final WidgetMonitor monitor = widgetMonitor;
        // The monitor comes from getInstance, so any earlier registration is cleared before a
        // fresh refresh task is created and started.
        monitor.unregister();
        monitor.refreshTask = new WidgetUpdateTask(monitor);
        monitor.refreshTask.start();
        AppLogger.logDebug("Widget Monitor - register widget monitor");
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.welbetia.action.UPDATE_WIDGET");
        // Registered on the monitor's own context for the UPDATE_WIDGET action; onDestroy
        // unregisters the same receiver on that context.
        monitor.context.registerReceiver(monitor.updateReceiver, filter);
        monitor.updateSplat(false);

        // These keep running until onDestroy stops them. The token monitor starts only when
        // GcmRegistry reports it is available.
        settingsMonitor.start();
        stateBroadcastMonitor.start();
        networkTestMonitor.start();
        if (GcmRegistry.isAvailable(this)) {
            gcmTokenMonitor.start();
        }

        // create the account store
        accountStore = new AccountStore(this);

        // The field still holds the initial DefaultServiceLayer here, and a null intent carries no
        // shunt configuration. So this picks MockServiceLayer only if Alaska.mockService is set,
        // and NativeServiceLayer otherwise.
        applyServiceLayer(null);

        // Each listener added here is removed again in onDestroy.
        alaskaSettings.events.addListener(pushReceiverListener);
        alaskaAccounts.events.addListener(appKillingListener);

        alaskaSettings.events.addListener(widgetUpdateListener);
    }

    /**
     * Selects the service layer for the given intent, or starts the current one, and schedules the periodic work.
     */
    private void applyServiceLayer(Intent intent) {
        // A layer is chosen only while the current one is a DefaultServiceLayer; otherwise the
        // current layer is simply started again. Both paths then refresh the notification and
        // receivers and, when credentials exist, arm the alarms and register the account store.
        boolean mockService = false;
        boolean nativeService = false;
        if (serviceLayer instanceof DefaultServiceLayer) {

            AppLogger.logInfo(
                    "BBMService service is %s", DefaultServiceLayer.class.getName()
            );
            if (intent == null) {
                intent = new Intent();
            }

            // Either the intent extra or the Alaska.mockService flag selects the mock layer.
            mockService = intent.getBooleanExtra("com.welbetia.BBMService.mock_service", false);
            nativeService = Alaska.mockService;

            if (mockService || nativeService) {
                AppLogger.logError("BBMService mocking the ServiceLayer. Was this intended?");

                setServiceLayer(new MockServiceLayer());

            } else {

                final PortConfig config
                        = (PortConfig)intent.getSerializableExtra("com.welbetia.ShuntProperties");

                // Boolean.parseBoolean is true only for "true" in any letter case, so a missing
                // "shunt" property or any other value falls through to the native layer.
                boolean useShunt = config != null && Boolean.parseBoolean(config.properties.getProperty("shunt"));

                if (config != null && useShunt) {
                    if (!(serviceLayer instanceof ShuntServiceLayer)) {
                        AppLogger.logInfo("BBMService ShuntServiceLayer set");
                        setServiceLayer(
                                new ShuntServiceLayer(config.properties.getProperty("host"), config.getPort(),
                                        config.getGroupPort(), config.getAdsPort()
                                )
                        );
                    }
                } else {

                    if (!(serviceLayer instanceof NativeServiceLayer)) {
                        AppLogger.logInfo("BBMService NativeServiceLayer set");
                        setServiceLayer(new NativeServiceLayer(this, getFilesDir(), getAssets()));
                    }
                }
            }
        } else {
            AppLogger.logInfo(
                    "BBMService service is %s, calling service start.", serviceLayer.getClass().getName()
            );

            serviceLayer.start();
        }

        updateForegroundNotification();

        registerComponentReceivers();

        // Without credentials nothing is scheduled here, and alarms armed earlier are left alone.
        if (serviceLayerMonitor.get().hasCredentials()) {
            scheduleMixpanelUpdates();
            scheduleHealthCheck();
            if (accountStore != null) {
                accountStore.register();
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        AppLogger.logLifecycle("onStartCommand", BbmService.class);

        // Applied on every start before the action is examined, so the layer is running when the
        // health-check branch asks it for credentials.
        applyServiceLayer(intent);

        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("com.welbetia.BBMService.HealthCheck")) {
                final AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
                // A fired health check re-arms itself: its alarm is cancelled, the flag is cleared
                // and, if credentials exist, a new alarm is set 15 minutes ahead. Any health-check
                // scheduling in applyServiceLayer above did nothing, because the flag was still
                // set at that point.
                alarmManager.cancel(healthCheckPendingIntent());
                AppLogger.logInfo("HealthCheck updates removed");
                healthCheckScheduled = false;

                if (serviceLayerMonitor.get().hasCredentials()) {
                    scheduleHealthCheck();
                }
            }
        }

        final int startMode;

        // With credentials, START_REDELIVER_INTENT asks Android to recreate the service and
        // redeliver the last intent if the process is killed. Without them, START_NOT_STICKY lets
        // the service stay stopped.
        if (serviceLayerMonitor.get().hasCredentials()) {
            startMode = Service.START_REDELIVER_INTENT;
            AppLogger.logInfo(
                    "Starting BBMService START_REDELIVER_INTENT %d", startMode
            );
        } else {
            startMode = Service.START_NOT_STICKY;
            AppLogger.logInfo(
                    "Starting BBMService START_NOT_STICKY %d", startMode
            );

        }
        return startMode;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        AppLogger.logLifecycle("onBind", BbmService.class);
        return binder;
    }

    /**
     * Arms a daily RTC_WAKEUP alarm for the MixPanelUpdates receiver unless the flag shows one is
     * already armed. The first run is five minutes from now, unless the stored last upload puts
     * the next one later.
     */
    final void scheduleMixpanelUpdates() {
        if (!mixpanelScheduled) { // ensure mixpanel updates will be scheduled only once.
            final SharedPreferences mixpanelPreferences
                    = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // 0 is the default for a missing key and means no upload has been recorded.
            final long lastMixpanelUpdateTime = mixpanelPreferences.getLong("mixpanel_last_upload", 0);

            final AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);

            final PendingIntent mixpanelIntent = PendingIntent
                    .getBroadcast(this, 0, new Intent(this, MixPanelUpdates.class), PendingIntent.FLAG_UPDATE_CURRENT);

            long receiverTimestamp = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(5);

            if (lastMixpanelUpdateTime != 0) {//check MixPanel was updated before
                Date lastMixpanelUpdateDate = new Date(lastMixpanelUpdateTime
                        + TimeUnit.HOURS.toMillis(24L));
                // Example: a last upload 2 hours ago gives last + 24 h = 22 hours from now, which
                // is later than the 5-minute default, so it is used. A last upload 30 hours ago
                // gives 6 hours ago, so the 5-minute default stays.
                if (lastMixpanelUpdateDate.after(new Date(receiverTimestamp))) {
                    //the next update is due later than the default start, so schedule it then
                    receiverTimestamp = lastMixpanelUpdateDate.getTime();
                    AppLogger.logInfo(
                            "MixPanel updates scheduled at %s", lastMixpanelUpdateDate.toString()
                    );
                }
            }
            AppLogger.logInfo("MixPanel updates scheduled");
            // Wall-clock alarm that wakes the device, repeating every AlarmManager.INTERVAL_DAY
            // from receiverTimestamp.
            alarmManager.setRepeating(
                    AlarmManager.RTC_WAKEUP, receiverTimestamp, AlarmManager.INTERVAL_DAY, mixpanelIntent
            );

            mixpanelScheduled = true;
        }
    }

    /**
     * Enables the broadcast receivers while the account is authorized, otherwise disables them.
     */
    private void registerComponentReceivers() throws TaskException {
        // Receivers are enabled only when both the layer's authorization state and Alaska's
        // connection state are AUTHORIZED. If the layer is authorized but Alaska's state is not,
        // nothing changes; if the layer is not authorized, ReceiverDisabler turns them off.
        // DONT_KILL_APP keeps the process alive while component states change.
        if (getServiceLayer(this).getAuthorizationState()
                == AccountState.AccountStatus.AUTHORIZED) {
            final ComponentName apReciever = new ComponentName(this, LocationTimeZoneChangedReceiver.class);

            final ComponentName networkReceiver = new ComponentName(this, NetworkChangeMonitor.class);

            final ComponentName monitorReceiver = new ComponentName(this, ConnectivityChangeReceiver.class);

            final ComponentName bootReceiver = new ComponentName(this, BootCompletedReceiver.class);

            final PackageManager pm = getPackageManager();

            if (Alaska.getInstance().getConnectionState() == AccountState.AccountStatus.AUTHORIZED) {
                AppLogger.logInfo("AppKillingBroadcastReceiver Registering broadcast receivers");
                pm.setComponentEnabledSetting(
                        apReciever, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP
                );
                pm.setComponentEnabledSetting(
                        networkReceiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                        PackageManager.DONT_KILL_APP
                );
                pm.setComponentEnabledSetting(
                        monitorReceiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                        PackageManager.DONT_KILL_APP
                );
                pm.setComponentEnabledSetting(
                        bootReceiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                        PackageManager.DONT_KILL_APP
                );
            }
        } else {
            // If we don't have an account then don't bother running any of our more aggressive receivers
            ReceiverDisabler.disableReceivers(this);
        }
    }

    /**
     * Make an intent for this service so health check jobs will be added.
     */
    private PendingIntent healthCheckPendingIntent() {
        // Targets this service with the health-check action so onStartCommand recognises the fired
        // alarm; FLAG_ONE_SHOT means the PendingIntent can be sent only once.
        final Intent intent = new Intent(this, BbmService.class);
        intent.setAction("com.welbetia.BBMService.HealthCheck");
        return PendingIntent.getService(
                this, HEALTH_CHECK_REQUEST_CODE, intent, PendingIntent.FLAG_ONE_SHOT
        );
    }

    private void scheduleHealthCheck() {
        // Sets a single one-shot alarm; a second call before onStartCommand clears the flag is
        // ignored.
        if (!healthCheckScheduled) {
            final AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
            // ELAPSED_REALTIME_WAKEUP wakes the device and is not shifted by wall-clock changes.
            alarmManager.set(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + HEALTH_CHECK_INTERVAL,
                    healthCheckPendingIntent()
            );
            AppLogger.logInfo("HealthCheck updates scheduled");
            healthCheckScheduled = true;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        AppLogger.logLifecycle("onDestroy", BbmService.class);

        // Undoes the three listener registrations made at the end of onCreate.
        alaskaSettings.events.removeListener(widgetUpdateListener);
        alaskaSettings.events.removeListener(pushReceiverListener);
        alaskaAccounts.events.removeListener(appKillingListener);

        final WidgetMonitor monitor = widgetMonitor;
        // Unregisters the widget receiver on the same context it was registered on in onCreate.
        monitor.context.unregisterReceiver(monitor.updateReceiver);
        monitor.unregister();
        monitor.widgetFactories = null;
        // Stops each background monitor started in onCreate.
        settingsMonitor.stop();
        stateBroadcastMonitor.stop();
        groupsCalendarMonitor.stop();
        gcmTokenMonitor.stop();
        networkTestMonitor.stop();

        // Unregistered and dropped, so the null checks elsewhere see no store after destruction.
        if (accountStore != null) {
            accountStore.unregister();
            accountStore = null;
        }

    }

    @Override
    public void onTrimMemory(final int level) {
        super.onTrimMemory(level);
        AppLogger.logLifecycle("onTrimMemory", BbmService.class);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        AppLogger.logLifecycle("onLowMemory", BbmService.class);
    }

    /**
     * Schedules a restart of this service shortly after its task has been removed.
     */
    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        // Called when the app's task is removed. With credentials, it sends an event update and
        // sets a one-shot alarm that restarts this service 10,000 ms (10 seconds) later.
        super.onTaskRemoved(rootIntent);
        AppLogger.logLifecycle("onTaskRemoved", BbmService.class);
        final Context applicationContext = this.getApplicationContext();
        if (serviceLayerMonitor.get().hasCredentials() && applicationContext != null) {
            Alaska.getEventTracker().sendUpdate(applicationContext);
            final Intent intent = new Intent(applicationContext, BbmService.class);
            intent.setPackage(this.getPackageName());

            // FLAG_RECEIVER_FOREGROUND is read by reflection. If the lookup throws, the error is
            // logged and the alarm is still set without that flag.
            if (UiUtils.supportsForegroundReceiverFlag()) {
                try {
                    // the flag is looked up by reflection
                    intent.setFlags(Class.forName("android.content.Intent")
                            .getDeclaredField("FLAG_RECEIVER_FOREGROUND").getInt(null));
                } catch (final NoSuchFieldException exception1) {
                    AppLogger.logError("BbmService", exception1);
                } catch (final IllegalAccessException exception2) {
                    AppLogger.logError("BbmService", exception2);
                } catch (final ClassNotFoundException exception3) {
                    AppLogger.logError("BbmService", exception3);
                }
            }

            // Uses the same request code as the health check, but this intent has no action. So it
            // is a separate PendingIntent and does not replace a pending health-check alarm.
            final PendingIntent pendingIntent = PendingIntent
                    .getService(applicationContext, HEALTH_CHECK_REQUEST_CODE, intent, PendingIntent.FLAG_ONE_SHOT);
            final AlarmManager alarmManager = (AlarmManager)applicationContext.getSystemService(Context.ALARM_SERVICE);
            alarmManager.set(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 10000, pendingIntent
            );
        }
    }

    /**
     * Called by groupsCalendarMonitor only after addAccountExplicitly returned true; it builds the
     * provider on the new account.
     */
    @Override
    public void onSuccess(final Account account) {
        // We have created the account, lets set up the provider.
        contentProvider = new ContactsProvider(getContentResolver(), account);
    }

    /**
     * Logs which account failed and records an event through the tracker; contentProvider is not
     * changed.
     */
    @Override
    public void onError(final Account account, final Throwable e) {
        final String details = "Error trying to add account: " + account;
        AppLogger.logError(e, details);
        Alaska.getEventTracker()
                .trackEvent(ConfigEntries.Defaults.BBM33329.toString()
        );
    }

    /**
     * Handles three cases. If the layer is not authorized, the notification is dropped. If it is
     * authorized and the sticky_notification setting is on (it defaults to true), ongoing
     * notification id 1 is shown, built from the current connection state. If it is authorized and
     * the setting is off, the notification is dropped as well; stopForeground(true) also removes
     * it.
     */
    public void updateForegroundNotification() {
        final boolean shouldShowForegroundNotification =
                Alaska.getSettings().getSetting("sticky_notification", true).get();

        if (AccountState.AccountStatus.AUTHORIZED != serviceLayer.getAuthorizationState()) {
            AppLogger.logInfo("Foreground Notification toggle blocked no credentials on device");
            stopForeground(true);
        } else if (shouldShowForegroundNotification) {
            final AccountState.ConnectionState connectionState = setupStateMonitor.get();
            // Reusing id 1 lets each call replace the previous ongoing notification instead of
            // adding another.
            startForeground(
                    1, BbmNotificationManager
                    .createOngoingNotification(getApplicationContext(), connectionState)
            );
            AppLogger
                    .logInfo(
                            "toggleForegroundNotification ON, status=" + connectionState.status + " reason="
                            + connectionState.reason
                    );
        } else {
            AppLogger.logInfo("toggleForegroundNotification OFF");
            stopForeground(true);
        }
    }
}

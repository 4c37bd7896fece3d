/*
 * Decides which setup screen the app shows, from values core publishes as globals and from device
 * and settings state, and publishes the choice as an observable ScreenState. Background monitors
 * copy core's bbidState, setupState, upgradeNotification and isUpinEnabled globals into
 * ObservableValues. getActiveScreen reads these values through Loader wrappers, walks an ordered
 * chain of checks, and stores the chosen screen through screenFor or errorScreen.
 * bbidCredentialsMonitor sends changed identity credentials to core, and pendingCoreNotify holds
 * back a send until it is allowed. restoreMonitor tells core to skip setup and may set the profile
 * name for a restored account, while clearAllData, also run on a goAway event, resets the cached
 * state.
 */
package com.welbetia.setup;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.AppSettings;
import com.zennonix.app.BbmService;
import com.zennonix.app.PYK.PykManager;
import com.zennonix.app.PykSentinelTimeout;
import com.zennonix.app.ServiceStateProvider;
import com.zennonix.app.SetupErrorType;
import com.welbetia.bbmds.BbmdsModel.Msg.BbidCredentialsMessage;
import com.welbetia.bbmds.BbmdsModel.Msg.ClearAllDataMessage;
import com.welbetia.bbmds.BbmdsModel.Msg.SetupSkipMessage;
import com.welbetia.bbmds.BbmdsModel.Msg.SetupStartMessage;
import com.welbetia.bbmds.BbmdsModel.Msg.SetupStartMessage.AccountType;
import com.welbetia.model.Contact2;
import com.welbetia.model.DataStore;
import com.welbetia.coreconfig.RemoteConfig;
import com.welbetia.monitor.MonitorRegistry.MonitorType;
import com.welbetia.nativeservice.EventListener;
import com.welbetia.nativeservice.ServiceMessage;
import com.welbetia.nativeservice.AccountState.AccountStatus;
import com.welbetia.nativeservice.AccountState.IdentityState;
import com.welbetia.async.BackgroundTask;
import com.welbetia.async.Loader;
import com.welbetia.async.TaskException;
import com.welbetia.contacts2.ContactMatches;
import com.welbetia.contacts2.InviteSuggestions;
import com.welbetia.util.ObjectUtils;
import com.welbetia.util.ObservableValue;
import com.welbetia.util.TriState;
import com.welbetia.util.UiUtils;
import com.garrobex.ids.IDS;
import com.google.common.base.Optional;

import java.util.List;

/**
 * Keeps track of the state of the registration process.
 */
public final class SetupManager {
    /**
     * Main-thread handler and the BlockingTimeout posted on it while the UI waits for a base URL;
     * both are null when no timeout is pending and are cleared together when the URL arrives.
     */
    Handler blockHandler;
    Runnable blockRunnable;

    /**
     * Value published as the active setup screen; error stays NoError except on STATE_ERROR
     * screens built by errorScreen.
     */
    public static final class ScreenState {
        public final SetupState screen;
        /** The same setup screen, under the name the setup tracker reads. */
        public final SetupState state;
        /**
         * Package-private and mutable so errorScreen can set it after the constructor has filled
         * in both screen fields.
         */
        SetupErrorType error = SetupErrorType.NoError;

        public ScreenState(SetupState state) {
            this.screen = state;
            this.state = state;
        }

        /**
         * Hashes screen and error, the same two fields equals compares; state is left out but
         * always holds the same value as screen.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((screen == null) ? 0 : screen.hashCode());
            result = prime * result + ((error == null) ? 0 : error.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            // Exact class match; since ScreenState is final this agrees with an instanceof check.
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }
            ScreenState o = (ScreenState) obj;
            // Both fields are compared with ==, so equality relies on screen and error being
            // shared constants such as the SetupState and SetupErrorType values used throughout.
            return error == o.error && screen == o.screen;
        }
    }

    /**
     * Singleton references.
     */
    final ServiceStateProvider alaska;
    /**
     * Same object as Alaska.getMainModel(), fetched once in the constructor; messages to core go
     * through it and its globals feed the monitors.
     */
    final DataStore bbmCore;
    /**
     * App settings holding the contact-prompt and PYK flags that getActiveScreen checks.
     */
    AppSettings setupModel;
    ErrorSource errorSource = new ErrorSource();

    /**
     * State to track is a user's profile name has been sent to the bbmCore.
     */
    final ObservableValue<Boolean> profileNameSent = new ObservableValue<Boolean>(false);

    /**
     * Wraps core's current setup error; getActiveScreen and restoreMonitor read it, and an absent
     * Optional means there is no error.
     */
    public final class ErrorSource {

        public final Optional<SetupErrorType> getError() {
            return bbmCore.getSetupError();
        }
    }

    /**
     * Runs getActiveScreen, which already stores its result in screenState through screenFor or
     * errorScreen, so the returned value can be dropped here.
     */
    public BackgroundTask activeScreenMonitor = new BackgroundTask() {
        @Override
        protected void run() throws TaskException {
            getActiveScreen();
        }
    };

    /**
     * Compares the platform identity state with the copy cached in credentials and, when it
     * changed in a way that matters, sends it to core; pendingCoreNotify carries a send that could
     * not go out yet over to later runs.
     */
    public final BackgroundTask bbidCredentialsMonitor = new BackgroundTask() {
        @Override
        protected void run() {
            if (Alaska.getMainModel().isNewSetupFlowEnabled()) {
                MonitorType.SETUP_MANAGER_BBID_MONITOR.recordCall();
            }
            IdentityState newIdentityState = Alaska.getIdentityState();

            AppLogger.logInfo("SetupManager monitorBbidCredentials - BBID credentials: " + newIdentityState);

            // Read once, so the log lines and the UPIN send check below see the same value.
            final boolean displayNameSent = profileNameSent.get();
            if (Alaska.getMainModel().isNewSetupFlowEnabled()) {
                AppLogger.logInfo("SetupManager monitorBbidCredentials: "
                        + " is UPIN: " + Alaska.getMainModel().isUpinEnabled()
                        + ", is sign up: " + SignupUtil.isSignup() + ", display name sent: "
                        + displayNameSent
                );
            }
            // The notify decision is made only on a change, but the cached copy is replaced
            // whether or not a send gets scheduled.
            if (!ObjectUtils.equals(credentials, newIdentityState)) {
                // Logs only whether ecoId and token are empty or changed, not their contents; the
                // pin is included only when UPIN is off.
                AppLogger.logInfo("SetupManager monitorBbidCredentials - BBID credentials changed. "
                        + "ecoId is " + (newIdentityState.ecoId.isEmpty() ? "" : "not ") + "empty (was " + (credentials.ecoId.isEmpty() ? "" : "not ") + "empty) data has " + (credentials.ecoId.equals(newIdentityState.ecoId) ? "not " : "") + "changed;"
                        + "token is " + (newIdentityState.token.isEmpty() ? "" : "not ") + "empty (was " + (credentials.token.isEmpty() ? "" : "not ") + "empty) data has " + (credentials.token.equals(newIdentityState.token) ? "not " : "") + "changed;"
                        + (Alaska.getMainModel().isUpinEnabled() ? "" : "pin is " + newIdentityState.pin + "(was " + credentials.pin + ")"));
                // With UPIN on, a notify needs both token and ecoId to be present; without UPIN,
                // hasCredentials() decides. In both cases differsFrom must also report a
                // difference from the cached copy.
                if (Alaska.getMainModel().isUpinEnabled()) {
                    if (!newIdentityState.token.isEmpty() && !newIdentityState.ecoId.isEmpty() && credentials.differsFrom(newIdentityState)) {
                        pendingCoreNotify = true;
                        AppLogger.logInfo("SetupManager monitorBbidCredentials - Will tell call setup startup if the profile name has been sent." +
                                "  has profile name been sent " + displayNameSent);
                    }
                } else if (newIdentityState.hasCredentials() && credentials.differsFrom(newIdentityState)) {
                    pendingCoreNotify = true;
                    AppLogger.logInfo("SetupManager monitorBbidCredentials - Will tell bbmcore current BBID credentials since they have changed");
                }
                // Cached before any send, so the next run compares against this state even when
                // the send is deferred.
                credentials = newIdentityState;
            } else {
                AppLogger.logInfo("SetupManager monitorBbidCredentials - No change in BBID credentials");
            }
            if (pendingCoreNotify) {
                AppLogger.logInfo("SetupManager monitorBbidCredentials - Sending current BBID credentials to core");
                // With UPIN on, SetupStartMessage goes out only once the profile name was sent or
                // the user is signing in rather than signing up. Otherwise pendingCoreNotify stays
                // true and a later run tries again. For example, a sign-up with displayNameSent
                // false waits until restoreMonitor sets profileNameSent.
                if (Alaska.getMainModel().isUpinEnabled()) {
                    if (displayNameSent || !SignupUtil.isSignup()) {
                        AppLogger.logInfo("SetupManager monitorBbidCredentials  calling setupStart --> hasSentProfileName " + displayNameSent + " is in sign-in flow " + !SignupUtil.isSignup());
                        bbmCore.send(
                                new SetupStartMessage(
                                        AccountType.Consumer, credentials.ecoId));
                        pendingCoreNotify = false;
                    }
                } else {
                    AppLogger.logInfo("SetupManager: monitorPlatformCredentials: " +
                            "Sending deprecated BbmdsModel.Msg.bbidCredentials message to bbmcore" +
                            " with ecoId: " + credentials.ecoId +
                            ", token: " + (credentials.token.isEmpty() ? "empty" : "set") +
                            ", pin: " + credentials.pin);
                    // Without UPIN, the legacy credentials message carries ecoId, token and pin,
                    // and the pending flag is cleared straight away.
                    bbmCore.send(
                            new BbidCredentialsMessage(credentials.ecoId, credentials.token)
                                    .withPin(credentials.pin));
                    pendingCoreNotify = false;
                }
            }
        }
    };

    /**
     * Copies the credentials field of core's bbidState global into bbidState and, while
     * authorized, records the first known value as a baseline.
     */
    public final BackgroundTask globalBbidStateMonitor = new BackgroundTask() {
        @Override
        protected void run() throws TaskException {
            String bbidState = bbmCore.getGlobal("bbidState").getJson().optString("credentials");

            AppLogger.logInfo("SetupManager monitorGlobalBbidState - new state provided: " + bbidState);

            // Once authorized, remember the first known BBID state.
            if (alaska.getAccountStatus() == AccountStatus.AUTHORIZED &&
                    credentialsState.get().isEmpty()
                    && !bbidState.equals(BBID_STATE_UNKNOWN)) {
                // Written only while empty, so it keeps the first non-Unknown value seen while
                // authorized until clearAllData resets it. getActiveScreen uses it to spot a fall
                // back to Unknown.
                credentialsState.set(bbidState);
            }
            // SetupManager.this is needed because the local bbidState string shadows the field.
            SetupManager.this.bbidState.set(bbidState);
        }
    };

    public final BackgroundTask globalSetupStateMonitor = new BackgroundTask() {
        @Override
        protected void run() throws TaskException {
            // Copies the state field of core's setupState global, which getActiveScreen and
            // restoreMonitor read through setupStateValue.
            String setupState = bbmCore.getGlobal("setupState").getJson().optString("state");

            AppLogger.logInfo("SetupManager monitorGlobalSetupState - new state provided: " + setupState);
            SetupManager.this.setupState.set(setupState);

        }
    };

    public final BackgroundTask globalUpgradeMonitor = new BackgroundTask() {
        @Override
        protected void run() throws TaskException {
            // showNotification flag from core's upgradeNotification global; getActiveScreen uses
            // it to decide on the in-app upgrade screen.
            Boolean upgradeState = bbmCore.getGlobal("upgradeNotification").getJson().optBoolean("showNotification");

            AppLogger.logInfo("SetupManager monitorGlobalUpgradeNotification - new state provided: " + upgradeState);

            upgradeNotification.set(upgradeState);
        }
    };

    public final BackgroundTask globalUpinMonitor = new BackgroundTask() {
        @Override
        protected void run() throws TaskException {
            // Reads the isUpinEnabled global through its data object rather than getJson(); the
            // value picks which device-switch rules getActiveScreen applies.
            Boolean upinState = bbmCore.getGlobal("isUpinEnabled").data.optBoolean("value");

            AppLogger.logInfo("SetupManager monitorGlobalUpinState - upin enabled provided " + upinState);

            upinEnabled.set(upinState);
        }
    };

    /**
     * Monitors credentials and setup state and tells bbmcore to skip setup when needed.
     */
    public final BackgroundTask restoreMonitor = new BackgroundTask() {
        // Remembers whether the last run decided to skip, so the skip actions run once per change
        // into the skip state rather than on every run. It drops back to false whenever a run
        // decides not to skip.
        boolean setupSkipSent = false;

        @Override
        protected void run() {
            String credentialsState = bbidStateValue.get();
            String setupStateState = setupStateValue.get();
            IdentityState credentials = Alaska.getIdentityState();
            Contact2 myUser = bbmCore.getMyUser();
            String localPin = bbmCore.getLocalPin();

            if (Alaska.getMainModel().isNewSetupFlowEnabled()) {
                MonitorType.SETUP_MANAGER_RESTORE_MONITOR.recordCall();
            }

            AppLogger.logDebug("SetupManager: RestoreMonitor: "
                    + "credentials: " + credentialsState
                    + ", setupState: " + setupStateState
                    + ", credentials: " + credentials
                    + ", myUser.exists: " + myUser.exists.name()
                    + ", myUser.uri: " + myUser.uri
                    + ", localPin: " + localPin
                    + ", Upin is enabled? " + Alaska.getMainModel().isUpinEnabled()
            );

            // Nothing is decided until core knows the user, both globals have arrived and the
            // identity has credentials; an early return leaves setupSkipSent unchanged.
            if (myUser.exists != TriState.YES || credentialsState.isEmpty() || setupStateState.isEmpty() || !credentials.hasCredentials()) {
                return;
            }

            // Everything below, including the update of setupSkipSent, happens only with the new
            // setup flow enabled.
            if (Alaska.getMainModel().isNewSetupFlowEnabled()) {
                boolean skipSetup = false;
                List<String> setupSkip = myUser.pins;
                // Skip applies when setup was not requested and bbidState is Unknown under UPIN,
                // or Verified without UPIN. Example with UPIN off, bbidState Verified and
                // setupState NotRequested: empty pins gives a skip plus a user refresh request;
                // pins [A] with local pin A gives a skip; pins [A] with local pin B gives no skip.
                if (setupStateState.equalsIgnoreCase(SETUP_STATE_NOT_REQUESTED) && (
                        (Alaska.getMainModel().isUpinEnabled() && credentialsState.equalsIgnoreCase(BBID_STATE_UNKNOWN))
                                || (!Alaska.getMainModel().isUpinEnabled() && credentialsState.equalsIgnoreCase(BBID_STATE_VERIFIED)))) {

                    // An empty pin list also asks settings to refresh the user record.
                    if (setupSkip.size() == 0) {
                        Alaska.getSettings().requestUserRefresh();
                    }
                    if (setupSkip.size() == 0 || setupSkip.contains(localPin)) {
                        skipSetup = true;
                        AppLogger.logInfo("SetupManager RestoreMonitor - detected bbmcore requires setupSkip");
                    }
                }
                // A present setup error vetoes the skip, which also resets setupSkipSent below.
                if (errorSource.getError().isPresent()) {
                    AppLogger.logInfo("SetupManager: RestoreMonitor - will not tell bbmcore setupSkip - error detected: " + Alaska.getMainModel().getSetupError().get().name());
                    skipSetup = false;
                }

                if (skipSetup && !setupSkipSent) {
                    AppLogger.logInfo("SetupManager RestoreMonitor - will tell bbmcore setupSkip");
                    // The name preferred is the one from IDS, otherwise one built from the
                    // identity. It is applied only during sign-up, which is also when
                    // profileNameSent becomes true and releases a deferred UPIN SetupStartMessage.
                    String preferredDisplayName = null;
                    // A failing IDS lookup is logged and treated like an absent name.
                    try {
                        preferredDisplayName = IDS.ids_get_bbmdn();
                    } catch (Exception e) {
                        AppLogger.logError(e, "Error getting preferred display name in setup manager");
                    }
                    if (!TextUtils.isEmpty(preferredDisplayName)) {
                        //if a display name was provided then send it to core
                        if (SignupUtil.isSignup()) {
                            Alaska.getMainModel().setProfileName(preferredDisplayName);
                            profileNameSent.set(true);
                        }
                    } else if (setupSkip.size() == 0 || TextUtils.isEmpty(myUser.displayName)) {
                        // A name is built only when core lists no pins for the user or has no
                        // display name for it.
                        String displayName = credentials.firstName.trim();
                        String lastName = credentials.lastName.trim();
                        // Fallback order: "first last", then the first name alone, then the last
                        // name alone, then the username, then the identity pin. Examples: first "
                        // Ann " and last "" gives "Ann"; both empty with username "ann1" gives
                        // "ann1".
                        if (!displayName.isEmpty() && !lastName.isEmpty()) {
                            displayName = String.format("%s %s", displayName, lastName);
                        } else if (displayName.isEmpty()) {
                            if (!lastName.isEmpty()) {
                                displayName = lastName;
                            } else {
                                String fullName = credentials.username.trim();
                                if (!fullName.isEmpty()) {
                                    displayName = fullName;
                                } else {
                                    displayName = credentials.pin;
                                }
                            }
                        }
                        // Under UPIN, the local pin is the last fallback when every identity field
                        // was empty.
                        if (Alaska.getMainModel().isUpinEnabled() && TextUtils.isEmpty(displayName)) {
                            displayName = localPin;
                        }
                        //send the display name back to core if this is not the sign in flow.
                        //the name will already have been set.
                        if (SignupUtil.isSignup()) {
                            Alaska.getMainModel().setProfileName(displayName);
                            profileNameSent.set(true);
                        }
                    }
                    // setupSkip goes to core only without UPIN; with UPIN the skip still sets the
                    // profile name and setupSkipSent.
                    if (!Alaska.getMainModel().isUpinEnabled()) {
                        Alaska.getMainModel().send(new SetupSkipMessage().withValue(DataStore.getSetupSkipValue()));
                        AppLogger.logInfo("SetupManager RestoreMonitor - sent setupSkip to core");
                    } else {
                        AppLogger.logInfo("SetupManager RestoreMonitor - setupSkip msg will not be sent since UPIN is enabled");
                    }
                }
                setupSkipSent = skipSetup;
            }
        }
    };

    /**
     * Latest credentials value from core's bbidState global; empty until the monitor first runs or
     * after clearAllData.
     */
    ObservableValue<String> bbidState = new ObservableValue<String>("");

    /**
     * Latest state from core's setupState global; clearAllData resets it to NotRequested rather
     * than to empty.
     */
    ObservableValue<String> setupState = new ObservableValue<String>("");

    /**
     * Last identity state seen by bbidCredentialsMonitor, used to detect changes; clearAllData
     * replaces it with a fresh IdentityState.
     */
    IdentityState credentials = new IdentityState();

    /**
     * First known bbidState after authorization, kept as a baseline; empty means nothing has been
     * recorded yet.
     */
    ObservableValue<String> credentialsState = new ObservableValue<String>("");

    ObservableValue<Boolean> upgradeNotification = new ObservableValue<Boolean>(false);

    /**
     * State that a user's upin has been enabled in core.
     */
    ObservableValue<Boolean> upinEnabled = new ObservableValue<Boolean>(false);

    /**
     * Starts on the loading screen until getActiveScreen publishes a result.
     */
    ObservableValue<ScreenState> screenState = new ObservableValue<ScreenState>(new ScreenState(SetupState.STATE_LOADING));

    public BackoffScheduler sharedState = new BackoffScheduler();

    public final Loader<ScreenState> screenStateValue = new Loader<ScreenState>() {
        @Override
        protected ScreenState compute() throws TaskException {
            return screenState.get();
        }

    };

    /**
     * These Loader views are how getActiveScreen and restoreMonitor read the observable fields.
     */
    final Loader<String> setupStateValue = new Loader<String>() {
        @Override
        protected String compute() throws TaskException {
            return setupState.get();
        }
    };

    final Loader<String> bbidStateValue = new Loader<String>() {
        @Override
        protected String compute() throws TaskException {
            return bbidState.get();
        }
    };

    private final Loader<Boolean> upgradeNotificationValue = new Loader<Boolean>() {
        @Override
        protected Boolean compute() throws TaskException {
            return upgradeNotification.get();
        }
    };

    private final Loader<Boolean> upinEnabledValue = new Loader<Boolean>() {
        @Override
        protected Boolean compute() throws TaskException {
            return upinEnabled.get();
        }
    };

    /**
     * Created on the first getActiveScreen call that finds the FQDN not yet fetched, disposed once
     * it has been, and null otherwise.
     */
    private Loader<Boolean> blockingUi = null;
    public WhatsNewTracker contactState;

    /**
     * Strings compared against values from core's globals; some checks use equals and others
     * equalsIgnoreCase.
     */
    public static final String BBID_STATE_UNKNOWN = "Unknown";
    public static final String BBID_STATE_VERIFIED = "Verified";

    public static final String SETUP_STATE_NOT_REQUESTED = "NotRequested";
    public static final String SETUP_STATE_SUCCESS = "Success";


    /**
     * Alaska's settings and main model must already exist, since both are fetched here; the
     * constructor also registers the goAway listener on the native model.
     */
    public SetupManager(Alaska alaska) {
        this.alaska = alaska;
        this.setupModel = Alaska.getSettings();
        this.bbmCore = Alaska.getMainModel();

        contactState = new WhatsNewTracker(alaska);

        screenStateValue.alwaysNotify = true;

        // Register handlers
        goAwayListener = new GoAwayListener();
        Alaska.getMainNativeModel().addListener(goAwayListener);
    }

    /**
     * Every return path of getActiveScreen goes through screenFor or errorScreen, so the chosen
     * screen is always stored in screenState for screenStateValue.
     */
    private ScreenState screenFor(SetupState screen) {
        ScreenState result = new ScreenState(screen);
        screenState.set(result);
        return result;
    }

    /**
     * Same as screenFor, but fixed to STATE_ERROR with the given error type attached.
     */
    private ScreenState errorScreen(SetupErrorType error) {
        ScreenState result = new ScreenState(SetupState.STATE_ERROR);
        result.error = error;
        screenState.set(result);
        return result;
    }

    /**
     * Set when the ID screen let the user through without signing in (its result 50156).
     */
    volatile boolean loginBypassed;

    public void setLoginBypassed(boolean bypassed) {
        loginBypassed = bypassed;
    }

    /**
     * Works out which setup screen should be shown and publishes it.
     */
    public ScreenState getActiveScreen() {

        // Checks run in a fixed priority order and the first match wins. The order is readiness
        // and settings, the FQDN wait, account status, service and setup errors, the device-switch
        // decision, setup completion, the contacts prompt, the PYK screens, what's new, the
        // upgrade and notification promos, and finally the main UI.
        String credentialsState = bbidStateValue.get();
        String setupStateState = setupStateValue.get();
        boolean showUpgradeNotification = upgradeNotificationValue.get();
        boolean upinEnabledState = upinEnabledValue.get();

        // When a BBID web refresh is needed, most waiting screens switch to their
        // _BBID_WEB_REFRESH variant.
        boolean webVerificationRequired = UiUtils.isBbidWebRefreshNeeded();

        // isReadyState() returning true selects the fatal error screen; settingsChanged being
        // false keeps the pending screen.
        if (Alaska.isReadyState()) {
            return screenFor(SetupState.STATE_FATAL_ERROR);
        } else if (!Alaska.getInstance().settingsChanged.get()) {
            return screenFor(SetupState.STATE_PENDING);
        } else if (!Alaska.getSettings().hasFetchedFqdn()) {
            // While the FQDN is not fetched, the first call only creates blockingUi and shows
            // pending. Later calls show pending while blockingUi computes true, and fall through
            // to the account checks when it computes false.
            if (blockingUi == null) {
                blockingUi = new Loader<Boolean>() {
                    @Override
                    protected Boolean compute() throws TaskException {
                        boolean block = false;

                        // No blocking for a non-first install or once the FQDN is fetched. With an
                        // empty base URL, a 3000 ms BlockingTimeout is posted once, guarded by
                        // blockHandler, and the UI blocks. Once a base URL appears, the flag is
                        // set directly and any pending timeout is removed.
                        if (!Alaska.isFirstInstall() || Alaska.getSettings().hasFetchedFqdn()) {
                            AppLogger.logDebug("Skip blocking UI");
                            block = false;
                        } else if (TextUtils.isEmpty(RemoteConfig.getInstance().baseUrl.get())) {
                            // wait until fqdn ready but only a couple of second
                            if (blockHandler == null) {
                                blockHandler = new Handler(Looper.getMainLooper());
                                blockRunnable = new BlockingTimeout(SetupManager.this);
                                blockHandler.postDelayed(blockRunnable, 3000);
                                AppLogger.logDebug("set setHasFetchedFQDN in 3000ms");
                            }
                            block = true;
                        } else {
                            if (!Alaska.getSettings().hasFetchedFqdn()) {
                                Alaska.getSettings().setHasFetchedFqdn();
                            }
                            if (blockHandler != null && blockRunnable != null) {
                                blockHandler.removeCallbacks(blockRunnable);
                                blockRunnable = null;
                                blockHandler = null;
                            }
                            block = false;
                            AppLogger.logDebug("cancel blocking UI");
                        }
                        return block;
                    }
                };
                return screenFor(webVerificationRequired ? SetupState.STATE_PENDING_BBID_WEB_REFRESH : SetupState.STATE_PENDING);
            } else if (blockingUi.get()) {
                return screenFor(webVerificationRequired ? SetupState.STATE_PENDING_BBID_WEB_REFRESH : SetupState.STATE_PENDING);
            }
        } else if (blockingUi != null) {
            // Once the FQDN flag is set, blockingUi is disposed, so a fresh one is built if the
            // flag ever reads false again.
            blockingUi.dispose();
            blockingUi = null;
        }

        // Unauthorized or accountless users go to registration, and UNKNOWN and PENDING wait;
        // every other status goes on through the checks below.
        switch (alaska.getAccountStatus()) {
            case NOT_AUTHORIZED:
            case NO_USER_ACCOUNT:
                return screenFor(SetupState.STATE_BBID_REGISTRATION);
            case UNKNOWN:
            case PENDING:
                return screenFor(webVerificationRequired ? SetupState.STATE_PENDING_BBID_WEB_REFRESH : SetupState.STATE_PENDING);
            default:
                AppLogger.logInfo("SetupManager getActiveScreen using cached values of bbidState.credentials %s, setupState.state %s", credentialsState, setupStateState);
                // A service outage wins over every other error. A synced identity whose bbidState
                // is Unknown, without a successful setup, gets the BBID error screen.
                if (alaska.isServiceUnavailable()) {
                    return errorScreen(SetupErrorType.AttemptingReconnect);
                } else if (Alaska.getIdentityState().synced && credentialsState.equals(BBID_STATE_UNKNOWN)
                        && !setupStateState.equals(SETUP_STATE_SUCCESS)) {
                    return screenFor(SetupState.STATE_BBID_ERROR);
                }
                Optional<SetupErrorType> currentError = errorSource.getError();
                if (currentError.isPresent()) {
                    SetupErrorType error = currentError.get();
                    // UpgradeRequired gets its own screen; any other setup error goes to the
                    // generic error screen with its type.
                    if (error == SetupErrorType.UpgradeRequired) {
                        return screenFor(SetupState.STATE_UPGRADE);
                    }

                    return errorScreen(error);
                }
                // MAYBE means inputs are still missing and keeps the pending screen; YES sends the
                // user to the device-switch screen; NO continues.
                TriState oobeFlowNeeded = TriState.NO;
                if (upinEnabledState) {
                    // Under UPIN, device switch needs authorization, bbidState Verified and
                    // setupState NotRequested.
                    if (credentialsState.isEmpty() || setupStateState.isEmpty()) {
                        oobeFlowNeeded = TriState.MAYBE;
                    } else if (Alaska.getInstance().getAccountStatus() == AccountStatus.AUTHORIZED
                            && credentialsState.equalsIgnoreCase(BBID_STATE_VERIFIED)
                            && setupStateState.equalsIgnoreCase(SETUP_STATE_NOT_REQUESTED)) {
                        oobeFlowNeeded = TriState.YES;
                    }
                } else {
                    String localPin = bbmCore.getLocalPin();
                    Contact2 myUser = bbmCore.getMyUser();

                    // Without UPIN, the local pin and core's user must also be known, and core
                    // must list pins for the user that do not include the local pin.
                    if (credentialsState.isEmpty() || setupStateState.isEmpty()
                            || localPin.isEmpty() || myUser.exists != TriState.YES) {
                        oobeFlowNeeded = TriState.MAYBE;
                    } else {
                        List<String> setupSkip = myUser.pins;
                        // Examples with the other conditions met and local pin C: pins [A, B]
                        // gives YES; pins [C] gives NO; empty pins gives NO. restoreMonitor treats
                        // empty pins the other way round.
                        if (Alaska.getInstance().getAccountStatus() == AccountStatus.AUTHORIZED
                                && credentialsState.equalsIgnoreCase(BBID_STATE_VERIFIED)
                                && setupStateState.equalsIgnoreCase(SETUP_STATE_NOT_REQUESTED)
                                && !localPin.isEmpty()
                                && !setupSkip.isEmpty()
                                && !setupSkip.contains(localPin)) {

                            oobeFlowNeeded = TriState.YES;
                        }
                    }
                }

                // Setup not requested while the BBID state fell back to Unknown after
                // being known before is treated as a permanent error.
                if (credentialsState.equalsIgnoreCase(BBID_STATE_UNKNOWN)
                        && setupStateState.equalsIgnoreCase(SETUP_STATE_NOT_REQUESTED)
                        && !(this.credentialsState.get().isEmpty() ||
                        this.credentialsState.get().equalsIgnoreCase(BBID_STATE_UNKNOWN))) {
                    // this.credentialsState is the remembered baseline, not the local string.
                    // Example: baseline Verified, current Unknown and setup NotRequested gives
                    // PermanentServerError; an empty or Unknown baseline does not.
                    return errorScreen(SetupErrorType.PermanentServerError);
                }
                if (oobeFlowNeeded == TriState.MAYBE) {
                    return screenFor(webVerificationRequired ? SetupState.STATE_PENDING_BBID_WEB_REFRESH : SetupState.STATE_PENDING);
                } else if (oobeFlowNeeded == TriState.YES) {
                    return screenFor(webVerificationRequired ? SetupState.STATE_DEVICE_SWITCH_BBID_WEB_REFRESH : SetupState.STATE_DEVICE_SWITCH);
                }

                // Any setupState other than Success keeps the loading screen here, whatever the
                // bbidState.
                if ((!credentialsState.equals(BBID_STATE_VERIFIED) || !setupStateState.equals(SETUP_STATE_SUCCESS))
                        && !setupStateState.equals(SETUP_STATE_SUCCESS)) {
                    return screenFor(webVerificationRequired ? SetupState.STATE_LOADING_BBID_WEB_REFRESH : SetupState.STATE_LOADING);
                }
                // Contacts screen logic
                if (!setupModel.isContactAccessPromptDone() && !Alaska.getMainModel().hasContactListAccess()) {
                    return screenFor(webVerificationRequired ? SetupState.STATE_CONTACT_LIST_ACCESS_PROMPT_BBID_WEB_REFRESH : SetupState.STATE_CONTACT_LIST_ACCESS_PROMPT);
                }
                // add friends/invite to bbm screens logic
                if (setupModel.isPykEnabled() &&
                        (!setupModel.hasShownPykAdd() || !setupModel.hasShownPykInvite())) {
                    // This block runs only when PYK is enabled and at least one of the add and
                    // invite screens has not been shown yet.
                    ContactMatches.hasPendingContacts(Alaska.getMainModel());
                    // Wait for PYK results until enough were found or the sentinel timed out.
                    Alaska app = Alaska.getInstance();
                    boolean pykReady;
                    // The first pass that is not ready starts a scan and posts a 10000 ms
                    // PykSentinelTimeout. Each later pass counts the snapshot items and, at 20 or
                    // more, cancels the timeout and sets pykLimitReached. Until that flag is true,
                    // loading is shown.
                    if (app.pykLimitReached.get()) {
                        AppLogger.logInfo("Alaska PYK sentinel limit was hit");
                        pykReady = true;
                    } else {
                        Alaska.startPykScan();
                        if (app.pendingRunnable == null) {
                            app.pendingRunnable = new PykSentinelTimeout(app);
                            app.handler.postDelayed(app.pendingRunnable, 10000L);
                            AppLogger.logInfo("Alaska start PYK sentinel");
                        } else {
                            PykManager pykManager = Alaska.getPykManager();
                            int found;
                            // A missing source or snapshot counts as zero found.
                            if (pykManager.source != null && pykManager.source.getSnapshot() != null) {
                                found = pykManager.source.getSnapshot().getItems().size();
                            } else {
                                found = 0;
                            }
                            AppLogger.logInfo("Alaska PYK found " + found);
                            if (found >= 20) {
                                app.handler.removeCallbacks(app.pendingRunnable);
                                app.pendingRunnable = null;
                                app.pykLimitReached.set(true);
                            }
                        }
                        pykReady = app.pykLimitReached.get();
                    }
                    if (!pykReady) {
                        AppLogger.logInfo("SetupManager getActiveScreen waiting on PYK processing...");
                        return screenFor(webVerificationRequired ? SetupState.STATE_LOADING_BBID_WEB_REFRESH : SetupState.STATE_LOADING);
                    }
                    // Each PYK screen is shown only if it has suggestions; otherwise its shown
                    // flag is written straight to preferences so later passes skip it. For
                    // example, zero add suggestions marks has_shown_pyk_add and falls through to
                    // the invite check.
                    if (!setupModel.hasShownPykAdd()) {
                        InviteSuggestions invitations = new InviteSuggestions(Alaska.getPykItems(), Alaska.getAppModels());
                        invitations.loadAddSuggestions();
                        if (invitations.getAddSuggestions().size() > 0) {
                            return screenFor(SetupState.STATE_PYK_ADD_FRIENDS);
                        } else {
                            AppLogger.logInfo("No local friends to add. Skipping the 'Add Friends' screen");
                            Alaska.getPreferences().edit().putBoolean("has_shown_pyk_add", true).commit();
                        }
                    }
                    if (!setupModel.hasShownPykInvite()) {
                        InviteSuggestions invitations = new InviteSuggestions(Alaska.getPykItems(), Alaska.getAppModels());
                        invitations.loadInviteSuggestions();
                        if (invitations.getInviteSuggestionCount() > 0) {
                            return screenFor(SetupState.STATE_PYK_INVITE);
                        } else {
                            AppLogger.logInfo("No local friends to add. Skipping the 'Invite To BBM' screen");
                            Alaska.getPreferences().edit().putBoolean("has_shown_pyk_invite", true).commit();
                        }
                    }
                }
                // What's new screen
                if (7 != contactState.settings.getWhatsNewVersion()
                        && !contactState.settings.isWhatsNewSkipped()) {
                    // Shown until the stored what's new version equals 7 or the screen was
                    // skipped.
                    return screenFor(SetupState.STATE_WHATS_NEW);
                }
                if (setupStateState.isEmpty() || credentialsState.isEmpty()) {
                    return screenFor(webVerificationRequired ? SetupState.STATE_PENDING_BBID_WEB_REFRESH : SetupState.STATE_PENDING);
                }
                // in-app upgrade screen logic
                long now = System.currentTimeMillis();
                // Shows when a day or more has passed since the stored last-shown timestamp; a
                // stored 0 always qualifies.
                if (showUpgradeNotification) {
                    long notificationsLastDisplayedTimestamp = Alaska.getPreferences().getLong(
                            "inapp_upgrade_notification_last_show_timestamp",
                            0L);
                    if (now - notificationsLastDisplayedTimestamp >= DateUtils.DAY_IN_MILLIS) {
                        return screenFor(SetupState.STATE_INAPP_UPGRADE);
                    }
                }
                // notification settings screen logic
                if (RemoteConfig.getInstance().getBoolean("enable_notification_settings_promote")) {
                    // Gated by remote config, with 604800000 ms passed as the fallback period; the
                    // system and Xiaomi timestamps are each checked separately with
                    // hasPeriodElapsed.
                    long firstPromoTimestamp = Alaska.getPreferences().getLong("notify_notification_setting_timestamp", 0);
                    long firstPromoTimestampForXiaomi = Alaska.getPreferences().getLong("notify_notification_setting_timestamp_xiaomi", 0);

                    long promotePeriod = RemoteConfig.getInstance().getLong("notification_enable_promote_period", 604800000L);
                    boolean canPromote = UiUtils.hasPeriodElapsed(promotePeriod, firstPromoTimestamp);
                    boolean canPromoteForXiaomi = UiUtils.hasPeriodElapsed(promotePeriod, firstPromoTimestampForXiaomi);

                    // System-notification promotion comes first; the Xiaomi splash needs a Xiaomi
                    // device, its own config flag, an elapsed period and no opt-out preference.
                    if (!(Alaska.getSettings().areNotificationsEnabled()) && canPromote) {
                        // We want to promote for system notifications
                        return screenFor(SetupState.STATE_NOTIFICATION_SPLASH);
                    } else if (UiUtils.isXiaomiDevice() && (RemoteConfig.getInstance().getBoolean("enable_xiaomi_notification_splash")) &&
                            canPromoteForXiaomi && !(Alaska.getPreferences().getBoolean("don't_show_xiaomi_splash_screen", false))) {
                        // We want to promote for Xiaomi devices
                        return screenFor(SetupState.STATE_NOTIFICATION_SPLASH_XIAOMI);
                    }
                }

                // The main UI comes only after every earlier check has passed.
                if (setupStateState.equals("Success")) {
                    return screenFor(SetupState.STATE_MAIN_UI);
                }
        }
        return screenFor(webVerificationRequired ? SetupState.STATE_LOADING_BBID_WEB_REFRESH : SetupState.STATE_LOADING);
    }

    /**
     * Define a listener for goAway from the service.
     */
    private final class GoAwayListener implements EventListener {
        @Override
        public void onResync() {
        }

        @Override
        public void onEvent(ServiceMessage message) {
            // A goAway from core clears the app's cached setup state but passes false, so core is
            // not told to clear its own data.
            if (null != message && "goAway".equals(message.type)) {
                AppLogger.logInfo("SetupManager goAway received from Bbmcore: " + message.data.optString("reason", "unknown"));

                clearAllData(false);
            }
        }
    }
    private final GoAwayListener goAwayListener;

    /**
     * Clear all the cached state.
     * @param clearDataInBbmc whether bbmcore is also told to clear all its data
     */
    public void clearAllData(boolean clearDataInBbmc) {
        // Clears cached credentials, bbidState, the baseline, the UPIN and profile-name flags and
        // any deferred credentials send, and sets setupState to NotRequested. When a service is
        // bound, its service layer is reset too.
        AppLogger.logInfo("SetupManager clearing all data");
        credentials = new IdentityState();
        credentialsState.set("");
        setupState.set(SETUP_STATE_NOT_REQUESTED);
        bbidState.set("");
        upinEnabled.set(false);

        profileNameSent.set(false);
        // Reset variables
        pendingCoreNotify = false;

        Alaska app = Alaska.getInstance();
        if (app.serviceBinder != null) {
            BbmService.getServiceLayer(app.serviceBinder.getService()).reset();
        }
        // Also clear all the data in bbmcore
        if (clearDataInBbmc) {
            bbmCore.send(new ClearAllDataMessage());
        }
    }

    /**
     * Whether the current BBID credentials still have to be sent to bbmcore.
     */
    boolean pendingCoreNotify = false;

    /** The setup screen to show, under the name the setup tracker reads (screenStateValue). */
    public final Loader<ScreenState> setupStatus = screenStateValue;
}

/*
 * Runs the app's main screen: a slide-out drawer plus a MainFragment holding the bottom tabs, and
 * it routes launch intents, partner-app API extras, permission answers and activity results to
 * tabs, chats, invites or image flows. onCreate builds the toolbar, drawer and fragment and starts
 * one-off setup such as install recording, attribution registration, the session start and
 * chat-list ad prefetch. onResume starts the badge, drawer-icon, channels-menu, rate-prompt,
 * age-check and tab monitors, and onPause stops most of them. onDestroy dismisses open dialogs,
 * tears down the drawer list and stops the shared ad monitors. TaskRunner subclasses return false
 * while the data they wait on is still loading (the code's own comments call that a retry) and
 * true once finished. BackgroundTask subclasses simply run their body. The camera URI and request
 * code, the tab position and the drawer state are carried across recreation through the
 * saved-state bundle.
 */
package com.welbetia.ui.activities;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zennonix.ap.Platform;
import com.zennonix.app.Alaska;
import com.zennonix.app.R;
import com.zennonix.app.UiLogger;
import com.welbetia.ads.AdsModel;
import com.welbetia.ads.AttributionRegistrationIpListener;
import com.welbetia.ads.ChatListAds;
import com.welbetia.analytics.AnalyticsTracker;
import com.welbetia.assetssharing.AssetSharingIntentsKt;
import com.welbetia.assetssharing.AssetSharingService;
import com.welbetia.async.BackgroundTask;
import com.welbetia.async.Loader;
import com.welbetia.util.ObservableValue;
import com.welbetia.async.QueryResult;
import com.welbetia.async.Result;
import com.welbetia.async.TaskException;
import com.welbetia.async.TaskRunner;
import com.welbetia.bali.ui.channels.ChannelsMainActivity;
import com.welbetia.bali.ui.main.MainFragment;
import com.welbetia.bali.ui.main.base.BaseActivity;
import com.welbetia.bali.ui.main.drawer.DrawerListAdapter;
import com.welbetia.model.Contact2;
import com.welbetia.model.Conversation;
import com.welbetia.model.DataStore;
import com.welbetia.model.Protocol;
import com.welbetia.model.SystemMessage;
import com.welbetia.conversation.format.MessageFormatter;
import com.welbetia.conversation.format.PartnerAppRequest;
import com.welbetia.calendar.ContactRecord;
import com.welbetia.calendar.Group;
import com.welbetia.contacts.ContactsUtil;
import com.welbetia.coreconfig.RemoteConfig;
import com.welbetia.invite.InviteHelper;
import com.welbetia.invite.InvitesActivity;
import com.welbetia.messages.validation.SafeValidator;
import com.welbetia.models.ListModel;
import com.welbetia.platform.TokenListener;
import com.welbetia.store.CookieStore;
import com.welbetia.store.PaymentController;
import com.welbetia.store.ServicesAssetsLoader;
import com.welbetia.store.Store;
import com.welbetia.theme.ThemeUtil;
import com.welbetia.ui.AvatarSetter;
import com.welbetia.ui.dialogs.ConfirmDialog;
import com.welbetia.ui.dialogs.DateOfBirthDialog;
import com.welbetia.ui.dialogs.InfoDialog;
import com.welbetia.ui.dialogs.InviteOptionsDialog;
import com.welbetia.ui.dialogs.OptionsDialog;
import com.welbetia.util.AdSetting;
import com.welbetia.util.AdViewPool;
import com.welbetia.util.AlertUtils;
import com.welbetia.util.ChannelUtils;
import com.welbetia.util.ContactNavigator;
import com.welbetia.util.PassphraseUtil;
import com.welbetia.util.PermissionUtils;
import com.welbetia.util.StorageUtil;
import com.welbetia.util.TriState;
import com.welbetia.util.UiUtils;
import com.welbetia.util.ValueHolder;
import com.welbetia.util.directory.DirectoryUser;
import com.welbetia.util.directory.DirectoryUsers;
import com.welbetia.util.cloudds.OpenDirectoryUserChatTask;
import com.welbetia.util.image.ImageUtil;
import com.crashlytics.android.Crashlytics;
import com.google.common.base.Optional;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.firebase.analytics.FirebaseAnalytics;

import id.delta.utils.dialog.Dialogs;
import id.delta.utils.main.Main;
import id.delta.utils.pref.Keys;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main screen with the slide-out drawer and the main tabs.
 */
public final class MainActivity extends BaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Whether the toolbar's navigation icon currently shows the alert variant. mDrawerIconMonitor
     * compares against it so the drawable is swapped only when the state flips, and
     * setSlideMenuVisible keeps it in step; onCreate sets it to false to match the plain menu icon
     * it installs.
     */
    boolean mNavIconAlternate;

    /**
     * Set to true by the crop result (request 24) when mPostText is non-empty; nothing in this
     * class sets it back to false.
     */
    public boolean mPostSent;

    /**
     * Text handed to the crop screen by startCrop and checked again when the crop result (request
     * 24) returns.
     */
    public String mPostText;

    PartnerAppRequest mStateHolder;

    SafeValidator mSafeValidator;

    /**
     * Created fresh in onCreate when there is no saved state, otherwise looked up by the
     * "bbm_main_frag" tag. The lookup can return null, which is why tab helpers and monitors check
     * it before use.
     */
    public MainFragment mMainFragment;

    /**
     * Acts as a gate for the rate prompt rather than tracking resume state: onCreate sets it to
     * true, it is set to false while the rate dialog is showing, and set to true again once the
     * dialog is answered or backed out of.
     */
    public boolean mResumed = false;
    /** Track which main tab is initially selected. true only on first entry into this Activity */
    private boolean mShowFirstPage;
    /**
     * Bottom-tab position saved as a string by onSaveInstanceState. It is null on a fresh create,
     * so onStart skips restoring; on restore it defaults to "".
     */
    private String mPreviousPage;
    /**
     * Set by the "showOngoingNotificationExplanation" intent action and read in onResume. It is
     * cleared only when the explanation dialog's OK button is pressed.
     */
    private boolean mShowOngoingNotification;
    /**
     * Holds the date-of-birth dialog that mDobMonitor posts to the main thread.
     * dismissDateOfBirthDialog closes and clears it once an avatar crop starts or an avatar file
     * is saved.
     */
    private Optional<DateOfBirthDialog> mDateOfBirthDialog = Optional.absent();
    /**
     * Present while the rate dialog exists, so mRatePromptMonitor does not build a second one.
     * updateRatePrompt clears it, as does onDestroy when the dialog is still showing.
     */
    Optional<AlertDialog> mRateAppDialog = Optional.absent();
    /**
     * Dialog shown by mDobValidationMonitor when the server reports the date of birth as pending;
     * onDestroy dismisses it if still showing.
     */
    private Optional<ConfirmDialog> mDateOfBirthPendingDialog = Optional.absent();
    /**
     * File URI the camera writes to, returned by prepareCameraUri. It is saved in
     * onSaveInstanceState and read back in onCreate, so results 20, 21 and 23 can still find the
     * photo after the activity is recreated.
     */
    private Uri mCameraFileUri;
    /**
     * Camera request code remembered so that a later camera or storage permission grant (codes 23
     * and 29) can resume prepareCameraUri with it. A value of 0 means nothing is pending, and that
     * grant path then only logs an error.
     */
    private int mCameraRequestCode;
    /**
     * Becomes true once the date-of-birth validation finishes, or when onPause stops it while it
     * is still active. onStart checks it so the validation request is sent at most once per
     * activity instance.
     */
    private boolean mDateOfBirthChecked = false;
    /**
     * Counts onResume passes on Marshmallow or later where storage was not confirmed. For example,
     * at 0 and 1 the permission is requested and the count rises; from 2 on, the request is
     * skipped and the count keeps rising. onDestroy resets it to 0.
     */
    private int mPermissionRetryCount;
    /**
     * Runner started by the group-invite result (request 6). onPause stops it; onDestroy stops it
     * and drops it.
     */
    private PendingInviteSender mPendingInviteSender = null;

    /**
     * Mirrors whether the window has focus, for anything observing it. onWindowFocusChanged
     * updates it before calling super.
     */
    public final com.welbetia.async.MutableValue<Boolean> mWindowFocus = new com.welbetia.async.MutableValue<>(false);

    TaskRunner mFirstMonitor;
    TaskRunner mSecondMonitor;
    TaskRunner mFallbackTask;


    public MainActivity() {
        super(null);
    }

    /**
     * Builds the views, chooses or restores the main fragment, attaches this activity to the main
     * model, and starts the process-level work: install record, attribution, session and stickers.
     * The drawer list and fragment set here must exist before onResume starts the monitors that
     * read them.
     */
    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.getComponent3().inject(this);
        // getMemoryClass is the normal per-app heap limit in MB, and getLargeMemoryClass the limit
        // when a large heap is requested; maxMemory below is the limit this runtime actually
        // applies, in bytes.
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        int normalMemSize = am.getMemoryClass();
        int largeMemSize = am.getLargeMemoryClass();
        UiLogger.logMemoryEvent("normalMemorySize in MB " + normalMemSize, MainActivity.class);
        UiLogger.logMemoryEvent("largeMemorySize in MB " + largeMemSize, MainActivity.class);
        UiLogger.logMemoryEvent("max memory in bytes " + Runtime.getRuntime().maxMemory(), MainActivity.class);
        this.setExitAnimation();
        // Set to true here so that mRatePromptMonitor, first started in onResume, is allowed to
        // show the rate dialog.
        mResumed = true;
        // Every findViewById call below expects this layout to contain the toolbar, drawer list,
        // drawer, content frame and status-bar views; a missing id would throw when it is used.
        setContentView(Main.setActivityMain());
        Dialogs.showDialogMain(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        if (UiUtils.isStatusBarTinted()) {
            ContextCompat.getColor(this, R.color.toolbar_color);
        } else if (UiUtils.isStatusBarTranslucent()) {
            new ColorDrawable(ContextCompat.getColor(this, R.color.toolbar_color));
        } else {
            new ColorDrawable(ContextCompat.getColor(this, R.color.toolbar_color));
        }

        toolbar.setOverflowIcon(ContextCompat.getDrawable(this, R.drawable.ic_light_more));
        setToolbar(toolbar, getResources().getString(R.string.app_name), true, true);

        // Assigned before onResume, which calls startMonitors on this adapter;
        // mChannelsMenuMonitor also casts it to DrawerListAdapter.
        mDrawerList = (ListView) findViewById(R.id.drawer_items_list);
        mLeftDrawer = findViewById(R.id.left_drawer);
        DrawerListAdapter drawerAdapter = new DrawerListAdapter();
        mDrawerList.setAdapter(drawerAdapter);

        // The channels entry opens the channel URL through the system and closes the drawer
        // itself. Every other entry goes to a new DrawerItemClickListener, and the drawer is
        // closed afterwards.
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = parent.getItemAtPosition(position);
                if (item instanceof DrawerListAdapter.DrawerItem
                        && ((DrawerListAdapter.DrawerItem) item).itemType == DrawerListAdapter.DrawerItemIds.channelsItem) {
                    openChannels();
                } else {
                    new DrawerItemClickListener(MainActivity.this).onItemClick(parent, view, position, id);
                    MainActivity.this.mDrawerLayout.closeDrawers();
                }
            }
        });
        // Assigned after the click listener above; that listener reads the field only when an item
        // is clicked, by which time it is set.
        mDrawerLayout = (DrawerLayout) findViewById(R.id.main_drawer);
        mDrawerToggle = new MainDrawerToggle(this, this, mDrawerLayout, toolbar) {
            @Override
            public final void onDrawerClosed(View drawerView) {
                /* Force reset the animator if left drawer swiped-left/dismissed quickly following opening motion */
                mDrawerLayout.requestLayout();
                super.onDrawerClosed(drawerView);
            }
        };
        // Turn the drawer indicator off so the custom nav icon is shown
        ActionBarDrawerToggle toggle = mDrawerToggle;
        if (toggle.isDrawerIndicatorEnabled()) {
            toggle.setDrawerIndicatorEnabled(false);
        }
        mDrawerToggle.setHomeAsUpIndicator(getResources().getDrawable(R.drawable.ic_light_menu));
        mNavIconAlternate = false;
        // With the drawer indicator turned off, the toggle no longer opens the drawer on a
        // navigation click, so this listener opens it explicitly.
        mDrawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                mDrawerLayout.openDrawer(mLeftDrawer);
            }
        });

        // Registering the toggle lets it follow slide events and run the onDrawerClosed override
        // above.
        mDrawerLayout.addDrawerListener(mDrawerToggle);

        ContextCompat.getColor(this, R.color.toolbar_color);
        toolbar.setOverflowIcon(ContextCompat.getDrawable(this, R.drawable.ic_light_more));

        if (UiUtils.isLollipopOrLater() && this instanceof Activity) {
            final Window window = getWindow();
            if (window != null) {
                window.getDecorView();
            }
        }
        ThemeUtil.applyTheme(this);

        if (!UiUtils.isLollipopOrLater()) {
            /* Remove fake status bars on older OS versions */
            findViewById(R.id.new_status_bar).setVisibility(View.GONE);
            findViewById(R.id.header_overlay).setVisibility(View.GONE);
        }

        // Checks whether to show first page on main menu, from startup, or display previous page
        mShowFirstPage = false;
        // getBooleanExtra defaults to true, so an intent without "fromStartup" is treated as
        // coming from startup. Only an explicit false turns the first-page choice off.
        if (getIntent() != null) {
            mShowFirstPage = getIntent().getBooleanExtra("fromStartup", true);
        }

        // A null bundle means a fresh start: the fragment is created and added under the tag that
        // the restore branch searches for, so the two strings must match.
        if (bundle == null) {
            android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            mMainFragment = new MainFragment();
            transaction.replace(R.id.content_frame, mMainFragment, "bbm_main_frag");
            transaction.commit();
        } else {
            mCameraFileUri = (Uri) bundle.getParcelable("cameraFileUri");
            mMainFragment = (MainFragment) getSupportFragmentManager().findFragmentByTag("bbm_main_frag");
            // An empty value leaves mShowFirstPage as the intent set it. If that is false, onStart
            // tries to parse "" and logs the NumberFormatException it catches.
            mPreviousPage = bundle.getString("BBMCurrentTabPage", "");
            if (!TextUtils.isEmpty(mPreviousPage)) {
                mShowFirstPage = false;
            }
        }
        // Second reference to the same fragment; it is set only here, so it keeps the instance
        // chosen above.
        mainFragment = mMainFragment;
        Alaska.getMainModel().attach(this);
        mDobMonitor.start();

        // The install is recorded once; later creations find the flag already set.
        if (!Alaska.getSettings().isInstallRecorded()) {
            Alaska.getSettings().recordInstall();
        }

        // Check attribution registration
        AdsModel adsModel = Alaska.getDataModel();
        boolean isAdTrackingEnabled = Alaska.getSettings().isAdTrackingEnabled();
        // The sent flag is written before the request is attempted, so this block runs at most
        // once across creations whatever the outcome below.
        if (Alaska.getSettings().isAttributionRegistrationSent()) {
            UiLogger.logInfo("Attribution Registration request already sent");
        } else {
            Alaska.getSettings().setAttributionRegistrationSent();

            // Setup registration task
            adsModel.registrationTask = adsModel.new AttributionRegistrationTask();
            adsModel.registrationTask.adTrackingEnabled = isAdTrackingEnabled;

            adsModel.ipCallback = new AttributionRegistrationIpListener(adsModel);

            // Trigger everything
            int result = -1;
            try {
                result = Platform.getPublicIp(adsModel.ipCallback);
            }
            catch (Exception e){
                UiLogger.logError(e, "Attribution Registration request cannot get public ip");
            }
            if (result < 0){
                adsModel.registrationTask.execute();
            }
        }

        // Counted on every create, including recreations after rotation.
        Alaska.getEventTracker().trackSessionStart();
        // sInitialized is static, so the session is started once per process, not once per
        // activity; mSessionMonitor sets it to true after startSession.
        if (!sInitialized) {
            mSessionMonitor.start();
        }
        mStickersMonitor.start();

        // Start chatlist ad monitors
        ChatListAds chatListAds = Alaska.getDataModel().prefetcher;
        UiLogger.logDebug("ChatList ads - Enable chatList ads monitors.");
        //Prevent prefetching again if cool off timer is still going (i.e. activity recreated during fg/bg'ing)
        if (chatListAds.coolOffEndMillis - System.currentTimeMillis() > 0 && !chatListAds.coolOff.get().booleanValue()) {
            chatListAds.ensureAdsMediator();
            chatListAds.rescheduleCoolOffTimer();
        }
        // Also called from onRequestPermissionsResult once a contacts permission is granted.
        ContactsUtil.initSyncManager();

        startService(new Intent(this, AssetSharingService.class));
    }

    /**
     * syncState runs here, after the restored state has been applied, so the toggle matches
     * whether the drawer is open. The analytics and Crashlytics blocks are caught separately, so a
     * failure in one does not skip the other.
     */
    @Override
    public final void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mDrawerToggle.syncState();

        try {
            // Device fields come from android.os.Build, and the local pin from the main model,
            // which must already be attached by onCreate.
            FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(this);
            analytics.setUserProperty("device_api_level", String.valueOf(Build.VERSION.SDK_INT));
            analytics.setUserProperty("device_os_version", Build.VERSION.RELEASE);
            analytics.setUserProperty("device_manufacturer", Build.MANUFACTURER);
            analytics.setUserProperty("device_brand", Build.BRAND);
            analytics.setUserProperty("device_model", Build.MODEL);
            analytics.setUserProperty("device_serial", Build.SERIAL);
            analytics.setUserProperty("device_pin", Alaska.getMainModel().getLocalPin());
        }
        catch (Exception e){
            UiLogger.logError(e, "Exception thrown while added Firebase User Properties.");
            Crashlytics.log("Exception thrown while added Firebase User Properties.");
            Crashlytics.logException(e);
        }

        try{
            Crashlytics.setUserName(Alaska.getMainModel().getLocalPin());
            Crashlytics.setString("device_serial", Build.SERIAL);
        }
        catch(Exception e){
            UiLogger.logError(e, "Exception thrown while adding Crashlytics User Properties.");
            Crashlytics.log("Exception thrown while adding Crashlytics User Properties.");
            Crashlytics.logException(e);
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public final void onStart() {
        super.onStart();
        if (!Alaska.mockService && getIntent() != null) {
            if (getIntent().hasExtra("com.welbetia.setup_notification")) {
                UiLogger.logDebug("MainActivity.OnStart: launched from setup notification, setting flag to avoid displaying notification again");
                Alaska.getNotificationManager().clearSetupNotification();
            }
            // An action takes priority over an "active_section" extra; the section is used only
            // when the intent has no action.
            if (getIntent().getAction() != null) {
                handleIntent(getIntent());
                /* Clear intent now it has been processed - needed if app is recreated */
                getIntent().setAction("");
            } else if (getIntent().hasExtra("active_section")) {
                Alaska.getNotificationManager().cancelAll();
                selectSlideMenuItem(getIntent().getIntExtra("active_section", R.id.slide_menu_item_main_chats));
            }

            //Select tab according to first page or previous page
            if (mShowFirstPage) {
                UiLogger.logDebug("MainActivity.OnStart: Determine first page to display");
                mStartPageMonitor.start();
            } else if (mPreviousPage != null) {
                UiLogger.logDebug("MainActivity.OnStart: Initialize previous page = " + mPreviousPage);
                try {
                    mMainFragment.setCurrentTab(Integer.parseInt(mPreviousPage));
                } catch (NumberFormatException e) {
                    UiLogger.logError("MainActivity.OnStart: Invalid saved page number");
                }
            }

            // Setting the global state to MAYBE locally before sending the request makes
            // mDobValidationMonitor wait, because it acts only once the state becomes YES. The
            // request names that one global, and the monitor is then started.
            if (getIntent().getBooleanExtra("fromStartup", false) && !mDateOfBirthChecked) {
                Alaska.getMainModel().getGlobal("dateOfBirthValidationState").state = TriState.MAYBE;
                List<JSONObject> payloadList = new ArrayList<JSONObject>();
                try {
                    JSONObject payload = new JSONObject();
                    payload.put("name", "dateOfBirthValidationState");
                    payloadList.add(payload);
                } catch (JSONException ex) {
                    UiLogger.logError("BbmdsModel: sendDoBValidationStateRequest: Error constructing JSONObject: " + ex);
                }
                Protocol.Requests.GlobalsRequest globalsRequest = DataStore.AppRequestFactory.requestGlobals(payloadList, "global");
                Alaska.getMainModel().send(globalsRequest);
                mDobValidationMonitor.start();
            }
        }
    }

    /**
     * Closes the BBM slide menu and launches the specified view
     */
    public final void startActivityAndClose(Class<?> activityClass) {
        startActivity(new Intent(this, activityClass));
        /* Close the BBM slide menu as no longer required */
        mDrawerLayout.closeDrawers();
    }

    /**
     * Opens the channel URL constant with an ACTION_VIEW intent, leaving the system to resolve it,
     * rather than starting ChannelsMainActivity.
     */
    private void openChannels() {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Keys.STR_URL_CHANNEL)));
        mDrawerLayout.closeDrawers();
    }

    /**
     * Reached from the under-age dialog's option. The drawer is closed first, then the help URL
     * opens in BrowserActivity.
     */
    private void openHelp() {
        mDrawerLayout.closeDrawers();
        BrowserActivity.openUrl(getString(R.string.help_url), this);
    }

    /**
     * Dispatches on the intent action: NFC tag, section change, ongoing-notification explanation,
     * new chat or own profile. Any other action does nothing.
     */
    private void handleIntent(Intent intent) {
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
            UiLogger.logDebug("NFC: handling an nfc invite");

            Parcelable[] messages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            String nfcUri;
            // Only the first NDEF message and its first record are used; an intent with no
            // messages or no records sends nothing but still switches to the contacts tab.
            if (messages != null && messages.length > 0) {
                NdefMessage message = (NdefMessage) messages[0];

                if (message.getRecords().length > 0) {
                    NdefRecord record = message.getRecords()[0];
                    // The raw payload bytes are Base64-encoded with NO_WRAP, so the string has no
                    // line breaks. It is sent as an add-URI request, adding the contact
                    // automatically unless the "add_contact_on_tap" preference was turned off
                    // (default true).
                    nfcUri = new String(Base64.encode(record.getPayload(), Base64.NO_WRAP));
                    SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
                    boolean add = defaultSharedPreferences.getBoolean("add_contact_on_tap", true);
                    Alaska.getMainModel().send(DataStore.AppRequestFactory.addUri(add, nfcUri, Protocol.Requests.AddUri.Loc.Nfc));
                }

            }

            /* Go to Contacts Tab */
            showMainTab(1);

        } else if ("com.welbetia.ui.activities.action.SECTION_CHANGED".equals(intent.getAction())) {
            Alaska.getNotificationManager().cancelAll();
            selectSlideMenuItem(intent.getIntExtra("active_section", R.id.slide_menu_item_main_chats));
        } else if ("showOngoingNotificationExplanation".equals(intent.getAction())) {
            mShowOngoingNotification = true;
        } else if ("com.welbetia.ui.activities.action.CREATE_CONVERSATION".equals(intent.getAction())) {
            ContactNavigator.startNewChat(this);
        } else if ("com.welbetia.ui.activities.action.VIEW_PROFILE".equals(intent.getAction())) {
            startActivityAndClose(ViewProfileActivity.class);
        }
    }

    @Override
    protected final void onNewIntent(Intent intent) {
        UiLogger.logDebugWithClass("onNewIntent", getClass());
        // If we have already been launched, we can end up here.
        if (intent != null) {
            if (!handleApiIntent(intent) && intent.getAction() != null) {
                handleIntent(intent);
            }
        }
    }


    /**
     * Copies the bundle fields into a map and sends only when a user URI or pin is given,
     * preferring the URI. The map never gets a "valid" key, so sendTpaMessage takes its non-valid
     * branch and opens the chat with the map.
     */
    public static void handleTpaMessage(BrowserActivity activity, Bundle bundle) {

        String appMessage = bundle.getString("message");
        String customMessage = bundle.getString("userCustomMessage");
        final String appId = bundle.getString("appId");
        String receiverUri = bundle.getString("userUri");
        final String pin = bundle.getString("userPin");
        final Map<String, String> tpaMap = new HashMap<>();
        tpaMap.put("appId", appId);
        tpaMap.put("appMessage", appMessage);
        tpaMap.put("customMessage", customMessage);
        String defaultText = bundle.getString("defaultText", "");
        tpaMap.put("defaultText", defaultText);

        if (!TextUtils.isEmpty(receiverUri) || !TextUtils.isEmpty(pin)) {
            if (!TextUtils.isEmpty(receiverUri)) {
                tpaMap.put("receiverUri", receiverUri);
            } else if (!TextUtils.isEmpty(pin)) {
                tpaMap.put("receiverPin", pin);
            }
            sendTpaMessage(activity, tpaMap);
        }
    }

    /**
     * When the map's "valid" value parses as true, the chat is opened and the app message sent,
     * straight away for a URI or once the pin's conversation is found. Otherwise the chat is
     * opened with the whole map attached. A URI wins over a pin on both paths.
     */
    static void sendTpaMessage(final Context context, final Map<String, String> tpaMap) {
        UiLogger.logDebug("tpa finishing up");
        String receiverUri = tpaMap.get("receiverUri");
        String pin = tpaMap.get("receiverPin");
        String regId = tpaMap.get("receiverRegId");
        final String appId = tpaMap.get("appId");
        final String appMessage = tpaMap.get("appMessage");
        final String appContext = tpaMap.get("appContext");
        final String customMessage = tpaMap.get("customMessage");
        final String incomingClickable = tpaMap.get("incomingClickable");
        final String outgoingClickable = tpaMap.get("outgoingClickable");
        long wantedRegId = 0;
        // A missing or non-numeric "receiverRegId" makes Long.parseLong throw; the warning is
        // logged and 0 is kept. For example, "12345" gives 12345 and null gives 0.
        try {
            wantedRegId = Long.parseLong(regId);
        } catch (Exception e) {
            UiLogger.logWarning(e, "Tpa sendMessage handler: Invalid");
        }

        String valid = tpaMap.get("valid");
        if (Boolean.parseBoolean(valid)) {
            if (receiverUri != null) {
                ContactNavigator.openChat(context, receiverUri);
                AlertUtils.sendAppMessage(Alaska.getMainModel(), appId, appMessage, appContext, customMessage, receiverUri,
                        AlertUtils.buildMessageExtras(context, tpaMap), incomingClickable, outgoingClickable,
                        Protocol.Requests.SendAppMessage.Reason.None);
            } else if (pin != null) {
                ContactNavigator.openChatWithPin(context, pin, wantedRegId);
                // Send the message once the conversation for the pin has been found
                final ListenableFuture executingFuture = MessageFormatter.findContactConversation(pin);
                // With directExecutor the listener runs on the thread that completes the future,
                // or immediately on this thread if it is already done.
                executingFuture.addListener(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            Conversation result = (Conversation) executingFuture.get();
                            // Sends only into an existing one-to-one, non-archived conversation
                            // with at least one participant, addressing its first participant.
                            if (result != null && !result.isGroupChat && !result.isArchived && result.participants.size() > 0) {
                                AlertUtils.sendAppMessage(Alaska.getMainModel(), appId, appMessage, appContext, customMessage,
                                        result.participants.get(0), AlertUtils.buildMessageExtras(context, tpaMap),
                                        incomingClickable, outgoingClickable, Protocol.Requests.SendAppMessage.Reason.None);
                            }
                        } catch (InterruptedException | ExecutionException e) {
                            UiLogger.logError(e, e.getMessage());
                        }
                    }
                }, com.google.common.util.concurrent.MoreExecutors.directExecutor());
            }
        } else {
            // Send the message to error message interface.
            if (!TextUtils.isEmpty(receiverUri)) {
                ContactNavigator.openChatWithUri(context, receiverUri, null, null, null, null, (HashMap) tpaMap, null, 0);
            } else if (!TextUtils.isEmpty(pin)) {
                ContactNavigator.openChatWithPin(context, pin, wantedRegId, null, null, (HashMap) tpaMap, false, null, 0);
            }
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        UiLogger.logDebug("MainActivity.onRequestPermissionsResult: requestCode=" + requestCode + " " + PermissionUtils.describe(permissions, grantResults));
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Android passes empty arrays when the permission request was interrupted, so there is
        // nothing to act on.
        if (permissions.length == 0 && grantResults.length == 0) {
            UiLogger.logWarning("empty permissions and/or grantResults");
            return;
        }

        for (int i = 0; i < permissions.length; i++) {
            // allGranted checks the whole result array on every pass, so any contacts permission
            // in a fully granted request starts the sync manager once, then the loop stops.
            if (PermissionUtils.allGranted(grantResults) &&
                    ((Manifest.permission.WRITE_CONTACTS.equals(permissions[i]) || Manifest.permission.READ_CONTACTS.equals(permissions[i])))) {
                UiLogger.logDebug("Permission " + permissions[i] + " is now granted, will init ContactsSyncManager");
                ContactsUtil.initSyncManager();
                break;
            }
        }

        boolean permissionGranted = PermissionUtils.allGranted(grantResults);
        switch (requestCode) {
            // Code 14 is the storage request made in onResume. A grant sets up storage now, rather
            // than waiting for the next onResume.
            case 13:
            case 14: {
                if (permissionGranted) {
                    UiUtils.initStorage(Alaska.getInstance().getApplicationContext());
                } else {
                    UiLogger.logWarning("User has denied the required permission: " + permissions[0]);
                }

                return;
            }
            case 17:
            case 18:
                if (permissionGranted) {
                    UiLogger.logDebug("initializing Group Calendar");
                    Alaska.getInstance().initGroupCalendar();
                }
                // Only a denial under code 18 stores the "showWriteCalendarRationale" flag; a
                // denial under code 17 only skips the calendar setup.
                if (requestCode == 18 && !permissionGranted) {
                    UiLogger.logWarning("User has continued to denied the required permission: " + permissions[0]);
                    Alaska.getPreferences().edit().putBoolean("showWriteCalendarRationale", true).apply();
                }
                return;
            case 15:
            case 16: {
                if (permissionGranted) {
                    // A grant allows the contact upload; a denial shows the explanation dialog for
                    // reading contacts.
                    Alaska.getInstance();
                    Alaska.setPykUploadAllowed(true);
                } else {
                    UiLogger.logWarning("User has continued to denied the required permission: " + permissions[0]);
                    PermissionUtils.showDeniedDialog(this, Manifest.permission.READ_CONTACTS, R.string.rationale_read_contacts_denied);
                }
                return;
            }
            case 23:
            case 29: {
                if (permissionGranted) {
                    // Resumes the camera flow with the code stored by takePhoto; a code of 0 or
                    // less means nothing was pending.
                    if (mCameraRequestCode > 0) {
                        prepareCameraUri(mCameraRequestCode);
                    } else {
                        UiLogger.logError("MainActivity: invalid camera request code=%d", mCameraRequestCode);
                    }
                } else {
                    // Code 23 is the camera request and code 29 storage for the camera, so each
                    // denial gets its own explanation.
                    if (requestCode == 23) {
                        PermissionUtils.showDeniedDialog(this, Manifest.permission.CAMERA, R.string.rationale_camera_denied);
                    } else {
                        PermissionUtils.showDeniedDialog(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.rationale_write_external_storage_denied);
                    }
                }
                return;
            }
            case 36: {
                // Only a denial is handled; after a grant the SMS invite runs when its menu option
                // is chosen again.
                if (!permissionGranted) {
                    PermissionUtils.showDeniedDialog(this, Manifest.permission.SEND_SMS, R.string.rationale_sms_invite_denied);
                }
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // This only ever clears the model's music flag when no audio is playing; it never sets it
        // to true.
        if (!((AudioManager) getSystemService(Context.AUDIO_SERVICE)).isMusicActive()) {
            Alaska.getMainModel().setMusicPlaying(false);
        }
        mDrawerIconMonitor.start();
        mChannelsMenuMonitor.start();
        mRatePromptMonitor.start();
        mAgeCheckMonitor.start();
        mMainPageMonitor.start();
        mVirtualGoodsMonitor.start();
        Alaska.getNotificationManager().cancelAll();
        Alaska.getMainModel().statusMonitor.activate();
        Alaska.getDataModel().resume();
        mBadgeMonitor.start();

        if (mDrawerList != null && mDrawerList.getAdapter() instanceof DrawerListAdapter) { //will be null if we paused before setting up the drawer
            ((DrawerListAdapter) mDrawerList.getAdapter()).startMonitors();
        }

        // Needs the intent flag, the setting turned on and no dialog already made. The Optional is
        // kept after OK is pressed, so the explanation appears at most once per activity instance;
        // isFinishing prevents showing it on an activity that is closing.
        if (mShowOngoingNotification && Alaska.getSettings().isOngoingNotificationEnabled() && !mOngoingNotificationDialog.isPresent()) {
            InfoDialog dialog = InfoDialog.newInstance(false);
            InfoDialog titledDialog = dialog.setTitleRes(R.string.app_name)
                    .setFirstInfoTextRes(R.string.overlay_bbm_ongoing_notification_reason);
            titledDialog.cancelable = false;
            titledDialog.setNegativeTextRes(R.string.ok).negativeListener = new InfoDialog.ResultListener() {
                @Override
                public final void onDialogResult(boolean result) {
                    mShowOngoingNotification = false;
                }
            };
            mOngoingNotificationDialog = Optional.of(dialog);
            if (mOngoingNotificationDialog.isPresent() && !isFinishing()) {
                mOngoingNotificationDialog.get().showDialog(this);
            }
        }

        if (UiUtils.isMarshmallowOrLater()) {
            mHasCalendarItems.activate();
            UiLogger.logDebug("calling mPermissionMonitor.activate");
            mPermissionMonitor.start();

            // Once the count reaches 2 the request is no longer made. Storage is then set up here
            // only if the permission check passes; otherwise it happens from the permission result
            // for code 14.
            if (mPermissionRetryCount >= 2 || !PermissionUtils.checkOrRequestPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    14, R.string.rationale_write_external_storage)) {
                mPermissionRetryCount++;
            } else {
                UiUtils.initStorage(Alaska.getInstance().getApplicationContext());
            }

            Alaska.getInstance().checkCalendarSync();
        } else {
            UiUtils.initStorage(Alaska.getInstance().getApplicationContext());
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        mDrawerIconMonitor.stop();
        if (mPendingInviteSender != null) {
            mPendingInviteSender.stop();
        }
        mChannelsMenuMonitor.stop();
        mRatePromptMonitor.stop();
        if (mStartPageMonitor.active) {
            mStartPageMonitor.stop();
        }
        mBadgeMonitor.stop();
        if (mDrawerList != null && mDrawerList.getAdapter() instanceof DrawerListAdapter) {
            ((DrawerListAdapter) mDrawerList.getAdapter()).stopMonitors();
        }
        mMainPageMonitor.stop();
        mAgeCheckMonitor.stop();
        UiUtils.hideKeyboard(this);
        // A validation still running at pause counts as done, so the next onStart sends no new
        // request and the answer is no longer waited for.
        if (mDobValidationMonitor.active) {
            mDateOfBirthChecked = true;
            mDobValidationMonitor.stop();
        }
        if (mFeedLoader != null) {
            mFeedLoader.stop();
        }
        // Pairs with the activate and start calls in onResume, which are made only on Marshmallow
        // or later.
        if (UiUtils.isMarshmallowOrLater()) {
            mPermissionMonitor.stop();
            mHasCalendarItems.dispose();
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();

        if (mDateOfBirthPendingDialog.isPresent() && mDateOfBirthPendingDialog.get().isShowing()) {
            mDateOfBirthPendingDialog.get().dismiss();
            mDateOfBirthPendingDialog = Optional.absent();
        }

        if (mOngoingNotificationDialog.isPresent() && mOngoingNotificationDialog.get().isAdded()) {
            mOngoingNotificationDialog.get().dismiss();
            mOngoingNotificationDialog = Optional.absent();
        }

        if (mRateAppDialog.isPresent() && mRateAppDialog.get().isShowing()) {
            mRateAppDialog.get().dismiss();
            mRateAppDialog = Optional.absent();
        }

        if (mInviteDialog.isPresent() && mInviteDialog.get().isAdded()) {
            mInviteDialog.get().dismiss();
            mInviteDialog = Optional.absent();
        }
        if (mPendingInviteSender != null) {
            mPendingInviteSender.stop();
            mPendingInviteSender = null;
        }
        // The adapter's monitors and its header's monitor are stopped before the list is dropped.
        // mDrawerList becomes null, which onResume, onPause and onKeyDown check for.
        if (mDrawerList != null) {
            mDrawerList.removeAllViewsInLayout();
            if (mDrawerList.getAdapter() instanceof DrawerListAdapter) {
                DrawerListAdapter adapter = (DrawerListAdapter) mDrawerList.getAdapter();
                adapter.stopMonitors();
                if (adapter.headerView != null) {
                    adapter.headerView.monitor.stop();
                    adapter.headerView = null;
                }
            }
            mDrawerList = null;
        }

        if (mFirstMonitor != null) {
            mFirstMonitor.stop();
        }
        if (mSecondMonitor != null) {
            mSecondMonitor.stop();
        }
        // mStickersMonitor sets itself to null when it finishes, so it may already be null here.
        if (mStickersMonitor != null) {
            if (mStickersMonitor.active) {
                mStickersMonitor.stop();
            }
            mStickersMonitor = null;
        }
        mPermissionRetryCount = 0;
        // Releases bitmaps held in the Universal Image Loader memory cache; the disk cache is left
        // alone.
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().clearMemoryCache();

        //Stop chatList ad monitors
        ChatListAds chatListAds = Alaska.getDataModel().prefetcher;
        if (chatListAds.prefetchMonitor != null) {
            chatListAds.prefetchMonitor.stop();
        }
        if (chatListAds.adsMediator != null) {
            chatListAds.adsMediator.destroy();
        }
        if (chatListAds.expiryMonitor != null) {
            chatListAds.expiryMonitor.stop();
        }
        if (chatListAds.refreshMonitor != null) {
            chatListAds.refreshMonitor.stop();
        }
        chatListAds.cancelCoolOffTimer();
        UiLogger.logDebug("ChatList ads - Disabled chatList ads monitors.");

        AdsModel adsModel = Alaska.getDataModel();
        // The pool is destroyed, its views cleared and the model's reference dropped, so nothing
        // still holds views created for this activity.
        if (adsModel.inMobiPool != null) {
            AdViewPool pool = adsModel.inMobiPool;
            pool.destroy();
            pool.views = null;
            adsModel.inMobiPool = null;
        }

        if (mFeedLoader != null) {
            mFeedLoader.stop();
        }
    }

    /**
     * Called once an avatar crop has started or a cropped avatar has been saved; it does nothing
     * when no dialog is held.
     */
    private void dismissDateOfBirthDialog() {
        if (mDateOfBirthDialog.isPresent()) {
            mDateOfBirthDialog.get().dismiss();
            mDateOfBirthDialog = Optional.absent();
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {

            boolean fromEnterpriseSearch;
            switch(requestCode){

                case 0:

                    // A chat picker result can ask for a directory search instead; its text starts
                    // the search screen, whose result comes back as request 9.
                    fromEnterpriseSearch = data.getBooleanExtra("com.welbetia.result.show.cloud.ds.search", false);

                    if (fromEnterpriseSearch) {
                        startContactSearch(data.getStringExtra("com.welbetia.result.cloud.ds.search.text"));
                    } else {
                        ContactNavigator.handleResult(this, data);
                    }

                    break;

                case 1:
                    // Starting a group chat takes priority, then the directory search, then the
                    // invites screen; anything else goes to ContactNavigator.
                    if (data.getBooleanExtra("start_chat_start_group_chat", false)) {
                        startActivityAndClose(StartGroupChatActivity.class);
                    } else if (data.getBooleanExtra("com.welbetia.result.show.cloud.ds.search", false)) {
                        startContactSearch(data.getStringExtra("com.welbetia.result.cloud.ds.search.text"));
                    } else if (data.getBooleanExtra("com.welbetia.result.show.invites.tab", false)) {
                        startActivityAndClose(InvitesActivity.class);
                    } else {
                        ContactNavigator.handleResult(this, data);
                    }
                    break;

                case 2:
                    InviteHelper.getInstance(getApplicationContext()).handle(data, this);
                    break;

                case 3:
                    InviteHelper.handleShareResult(data);
                    break;

                case 4:
                    InviteHelper.handleScannedCode(data.getStringExtra("SCAN_RESULT"), this);
                    break;

                case 5:

                    // -1 marks a missing category id; the contacts are added only when both the id
                    // and the URI list are present.
                    long selectedCategoryId = data.getLongExtra("com.welbetia.selectedcategoryid", -1);
                    if (selectedCategoryId != -1 && data.hasExtra("com.welbetia.selectedcontactsuris")) {

                        ArrayList<String> uriList = data.getStringArrayListExtra("com.welbetia.selectedcontactsuris");
                        Alaska.getMainModel().send(DataStore.AppRequestFactory.addContactsToCategory(uriList, selectedCategoryId));
                    }

                    break;

                case 6:
                    // Needs the group URI list plus either contact URIs or pins. The sender then
                    // retries until each group and contact has loaded before inviting.
                    if (data.hasExtra("com.welbetia.selectedgroupuri") && (data.hasExtra("com.welbetia.selecteduris") || data.hasExtra("com.welbetia.selectedpins"))) {
                        ArrayList<String> groupIds = data.getStringArrayListExtra("com.welbetia.selectedgroupuri");
                        ArrayList<String> uris = data.getStringArrayListExtra("com.welbetia.selecteduris");
                        ArrayList<String> pins = data.getStringArrayListExtra("com.welbetia.selectedpins");
                        mPendingInviteSender = new PendingInviteSender(groupIds, uris, pins);
                        mPendingInviteSender.start();
                    }
                    break;

                case 9:
                    Bundle resultExtras = data.getExtras();
                    if (resultExtras != null) {
                        String selectedUsers = resultExtras.getString("com.welbetia.selectedCloudDSUsers");
                        // The selected users arrive as one serialized string; only the first
                        // parsed user gets a chat opened.
                        List<DirectoryUser> deserializedUserList = DirectoryUsers.toList(DirectoryUsers.parse(selectedUsers));
                        if (deserializedUserList.size() > 0) {
                            final DirectoryUser cloudDSUser = deserializedUserList.get(0);
                            TaskRunner.run(new OpenDirectoryUserChatTask(cloudDSUser, this));
                        }
                    }

                    break;

                case 20:
                case 21:
                    // Picked or captured images go to the avatar crop (request 22). mCameraFileUri
                    // lets getImageUri find a camera photo when the result carries no data URI.
                    handleImageResult(UiUtils.getImageUri(data, mCameraFileUri));
                    break;

                case 22:
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        // The cropped bitmap arrives in the "data" extra and is saved as a JPEG
                        // named after the local pin in the avatar directory; the service started
                        // next applies it as the avatar.
                        Bitmap rotatedBitmap = (Bitmap) extras.getParcelable("data");
                        try {
                            String outputFilename =
                                    StorageUtil.getAvatarDirectory(this) + File.separator + Alaska.getMainModel().getLocalPin() + ".jpg";
                            ImageUtil.compressJpeg(rotatedBitmap, outputFilename, false);
                            //this method will validate an scale the size of the image for avatar
                            Intent avatarIntent = AssetSharingIntentsKt.createJpegChangeAvatarIntent(this, outputFilename);
                            startService(avatarIntent);
                            dismissDateOfBirthDialog();
                        } catch (Exception ex) {
                            UiLogger.logError(ex);
                        }
                    }
                    break;

                case 23:
                    // A camera photo meant for a post goes to the post crop (request 24), not the
                    // avatar crop.
                    startCrop(UiUtils.getImageUri(data, mCameraFileUri));
                    break;

                case 24:

                    // Marks the post as sent when there is text; with the remote flag set, the
                    // fragment is marked to return to the first tab, which hasPendingRefresh
                    // reports.
                    if (!TextUtils.isEmpty(mPostText) && !mPostSent) {
                        mPostSent = true;
                    }
                    if (RemoteConfig.getInstance().getBoolean("enable_feeds_picture_post_scroll_to_top")) {
                        mMainFragment.isFirstTab = true;
                    }
                    break;

                case 25:
                    // Requests 25 and 26 pass no camera URI, so only the data in the result is
                    // used.
                    handleImageResult(UiUtils.getImageUri(data));
                    break;

                case 26:
                    startCrop(UiUtils.getImageUri(data));
                    break;

                case 100:
                    ChannelUtils.handleChannelResult(this, data);
                    break;

                case 1000:
                    InviteHelper.getInstance(getApplicationContext()).handle(data, this);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * A null URI is ignored. The crop returns as request 24, carrying the current post text.
     */
    private void startCrop(Uri sourceFileUri) {
        if (sourceFileUri != null) {
            UiUtils.cropImage(this, sourceFileUri, 24, mPostText);
        }
    }

    private void handleImageResult(Uri sourceFileUri) {
        // The date-of-birth dialog is dismissed only when startAvatarCrop returns true, meaning
        // the crop screen was started.
        try {
            if (sourceFileUri != null && AvatarSetter.startAvatarCrop(this, 22, sourceFileUri, false)) {
                dismissDateOfBirthDialog();
            }
        } catch (IOException e) {
            UiLogger.logError(e);
        }
    }

    @Override
    public final void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState.getBoolean("BBMDrawerState")) {
            if (mDrawerLayout != null && mLeftDrawer != null) {
                mDrawerLayout.openDrawer(mLeftDrawer);
            }
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("cameraFileUri", mCameraFileUri);
        if (mMainFragment != null) {
            outState.putString("BBMCurrentTabPage", String.valueOf(mMainFragment.bottomNavigation.getCurrentPosition()));
        }
        if (mDrawerLayout != null && mLeftDrawer != null) {
            outState.putBoolean("BBMDrawerState", mDrawerLayout.isDrawerOpen(mLeftDrawer));
        }
    }

    /**
     * Builds the invite choices: barcode, pin and email always; SMS only when SMS invites are
     * possible; NFC only when the device has NFC. No menu is shown when invites are disabled.
     */
    public final void showInviteMenu() {
        InviteHelper.getInstance(this);
        if (!InviteHelper.isInviteDisabled(this)) {
            List<InviteOptionsDialog.Option> options = new ArrayList<>();
            options.add(new InviteOptionsDialog.Option(R.string.invite_menu_invite_barcode,
                    R.drawable.ic_barcode_grey, new InviteOptionsDialog.Option.Action() {
                @Override
                public final void onSelected() {
                    // Request code 1000 comes back through onActivityResult to
                    // InviteHelper.handle.
                    InviteHelper.showBarcode(MainActivity.this, 1000, Alaska.getMainModel().localUri());
                }
            }));
            options.add(new InviteOptionsDialog.Option(R.string.invite_menu_invite_pin,
                    R.drawable.ic_invite_by_pin, new InviteOptionsDialog.Option.Action() {
                @Override
                public final void onSelected() {
                    InviteHelper.inviteByPin(MainActivity.this);
                }
            }));
            options.add(new InviteOptionsDialog.Option(R.string.invite_menu_invite_email,
                    R.drawable.ic_invite_email, new InviteOptionsDialog.Option.Action() {
                @Override
                public final void onSelected() {
                    InviteHelper.getInstance(MainActivity.this.getApplicationContext());
                    InviteHelper.inviteByEmail(MainActivity.this);
                }
            }));
            if (InviteHelper.canInviteBySms(this)) {
                options.add(new InviteOptionsDialog.Option(R.string.invite_menu_invite_sms,
                        R.drawable.ic_invite_by_sms, new InviteOptionsDialog.Option.Action() {
                    @Override
                    public final void onSelected() {
                        // Code 36 is the SMS permission request; the invite is sent only when the
                        // permission is already granted, and a denial is answered in
                        // onRequestPermissionsResult.
                        if (PermissionUtils.checkOrRequestPermission(MainActivity.this, Manifest.permission.SEND_SMS, 36,
                                R.string.rationale_sms_invite)) {
                            InviteHelper.getInstance(MainActivity.this.getApplicationContext())
                                    .inviteBySms((Context) MainActivity.this, (List) null);
                        }
                    }
                }));
            }
            if (getPackageManager().hasSystemFeature("android.hardware.nfc")) {
                options.add(new InviteOptionsDialog.Option(R.string.invite_menu_invite_nfc,
                        R.drawable.ic_invite_nfc, new InviteOptionsDialog.Option.Action() {
                    @Override
                    public final void onSelected() {
                        InviteHelper.inviteByNfc(MainActivity.this);
                    }
                }));
            }
            InviteHelper.getInstance(this);
            InviteHelper.showInviteOptions(this, options);
        }
    }

    public final void selectSlideMenuItem(int itemId) {
        // Maps a drawer id to a screen: invites and channel ids open their activities, contacts,
        // updates and services select tabs 1 to 3, and any other id falls back to tab 0.
        switch (itemId) {
            case R.id.slide_menu_item_main_invites:
                startActivityAndClose(InvitesActivity.class);
                break;
            case R.id.slide_menu_item_main_contacts:
                showMainTab(1);
                break;
            case R.id.slide_menu_item_main_updates:
                showMainTab(2);
                break;
            case R.id.slide_menu_item_main_services:
                showMainTab(3);
                break;
            case R.id.slide_menu_item_main_channel_notifications:
            case R.id.slide_menu_item_main_channels:
            case R.id.slide_menu_item_main_discover_channels:
            case R.id.slide_menu_item_main_my_channels:
                startActivityAndClose(ChannelsMainActivity.class);
                break;
            default:
                showMainTab(0);
                break;
        }
    }

    public final void showMainTab(int tabsConst) {
        // Does nothing while the main fragment is missing.
        if (mMainFragment != null) {
            mMainFragment.setCurrentTab(tabsConst);
        }
    }

    public static void startChatWithUser(final Context context, final String bbmUri, final String[] uploadList) {
        // Only a non-empty URI with at least one image to upload starts anything; otherwise the
        // call just logs. The future yields the conversation URI, which opens ConversationActivity
        // with the upload list.
        UiLogger.logInfo("Requesting chat with user %s and upload %n pictures", bbmUri, uploadList != null ? uploadList.length : 0);
        if (!TextUtils.isEmpty(bbmUri) && uploadList != null && uploadList.length > 0) {
            final ListenableFuture executingFuture = MessageFormatter.getOrCreateConversation(bbmUri);

            executingFuture.addListener(new Runnable() {
                @Override
                public void run() {
                    try {
                        String startedUri = (String) executingFuture.get();
                        UiLogger.logInfo("Starting chat with %s -> %s", bbmUri, startedUri);
                        if (!TextUtils.isEmpty(startedUri)) {
                            openConversation(startedUri, context, uploadList);
                            UiLogger.logError("open", "Conversation");
                        }
                    } catch (Exception ex) {
                        UiLogger.logError(ex);
                    }
                }
            }, com.google.common.util.concurrent.MoreExecutors.directExecutor());
        }
    }

    /**
     * The context is used directly for startActivity and no new-task flag is set, so callers
     * should pass an Activity.
     */
    public static void openConversation(String conversationUri, Context context, String[] uploadList) {
        Intent intent = new Intent(context, ConversationActivity.class);
        intent.putExtra("conversation_uri", conversationUri);
        intent.putExtra("image_path_upload_list", uploadList);
        context.startActivity(intent);
    }

    public static void startChatWithPin(Context context, String pin, String[] uploadList) {
        // Uses pin revision 0, no group message and no subject.
        startChatWithPinAndUpload(context, pin, 0, false, null, uploadList);
    }

    public static void startChatWithPinAndUpload(final Context context, final String pin,
                                                 final long pinRev, boolean createGroupMessage,
                                                 final String subject, final String[] uploadList) {

        UiLogger.logInfo("Requesting chat with user pin %s and upload %n pictures", pin, uploadList != null ? uploadList.length : 0);
        if (!TextUtils.isEmpty(pin) && uploadList != null && uploadList.length > 0) {
            // Same flow as startChatWithUser, but the conversation is created from the pin,
            // revision, group flag and subject.
            final ListenableFuture executingFuture = MessageFormatter.createConversation(pin, pinRev, createGroupMessage, subject);

            executingFuture.addListener(new Runnable() {
                @Override
                public void run() {
                    try {
                        String startedUri = (String) executingFuture.get();
                        UiLogger.logInfo("Starting chat with user pin %s -> %s", pin, startedUri);

                        if (!TextUtils.isEmpty(startedUri)) {
                            openConversation(startedUri, context, uploadList);
                            UiLogger.logError("open", "Conversation");
                        }
                    } catch (Exception ex) {
                        UiLogger.logError(ex);
                    }
                }
            }, com.google.common.util.concurrent.MoreExecutors.directExecutor());
        }
    }

    /**
     * Handles the "apiAction" extra sent by partner apps. Returns true if the intent carried one.
     */
    private boolean handleApiIntent(Intent intent) {
        if (intent == null) {
            return false;
        }
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return false;
        }
        String apiAction = extras.getString("apiAction");
        if (apiAction == null) {
            return false;
        }
        // An unknown action is only logged, but the method still returns true, so onNewIntent does
        // not route the intent by its action either.
        if ("openConversation".equals(apiAction)) {
            UiLogger.logDebug("received openConversation action");
            Intent conversationIntent = new Intent(this, ConversationActivity.class);
            conversationIntent.putExtra("conversation_uri", extras.getString("conversation_uri"));
            startActivity(conversationIntent);
        } else if ("sendMessage".equals(apiAction)) {
            UiLogger.logDebug("received sendMessage action");
            String message = extras.getString("message");
            String customMessage = extras.getString("userCustomMessage");
            final String appId = extras.getString("appId");
            String appContext = extras.getString("context");
            final String token = extras.getString("token", "");
            String outgoingClickable = extras.getString("outgoingClickable", "");
            String incomingClickable = extras.getString("incomingClickable", "");
            String userUri = extras.getString("userUri");
            String userPin = extras.getString("userPin");
            final Map<String, String> map = new HashMap<>();
            map.put("appId", appId);
            map.put("appMessage", message);
            map.put("appContext", appContext);
            map.put("customMessage", customMessage);
            map.put("defaultText", extras.getString("defaultText", ""));
            // Clickable values are added only when non-empty, so sendTpaMessage reads null for a
            // missing one.
            if (!TextUtils.isEmpty(outgoingClickable)) {
                map.put("outgoingClickable", outgoingClickable);
            }
            if (!TextUtils.isEmpty(incomingClickable)) {
                map.put("incomingClickable", incomingClickable);
            }
            // With no user URI or pin, the receiver must come from the token lookup. If the
            // receiver id or the token is missing, the map is sent with no receiver.
            if (TextUtils.isEmpty(userUri) && TextUtils.isEmpty(userPin)) {
                final String receiverBbmId = extras.getString("receiverBbmId");
                final Store store = Alaska.getMainModel().getStoreRepository();
                // Sends the message once the map names a receiver
                final Runnable sendMessage = new Runnable() {
                    @Override
                    public void run() {
                        // Needs both a store repository and a non-empty app id; otherwise nothing
                        // is sent.
                        if (store != null && !TextUtils.isEmpty(appId)) {
                            sendTpaMessage(MainActivity.this, map);
                        }
                    }
                };
                // Starts empty. sendToFoundReceiver reads whatever the token listener writes into
                // it, and while it stays empty nothing is sent on that path.
                final ValueHolder<String> receiverUri = new ValueHolder<>("");
                final TokenListener tokenListener = AlertUtils.createTokenListener(receiverUri);
                // Sends the message to the receiver that the token lookup found
                final Runnable sendToFoundReceiver = new Runnable() {
                    @Override
                    public void run() {
                        if (tokenListener != null && !TextUtils.isEmpty(receiverUri.get())) {
                            map.put("receiverUri", receiverUri.get());
                            sendMessage.run();
                        }
                    }
                };
                // runUntilTrue returns true on its first pass, so this scheduled work runs once.
                TaskRunner.schedule(new TaskRunner() {
                    @Override
                    protected boolean runUntilTrue() throws TaskException {
                        if (!TextUtils.isEmpty(receiverBbmId) && !TextUtils.isEmpty(token)) {
                            sendToFoundReceiver.run();
                        } else {
                            sendMessage.run();
                        }
                        return true;
                    }
                });
            } else {
                if (!TextUtils.isEmpty(userUri)) {
                    map.put("receiverUri", userUri);
                } else if (!TextUtils.isEmpty(userPin)) {
                    map.put("receiverPin", userPin);
                }
                sendTpaMessage(this, map);
            }
        } else {
            UiLogger.logError("Unknown API action attempted: %s", apiAction);
        }
        // Removing the extra means the repeated calls from onWindowFocusChanged for the same
        // intent act only once.
        intent.removeExtra("apiAction");
        return true;
    }

    public final boolean hasPendingRefresh() {
        // True once the crop result has set the fragment's isFirstTab.
        return mMainFragment != null && mMainFragment.isFirstTab;
    }

    // invoke the Enterprise Contact Search activity to do a CloudDS search
    public final void startContactSearch(String searchText) {
        Intent launchCloudContactSearch = new Intent(this, EnterpriseContactSearchActivity.class);
        // A null search text is sent as "". The chosen users come back as request 9.
        launchCloudContactSearch.putExtra("search_text", searchText != null ? searchText : "");
        launchCloudContactSearch.putExtra("search_mode", EnterpriseContactSearchActivity.SearchMode.CLOUD_DS_SEARCH.toString());
        launchCloudContactSearch.putExtra("include_non_activated_users", true);
        startActivityForResult(launchCloudContactSearch, 9);
        overridePendingTransition(R.anim.fade_and_scale_in, R.anim.fade_out);
    }

    /**
     * Sends group invites once each target group and every listed contact has loaded. A group is
     * removed from the list after its invites go out, so a later retry does not invite it again.
     */
    private final class PendingInviteSender extends TaskRunner {

        private final InviteHelper inviteHelper;
        private final ArrayList<String> groupIds;
        private final ArrayList<String> uris;
        private final ArrayList<String> pins;

        public PendingInviteSender(ArrayList<String> groupIds, ArrayList<String> uris, ArrayList<String> pins) {
            this.groupIds = groupIds;
            this.uris = uris;
            this.pins = pins;
            inviteHelper = InviteHelper.getInstance(MainActivity.this.getApplicationContext());
        }

        /**
         * Returns false as soon as a group or contact is not yet loaded. For example, with groups
         * [g1, g2] where g1 is ready and g2 is not, g1's invites are sent and g1 is removed, then
         * false is returned, so the next run starts at g2.
         */
        @Override
        protected final boolean runUntilTrue() {
            for (Iterator<String> iter = groupIds.iterator(); iter.hasNext(); ) {
                String groupId = iter.next();
                Group group = Alaska.getBbidModel().getGroup(groupId);
                if (group.exists != TriState.YES) {
                    // Retry.
                    return false;
                }
                if (uris != null && uris.size() > 0) {
                    for (String uri : uris) {
                        if (Alaska.getMainModel().getContact(uri).exists != TriState.YES) {
                            // Wait until every contact is loaded before inviting any.
                            return false;
                        }
                    }
                    for (String uri : uris) {
                        Contact2 contact = Alaska.getMainModel().getContact(uri);
                        // The contact's first tag is used as the pin that is invited.
                        String pin = MessageFormatter.firstTag(contact);
                        if (contact.exists == TriState.YES) {
                            inviteHelper.sendGroupInvite(group.uri, group.name, pin);
                        } else {
                            // Can't find the contact. Try again.
                            return false;
                        }
                    }
                }
                if (pins != null && pins.size() > 0) {
                    for (String pin : pins) {
                        inviteHelper.sendGroupInvite(group.uri, group.name, pin);
                    }
                }
                // Removes the group from the list passed in from the result extras.
                iter.remove();
            }
            return true;
        }
    }

    /**
     * Static, so it survives activity recreation within one process; only mSessionMonitor sets it.
     */
    private static boolean sInitialized = false;

    /**
     * Null-checked on each use in this class, which never assigns it.
     */
    ServicesAssetsLoader mFeedLoader;

    /**
     * Drawer child view passed to openDrawer and isDrawerOpen.
     */
    View mLeftDrawer;

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes an open drawer and consumes the key; otherwise the default handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && mDrawerLayout != null
                && mLeftDrawer != null && mDrawerLayout.isDrawerOpen(mLeftDrawer)) {
            mDrawerLayout.closeDrawers();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        mWindowFocus.set(Boolean.valueOf(hasFocus));
        super.onWindowFocusChanged(hasFocus);
        if (getIntent() != null) {
            handleApiIntent(getIntent());
        }
    }

    /**
     * Holds the under-age OptionsDialog made by mAgeCheckMonitor; once set it stays present, so
     * that dialog is built at most once per instance.
     */
    Optional<OptionsDialog> mInviteDialog = Optional.absent();

    AnalyticsTracker mAdsHelper;

    /**
     * Shows or hides the drawer's channels entry from the join status: it is removed when channels
     * are not allowed or blocked by policy, and otherwise added back if missing. Reads
     * mDrawerList, so it runs only between onResume and onPause.
     */
    private final BackgroundTask mChannelsMenuMonitor =
            new BackgroundTask() {
                @Override
                protected final void run() throws TaskException {
                    Alaska.getAppModels();
                    final ChannelUtils.JoinStatus status = Alaska.getMainModel().channelJoinStatus.get();
                    DrawerListAdapter adapter = (DrawerListAdapter) mDrawerList.getAdapter();
                    boolean updateList = false;
                    if (status == ChannelUtils.JoinStatus.STATUS_NOT_ALLOWED ||
                            status == ChannelUtils.JoinStatus.STATUS_BLOCKED_BY_POLICY) {
                        // Scans from the end and removes just the first channels entry found.
                        for (int i = adapter.items.size() - 1; i >= 0; --i) {
                            if (adapter.items.get(i).itemType == DrawerListAdapter.DrawerItemIds.channelsItem) {
                                adapter.items.remove(i);
                                updateList = true;
                                break;
                            }
                        }
                    } else {
                        boolean shouldAdd = true;
                        for (DrawerListAdapter.DrawerItem item : adapter.items) {
                            if (item.itemType == DrawerListAdapter.DrawerItemIds.channelsItem) {
                                shouldAdd = false;
                                break;
                            }
                        }

                        if (shouldAdd) {
                            // The entry is inserted at position channelsItem - 1, so the list must
                            // already have at least that many items or List.add throws.
                            adapter.items.add(DrawerListAdapter.DrawerItemIds.channelsItem - 1,
                                    adapter.new DrawerItem(DrawerListAdapter.DrawerItemIds.channelsItem - 1, DrawerListAdapter.DrawerItemIds.channelsItem, R.string.channels,
                                            R.drawable.main_drawer_selector_channels));
                            updateList = true;
                        }
                    }

                    if (updateList) {
                        // Setting the same adapter again makes the ListView rebuild its rows from
                        // the changed items.
                        mDrawerList.setAdapter(adapter);
                    }
                }
            };

    private final BackgroundTask mMainPageMonitor = new BackgroundTask() {
        // When the discover tab should be hidden while the user is on it (position 3), tab 1 is
        // selected first and the tab is hidden 200 ms later on the main thread. In every other
        // case the flag is applied directly, which also shows the tab again.
        @Override
        protected final void run() throws TaskException {
            final boolean enable = Alaska.getMainModel().hideDiscoverTab.get().booleanValue();
            if (mMainFragment != null) {
                int currentTab = -1;
                if (MainActivity.this.mMainFragment != null) {
                    currentTab = MainActivity.this.mMainFragment.bottomNavigation.getCurrentPosition();
                }
                if (currentTab == 3 && enable) {
                    mMainFragment.selectTab(1);
                    final Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mMainFragment.hideDiscoverTab(true);
                        }
                    }, 200);
                } else {
                    mMainFragment.hideDiscoverTab(enable);
                }
            }
        }
    };

    Optional<InfoDialog> mOngoingNotificationDialog = Optional.absent();

    /**
     * Monitor for drawer icon state.
     */
    private final BackgroundTask mDrawerIconMonitor = new BackgroundTask() {
        @Override
        protected final void run() throws TaskException {

            // Shows the alert icon when the contacts badge is active, or when channel badges are
            // enabled and the channels badge is active. For example, contacts inactive and
            // channels active with badges off gives the plain icon. Nothing changes while either
            // badge model is null.
            ListModel contactsBadge = Alaska.getAppModels().getContactsBadge().get();
            ListModel channelsBadge = Alaska.getAppModels().getChannelsBadge().get();

            if (contactsBadge != null && channelsBadge != null) {

                boolean shouldAlternateDrawerIcon = false;

                if (!contactsBadge.active) {
                    Alaska.getAppModels();
                    if (Alaska.getMainModel().isChannelsBadgeEnabled()) {
                        if (channelsBadge.active) {
                            shouldAlternateDrawerIcon = true;
                        }
                    }
                } else {
                    shouldAlternateDrawerIcon = true;
                }

                MainActivity activity = MainActivity.this;
                // The drawable is swapped only when the wanted state differs from the one
                // recorded, and the toggle must already exist.
                if (activity.mDrawerToggle != null && activity.mNavIconAlternate != shouldAlternateDrawerIcon) {
                    activity.mDrawerToggle.setHomeAsUpIndicator(shouldAlternateDrawerIcon ?
                            UiUtils.getAlertMenuIcon(activity) : activity.getResources().getDrawable(R.drawable.ic_light_menu));
                    activity.mNavIconAlternate = shouldAlternateDrawerIcon;
                }
            }
        }
    };

    /** Toolbar's drawer icon: the alert icon while visible (something new in the drawer), else the plain menu icon. */
    static void setSlideMenuVisible(MainActivity activity, boolean visible) {
        // Keeps mNavIconAlternate in step, so mDrawerIconMonitor sees no difference to redo.
        activity.mDrawerToggle.setHomeAsUpIndicator(visible ? UiUtils.getAlertMenuIcon(activity) : activity.getResources().getDrawable(R.drawable.ic_light_menu));
        activity.mNavIconAlternate = visible;
    }


    /**
     * Null before onCreate and again after onDestroy; each method here checks it before use.
     */
    ListView mDrawerList;
    DrawerLayout mDrawerLayout;
    ActionBarDrawerToggle mDrawerToggle;

    private final BackgroundTask mBadgeMonitor =
            new BackgroundTask() {
                @Override
                protected final void run() throws TaskException {
                    // Counts conversations with unread content, not messages: each active
                    // one-to-one chat with unread, each group conversation record with unread, and
                    // each unread system message adds 1. For example, 2 such chats, 1 group and 1
                    // system message show 4 on tab 0.
                    if (mMainFragment != null) {
                        MainFragment fragment = mMainFragment;

                        int messagesCount = 0;

                        Result<List<Conversation>> listOfConversations = Alaska.getMainModel().getConversations();
                        if (listOfConversations != null) {
                            List<Conversation> listOfConvs = listOfConversations.get();
                            if (listOfConvs != null) {
                                for (Conversation conv : listOfConvs) {
                                    // A chat with 7 unread messages still adds only 1.
                                    messagesCount +=
                                            (conv.active == TriState.YES && conv.unreadCount > 0L ? 1 : 0);
                                }
                            }
                        }
                        QueryResult<ContactRecord> groupConversations = Alaska.getBbidModel().getGroupConversations();
                        if (groupConversations != null) {
                            List<ContactRecord> records = groupConversations.get();
                            if (records != null) {
                                for (ContactRecord contactRecord : records) {
                                    messagesCount +=
                                            (contactRecord != null && contactRecord.hasUnread ? 1 : 0);
                                }
                            }
                        }

                        QueryResult<SystemMessage> systemMessages = Alaska.getMainModel().getSystemMessages();
                        if (systemMessages != null) {
                            List<SystemMessage> systemMessageList = systemMessages.get();
                            if (systemMessageList != null) {
                                for (SystemMessage sysNot : systemMessageList) {
                                    messagesCount += (sysNot != null && !sysNot.read ? 1 : 0);
                                }
                            }
                        }

                        if (fragment.bottomNavigation != null) {
                            fragment.bottomNavigation.getItemView(0).setBadgeCount(messagesCount);
                        }

                        boolean setupComplete = Alaska.getSettings().isSetupComplete();
                        if (UiUtils.isAccountTabEnabled()) {
                            MainFragment accountFragment = MainActivity.this.mMainFragment;
                            // "!" stays on tab 4 until setup is complete; after that the tab's
                            // splat is turned off.
                            String badge = setupComplete ? null : "!";
                            if (accountFragment.bottomNavigation != null) {
                                if (!TextUtils.isEmpty(badge)) {
                                    accountFragment.bottomNavigation.getItemView(4).setBadgeCount(badge);
                                } else {
                                    accountFragment.bottomNavigation.getItemView(4).setSplat(false);
                                }
                            }
                        }

                        ListModel servicesBadge = Alaska.getAppModels().getServicesBadge().get();
                        if (servicesBadge != null && servicesBadge.active) {
                            // While the user is on tab 2 the services splat is not turned on; it
                            // is turned off only once the badge is inactive.
                            if (mMainFragment.bottomNavigation.getCurrentPosition() != 2) {
                                mMainFragment.setTabSplat(2, true);
                            }
                        } else {
                            mMainFragment.setTabSplat(2, false);
                        }

                        // With feeds disabled the splat on tab 3 is left unchanged; otherwise it
                        // follows whether new feeds exist.
                        if (!Alaska.getMainModel().isFeedsDisabled()) {
                            if (Alaska.getMainModel().hasNewFeeds()) {
                                mMainFragment.setTabSplat(3, true);
                            } else {
                                mMainFragment.setTabSplat(3, false);
                            }
                        }
                    }
                }
            };

    /**
     * Waits while the global's state is MAYBE. At YES it stores the current cookie query when it
     * differs from the saved value and then reloads services; any other state ends without action.
     */
    private final TaskRunner mVirtualGoodsMonitor =
            new TaskRunner() {
                @Override
                final protected boolean runUntilTrue() throws TaskException {
                    AdSetting adSetting = Alaska.getMainModel().getGlobal("virtualGoodsContentParameters");
                    TriState loaded = adSetting.state;
                    if (loaded == TriState.YES) {
                        String value = adSetting.data.optString("value", "");
                        Uri.Builder builder = new Uri.Builder();
                        CookieStore.appendParameters(builder);
                        String cookie = builder.build().getQuery();
                        // Treated as changed when the saved value is empty or differs from the
                        // query. For example, saved "" with query "a=1" writes "a=1"; an empty
                        // query is never written.
                        boolean isCookieUpdated = (TextUtils.isEmpty(value) || !value.equals(cookie));
                        if (isCookieUpdated && !TextUtils.isEmpty(cookie)) {
                            Alaska.getMainModel().setGlobal("virtualGoodsContentParameters", cookie);
                        }
                        if (mFeedLoader != null) {
                            mFeedLoader.loadServices();
                        }
                    }
                    if (loaded == TriState.MAYBE) {
                        return false;
                    }
                    return true;
                }
            };

    /**
     * Waits until the "revalidateStickers" global is no longer MAYBE; a true value clears the
     * sticker cache and revalidates the stickers. The runner then sets its own field to null,
     * which is why that field is not final and onDestroy checks it.
     */
    private TaskRunner mStickersMonitor =
            new TaskRunner() {
                @Override
                protected final boolean runUntilTrue() throws TaskException {
                    AdSetting adSetting = Alaska.getMainModel().getGlobal("revalidateStickers");
                    TriState value = adSetting.state;
                    if (value != TriState.MAYBE) {
                        boolean isRevalidate = adSetting.data.optBoolean("value", false);
                        if (isRevalidate) {
                            PaymentController.init(getApplicationContext());
                            PaymentController.clearStickerCache();
                            PaymentController.revalidateStickers();
                        }
                        mStickersMonitor = null;

                        return true;
                    }

                    return false;

                }
            };


    private final TaskRunner mStartPageMonitor =
            new TaskRunner() {
                // Picks tab 0 when there are chats and tab 1 when there are none; a loaded group
                // list overrides an empty or unknown chat result. Examples: chats pending and 3
                // groups gives 0; no chats and groups pending gives 1; chats pending and no groups
                // gives 1 without waiting; both pending gives -1 and a retry.
                @Override
                protected final boolean runUntilTrue() throws TaskException {
                    // Determine the first page to display.
                    int pageToDisplay;
                    QueryResult<Conversation> chatsQuery = Alaska.getMainModel().getConversations();
                    QueryResult<ContactRecord> groupsQuery = Alaska.getBbidModel().getGroupConversations();

                    if (!chatsQuery.isPending()) {
                        pageToDisplay = ((List) Alaska.getMainModel().getConversations().get()).size() == 0 ? 1 : 0;
                    } else {
                        pageToDisplay = -1;
                    }
                    if (pageToDisplay != 0 && !groupsQuery.isPending()) {
                        pageToDisplay = ((List) Alaska.getBbidModel().getGroups().get()).size() == 0 ? 1 : 0;
                    }

                    if (pageToDisplay != -1) {
                        // Cleared so later onStart calls do not pick the start page again.
                        mShowFirstPage = false;
                        showMainTab(pageToDisplay);
                        return true;
                    } else {
                        return false;
                    }
                }
            };

    private final TaskRunner mSessionMonitor =
            new TaskRunner() {
                @Override
                protected final boolean runUntilTrue() throws TaskException {
                    // Starts the model session once; sInitialized then keeps later creations in
                    // this process from starting mSessionMonitor.
                    Alaska.getMainModel().startSession();
                    sInitialized = true;
                    return true;
                }
            };

    private final TaskRunner mDobMonitor =
            new TaskRunner() {
                // Runs only while settings have no date of birth. It waits for a non-empty local
                // URI and a loaded own contact: an empty date shows the dialog, a known one is
                // submitted silently, and a contact that does not exist ends the runner without
                // action.
                @Override
                final protected boolean runUntilTrue() throws TaskException {
                    boolean completed = true;
                    if (!Alaska.getSettings().hasDateOfBirth()) {
                        String uri = Alaska.getMainModel().localUri();
                        if (!uri.equals("")) {
                            Contact2 me = Alaska.getMainModel().getContact(uri);
                            if (me.exists == TriState.MAYBE) {
                                completed = false;
                            } else if (me.exists != TriState.NO) {
                                // If we have not yet collected the DOB, present that flow to the user.
                                if (me.dateOfBirth.isEmpty()) {
                                    // Posted to the main looper so the dialog is built on the UI
                                    // thread; the paused check happens when the post runs, so a
                                    // paused activity skips the dialog and it is not shown later.
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (!MainActivity.this.paused) {
                                                DateOfBirthDialog dialog = new DateOfBirthDialog(MainActivity.this);
                                                mDateOfBirthDialog = Optional.of(dialog);
                                                dialog.show();
                                            }
                                        }
                                    });
                                } else {
                                    // Otherwise, silently set the DOB if it's ok for the user.
                                    Alaska.getSettings().submitDateOfBirth();
                                }
                            }
                        } else {
                            completed = false;
                        }
                    }
                    return completed;
                }
            };

    private final TaskRunner mDobValidationMonitor =
            new TaskRunner() {
                @Override
                final protected boolean runUntilTrue() throws TaskException {
                    // Finishes only once a date of birth exists and the global state is YES, which
                    // onStart reset to MAYBE before sending its request. A PENDING validation
                    // state then shows the confirm dialog; a null state is logged.
                    boolean completed = false;
                    if (Alaska.getSettings().hasDateOfBirth()) {
                        ConfirmDialog.ValidationState dobValidationState = Alaska.getMainModel().dobValidationState.get();
                        UiLogger.logDebug("MainActivity: DateOfBirthEntryMonitor: Validation state: %s.", dobValidationState);
                        AdSetting adSetting = Alaska.getMainModel().getGlobal("dateOfBirthValidationState");
                        if (adSetting.state == TriState.YES) {
                            if (dobValidationState == null) {
                                UiLogger.logError("MainActivity: DateOfBirthEntryMonitor: Unexpected null value for validationState");
                            } else if (dobValidationState == ConfirmDialog.ValidationState.PENDING) {
                                ConfirmDialog messageDialog = new ConfirmDialog(MainActivity.this, true);
                                mDateOfBirthPendingDialog = Optional.of(messageDialog);
                                messageDialog.show();
                            }
                            completed = true;
                            mDateOfBirthChecked = true;
                        }
                    }
                    return completed;
                }
            };

    private final BackgroundTask mAgeCheckMonitor =
            new BackgroundTask() {
                @Override
                protected final void run() throws TaskException {
                    // Shows a dialog once the user is found to be under age.
                    Alaska.getAppModels();
                    boolean ageCheckEnforced = Alaska.getMainModel().ageCheckEnforced.get().booleanValue();

                    if (Alaska.getSettings().hasDateOfBirth()) {
                        String uri = Alaska.getMainModel().localUri();
                        if (!uri.equals("")) {
                            Contact2 me = Alaska.getMainModel().getContact(uri);
                            if (me.exists == TriState.YES && ageCheckEnforced && PassphraseUtil.isUnderAge(me)) {
                                if (!mInviteDialog.isPresent()) {
                                    OptionsDialog dialog = OptionsDialog.newInstance();
                                    dialog.listener = new OptionsDialog.Listener() {
                                        @Override
                                        public final void onOptionSelected() {
                                            openHelp();
                                        }
                                    };
                                    mInviteDialog = Optional.of(dialog);
                                    if (mInviteDialog.isPresent() && !isFinishing()) {
                                        mInviteDialog.get().show(MainActivity.this);
                                    }
                                }
                            }
                        }
                    }
                }
            };

    /**
     * Stores the answer to the rate prompt; a non-zero time schedules the next prompt.
     */
    void updateRatePrompt(boolean enabled, long now) {
        // Sends the "rateBbmNotification" global that mRatePromptMonitor reads back. For example,
        // enabled with now 1000000 stores nextDisplayTime "1259200"; a now of 0 stores no time.
        // Clearing mRateAppDialog lets the monitor build a new dialog.
        JSONObject value = new JSONObject();
        JSONObject setting = new JSONObject();
        List<JSONObject> settings = new LinkedList<>();
        mRateAppDialog = Optional.absent();
        try {
            value.put("enabled", enabled);
            if (now != 0L) {
                // Three days later, in seconds
                value.put("nextDisplayTime", String.valueOf(259200L + now));
            }
            setting.put("name", "rateBbmNotification");
            setting.put("value", value);
            settings.add(setting);
            Alaska.getMainModel().send(DataStore.AppRequestFactory.listChange(settings, "global"));
        } catch (JSONException e) {
            UiLogger.logError(e.toString());
        }
    }

    private final BackgroundTask mRatePromptMonitor =
            new BackgroundTask() {
                @Override
                protected final void run() throws TaskException {
                    Alaska.getAppModels();
                    // A missing "nextDisplayTime" gives 0 from optLong, so the dialog can show at
                    // once. Otherwise it waits until the current time in seconds passes the stored
                    // value, since both sides use seconds.
                    JSONObject json = Alaska.getMainModel().getGlobal("rateBbmNotification").getValue();
                    boolean dialogEnabled = json.optBoolean("enabled");
                    if (dialogEnabled) {
                        Alaska.getAppModels();
                        JSONObject adSetting = Alaska.getMainModel().getGlobal("rateBbmNotification").getValue();
                        long nextDisplayTime = adSetting.optLong("nextDisplayTime");
                        final long now = System.currentTimeMillis() / 1000;
                        if (mResumed && now > nextDisplayTime && !mRateAppDialog.isPresent()) {

                            final List<String> options = new ArrayList<String>();
                            options.add(getString(R.string.rate_my_app_rate_now));
                            options.add(getString(R.string.rate_my_app_provide_feedback));
                            options.add(getString(R.string.rate_my_app_remind_later));
                            options.add(getString(R.string.rate_my_app_ignore));

                            final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.BBMAppTheme_darkdialog)
                                    .setTitle(getString(R.string.rate_my_app_title));
                            final View dialogView = View.inflate(MainActivity.this, R.layout.dialog_rate_bbm, null);
                            // Cleared before the dialog is shown so this monitor does not build
                            // another while it is up; answering or backing out sets it to true
                            // again.
                            mResumed = false;
                            builder.setView(dialogView);
                            final AlertDialog dialog = builder.create();

                            ListView listView = (ListView) dialogView.findViewById(R.id.options_listView);
                            listView.setAdapter(new ArrayAdapter<String>(MainActivity.this, R.layout.list_item_rate_dialog, options));
                            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public final void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                                    dialog.dismiss();
                                    mResumed = true;
                                    // Only "remind me later" keeps the prompt and asks again later.
                                    boolean remindLater = position == 2;
                                    // Position 2 is the remind-later entry in the options list,
                                    // giving updateRatePrompt(true, now); every other entry gives
                                    // (false, 0), which turns the prompt off with no next time.
                                    updateRatePrompt(remindLater, remindLater ? now : 0L);
                                }
                            });

                            // Respond to the back button press as a remind me later and prevent dialog from being cancelable
                            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                                @Override
                                public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                                    if(keyCode == KeyEvent.KEYCODE_BACK){
                                        dialogInterface.dismiss();
                                        mResumed = true;
                                        updateRatePrompt(true, now);
                                        return true;
                                    }
                                    return false;
                                }
                            });
                            listView.setOnItemClickListener(new RatePromptItemClickListener(MainActivity.this, now, dialog));
                            dialog.setOnKeyListener(new RatePromptKeyListener(MainActivity.this, now));
                            dialog.setCancelable(false);
                            mRateAppDialog = Optional.of(dialog);
                            mRateAppDialog.get().show();

                        }

                    }
                }
            };

    final Loader<Boolean> mHasCalendarItems = new Loader<Boolean>() {
        @Override
        protected Boolean compute() throws TaskException {
            // True when any loaded group has at least one loaded calendar item; pending queries
            // count as none, and the loop stops at the first group that has items. Below
            // Marshmallow it is always false.
            boolean hasItems = false;
            if (UiUtils.isMarshmallowOrLater()) {
                QueryResult<Group> groupList = Alaska.getBbidModel().getGroups();
                UiLogger.logDebug("mHasCalendarItems.compute: groupList.isPending()=" + groupList.isPending() + " groupList.get().size=" + ((List) groupList.get()).size());
                if (!groupList.isPending()) {
                    for (Group group : (List<Group>) groupList.get()) {
                        QueryResult calendarEventsQueryResult = Alaska.getBbidModel().getCalendarItems(group.uri);
                        if (!calendarEventsQueryResult.isPending()) {
                            hasItems = ((List) calendarEventsQueryResult.get()).size() > 0;
                            if (hasItems) break;
                        }
                    }
                }
            }

            UiLogger.logDebug("mHasCalendarItems.compute: " + hasItems);
            return hasItems;
        }
    };

    private BackgroundTask mPermissionMonitor = new BackgroundTask() {
        @Override
        protected final void run() throws TaskException {
            // Asks for the calendar permission only once the loader reports calendar items.
            if (UiUtils.isMarshmallowOrLater() && mHasCalendarItems.get().booleanValue()) {
                PermissionUtils.requestCalendarPermission(MainActivity.this, false);
            }
        }
    };


    public final long getMemoryClass() {
        // The normal per-app heap limit in MB, not the memory currently in use.
        return ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
    }

    /**
     * Prepare camera uri for the specific camera request code
     * NOTE: May result to illegal state exception if not called in an activity context
     */

    public final void prepareCameraUri(int cameraRequestCode) {
        // A code of 0 is ignored. The code is stored before the capture so a permission result can
        // replay it, and the URI returned is saved across recreation for the result handlers.
        if (cameraRequestCode != 0) {
            mCameraRequestCode = cameraRequestCode;
            mCameraFileUri = UiUtils.capturePhoto(this, mCameraRequestCode);
        }
    }


    /**
     * Opens a screen from the chat list's menu (the drawer is not involved).
     */
    public final void openActivity(Class<?> activityClass) {
        startActivity(new Intent(this, activityClass));
    }

    /** When this screen was made (elapsed realtime, ms): the feed's ads count their load from it. */
    private final long mCreatedAt = android.os.SystemClock.elapsedRealtime();

    /**
     * Closes the toast on screen and gives the time this screen was made, from which the feed's
     * ad requests measure their load time.
     */
    public final long dismissToast() {
        UiUtils.cancelToast();
        return mCreatedAt;
    }

    /**
     * Takes a picture with the camera for the request code once the camera may be used (asked for
     * first when not yet granted; the grant comes back to onRequestPermissionsResult).
     */
    public final void takePhoto(int requestCode) {
        // The code is stored before the check, so the camera grant handled under code 23 can call
        // prepareCameraUri with it.
        mCameraRequestCode = requestCode;
        if (PermissionUtils.checkOrRequestPermission(this, Manifest.permission.CAMERA, 23, R.string.rationale_camera)) {
            prepareCameraUri(requestCode);
        }
    }

    /** The memory the system has free, in MB. */
    public final long getFreeMemoryMb() {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
        // Integer division drops the remainder; for example, 1610612736 bytes available gives
        // 1536.
        return info.availMem / (1024L * 1024L);
    }

    /** The same main fragment as mMainFragment, under the name the services tab reads. */
    public MainFragment mainFragment;
}

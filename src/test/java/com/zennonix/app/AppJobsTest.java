package com.zennonix.app;

import static com.zennonix.app.AppStart.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.welbetia.nativeservice.AccountState;
import com.welbetia.nativeservice.AdApiClient;
import com.welbetia.nativeservice.EventListener;
import com.welbetia.nativeservice.ServiceMessage;
import com.welbetia.nativeservice.ServiceStatus;
import com.welbetia.receiver.NetworkChangeMonitor;

import org.json.JSONObject;
import com.zennonix.ap.ShadowPlatform;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The application, its core service and the SDK entry point, from the program's start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlatform.class)
public class AppJobsTest {

    /**
     * The core's main channel, watched: what the app sends is recorded and passed on to the core
     * stand-in, whose answers reach the app's listeners.
     */
    static final class ServerChannel implements AdApiClient {
        final AdApiClient core;
        final List<ServiceMessage> sent = new ArrayList<ServiceMessage>();

        ServerChannel(AdApiClient core) {
            this.core = core;
        }

        @Override public void addListener(EventListener listener) { core.addListener(listener); }
        @Override public void removeListener(EventListener listener) { core.removeListener(listener); }
        @Override public ServiceStatus getStatus() { return core.getStatus(); }
        @Override public void sendMessage(ServiceMessage message) { sent.add(message); core.sendMessage(message); }

        ServiceMessage lastOfType(String type) {
            for (int i = sent.size() - 1; i >= 0; i--) {
                if (sent.get(i).type.equals(type)) {
                    return sent.get(i);
                }
            }
            throw new AssertionError("nothing of type " + type + " was sent");
        }
    }

    @Test
    public void applicationStartsBindsTheCoreServiceAndRecordsTheInstall() throws Exception {
        Alaska app = AppStart.application();
        assertSame(app, Alaska.getInstance());
        assertTrue(Alaska.isServiceReady());
        // a first install: no one has signed in yet
        assertEquals(AccountState.AccountStatus.NO_USER_ACCOUNT, app.getAccountStatus());
        // Once the core is up, the app reads its settings.
        await(() -> app.settingsChanged.get());
        assertTrue(Alaska.isFirstInstall());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getInt("current_version_code", 0) > 0);
    }

    @Test
    public void coreServiceRunsInTheForegroundAndEnablesTheReceiversOfAnAuthorizedAccount() throws Exception {
        AppStart.mainScreen();
        Alaska app = AppStart.application();
        BbmService service = app.serviceBinder.getService();

        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, NetworkChangeMonitor.class)));
    }

    @Test
    public void signingInSchedulesWhatTheServiceHeldBackForAnIdentity() throws Exception {
        BbmService service = AppStart.application().serviceBinder.getService();
        AlarmManager alarms = (AlarmManager) service.getSystemService(Context.ALARM_SERVICE);
        int before = shadowOf(alarms).getScheduledAlarms().size();
        AppStart.mainScreen();
        // the MixPanel upload, the health check and the Plenty upload
        assertEquals(before + 3, shadowOf(alarms).getScheduledAlarms().size());
        assertTrue(service.mixpanelScheduled);
    }

    /** Once setup is done, the old groups account gives way to the groups calendar account. */
    @Test
    public void setupReplacesTheOldGroupsAccountWithTheCalendarAccount() throws Exception {
        // The old account is there before the app signs in, as on an updated phone.
        android.accounts.AccountManager accounts = android.accounts.AccountManager.get(org.robolectric.RuntimeEnvironment.getApplication());
        accounts.addAccountExplicitly(new android.accounts.Account("BBM Groups", "com.welbetia.account"), null, null);
        AppStart.mainScreen();
        String calendar = AppStart.application().getString(R.string.bbm_account_groups_calendar_user_name);
        await(() -> java.util.Arrays.stream(accounts.getAccountsByType("com.welbetia.account")).anyMatch(a -> a.name.equals(calendar)));
        assertEquals(1, accounts.getAccountsByType("com.welbetia.account").length);
    }

    /** The core's account has no PIN: its signed-in user's service is still restarted after a kill. */
    @Test
    public void aPinlessAccountsServiceIsRestartedAfterAKill() throws Exception {
        AppStart.mainScreen();
        BbmService service = AppStart.application().serviceBinder.getService();
        Alaska.getMainModel().setGlobal("pinless", true);
        await(() -> Alaska.getIdentityState().pin.isEmpty());
        assertEquals(android.app.Service.START_REDELIVER_INTENT, service.onStartCommand(new Intent(service, BbmService.class), 0, 2));
    }

    /**
     * The partner app (signed, installed) asks to connect once the user has signed in and setup is
     * done; the core's main channel is watched by the returned server.
     */
    static ServerChannel serverWithSetupDone(Alaska app) throws Exception {
        AppStart.mainScreen();
        ServerChannel server = new ServerChannel(BbmService.getServiceLayer(app.serviceBinder.getService()).getCoreBroker());
        Alaska.getMainNativeModel().update(server);

        PackageInfo partner = new PackageInfo();
        partner.packageName = "com.partner.app";
        partner.signatures = new Signature[]{new Signature("0102030405")};
        shadowOf(app.getPackageManager()).installPackage(partner);
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_CONTACTS, android.Manifest.permission.READ_PHONE_STATE);
        return server;
    }

    static SdkInterfaceActivity connectFromPartner(Intent connect) {
        ActivityController<SdkInterfaceActivity> controller = Robolectric.buildActivity(SdkInterfaceActivity.class, connect);
        SdkInterfaceActivity activity = controller.get();
        shadowOf(activity).setCallingActivity(new ComponentName("com.partner.app", "com.partner.app.Main"));
        controller.setup();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void connectToBbmRunsTheTwoStepAuthorizationAndReturnsTheCode() throws Exception {
        Alaska app = AppStart.application();
        ServerChannel server = serverWithSetupDone(app);
        // the partner app, as the server lists it to the core
        Alaska.getMainModel().send(com.welbetia.model.DataStore.Requests.listAdd(java.util.Collections.singletonList(
                new JSONObject().put("id", "app-1").put("name", "Partner")), "partnerApp"));

        // The SDK app names only the action.
        Intent connect = new Intent("com.welbetia.intent.action.CONNECT_TO_BBM")
                .putExtra("appId", "app-1").putExtra("context", "ctx-9").putExtra("minApiVersion", "1.0");
        assertEquals(SdkInterfaceActivity.class.getName(), app.getPackageManager().resolveActivity(connect, 0).activityInfo.name);
        SdkInterfaceActivity activity = connectFromPartner(connect);

        ServiceMessage first = server.lastOfType("authorizeApp");
        assertEquals("com.partner.app", first.data.getString("packageName"));
        assertEquals(64, first.data.getString("fingerprint").length());
        // the user is asked to allow the app
        await(() -> activity.findViewById(R.id.scroll_view_container).getVisibility() == View.VISIBLE);
        assertEquals("Partner", ((TextView) activity.findViewById(R.id.app_display_name)).getText().toString());

        activity.findViewById(R.id.allow).performClick();
        await(() -> activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getStringExtra("code").length() > 0);
        assertEquals("ctx-9", shadowOf(activity).getResultIntent().getStringExtra("context"));

        // a second app allowed too; then Me tab > General > Remove game permissions > Remove: each asks for the grant again
        Alaska.getMainModel().send(com.welbetia.model.DataStore.Requests.listAdd(java.util.Collections.singletonList(
                new JSONObject().put("id", "app-2").put("name", "Other")), "partnerApp"));
        SdkInterfaceActivity other = connectFromPartner(new Intent(connect).putExtra("appId", "app-2"));
        await(() -> other.findViewById(R.id.scroll_view_container).getVisibility() == View.VISIBLE);
        other.findViewById(R.id.allow).performClick();
        await(() -> other.isFinishing() && shadowOf(other).getResultCode() == Activity.RESULT_OK);
        com.welbetia.ui.activities.MainActivity main = AppStart.screen(com.welbetia.ui.activities.MainActivity.class,
                new Intent(app, com.welbetia.ui.activities.MainActivity.class)).get();
        com.welbetia.ui.activities.MainScreenTest.rowWithText(com.welbetia.ui.activities.MainScreenTest.meTabList(main), app.getString(R.string.general)).performClick();
        Activity settings = AppStart.next(main);
        settings.findViewById(R.id.settings_remove_game_permissions_button).performClick();
        ((android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        for (String appId : new String[] {"app-1", "app-2"}) {
            SdkInterfaceActivity again = connectFromPartner(new Intent(connect).putExtra("appId", appId));
            await(() -> again.findViewById(R.id.scroll_view_container).getVisibility() == View.VISIBLE);
        }
    }

    /**
     * What the device reads of the app: the permissions the app asks for at run time are declared,
     * an NFC tap reaches the main screen, the contact sync's authenticator serves the account type
     * the sync makes, http PIN links open in the app; Help opens a web address on the legal pages' host.
     */
    @Test
    public void theDeviceFindsWhatTheAppAsksForAndTheLinksItTakes() throws Exception {
        Alaska app = AppStart.application();
        PackageManager pm = app.getPackageManager();
        List<String> declared = java.util.Arrays.asList(pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        for (String asked : new String[] {"WRITE_EXTERNAL_STORAGE", "CAMERA", "READ_CONTACTS", "WRITE_CONTACTS", "RECORD_AUDIO",
                "ACCESS_FINE_LOCATION", "ACCESS_COARSE_LOCATION", "READ_PHONE_STATE", "RECEIVE_SMS", "SEND_SMS"}) {
            assertTrue(asked, declared.contains("android.permission." + asked));
        }
        assertEquals(com.welbetia.ui.activities.MainActivity.class.getName(),
                pm.resolveActivity(new Intent(android.nfc.NfcAdapter.ACTION_NDEF_DISCOVERED), 0).activityInfo.name);
        Intent pinLink = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("http://pin.bbm.com/2A3B4C5D")).addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(com.welbetia.ui.activities.OpenInBbmActivity.class.getName(), pm.resolveActivity(pinLink, 0).activityInfo.name);

        android.content.pm.ServiceInfo sync = null;
        for (android.content.pm.ResolveInfo found : pm.queryIntentServices(new Intent("android.accounts.AccountAuthenticator")
                .setPackage(app.getPackageName()), PackageManager.GET_META_DATA)) {
            if (found.serviceInfo.name.equals(com.welbetia.contacts.ContactsSyncService.class.getName())) {
                sync = found.serviceInfo;
            }
        }
        android.content.res.XmlResourceParser authenticator = app.getResources().getXml(sync.metaData.getInt("android.accounts.AccountAuthenticator"));
        while (authenticator.next() != android.content.res.XmlResourceParser.START_TAG) {
        }
        // the type ContactsSyncManager gives the device account and the raw contacts it writes
        assertEquals("com.welbetia.contacts", authenticator.getAttributeValue("http://schemas.android.com/apk/res/android", "accountType"));

        android.net.Uri help = android.net.Uri.parse(app.getString(R.string.help_url));
        assertEquals("http", help.getScheme());
        assertEquals("messenger.example", help.getHost());
    }
}

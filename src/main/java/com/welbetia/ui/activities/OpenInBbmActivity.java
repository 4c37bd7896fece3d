/*
 * Turns incoming VIEW links and open-conversation intents into navigation to other screens, then
 * finishes. A VIEW intent waits in a task until setup completes. handleUri then dispatches on
 * scheme, host and path segments to partner-app actions, support reports, invites, store, group,
 * contact-provider and discover links, and a false result falls back to startup or main. The
 * open-conversation action shows a contact picker, or shows a splash until loadMonitor finds the
 * conversation. Helpers in this package (RegisterCheckTask, PendingInviteListener,
 * InviteTimeoutRunnable, RegistrationTask, StoreAppLaunchTask) hold this activity and call back
 * into its package-visible fields and methods.
 */
package com.welbetia.ui.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.async.Loader;
import com.welbetia.async.QueryResult;
import com.welbetia.async.Task;
import com.welbetia.async.TaskException;
import com.welbetia.async.TaskRunner;
import com.welbetia.bali.ui.main.base.BaliWatchedActivity;
import com.welbetia.contacts.ContactsUtil;
import com.welbetia.calendar.ContactRecord;
import com.welbetia.calendar.ContactStore;
import com.welbetia.calendar.GroupInvite;
import com.welbetia.invite.InviteHelper;
import com.welbetia.model.Conversation;
import com.welbetia.model.DataStore;
import com.welbetia.model.PartnerApp;
import com.welbetia.model.PartnerAppFilter;
import com.welbetia.model.Protocol;
import com.welbetia.conversation.format.CachedLoader;
import com.welbetia.conversation.format.PartnerAppRequest;
import com.welbetia.monitor.MonitorRegistry;
import com.welbetia.nativeservice.EventListener;
import com.welbetia.nativeservice.ServiceMessage;
import com.welbetia.nativeservice.AccountState.ConnectionState;
import com.welbetia.nativeservice.AccountState.ConnectionStatus;
import com.welbetia.network.ConfigEntries;
import com.welbetia.ui.fragments.StoreFragment;
import com.welbetia.util.AlertUtils;
import com.welbetia.util.ChatLogUtils;
import com.welbetia.util.ContactNavigator;
import com.welbetia.util.PassphraseUtil;
import com.welbetia.util.TriState;
import com.welbetia.util.UiUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shared state that helpers read and write: pendingListener for the one outstanding cookie invite,
 * registerMonitor for the partner registration check, consumer for the group-link listener, and
 * internalStoreLinking, which makes openStoreItem choose in-app detail screens over store home.
 */
public class OpenInBbmActivity extends BaliWatchedActivity {

    /**
     * Read synchronously in handleUri before any BBM or BBMI action; a state other than CONNECTED
     * stops the action and shows the connection dialog.
     */
    private final Loader<ConnectionState> alaskaLoader = new Loader<ConnectionState>() {
        @Override
        protected ConnectionState compute() throws TaskException {
            return Alaska.getDeviceState();
        }
     };

    /**
     * Set while a cookie-based invite waits for its service reply. It is package-visible so
     * PendingInviteListener and InviteTimeoutRunnable can check and clear it; whichever runs first
     * nulls it, and the other then backs off.
     */
    EventListener pendingListener;
    /**
     * Copied from the internalStoreLinking extra in handleUri; when true, openStoreItem opens
     * detail or content screens directly, otherwise it opens store home with extras.
     */
    private boolean internalStoreLinking = false;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent matters because handleUri, handleContactUri and loadMonitor
        // all read getIntent() rather than this parameter.
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * Null intents and unknown actions just finish. VIEW intents go through handleUri once setup
     * is done. The open-conversation action either picks a contact or loads the conversation named
     * by the data URI.
     */
    private void handleIntent(final Intent intent) {
        if (intent == null) {
            AppLogger.logInfo("NULL intent for OpenInBbmActivity");
            finish();
            return;
        }

        final String action = intent.getAction();

        if (Intent.ACTION_VIEW.equals(action)) {
            // Initialised here and shut down inside the task on the run where setup is complete,
            // so it spans the wait for setup.
            MonitorRegistry.MonitorType.OPEN_IN_BBM_ACTIVITY_ACTION_VIEW_HANDLE_URI.initialize();
            TaskRunner.run(new Task() {
                @Override
                public boolean run() throws TaskException {
                    // Returning false while setup is incomplete leaves the URI unhandled for this
                    // run; on the run where setup is complete, the task handles the URI and
                    // returns true.
                    if (Alaska.getMainModel().isSetupComplete()) {
                        MonitorRegistry.MonitorType.OPEN_IN_BBM_ACTIVITY_ACTION_VIEW_HANDLE_URI.shutdown();
                        if (!handleUri(OpenInBbmActivity.this)) {
                            openStartupOrMain(OpenInBbmActivity.this);
                        }
                        return true;
                    }
                    return false;
                }
            });
        } else if ("bbm.com.intent.action.ACTION_OPEN_CONVERSATION".equals(action)) {
            final Uri uri = intent.getData();
            // Without data, the user picks a contact in SelectContactActivity; the result arrives
            // in onActivityResult with request code 0, which hands it to ContactNavigator.
            if (uri == null) {
                AppLogger.logDebug("handleOpenConversation: opening contact picker");
                Intent select = new Intent(this, SelectContactActivity.class);
                select.putExtra("com.welbetia.showifbusy", true); // show busy contacts
                select.putExtra(
                        "com.welbetia.showFindCoworkersWhenAllowed",
                        true);
                startActivityForResult(select, 0);
            } else {
                final String scheme = uri.getScheme();
                AppLogger.logDebug("handleOpenConversation:  scheme=" + scheme + " uri=" + uri);
                // Only the bbmpim and bbgpim schemes (in any case) reach loadMonitor; any other
                // scheme opens main and finishes, so no splash is shown.
                if (!"bbmpim".equalsIgnoreCase(scheme) &&
                        !"bbgpim".equalsIgnoreCase(scheme)) {
                    AppLogger.logError("handleOpenConversation: ignoring invalid scheme=" + scheme + " for uri=" + uri);
                    startActivity(new Intent(this, MainActivity.class));
                    finish();
                } else {
                    // Display a "splash screen" while the target conversation is loaded

                    AppLogger.logDebug("startLoadingConversation: ");

                    //launch activity with a splash screen and a monitor
                    RelativeLayout rl = new RelativeLayout(this);
                    rl.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                    //setup logo
                    ImageView logo = new ImageView(this);
                    logo.setImageResource(R.drawable.splash_logo);
                    // The id lets the spinner's BELOW rule refer to the logo; an INVISIBLE view
                    // still takes its layout space, so the spinner sits where it would under a
                    // visible logo.
                    logo.setId(1);
                    logo.setVisibility(View.INVISIBLE);
                    RelativeLayout.LayoutParams logoParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // -1 is RelativeLayout.TRUE, the value addRule expects for verb-only rules
                    // such as centring.
                    logoParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
                    rl.addView(logo, logoParams);

                    // setup spinner
                    ContextThemeWrapper wp = new ContextThemeWrapper(this, R.style.AppSplashProgressBar);
                    ProgressBar progressBar = new ProgressBar(wp);
                    RelativeLayout.LayoutParams progressBarParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    progressBarParams.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
                    progressBarParams.addRule(RelativeLayout.BELOW, logo.getId());

                    // getDimension returns pixels as a float; the cast truncates any fraction.
                    int topMargin = (int) getResources().getDimension(R.dimen.setup_spinner_top_margin);
                    progressBarParams.topMargin = topMargin;
                    rl.addView(progressBar, progressBarParams);
                    setContentView(rl);

                    // loadMonitor replaces this splash with the conversation, or with main, once
                    // the conversation's existence is known.
                    loadMonitor.start();
                }
            }
        } else {
            AppLogger.logInfo("Action '" + action + "' not recognized");
            finish();
        }
    }

    /**
     * Stops each runner only if it is still active; onResume only calls super, so a runner stopped
     * here is not restarted when the activity returns.
     */
    @Override
    public void onPause() {
        if (registerMonitor != null && registerMonitor.active) {
            registerMonitor.stop();
        }
        if (monitor != null && monitor.active) {
            monitor.stop();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // A cancelled result finishes regardless of request code. The codes come from this class:
        // 0 for the contact picker of the open-conversation action, 100 for the share picker and
        // 200 for share-to-feed. Other codes with a non-cancelled result leave the activity open.
        AppLogger.logDebug("OpenInBbmActivity.onActivityResult: req=" + requestCode + " result=" + resultCode);

        if (RESULT_CANCELED == resultCode) {
            finish();
        } else if (requestCode == 200) { // REQUEST_SHARE_TO_FEED
            finish();
        } else if (requestCode == 100) { // REQUEST_FORWARD
            if (RESULT_OK == resultCode) {
                // get list of contacts selected to which to forward this content
                ArrayList<String> contacts = intent.getStringArrayListExtra("com.welbetia.selectedcontactsuris");
                ArrayList<String> pins = intent.getStringArrayListExtra
                        ("com.welbetia.selectedcontactspins");

                // Counts URI and PIN selections together; e.g. no URIs and one PIN gives 1, which
                // is enough to send.
                int selectedCount = (null == contacts) ? 0 : contacts.size();
                selectedCount += (null == pins) ? 0 : pins.size();
                Bundle bnd = intent.getBundleExtra("com.welbetia.selectcontact.bundle.passthrough");
                // The passthrough bundle is the one built in handleUri's share case. With no
                // bundle, an empty bundle or zero selections, nothing is sent, but the activity
                // still finishes below.
                if (null != bnd && !bnd.isEmpty() && 0 < selectedCount) {
                    String message = bnd.getString("message");
                    String customMessage = bnd.getString("userCustomMessage");
                    String appId = bnd.getString("appId");


                    Intent sendMessageIntent = new Intent(this, MainActivity.class);
                    sendMessageIntent.putExtra("apiAction", "sendMessage");
                    sendMessageIntent.putExtra("message", message);
                    if (!TextUtils.isEmpty(customMessage)) {
                        sendMessageIntent.putExtra("userCustomMessage", customMessage);
                    }
                    if (!TextUtils.isEmpty(appId)) {
                        sendMessageIntent.putExtra("appId", appId);
                    }
                    // Only the first selection is used, and a URI wins over a PIN when both lists
                    // hold entries; the share picker was opened with the only-one flag.
                    if (contacts != null && !contacts.isEmpty()) {
                        String uri = contacts.get(0);
                        sendMessageIntent.putExtra("userUri", uri);
                    } else if (pins != null && !pins.isEmpty()) {
                        String pin = pins.get(0);
                        sendMessageIntent.putExtra("userPin", pin);
                    }
                    sendMessageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(sendMessageIntent);
                } else {
                    AppLogger.logDebug("OpenInBbmActivity.onActivityResult: ignoring bnd=" + bnd + " tot=" + selectedCount);
                }
            }
            // Request code 100 always finishes, whether the result was sent, ignored or not OK.
            finish();
        } else if (requestCode == 0) { // REQUEST_OPEN_CONVERSATION
            // ContactNavigator receives the raw picker result; this activity finishes right after
            // handing it over.
            ContactNavigator.handleResult(this, intent);
            finish();
        }
    }

    /**
     * Expects the scheme already uppercased with Locale.US, as handleUri does; a lowercase http
     * would not match.
     */
    private static boolean isHttpScheme(String scheme) {
        return "HTTP".equals(scheme) || "HTTPS".equals(scheme);
    }

    /**
     * Also used by StoreAppLaunchTask when no app matches. Signed-out users go to startup and
     * signed-in users to main, both in a new task, and then this activity finishes.
     */
    static void openStartupOrMain(OpenInBbmActivity activity) {
        activity.getApplication();
        final Intent intent;
        if (!Alaska.getIdentityState().isSignedIn()) {
            intent = new Intent(activity, StartupActivity.class);
        } else {
            intent = new Intent(activity, MainActivity.class);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Reached from ActivityConsumer on an AlreadyAMember reply; CLEAR_TOP removes activities above
     * an existing main in the task.
     */
    private static void openGroupsSection(OpenInBbmActivity activity) {
        // Already a member of the group, rerouting to groups section
        final Intent intent = new Intent(activity, MainActivity.class);
        intent.putExtra("active_section", R.id.slide_menu_item_main_groups);
        intent.setAction("com.welbetia.ui.activities.action.SECTION_CHANGED");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Returns true when a branch has taken over the URI by starting a screen, showing a dialog,
     * registering a listener or finishing; false lets the caller open startup or main. The intent
     * must carry data with a scheme, since both are used without null checks. Scheme and host are
     * uppercased, while path segments keep their original case.
     */
    private static boolean handleUri(OpenInBbmActivity activity) {
        boolean handled = false;
        final Uri uri = activity.getIntent().getData();

        // The extra is read only when present, so an intent without it keeps the field's current
        // value.
        if (activity.getIntent().hasExtra("internalStoreLinking")) {
            activity.internalStoreLinking = activity.getIntent().getBooleanExtra("internalStoreLinking", false);
        }

        activity.getApplication();

        // Normalize to uppercase
        final String scheme = uri.getScheme().toUpperCase(Locale.US);

        // Copied into a mutable list because the host may be inserted at the front below.
        final ArrayList<String> pathSegments = new ArrayList<>(uri.getPathSegments());
        String host = uri.getHost();

        // Opaque urls like bbm:pin (ie schemes we want to ignore the host for) should probably never have a host
        // but if they do we want to make sure they are handled in the same fashion as those without a host
        if (!isHttpScheme(scheme)&&!TextUtils.isEmpty(host)) {
            // E.g. a BBM URI with host shop and path stickers/42 becomes segments shop, stickers,
            // 42 with an empty host. Custom schemes are therefore indexed with the former host at
            // 0, while HTTP(S) links keep their real host.
            pathSegments.add(0, host);
            host = "";
        }

        // getHost returns null when there is no authority, so it is normalised before uppercasing.
        if (host == null) {
            host = "";
        }
        // Normalize to uppercase
        host = host.toUpperCase(Locale.US);

        // Partner-app branch: only these three schemes, and only when AlertUtils accepts the URI;
        // every other URI goes to the link branch below.
        if (("BBMAPI-1-1".equals(scheme) || "BBM".equals(scheme) || "BBMI".equals(scheme)) && AlertUtils.isValidUri(uri)) {
            AppLogger.logDebug("TPA: handleTpa. Uri: " + uri + " in " + OpenInBbmActivity.class.getName());
            // The bbmapi-1-1 scheme only logs; handled stays false, so the caller opens startup or
            // main.
            if ("BBMAPI-1-1".equals(scheme)) {
                AppLogger.logLifecycle("TPA: scheme bbmapi-1-1 just open bbm", OpenInBbmActivity.class);
            } else { // we got bbm: scheme
                if ("BBM".equals(scheme) || "BBMI".equals(scheme)) {

                    // The action is the second segment. With the host moved to index 0, for a
                    // hierarchical BBM URI this is the first path segment after the host.
                    int secondParameter = 1;
                    String action = pathSegments.get(secondParameter);

                    // A state other than CONNECTED ends handling with true. The dialog variant
                    // depends on whether any active network exists, and cancelling it finishes the
                    // activity.
                    ConnectionState connectionState = activity.alaskaLoader.get();
                    if (connectionState.state != ConnectionStatus.CONNECTED) {
                        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                        if (networkInfo == null) {
                            activity.showConnectionDialog(activity, true);
                        } else {
                            activity.showConnectionDialog(activity, false);
                        }
                        return true;
                    }

                    if (action == null) {
                        return true;
                    }

                    // Matched case-sensitively against the constants at the end of the class; e.g.
                    // sendMessage matches, but SENDMESSAGE falls to default.
                    switch (action) {
                        case "rwv": {
                            AppLogger.logDebug("TPA: Refresh web view. Uri: " + uri + " in " + OpenInBbmActivity.class.getName());
                            // This case returns false after starting the web view, so the caller
                            // also opens startup or main and finishes.
                            Intent refreshIntent = new Intent(activity, PartnerWebViewActivity.class);
                            refreshIntent.putExtra("rwv", "true");
                            activity.startActivity(refreshIntent);
                            return false;
                        }
                        case REGISTER_WITH_BBM: {
                            AppLogger.logDebug("TPA: Register with BBM. Uri: " + uri + " in " + OpenInBbmActivity.class.getName());
                            MonitorRegistry.MonitorType.OPEN_IN_BBM_ACTIVITY_TPA_REGISTRATION.initialize();
                            // RegistrationTask runs registerPartnerApp once setup is complete.
                            // There is no break, so the picker below opens and this activity
                            // finishes in the same call.
                            TaskRunner.run(new RegistrationTask(activity, uri, pathSegments));
                            // falls through to the contact picker
                        }
                        case OPEN_CONTACT_PICKER: {
                            AppLogger.logDebug("TPA: open contact picker. Uri: " + uri + " in " + OpenInBbmActivity.class.getName());
                            Intent openContactPickerIntent = new Intent(activity, SendContactInfoToPartnerAppActivity.class);
                            openContactPickerIntent.putExtra("appId", uri.getQueryParameter("appId"));
                            openContactPickerIntent.putExtra("context", uri.getQueryParameter("context"));  //query param
                            activity.startActivity(openContactPickerIntent);
                            activity.finish();
                            return true;
                        }
                        case PAID_MONEY_AND_SEND_MESSAGE: {
                            AppLogger.logDebug("TPA: Paid Money and Send Message. Uri: " + uri + " in " + OpenInBbmActivity.class.getName());

                            // All query parameters are read up front; only message and
                            // userCustomMessage are sanitised, and this happens before both
                            // logging and use.
                            String messageCode = uri.getQueryParameter("message");
                            String userCustomMessage = uri.getQueryParameter("userCustomMessage");
                            String appId = uri.getQueryParameter("appId");
                            String receiverBbmId = uri.getQueryParameter("receiverBbmId");
                            String messageContext = uri.getQueryParameter("context");
                            String token = uri.getQueryParameter("token");
                            String incomingClickable = uri.getQueryParameter("incomingClickable");
                            String outgoingClickable = uri.getQueryParameter("outgoingClickable");

                            messageCode = AlertUtils.sanitize(messageCode);
                            userCustomMessage = AlertUtils.sanitize(userCustomMessage);

                            AppLogger.logLifecycle("TPA: MONEY TRANSFER receiver RegId: " + receiverBbmId +
                                    " message: " + messageCode + " | customMessage " + userCustomMessage + " | appId: " + appId, OpenInBbmActivity.class);

                            // Invalid when appId or receiverBbmId is missing or blank, or when the
                            // receiver id does not parse as a long or parses to zero; e.g. " 42 "
                            // is trimmed and accepted, while "abc" and "0" are rejected.
                            boolean invalidRequest = appId == null || receiverBbmId == null || TextUtils.isEmpty(appId.trim()) || TextUtils.isEmpty(receiverBbmId.trim());
                            if (!invalidRequest) {
                                try {
                                    long l_receiverBbmId = Long.parseLong(receiverBbmId.trim());
                                    invalidRequest |= (l_receiverBbmId == 0);
                                } catch (NumberFormatException e) {
                                    invalidRequest = true;
                                }
                            }

                            if (invalidRequest) {
                                String title = activity.getString(R.string.partner_app_invalid_request_dialog_title);
                                String message = activity.getString(R.string.partner_app_invalid_request_dialog);
                                activity.showInvalidRequestDialog();
                            } else {
                                Intent sendMessageIntent = new Intent(activity, MainActivity.class);
                                sendMessageIntent.putExtra("apiAction", "sendMessage");
                                sendMessageIntent.putExtra("message", messageCode);
                                sendMessageIntent.putExtra("defaultText", uri.getQueryParameter("defaultText"));
                                sendMessageIntent.putExtra("userCustomMessage", userCustomMessage);
                                if (incomingClickable != null) {
                                    sendMessageIntent.putExtra("incomingClickable", incomingClickable);
                                }
                                if (outgoingClickable != null) {
                                    sendMessageIntent.putExtra("outgoingClickable", outgoingClickable);
                                }
                                sendMessageIntent.putExtra("appId", appId);
                                if (null != receiverBbmId) {
                                    sendMessageIntent.putExtra("receiverBbmId", receiverBbmId);
                                }
                                sendMessageIntent.putExtra("context", messageContext);
                                sendMessageIntent.putExtra("token", token);
                                sendMessageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                activity.startActivity(sendMessageIntent);
                                activity.finish();
                            }
                            // True for both outcomes; on an invalid request the activity stays
                            // until the dialog is cancelled.
                            return true;
                        }
                        case SHARE_WITH_BBM: {
                            AppLogger.logDebug("TPA: Share with BBM. Uri: " + uri + " in " + OpenInBbmActivity.class.getName());

                            if (0 != pathSegments.size()) {
                                final String appId = uri.getQueryParameter("appId");
                                String message = uri.getQueryParameter("message");
                                String customMessage = uri.getQueryParameter("userCustomMessage");


                                // The sanitised message is required, and an empty one shows the
                                // invalid-request dialog; appId and the custom message go into the
                                // bundle only when non-empty.
                                String messageVal = AlertUtils.sanitize(message);
                                String customMessageVal = AlertUtils.sanitize(customMessage);

                                if (TextUtils.isEmpty(messageVal)) {
                                    activity.showInvalidRequestDialog();

                                } else {
                                    Bundle bnd = new Bundle();
                                    bnd.putString("message", messageVal);
                                    if (!TextUtils.isEmpty(appId)) {
                                        bnd.putString("appId", appId);
                                    }
                                    if (!TextUtils.isEmpty(customMessageVal)) {
                                        bnd.putString("userCustomMessage", customMessageVal);
                                    }
                                    // show the contact picker to choose the recipient
                                    Intent shareWithBBMIntent = new Intent(activity, SelectContactActivity.class);
                                    shareWithBBMIntent.putExtra("com.welbetia.onlyone", true);
                                    shareWithBBMIntent.putExtra("com.welbetia.selectcontact.bundle.passthrough",
                                            bnd);
                                    // Request code 100 routes the picker result to
                                    // onActivityResult, which reads this bundle back as the
                                    // passthrough extra.
                                    activity.startActivityForResult(shareWithBBMIntent, 100);
                                }
                            }
                            return true;
                        }
                        case SHARE_TO_FEED: {
                            Intent shareToFeedActivityIntent = new Intent(activity, ShareToFeedActivity.class);
                            String message = uri.getQueryParameter("message");
                            String appId = uri.getQueryParameter("appId");
                            shareToFeedActivityIntent.putExtra("message", message);
                            shareToFeedActivityIntent.putExtra("appId", appId);
                            activity.startActivityForResult(shareToFeedActivityIntent, 200);

                            // No finish here; onActivityResult finishes when request code 200
                            // returns.
                            return true;
                        }
                        case OPEN_CONVERSATION: {
                            // Use a Parameter to determine which conversation should open otherwise open Conversation list view
                            // by just opening main activity
                            Intent openConversationIntent = new Intent(activity, MainActivity.class);
                            String conversationUri = uri.getQueryParameter(CONVERSATION_URI);
                            if (conversationUri == null) {
                                // User has not applied conversationUri param so take them to the convo list
                                activity.startActivity(openConversationIntent);
                            } else {
                                // The query key is conversationUri, while main receives the value
                                // as conversation_uri, along with apiAction set to
                                // openConversation.
                                openConversationIntent.putExtra(API_ACTION, OPEN_CONVERSATION);
                                openConversationIntent.putExtra("conversation_uri", conversationUri);
                                activity.startActivity(openConversationIntent);
                            }
                            activity.finish();
                            return true;
                        }
                        // Unknown actions break out, log below and leave handled false.
                        default:
                            break;
                    }
                }
                AppLogger.logLifecycle("TPA: no other scheme is supported", OpenInBbmActivity.class);
            }
        }  else {

            // Any explicit port stops handling: the activity finishes, and true keeps the caller
            // from opening anything.
            if (uri.getPort() != -1) {
                AppLogger.logDebug("Port exists. Finishing activity.");
                activity.finish();
                return true;
            }

            // && binds tighter than ||, so this reads as a pin host over HTTP(S), or a PIN, BBM or
            // BBMI scheme. Support reports need exactly the segments support and report, in any
            // case. They are checked before sign-in, so they work signed out.
            if (isHttpScheme(scheme) && ("WWW.PIN.BBM.COM".equals(host) || "PIN.BBM.COM".equals(host)) ||
                    (!isHttpScheme(scheme) && ("PIN".equals(scheme) || "BBM".equals(scheme) || "BBMI".equals(scheme)))) {
                if (pathSegments.size() == 2
                        && "SUPPORT".equals(pathSegments.get(0).toUpperCase(Locale.US))
                        && "REPORT".equals(pathSegments.get(1).toUpperCase(Locale.US))) {
                    activity.startActivity(new Intent(activity, ReportProblemActivity.class));
                    activity.finish();
                    return true;
                }
            }

            // If not signed in, let the caller handle it
            if (Alaska.getIdentityState().isSignedIn()) {
                if (isHttpScheme(scheme) && ("WWW.PIN.BBM.COM".equals(host) || "PIN.BBM.COM".equals(host)) ||
                        (!isHttpScheme(scheme) && ("PIN".equals(scheme) || "BBM".equals(scheme) || "BBMI".equals(scheme)))) {
                    if (pathSegments.size() != 0) {
                        // For HTTP(S) pin hosts this is the first path segment; for the custom
                        // schemes it is the former host.
                        final String commandAction = pathSegments.get(0).toUpperCase(Locale.US);

                        // Only the www pin host maps a SHOP first segment to openStoreItem with no
                        // type, which opens store home.
                        if (isHttpScheme(scheme) && "WWW.PIN.BBM.COM".equals(host) && "SHOP".equals(commandAction)) {
                            activity.openStoreItem(null, null);
                            return true;
                        }

                        // A PIN-shaped first segment is an invite target. An invite token in the
                        // query selects the service round trip; otherwise the invite starts
                        // directly.
                        if (InviteHelper.isPin(commandAction)) {
                            String inviteToken = uri.getQueryParameter("invite");
                            // If this is a new cookie based invite, that needs to go through the service, do it here
                            if (InviteHelper.hasInviteToken(inviteToken)) {
                                // The handler binds to the calling thread's looper. The timeout
                                // runs after 1000 ms unless PendingInviteListener removes it
                                // first, and it then starts the plain invite with the bare PIN.
                                Handler handler = new Handler();
                                Runnable timeoutTask = new InviteTimeoutRunnable(activity, commandAction);
                                handler.postDelayed(timeoutTask, 1000L);

                                // The request id is the uppercased PIN plus a random UUID, unique
                                // per request; PendingInviteListener acts only on a listAdd whose
                                // cookie equals it.
                                String cookie = commandAction + UUID.randomUUID().toString();
                                activity.pendingListener = new PendingInviteListener(activity, cookie, handler, timeoutTask);
                                // Registered before the request is sent, so the reply cannot
                                // arrive while no listener is attached.
                                Alaska.getMainModel().service.eventSource.addListener(activity.pendingListener);
                                Protocol.Requests.AppRequest request = DataStore.AppRequestFactory.create(false, inviteToken,
                                        Protocol.Requests.AppRequest.InviteType.Email).withId(cookie);
                                Alaska.getMainModel().send(request);
                            } else {
                                // Without a token, the invite starts at once with the passphrase
                                // from the ebbmphrase parameter, decoded by PassphraseUtil.
                                activity.startInvite(commandAction, PassphraseUtil.decodePassphrase(uri.getQueryParameter("ebbmphrase")));
                            }
                            // True on both paths, so a PIN link never falls back to startup or
                            // main.
                            return true;
                        }

                        // InviteHelper gets a callback that finishes this activity when it reports
                        // finished.
                        if (InviteHelper.isValidChannelId(commandAction)) {
                            InviteHelper.launchAppCommand(activity, commandAction, new FinishOnCancelCallback(activity));
                            return true;
                        }
                    }
                }

                // Store branch: shop hosts over HTTP(S), or the BBM and BBMI schemes. E.g. an
                // HTTPS path stickers/42 gives type stickers and id 42, and a BBM URI with
                // segments shop, stickers, 42 gives the same. A BBM URI whose first segment is not
                // shop sets shopLink false and lets the group and contact checks run.
                if (isHttpScheme(scheme) && ("SHOP.BBM.COM".equals(host) || "WWW.SHOP.BBM.COM".equals(host)) ||
                        (!isHttpScheme(scheme) && ("BBM".equals(scheme) || "BBMI".equals(scheme)))) {

                    String type = null;
                    String id = null;
                    boolean shopLink = true;

                    if (isHttpScheme(scheme)) {
                        if (pathSegments.size() > 0) {
                            type = pathSegments.get(0);
                        }
                        if (pathSegments.size() > 1) {
                            id = pathSegments.get(1);
                        }
                    } else {
                        if ("BBM".equals(scheme) || "BBMI".equals(scheme)) {
                            if (pathSegments.size() == 0 || !"SHOP".equalsIgnoreCase(pathSegments.get(0))) {
                                shopLink = false;
                            } else {
                                if (pathSegments.size() > 1) {
                                    type = pathSegments.get(1);
                                }
                                if (pathSegments.size() > 2) {
                                    id = pathSegments.get(2);
                                }
                            }
                        } else {
                            type = null;
                            id = null;
                        }
                    }

                    if (shopLink) {
                        // A disabled shop shows the policy screen instead of any store item;
                        // SINGLE_TOP with CLEAR_TOP reuses an existing instance in the task.
                        if (Alaska.getMainModel().isShopDisabled()) {
                            Intent intent = new Intent(activity, PolicyChangeActivity.class);
                            intent.putExtra("shop_disabled", true);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            activity.startActivity(intent);
                            activity.finish();
                        } else {
                            activity.openStoreItem(type, id);
                        }
                        return true;
                    }
                }

                // Group links need a pin host or a PIN, BBM or BBMI scheme and exactly two
                // segments: the first must be group (in any case) and the second must be accepted
                // by InviteHelper.isGroupCommand.
                if ((isHttpScheme(scheme) && ("WWW.PIN.BBM.COM".equals(host) || "PIN.BBM.COM".equals(host)) ||
                        (!isHttpScheme(scheme) && ("PIN".equals(scheme) || "BBM".equals(scheme) || "BBMI".equals(scheme))))
                        && pathSegments.size() == 2
                        && "GROUP".equals(pathSegments.get(0).toUpperCase(Locale.US))
                        && InviteHelper.isGroupCommand(pathSegments.get(1))) {

                    // The listener goes on the getBbidModel event source before the link is
                    // opened, so the response event is not missed; ActivityConsumer removes itself
                    // when it acts.
                    activity.consumer = activity.new ActivityConsumer();
                    AppLogger.logLifecycle("Add consumer", OpenInBbmActivity.class);
                    Alaska.getAppModels();
                    Alaska.getBbidModel().service.eventSource.addListener(activity.consumer);
                    // The command is re-sent as group/ plus the original second segment, dropping
                    // the scheme and host.
                    InviteHelper.openGroupLink("group/" + pathSegments.get(1));
                    // True immediately; navigation happens later in ActivityConsumer.
                    return true;
                }

                // Contact provider links (chat, voice, video and group chat)
                if (activity.handleContactUri(uri)) {
                    return true;
                }

                // Only BBMI reaches discover handling, and only after contact-provider handling
                // has declined.
                if ("BBMI".equals(scheme) && handleBBMIDiscover(activity, uri, pathSegments)) {
                    return true;
                }
            } else {
                AppLogger.logDebug("don't know BBID creds");
            }
        }

        return handled;
    }

    /**
     * Needs at least two segments, with the first exactly discover (case-sensitive). It swaps the
     * content for a centred spinner, starts loading services and queues StoreAppLaunchTask, which
     * returns false until the services list is non-empty.
     */
    private static boolean handleBBMIDiscover(OpenInBbmActivity activity, Uri uri, ArrayList<String> pathSegments) {
        //return if we do not need to handle this
        if (pathSegments.size() < 2 || !pathSegments.get(0).equals("discover"))
            return false;

        AppLogger.logDebug("handleBBMIDiscover "+ uri.toString());

        //show a progress spinner while the store apps are loaded
        FrameLayout parent = new FrameLayout(activity);
        parent.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        //create the progress bar
        ProgressBar progBar = new ProgressBar(new ContextThemeWrapper(activity, R.style.AppSplashProgressBar));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;

        progBar.setIndeterminate(true);
        progBar.setIndeterminateDrawable(activity.getResources().getDrawable(R.drawable.progress_large_holo));

        parent.addView(progBar, params);
        activity.setContentView(parent);

        // Loading starts before the task is queued; the task reads the same loader's services
        // list.
        activity.getComponent3().getLoader().loadServices();

        TaskRunner.run(new StoreAppLaunchTask(activity, pathSegments, uri));
        return true;
    }


    /**
     * Package-visible so the static registerPartnerApp can store the RegisterCheckTask; onPause
     * stops it while it is active.
     */
    TaskRunner registerMonitor;
    private TaskRunner monitor;

    /**
     * Called from RegistrationTask once setup is done. Signed-out users go to startup and this
     * activity finishes. Signed-in users need a valid partner id at index 0 and a valid
     * registration id at index 1 of the list handleUri built, where index 1 held the matched
     * action. They also need a non-blank appId query parameter; then RegisterCheckTask starts.
     * Failing either check shows the invalid-request dialog.
     */
    static void registerPartnerApp(OpenInBbmActivity activity, Uri uri, List pathSegments) {

        activity.getApplication();

        if (!Alaska.getIdentityState().isSignedIn()) {
            Intent intent = new Intent(activity, StartupActivity.class);
            // TASK_ON_HOME places the new task over the home screen, so backing out of startup
            // returns home.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
            activity.startActivity(intent);
            activity.finish();
        } else {
            // An empty list returns with no dialog and no finish.
            if (0 == pathSegments.size()) {
                return;
            }

            if (AlertUtils.isValidPartnerId((String) pathSegments.get(0)) && AlertUtils.isValidRegId((String) pathSegments.get(1))) {

                String partnerId = uri.getQueryParameter("appId");
                if (partnerId == null || TextUtils.isEmpty(partnerId.trim())) {
                    String title = activity.getString(R.string.partner_app_register_failed_dialog_title);
                    String message = activity.getString(R.string.partner_app_invalid_request_dialog);
                    activity.showInvalidRequestDialog();
                } else {
                    // The context parameter travels as RegisterCheckTask's cookie into the partner
                    // dialog.
                    String context=uri.getQueryParameter(APP_CONTEXT);
                    // Created here so RegisterCheckTask can post the built dialog to this thread's
                    // looper for display.
                    DialogHandler handler = new DialogHandler(activity);

                    PartnerAppRequest paReq = new PartnerAppRequest(partnerId);
                    activity.registerMonitor = new RegisterCheckTask(activity, paReq, handler,context);
                    activity.registerMonitor.start();
                }
            } else {
                String title = activity.getString(R.string.partner_app_register_failed_dialog_title);
                String message = activity.getString(R.string.partner_app_invalid_request_dialog);
                activity.showInvalidRequestDialog();
            }
        }
    }

    /**
     * Cancelling the dialog finishes the activity; outside touches do not cancel it, so only the
     * back key or an explicit cancel does.
     */
    static void showRegisterDialog(OpenInBbmActivity activity, AlertDialog.Builder builder) {
        builder.setOnCancelListener(new FinishOnCancel(activity));

        AlertDialog rpDialog = builder.create();

        rpDialog.setCanceledOnTouchOutside(false);
        rpDialog.show();
    }

    /**
     * First works out the chat kind. It uses the intent MIME type, or, when the type is empty or
     * the user type, the component class name suffix Chat, VoiceChat, VideoChat or GroupChat.
     * Group chats then open the general discussion of the matching group, or its chat list; the
     * others open a one-to-one chat if the contact maps to a user URI. Returns true only when it
     * started something and finished.
     */
    private boolean handleContactUri(Uri uri) {
        final String type = getIntent().getType();
        boolean handled = false;
        boolean chat = false;
        boolean videoChat = false;
        boolean voiceChat = false;
        boolean groupChat = false;

        if (!TextUtils.isEmpty(type) && !"vnd.android.cursor.item/com.welbetia.contact.user".equals(type)) {
            if ("vnd.android.cursor.item/com.welbetia.action.groupchat".equals(type)) {
                groupChat = true;
            } else if ("vnd.android.cursor.item/com.welbetia.action.chat".equals(type)) {
                chat = true;
            } else if ("vnd.android.cursor.item/com.welbetia.action.voice".equals(type)) {
                voiceChat = true;
            } else if ("vnd.android.cursor.item/com.welbetia.action.video".equals(type)) {
                videoChat = true;
            } else {
                AppLogger.logInfo("Unexpected type=" + type +
                        " uri=" + uri + " and componentName=" + getIntent().getComponent());
            }
        } else {
            final ComponentName cn = getIntent().getComponent();

            if (null != cn) {
                final String className = cn.getClassName();
                if (TextUtils.isEmpty(className)) {
                    AppLogger.logWarning("null className for componentName=" + cn + " and uri=" + uri);
                } else if (className.endsWith("ui.activities.OpenInBbmActivity.Chat")) {
                    chat = true;
                } else if (className.endsWith("ui.activities.OpenInBbmActivity.VoiceChat")) {
                    voiceChat = true;
                } else if (className.endsWith("ui.activities.OpenInBbmActivity.VideoChat")) {
                    videoChat = true;
                } else if (className.endsWith("ui.activities.OpenInBbmActivity.GroupChat")) {
                    groupChat = true;
                } else {
                    AppLogger.logInfo("Unexpected className=" + className + " componentName=" + cn + " and uri=" + uri);
                }
            } else {
                AppLogger.logWarning("Null componentName and type from intent for uri=" + uri);
            }
        }

        if (groupChat) {
            // For group chats, the resolved user URI is used as the group URI.
            String serverUri = ContactsUtil.getUserUriFromContactUri(this, uri);
            String groupUri = serverUri;
            AppLogger.logDebug("type=" + type + " groupUri=" + groupUri + " for contact provider uri=" + uri);

            // A pending query skips the search, so the group chat list opens instead.
            QueryResult qr = Alaska.getBbidModel().getGroupConversations();
            AppLogger.logDebug("chatList=" + qr + " isPending=" + qr.isPending() + " size=" + qr.size());

            String groupConversationUri = null;
            if (!qr.isPending()) {
                List<ContactRecord> items = (List<ContactRecord>) qr.get();

                for (ContactRecord cr : items) {
                    AppLogger.logVerbose("next=" + cr +
                            " uri=" + cr.uri +
                            " name=" + cr.name +
                            " getPrimaryKey=" + cr.uri +
                            " groupUri=" + cr.groupUri +
                            " generalDiscussion=" + cr.generalDiscussion +
                            " exists=" + cr.exists +
                            " numMessages=" + cr.numMessages +
                            " latestTimestamp=" + cr.latestTimestamp);
                    // Several chats can share a group URI; only the general-discussion one is
                    // taken, and topic chats are skipped.
                    if (TextUtils.equals(cr.groupUri, groupUri)) {
                        if (cr.generalDiscussion) {
                            // found it !
                            groupConversationUri = cr.uri;
                            AppLogger.logDebug("found generalDiscussion chat " + cr + " name=" + cr.name + " groupConversationUri=" + groupConversationUri);
                            break;
                        } else {
                            AppLogger.logDebug("ignoring group topic chat " + cr + " name=" + cr.name + " groupConversationUri=" + groupConversationUri);
                        }
                    }
                }
            }
            if (TextUtils.isEmpty(groupConversationUri)) {
                AppLogger.logDebug("type=" + type + " opening group chat list for groupUri=" + groupUri + " contact provider uri=" + uri);
                ChatLogUtils.openChatList(this, groupUri);
            } else {
                AppLogger.logDebug("type=" + type + " opening group chat with groupConversationUri=" + groupConversationUri + " groupUri=" + groupUri + " contact provider uri=" + uri);
                Intent intent = new Intent(this, GroupConversationActivity.class);
                intent.putExtra("groupConversationUri", groupConversationUri);
                intent.putExtra("groupUri", groupUri);
                startActivity(intent);
            }
            // Group chats always finish and report handled, even when they fall back to the chat
            // list.
            finish();
            handled = true;
        } else if (chat || videoChat || voiceChat) {
            AppLogger.logDebug("type=" + type + " opening chat with contact provider uri=" + uri);

            String bbmUri = ContactsUtil.getUserUriFromContactUri(this, uri);

            // A null user URI leaves handled false and the activity open, so handleUri goes on to
            // the discover check.
            if (bbmUri != null) {

                if (voiceChat) {
                    // open the voice chat activity with the given bbmUri
                    AppLogger.logDebug("type=" + type + " opening voice chat with bbmUri=" + bbmUri);
                    ContactNavigator.openChat(this, bbmUri, null, null, null, null, null, null, 0, ContactNavigator.ChatType.VOICE);
                } else if (videoChat) {
                    // open the video chat activity with the given bbmUri
                    AppLogger.logDebug("type=" + type + " opening video chat with bbmUri=" + bbmUri);
                    ContactNavigator.openChat(this, bbmUri, null, null, null, null, null, null, 0, ContactNavigator.ChatType.VIDEO);
                } else {
                    // open the chat activity with the given bbmUri
                    AppLogger.logDebug("type=" + type + " opening chat with bbmUri=" + bbmUri);
                    ContactNavigator.openChat(this, bbmUri);
                }
                finish();
                handled = true;
            } else {
                AppLogger.logDebug("didn't find BBM user for type=" + type + " contact provider uri=" + uri);
            }
        }
        return handled;
    }

    /**
     * Called directly and from InviteTimeoutRunnable; cookie is the uppercased PIN, and passphrase
     * may be null.
     */
    void startInvite(String cookie, String passphrase) {
        InviteHelper.startInvite(this, cookie, passphrase, new FinishOnCancelCallback(this));
    }

    /**
     * Holds the activity weakly so a pending callback does not keep a destroyed activity
     * reachable; onFinished does nothing once the activity has been collected.
     */
    static final class FinishOnCancelCallback implements InviteHelper.Callback {
        WeakReference<OpenInBbmActivity> activityRef;

        public FinishOnCancelCallback(OpenInBbmActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onFinished() {
            OpenInBbmActivity activity = activityRef.get();
            if (activity != null) {
                activity.finish();
            }
        }
    }

    /**
     * isDeviceDisconnected is true when no active network exists at all. Outside touches do not
     * cancel the dialog, and cancelling it finishes the activity.
     */
    private void showConnectionDialog(final Context context, boolean isDeviceDisconnected) {
        AlertDialog.Builder builder = AlertUtils.createConnectionDialog(context, isDeviceDisconnected);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Uses the not-registered title and the invalid-request message; cancelling finishes, so the
     * screen stays until then.
     */
    final void showInvalidRequestDialog() {
        String title = getString(R.string.partner_app_not_registered_dialog_title);
        String message = getString(R.string.partner_app_invalid_request_dialog);
        AlertUtils.showDialog(this, message, title, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
    }

    /**
     * Runner started by handleIntent for the open-conversation action. It returns false while the
     * app instance, the app models or the needed model is missing, or while the conversation is
     * unknown or its exists flag is MAYBE. Once existence is known, YES opens the conversation
     * screen and NO opens main; it then finishes and returns true.
     */
    private final TaskRunner loadMonitor = new TaskRunner() {
        @Override
        protected boolean runUntilTrue() throws TaskException {
            boolean retval = false;

            // Each early false return waits for one more piece of app startup before the intent is
            // read.
            if (Alaska.getInstance() == null) {
                AppLogger.logDebug("mLoadMonitor.run: alaska not created yet");
                return retval;
            }
            if (Alaska.getAppModels() == null) {
                AppLogger.logDebug("mLoadMonitor.run: appModel not created yet");
                return retval;
            }

            Intent intent = OpenInBbmActivity.this.getIntent();
            final Uri uri = intent.getData();
            // The whole data URI string is the lookup key, for both the main model and the group
            // model.
            String conversationUri = uri.toString();
            String uriScheme = uri.getScheme();
            AppLogger.logDebug("mLoadMonitor.run: conversationUri=" + uri);
            if ("bbmpim".equalsIgnoreCase(uriScheme)) {
                DataStore model = Alaska.getMainModel();
                if (model == null) {
                    AppLogger.logDebug("mLoadMonitor.run: bbmdsModel not created yet");
                    return retval;
                }

                Conversation conversation = model.getConversation(conversationUri);

                //wait for operation to complete
                if (conversation == null || conversation.exists == TriState.MAYBE) {
                    AppLogger.logDebug("mLoadMonitor.run: conversation not found yet conversationUri=" + conversationUri);
                    return retval;
                } else {
                    //found conversation
                    if (conversation.exists == TriState.YES) {
                        //start normal conversation
                        Intent convoIntent = new Intent(OpenInBbmActivity.this, ConversationActivity.class);
                        convoIntent.putExtra("conversation_uri", conversationUri);
                        AppLogger.logDebug("mLoadMonitor.run: conversation loaded, will display conversationUri=" + conversationUri + " intent=" + convoIntent);
                        OpenInBbmActivity.this.startActivity(convoIntent);
                        OpenInBbmActivity.this.finish();
                        retval = true;
                    } else {
                        // show main activity with the conversation list if conversation does not exist
                        AppLogger.logDebug("mLoadMonitor.run: conversation does NOT exist, will show main activity conversationUri=" + conversationUri);
                        Intent mainIntent = new Intent(OpenInBbmActivity.this, MainActivity.class);
                        OpenInBbmActivity.this.startActivity(mainIntent);
                        OpenInBbmActivity.this.finish();
                        retval = true;
                    }
                }
            } else if ("bbgpim".equalsIgnoreCase(uriScheme)) {
                ContactStore model = Alaska.getBbidModel();
                if (model == null) {
                    AppLogger.logDebug("mLoadMonitor.run: groupsModel not created yet");
                    return retval;
                }

                ContactRecord groupConversation = model.getGroupConversation(conversationUri);

                //wait for operation to complete
                if (groupConversation == null || groupConversation.exists == TriState.MAYBE) {
                    AppLogger.logDebug("mLoadMonitor.run: groupConversation not found yet groupConversation=" + groupConversation);
                    return retval;
                } else {
                    //found conversation
                    if (groupConversation.exists == TriState.YES) {
                        //start group conversation
                        Intent groupConvoIntent = new Intent(OpenInBbmActivity.this, GroupConversationActivity.class);
                        groupConvoIntent.putExtra("groupConversationUri", conversationUri);
                        // Group conversations also pass the parent group URI from the loaded
                        // record.
                        groupConvoIntent.putExtra("groupUri", groupConversation.groupUri);
                        AppLogger.logDebug("mLoadMonitor.run: groupConversation loaded, will display groupConversation=" + groupConversation + " groupUri=" + groupConversation.groupUri + " intent=" + groupConvoIntent);
                        OpenInBbmActivity.this.startActivity(groupConvoIntent);
                        OpenInBbmActivity.this.finish();
                        retval = true;
                    } else {
                        // show main activity for now
                        AppLogger.logInfo("mLoadMonitor.run: groupConversation does NOT exist, will show main activity groupConversation=" + groupConversation);

                        Intent mainIntent = new Intent(OpenInBbmActivity.this, MainActivity.class);
                        OpenInBbmActivity.this.startActivity(mainIntent);
                        OpenInBbmActivity.this.finish();
                        retval = true;
                    }
                }
            } else {
                AppLogger.logInfo("mLoadMonitor.run: didn't find group or normal conversation URI, will show main activity");
                Intent mainIntent = new Intent(OpenInBbmActivity.this, MainActivity.class);
                OpenInBbmActivity.this.startActivity(mainIntent);
                OpenInBbmActivity.this.finish();
                retval = true;
            }
            return retval;
        }
    };

    /**
     * Maps a store type (case-insensitive) and an optional id to an intent. With internal linking
     * it opens detail or content screens directly; otherwise it goes to store home with
     * storeInvokeSource and id extras. For item and list with internal linking, a missing id
     * leaves the intent null, so the activity just finishes. Unknown or null types open store
     * home.
     */
    private void openStoreItem(String type, String id) {
        Intent intent = null;
        UiUtils.dismissPopups();
        if ("stickers".equalsIgnoreCase(type)) {
            if(internalStoreLinking){
                if(!TextUtils.isEmpty(id)){
                    intent = new Intent(this, StickerDetailsActivity.class);
                    intent.putExtra("pack_id", id);
                    intent.putExtra("view_source", ConfigEntries.ViewSourceKind.Link);
                }else{
                    // The list intent comes from StickerPackListActivity's companion factory,
                    // tagged with this class's simple name.
                    intent= StickerPackListActivity.Companion.createIntent(this, OpenInBbmActivity.class.getSimpleName());
                    new Intent(this, StoreContentActivity.class);
                }

            }else{
                intent = new Intent(this, StoreHomeActivity.class);
                // storeInvokeSource is sent as the enum ordinal, an int, so the receiver must map
                // it back by position.
                intent.putExtra("storeInvokeSource", ConfigEntries.StoreInvokeSource.IntentFilter.ordinal());
                if(!TextUtils.isEmpty(id)){
                    intent.putExtra("pack_id", id);
                    intent.putExtra("view_source", ConfigEntries.ViewSourceKind.Link);
                }else{
                    // Without an id, pack_id is still put, as an empty string rather than omitted.
                    intent.putExtra("pack_id", "");
                }
            }
        } else if ("item".equalsIgnoreCase(type)) {
            if(internalStoreLinking){
                if(!TextUtils.isEmpty(id)){
                    intent = new Intent(this, AppDetailsActivity.class);
                    intent.putExtra("type", AppDetailsActivity.AppDetailsType.SUBSCRIPTION);
                    intent.putExtra("app_id", id);
                    intent.putExtra("view_source", ConfigEntries.AppViewSourceKind.Link);
                }
            }else{
                intent = new Intent(this, StoreHomeActivity.class);
                intent.putExtra("storeInvokeSource", ConfigEntries.StoreInvokeSource.IntentFilter.ordinal());
                if(!TextUtils.isEmpty(id)){
                    intent.putExtra("app_id", id);
                    intent.putExtra("view_source", ConfigEntries.AppViewSourceKind.Link);
                }
            }
        } else if ("list".equalsIgnoreCase(type)) {
            if(internalStoreLinking){
                if(!TextUtils.isEmpty(id)){
                    intent = new Intent(this, StoreContentActivity.class);
                    intent.putExtra("type", StoreFragment.ContentType.APP);
                    intent.putExtra("collectionId", id);
                }
            }else{
                intent = new Intent(this, StoreHomeActivity.class);
                intent.putExtra("storeInvokeSource", ConfigEntries.StoreInvokeSource.IntentFilter.ordinal());
                if(!TextUtils.isEmpty(id)){
                    intent.putExtra("collection_id", id);
                }
            }
        } else if ("subscriptions".equalsIgnoreCase(type)) {
            if(internalStoreLinking){
                if(!TextUtils.isEmpty(id)){
                    intent = new Intent(this, AppDetailsActivity.class);
                    intent.putExtra("app_id", id);
                    intent.putExtra("type", AppDetailsActivity.AppDetailsType.SUBSCRIPTION);
                    intent.putExtra("appUpdateAfterPurchase", false);
                }else{
                    intent = new Intent(this, StoreContentActivity.class);
                    intent.putExtra("type", StoreFragment.ContentType.SUBSCRIPTION);
                }
            }else{
                intent = new Intent(this, StoreHomeActivity.class);
                intent.putExtra("storeInvokeSource", ConfigEntries.StoreInvokeSource.IntentFilter.ordinal());
                intent.putExtra("SUB", StoreFragment.ContentType.SUBSCRIPTION);
                if(!TextUtils.isEmpty(id)){
                    intent.putExtra("bbm_subscriptions", id);
                    intent.putExtra("view_source", ConfigEntries.AppViewSourceKind.Link);
                }
            }
        } else {
            intent = new Intent(this, StoreHomeActivity.class);
            intent.putExtra("storeInvokeSource", ConfigEntries.StoreInvokeSource.IntentFilter.ordinal());
        }
        if (intent != null) {
            // CLEAR_TOP removes activities above an existing instance of the target in the task.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        // Finishes in every case, including when no intent was built.
        finish();
    }

    /**
     * Holds the group-link listener between its registration in handleUri and its removal in
     * ActivityConsumer.
     */
    private ActivityConsumer consumer;

    /**
     * Parses each element as a GroupInvite; every unexpired invite with an id opens the pending
     * group invite screen and finishes this activity.
     */
    private static void handleGroupInvites(OpenInBbmActivity activity, JSONArray elements) {
        for (int i = 0; i < elements.length(); ++i) {
            final JSONObject invite = elements.optJSONObject(i);
            GroupInvite groupInvite = new GroupInvite();
            groupInvite.parse(invite);
            if (!groupInvite.expired && groupInvite.inviteId != null) {
                Intent intent = new Intent(activity, ReceivedPendingGroupInviteActivity.class);
                intent.putExtra("invite_id", groupInvite.inviteId);
                activity.startActivity(intent);
                activity.finish();
            }
        }
    }

    /**
     * Reacts to two events. A listAdd of type groupInvitation hands its elements to
     * handleGroupInvites, and a groupQRCodeScannedResponse with status AlreadyAMember (in any
     * case) opens the groups section. In both cases it removes itself before acting, so it handles
     * at most one such event.
     */
    private final class ActivityConsumer implements EventListener {

        @Override
        public void onEvent(ServiceMessage msg) {
            if (msg.type.equals("listAdd")) {
                final JSONObject data = msg.data;
                final String type = data.optString("type");
                // Other listAdd types leave the listener attached.
                if (type.equals("groupInvitation")) {
                    AppLogger.logLifecycle("Handle groupInvitation", OpenInBbmActivity.class);
                    Alaska.getAppModels();
                    Alaska.getBbidModel().service.eventSource.removeListener(ActivityConsumer.this);
                    handleGroupInvites(OpenInBbmActivity.this, data.optJSONArray("elements"));
                }
            } else if (msg.type.equals("groupQRCodeScannedResponse")
                    && "AlreadyAMember".equalsIgnoreCase(msg.data.optString("status"))) {
                Alaska.getAppModels();
                Alaska.getBbidModel().service.eventSource.removeListener(ActivityConsumer.this);
                openGroupsSection(OpenInBbmActivity.this);
            }
        }

        @Override
        public void onResync() {
        }
    }

    // contacts and partner apps, once both queries have completed
    final CachedLoader<PartnerApp> mChatListLoader = new CachedLoader<PartnerApp>() {
        @Override
        protected List<PartnerApp> compute() {
            final QueryResult contacts = Alaska.getMainModel().getContacts();

            final DataStore model = Alaska.getMainModel();
            QueryResult apps = model.partnerAppsRef.get();
            if (apps == null) {
                PartnerAppFilter filter = new PartnerAppFilter();
                filter.setFlag(false);
                apps = model.queryPartnerApps(filter);
                model.partnerAppsRef = new WeakReference<>(apps);
            }

            ArrayList list = new ArrayList<>();
            if (!contacts.isPending() && !apps.isPending()) {
                list = new ArrayList<>((Collection) contacts.get());
                list.addAll((Collection) apps.get());
            }
            return list;
        }
    };

    /**
     * Action values compared with the second segment in handleUri's switch, plus query and extra
     * keys; all these comparisons are case-sensitive.
     */
    private static final String API_ACTION = "apiAction";
    private static final String OPEN_CONTACT_PICKER = "openContactPicker";
    private static final String OPEN_CONVERSATION = "openConversation";
    private static final String CONVERSATION_URI = "conversationUri";
    private static final String SHARE_WITH_BBM = "share";
    private static final String REGISTER_WITH_BBM = "registerWithBbm";
    static final String APP_CONTEXT = "context";
    private static final String PAID_MONEY_AND_SEND_MESSAGE = "sendMessage";
    private static final String SHARE_TO_FEED = "shareToFeed";

}

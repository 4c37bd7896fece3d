/*
 * Runs the calling-app side of an authorization handshake and a user-id check for third-party apps
 * that start this activity for a result, and returns a code, an error string or a cancel. For the
 * connect action, onCreate builds the consent screen and starts authorizeTask. That task waits for
 * an authorized account and a successful setup, fingerprints the calling package's signing
 * certificate and sends the first authorizeApp request. messageListener then either returns a code
 * at once or shows the grant page, whose Allow button sends the second request. For the verify
 * action, onCreate compares the requested id with the logged-in contact and finishes in the same
 * call. Error exits go through finishWithErrorDelayed, and the caller identity, cookie and visible
 * page are kept across recreation in the instance-state bundle.
 */
package com.zennonix.app;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.welbetia.ads.AdsModel;
import com.welbetia.async.Task2;
import com.welbetia.async.TaskException;
import com.welbetia.async.TaskRunner;
import com.welbetia.bali.ui.main.base.BaliWatchedActivity;
import com.welbetia.contacts.ContactsUtil;
import com.welbetia.model.Contact2;
import com.welbetia.model.DataStore;
import com.welbetia.model.Requests.AuthorizeApp.RequestBuilder;
import com.welbetia.conversation.format.MessageFormatter;
import com.welbetia.nativeservice.AccountState.AccountStatus;
import com.welbetia.nativeservice.EventListener;
import com.welbetia.nativeservice.ServiceMessage;
import com.welbetia.ui.LinkifyTextView;
import com.welbetia.ui.ObservingImageView;
import com.welbetia.util.AvatarBinder;
import com.welbetia.util.PermissionUtils;
import com.welbetia.util.TriState;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONObject;

/**
 * Callers get one of three results. RESULT_OK carries a "code" extra in the connect flow and only
 * the context echo in the verify flow. RESULT_CANCELED comes from Deny. RESULT_FIRST_USER carries
 * an "error" extra set by finishWithErrorDelayed.
 */
public class SdkInterfaceActivity extends BaliWatchedActivity {

    /**
     * The calling package name and the hex SHA-256 fingerprint of its first signing certificate.
     * authorizeTask sets both together, and both must be non-empty before the Allow button can
     * send the second request.
     */
    String packageName;
    String fingerprint;
    /**
     * Service id taken from a grant-required response. The Allow handler sends it once and then
     * clears it.
     */
    String serviceId;
    /**
     * Kept so that a recreated activity can reload the icon without waiting for a new response.
     */
    private String appIconUrl;
    /**
     * In this class it is only saved to and restored from the instance-state bundle.
     */
    private String termsOfServiceUrl;

    private TextView termsView;
    /**
     * The response's "cookie" value, handed back to the caller as the "context" extra when it is
     * non-empty.
     */
    private String cookie;

    /**
     * showLoadingPage and showGrantPage show these two views alternately.
     */
    private ProgressBar progressBar;
    private ScrollView scrollView;

    /**
     * App properties
     */
    private ObservingImageView appIconView;
    /**
     * Filled from the response's appProperties. Their text is copied into the saved state because
     * nothing else rebuilds it on recreation.
     */
    private TextView appNameView;
    private TextView appDeveloperView;

    /**
     * Show grant page or not, when it is not quick allow.
     */

    private boolean grantPageShown;

    /**
     * Acts only on "authorizeAppResponse" messages. It handles both the first response, to the
     * request sent by authorizeTask, and the second, to the request sent by the Allow button.
     */
    final EventListener messageListener = new EventListener() {
        @Override
        public final void onResync() {
        }

        @Override
        public final void onEvent(final ServiceMessage serviceMessage) {
            // A null message can't be processed, so the flow ends with a general error instead of
            // staying on the loading page.
            if (serviceMessage == null) {
                AppLogger.logError("SdkInterfaceActivity: Unexpected null message");
                finishWithError("GeneralError");
                return;
            }

            // Other message types fall through and are ignored.
            if (serviceMessage.type.equals("authorizeAppResponse")) {
                AppLogger.logDebug("SdkInterfaceActivity: Handling authorizeAppResponse");
                final JSONObject json = serviceMessage.data;
                // optString yields an empty string when "cookie" is missing, and the empty value
                // later keeps the extra out of the result.
                cookie = json.optString("cookie");

                final JSONObject response = json.optJSONObject("response");
                // optJSONObject returns null both when "response" is absent and when its value is
                // not an object.
                if (response == null) {
                    AppLogger.logError("SdkInterfaceActivity: Unexpected null response json = " + json);
                    finishWithError("GeneralError");
                } else {
                    AppLogger.logDebug("SdkInterfaceActivity: Handling json");
                    String errorContent = response.optString("error");
                    // Any non-empty "error" value goes back to the caller unchanged as the error
                    // string.
                    if (!TextUtils.isEmpty(errorContent)) {
                        AppLogger.logError("SdkInterfaceActivity: Received authorizedAppResponse error = " + errorContent);
                        finishWithError(errorContent);
                    } else {
                        // optBoolean is false when the key is missing, so a response without
                        // "grantRequired" counts as a quick allow and must then carry a code.
                        // Exactly one of the two branches below runs.
                        boolean grantRequired = response.optBoolean("grantRequired");
                        boolean quickallow = !grantRequired;
                        AppLogger.logDebug("SdkInterfaceActivity: AuthorizedAppResponse grantRequired = " + grantRequired);
                        if (grantRequired) { // Request grant
                            AppLogger.logInfo("SdkInterfaceActivity: Handle authorizeAppResponse1");
                            boolean validProperties = true;
                            // appProperties is optional. When it is absent, the grant page is
                            // still shown with the views' current text.
                            if (response.has("appProperties")) {
                                final JSONObject appProperties = response.optJSONObject("appProperties");
                                // The key exists but its value is not an object, so the response
                                // is treated as malformed. validProperties keeps the grant page
                                // hidden while the error finish is pending.
                                if (appProperties == null) {
                                    AppLogger.logError("SdkInterfaceActivity: Unexpected null appProperties");
                                    finishWithError("GeneralError");
                                    validProperties = false;
                                } else {
                                    final String displayName = appProperties.optString("displayName");
                                    // Empty fields leave the current text in place, for example
                                    // text restored from saved state.
                                    if (!TextUtils.isEmpty(displayName)) {
                                        appNameView.setText(displayName);
                                    }
                                    final String developerName = appProperties.optString("developerName");
                                    if (!TextUtils.isEmpty(developerName)) {
                                        appDeveloperView.setText(developerName);
                                    }
                                    final String iconUrl = appProperties.optString("iconUrl");
                                    if (!TextUtils.isEmpty(iconUrl)) {
                                        AppLogger.logDebug("SdkInterfaceActivity: Loading image url = " + iconUrl);
                                        // Stored before the image loads so that
                                        // onSaveInstanceState can carry the URL across recreation.
                                        appIconUrl = iconUrl;
                                        ImageLoader.getInstance().displayImage(iconUrl, appIconView);
                                    }
                                    // Called even when displayName is empty, in which case the
                                    // prompt is formatted with an empty name.
                                    showLoginPrompt(displayName);
                                }
                            }
                            if (validProperties) {
                                if (response.has("serviceId")) {
                                    final String receivedServiceId = response.optString("serviceId");
                                    // An empty serviceId keeps the previous value. If none was
                                    // ever set, tapping Allow ends with a general error.
                                    if (!TextUtils.isEmpty(receivedServiceId)) {
                                        serviceId = receivedServiceId;
                                    }
                                }
                                // Switches from the spinner to the consent content and records
                                // that state for restore.
                                showGrantPage();
                            }
                        }

                        if (quickallow) { // No grant is required
                            AppLogger.logInfo("SdkInterfaceActivity: Handle authorizeAppResponse2");
                            final String code = response.optString("code");
                            // A quick allow without a code gives nothing to return to the caller,
                            // so it ends as a general error.
                            if (TextUtils.isEmpty(code)) {
                                AppLogger.logError("SdkInterfaceActivity: Unexpected null or empty code");
                                finishWithError("GeneralError");
                            } else {
                                // Prepare result intent
                                final Intent resultIntent = new Intent();
                                if (!TextUtils.isEmpty(cookie)) {
                                    // don't send if cookie is empty/null
                                    resultIntent.putExtra("context", cookie);
                                }
                                resultIntent.putExtra("code", code);
                                // Matches the highest minApiVersion that checkApiVersion accepts.
                                resultIntent.putExtra("apiVersion", "1.1");

                                // The result is set before the permission request so the code
                                // reaches the caller whichever path calls finish: this one,
                                // onRequestPermissionsResult or finishListener.
                                setResult(Activity.RESULT_OK, resultIntent);

                                // Request code 26 must stay equal to the code checked in
                                // onRequestPermissionsResult and passed to showDeniedDialog.
                                // When this returns true, finish happens here. Otherwise it
                                // happens in a callback.
                                if (PermissionUtils.checkOrRequestPermission(SdkInterfaceActivity.this, Manifest.permission.WRITE_CONTACTS,
                                        26, R.string.rationale_write_contacts_services, finishListener)) {

                                    // The permission is already held, so contact sync starts and
                                    // the activity finishes with the result just set.
                                    ContactsUtil.initSyncManager();
                                    finish();
                                }
                            }
                        }

                        // Runs for both grant and quick-allow responses. Error paths above already
                        // remove the listener inside finishWithErrorDelayed, and the Allow button
                        // adds it back before sending the second request.
                        Alaska.getMainModel().service.model.removeListener(messageListener);
                    }
                }
            }
        }
    };

    /**
     * The first line embeds the app's display name through a format string. The detail text joins
     * four instruction strings with newlines.
     */
    private void showLoginPrompt(String displayName) {
        final TextView questionTextView = (TextView) findViewById(R.id.prompt_question);
        final TextView detailTextView = (TextView) findViewById(R.id.prompt_details);
        questionTextView.setText(getString(R.string.services_login_prompt_instruction_1, displayName));
        final String detailText = getString(R.string.services_login_prompt_instruction_2)
                + "\n" + getString(R.string.services_login_prompt_instruction_3)
                + "\n" + getString(R.string.services_login_prompt_instruction_4)
                + "\n" + getString(R.string.services_login_prompt_instruction_5);
        detailTextView.setText(detailText);
    }

    /**
     * Returns true only when minApiVersion parses as a float from 1.0 to 1.1 inclusive. Otherwise
     * it schedules an error finish after delayTime ms and returns false. For example, "1.2" gives
     * the upgrade error, "0.9" and "abc" give GeneralError, and "1.0" and "1.1" pass.
     */
    private Boolean checkApiVersion(String minApiVersion, int delayTime) {
        try {
            // Null becomes a NumberFormatException so that it shares the unparsable-input path.
            if (minApiVersion == null) {
                throw new NumberFormatException("null");
            }
            final Float version = Float.valueOf(minApiVersion);
            if (version > Float.valueOf("1.1")) {
                AppLogger.logError("SdkInterfaceActivity: minApiVersion " + minApiVersion + " is greater than BBM api version 1.1");
                finishWithErrorDelayed("NeedToUpgradeBbm", delayTime);
                return false;
            } else if (version < Float.valueOf("1.0")) {
                AppLogger.logError("SdkInterfaceActivity: minApiVersion " + minApiVersion + " is less than initial BBM api version 1.0");
                finishWithErrorDelayed("GeneralError", delayTime);
                return false;
            }
        } catch (NumberFormatException ex) {
            AppLogger.logError("SdkInterfaceActivity: minApiVersion is not in single decimal (x.y) format expected");
            finishWithErrorDelayed("GeneralError", delayTime);
            return false;
        }
        return true;

    }

    /**
     * Returns true once it is done, either after scheduling an error finish or after sending
     * authorizeApp1. It returns false, with nothing sent, while the account is not authorized or
     * setup has not succeeded.
     */
    private final TaskRunner authorizeTask = new TaskRunner() {
        @Override
        protected final boolean runUntilTrue() throws TaskException {

            // Starts true, and only the two waiting branches set it false, so every error return
            // below also reports done.
            boolean stopAndAbort = true;

            // Check login state
            AppLogger.logInfo("SdkInterfaceActivity: Attempting to send authorizeApp1");
            final AccountStatus accountStatus = Alaska.getInstance().getConnectionState();
            // With no account at all there is nothing to wait for, so the caller gets the no-user
            // error.
            if (accountStatus == AccountStatus.NO_USER_ACCOUNT) {
                AppLogger.logError("SdkInterfaceActivity: BBM not logged in. Returning back to the app.");
                finishWithError("NoBbmUser");
            } else if (accountStatus != AccountStatus.AUTHORIZED) {
                // Stop and wait for bbm to login
                stopAndAbort = false;
            } else {
                AppLogger.logInfo("SdkInterfaceActivity: BBM logged in. Waiting for bbmcore setupState");
                // Check bbmcore setupState
                final JSONObject setupState = Alaska.getMainModel().getGlobal("setupState").getJson();
                // optString gives an empty string for a missing state, which counts as not yet set
                // up.
                if (!setupState.optString("state").equals("Success")) {
                    // Stop and wait for bbm to set up state
                    stopAndAbort = false;
                } else {
                    AppLogger.logInfo("SdkInterfaceActivity: Bbmcore setupState Success. Sending " + "authorizeApp1" + " msg");

                    final Intent callingIntent = getIntent();
                    if (callingIntent == null) {
                        AppLogger.logError("SdkInterfaceActivity: Unexpected null callingIntent");
                        finishWithError("GeneralError");
                    } else {
                        // Prepare to send authorize1 request

                        final String appId = callingIntent.getStringExtra("appId");
                        final String requestContext = callingIntent.getStringExtra("context");
                        final String endpointId = callingIntent.getStringExtra("endpointId");
                        final String appCode = callingIntent.getStringExtra("appCode");
                        final String minApiVersion = callingIntent.getStringExtra("minApiVersion");
                        Alaska.getAdsModel();
                        final String browserUserAgent = AdsModel.fetchUserAgent(SdkInterfaceActivity.this);
                        AppLogger.logDebug("SdkInterfaceActivity: authorizeApp1 appId=" + appId);
                        AppLogger.logDebug("SdkInterfaceActivity: authorizeApp1 context=" + requestContext);
                        AppLogger.logDebug("SdkInterfaceActivity: authorizeApp1 endpointId=" + endpointId);
                        AppLogger.logDebug("SdkInterfaceActivity: authorizeApp1 minApiVersion=" + minApiVersion);
                        AppLogger.logDebug("SdkInterfaceActivity: authorizeApp1 browserUserAgent=" + browserUserAgent);

                        // getCallingActivity is non-null only when the activity was started for a
                        // result. Without it there is no package to fingerprint and no caller to
                        // receive a result.
                        final ComponentName callingActivity = getCallingActivity();
                        if (callingActivity == null) {
                            AppLogger.logError("SdkInterfaceActivity: Unexpected null calling activity. Ignoring");
                            finishWithError("GeneralError");
                        } else {
                            final String callingPackageName = callingActivity.getPackageName();
                            try {
                                // GET_SIGNATURES fills packageInfo.signatures, and the first
                                // certificate is the one hashed.
                                final PackageInfo packageInfo = getPackageManager().getPackageInfo(callingPackageName, PackageManager.GET_SIGNATURES);
                                if (packageInfo.signatures.length == 0) {
                                    AppLogger.logError("SdkInterfaceActivity: ", "Unexpected no signature");
                                    finishWithError("GeneralError");
                                } else {
                                    // fingerprint
                                    final Signature signature;
                                    // SHA-256 yields 32 bytes. Wrapping them in a Signature lets
                                    // toCharsString render them as 64 hex characters.
                                    final byte[] sha256bytes = sha256(packageInfo.signatures[0].toByteArray());
                                    if (sha256bytes == null) {
                                        finishWithError("GeneralError");
                                    } else {
                                        signature = new Signature(sha256bytes);
                                        // Both fields are assigned only here, together, and only
                                        // after hashing succeeds.
                                        packageName = callingPackageName;
                                        fingerprint = signature.toCharsString();
                                    }
                                }
                            } catch (PackageManager.NameNotFoundException e) {
                                AppLogger.logError("SdkInterfaceActivity: Package name " + callingPackageName + " not found");
                                finishWithError("GeneralError");
                            }
                        }

                        // An error finish has already been scheduled above when these are unset.
                        if (fingerprint == null || packageName == null) return stopAndAbort;

                        // Uses the same 1000 ms delay as finishWithError.
                        if (!checkApiVersion(minApiVersion, 1000)) return stopAndAbort;

                        // Send authorizeApp1 request
                        final RequestBuilder builder = DataStore.AppRequestFactory.create(appId, "1");
                        // The first request carries appCode and endpointId from the intent plus
                        // the caller's identity. The Allow request later sends serviceId in their
                        // place.
                        builder.put("appCode", appCode);
                        builder.setUserAgent(browserUserAgent); // Set useragent
                        builder.setCookie(requestContext); // Set cookie
                        builder.put("endpointId", endpointId);
                        builder.setFingerprint(fingerprint);
                        builder.setPackageName(packageName);
                        Alaska.getMainModel().send(builder);
                        AvatarBinder.bind(SdkInterfaceActivity.this);
                    }
                }
            }
            return stopAndAbort;
        }
    };

    /**
     * The intent action selects one of three flows. Connect shows the consent UI and runs
     * authorizeTask, verify checks the logged-in id and finishes at once, and any other action
     * ends with a general error.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {

        Intent intent = getIntent();
        // The theme is set before super.onCreate so that it applies when the window and content
        // views are created.
        if ("com.welbetia.intent.action.CONNECT_TO_BBM".equals(intent.getAction())) {
            setTheme(R.style.BBMAppTheme);
        }
        super.onCreate(savedInstanceState);
        AppLogger.logDebug("SdkInterfaceActivity: onCreate");
        if ("com.welbetia.intent.action.CONNECT_TO_BBM".equals(intent.getAction())) {

            setContentView(R.layout.activity_sdk_interface);

            final Toolbar mToolbar = (Toolbar) findViewById(R.id.main_toolbar);
            setToolbarTitle(mToolbar, getString(R.string.services_login_title));

            scrollView = (ScrollView) findViewById(R.id.scroll_view_container);
            progressBar = (ProgressBar) findViewById(R.id.progress_bar);

            appIconView = (ObservingImageView) findViewById(R.id.app_icon);
            appNameView = (TextView) findViewById(R.id.app_display_name);
            appDeveloperView = (TextView) findViewById(R.id.app_developer_name);

            final Button mAllowButton = (Button) findViewById(R.id.allow);
            // Sends authorizeApp2 with the stored fingerprint, package name and service id. If any
            // of them is empty, nothing is sent and the flow ends with a general error.
            mAllowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppLogger.logInfo("SdkInterfaceActivity: User allow button tapped. " + "Attempting to send " + "authorizeApp2");
                    // User tapped Allow
                    Alaska.getMainNativeModel().addListener(messageListener);
                    // Prepare to send authorize2 request

                    final Intent callingIntent = getIntent();
                    // appId and context are read from the intent again, which is still available
                    // after recreation, rather than from fields.
                    final String appId = callingIntent.getStringExtra("appId");
                    final String requestContext = callingIntent.getStringExtra("context");
                    Alaska.getAdsModel();
                    final String browserUserAgent = AdsModel.fetchUserAgent(SdkInterfaceActivity.this);
                    AppLogger.logDebug("SdkInterfaceActivity: authorizeApp2 appId=" + appId);
                    AppLogger.logDebug("SdkInterfaceActivity: authorizeApp2 context=" + requestContext);
                    AppLogger.logDebug("SdkInterfaceActivity: authorizeApp2 browserUserAgent=" + browserUserAgent);
                    final RequestBuilder builder = DataStore.AppRequestFactory.create(appId, "1");
                    builder.setCookie(requestContext); // Set cookie
                    builder.setUserAgent(browserUserAgent); // Set useragent
                    if (TextUtils.isEmpty(fingerprint)) {
                        AppLogger.logError("SdkInterfaceActivity: Unexpected null or empty fingerprint");
                        finishWithError("GeneralError");
                    } else {
                        builder.setFingerprint(fingerprint);
                        if (TextUtils.isEmpty(packageName)) {
                            AppLogger.logError("SdkInterfaceActivity: Unexpected null or empty package name");
                            finishWithError("GeneralError");
                        } else {
                            builder.setPackageName(packageName);
                            if (TextUtils.isEmpty(serviceId)) {
                                AppLogger.logError("SdkInterfaceActivity: Unexpected null or empty service id");
                                finishWithError("GeneralError");
                            } else {
                                builder.put("serviceId", serviceId);
                                // Cleared once sent, so a second tap before the response finds it
                                // empty and finishes with a general error.
                                serviceId = null;
                                // Send authorizeApp2 request
                                Alaska.getMainModel().send(builder);
                            }
                        }
                    }
                }
            });

            final Button mDenyButton = (Button) findViewById(R.id.deny);
            // Deny returns RESULT_CANCELED with no error extra and sends nothing to the engine.
            mDenyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppLogger.logInfo("SdkInterfaceActivity: User deny button tapped");
                    // User tapped Deny
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
            });
            // Show BBID
            final LinkifyTextView view = (LinkifyTextView) findViewById(R.id.bbid);
            // Shows the local user's display name. The task returns false while the local contact
            // does not exist yet and true once done. An empty name leaves the view's existing
            // text.
            TaskRunner.run(new Task2() {
                @Override
                public boolean run() throws TaskException {
                    final String myUserId = Alaska.getMainModel().localUri();
                    final Contact2 me = Alaska.getMainModel().getContact(myUserId);
                    if (me.exists != TriState.YES) {
                        return false;
                    }

                    final String myName = MessageFormatter.rawDisplayName(me);

                    if (!TextUtils.isEmpty(myName)) {
                        view.setText(myName);
                    }
                    return true;
                }
            });
            // Set terms of service
            termsView = (TextView) findViewById(R.id.terms_of_service);
            termsView.setMovementMethod(LinkMovementMethod.getInstance());

            // Registered before authorizeTask can send its request, so the first response has a
            // handler.
            Alaska.getMainNativeModel().addListener(messageListener);

            // On recreation, onRestoreInstanceState later puts back the fields and chooses between
            // the grant and loading pages.
            if (savedInstanceState != null) {
                // We have previously been destroyed, we only need to wait for the engine messages
                AppLogger.logInfo("SdkInterfaceActivity: Re-creating activity from savedInstanceState");
            } else {
                showLoadingPage();
                authorizeTask.start();
            }
        } else if ("com.welbetia.intent.action.VERIFY_BBMID".equals(intent.getAction())) {
            // Verify BBMid

            // Check login state
            final AccountStatus accountStatus = Alaska.getInstance().getConnectionState();
            final String myUserId = Alaska.getMainModel().localUri();
            final Contact2 me = Alaska.getMainModel().getContact(myUserId);

            // A missing account and a local contact that does not exist yet both count as no user.
            // Delay 0 is used because this flow sets up no UI.
            if (accountStatus == AccountStatus.NO_USER_ACCOUNT || me.exists != TriState.YES) {
                AppLogger.logError("SdkInterfaceActivity: No BBM User Found");
                finishWithErrorDelayed("NoBbmUser", 0);
                return;
            }

            final Intent callingIntent = getIntent();
            if (callingIntent == null) {
                AppLogger.logError("SdkInterfaceActivity: Unexpected null callingIntent");
                finishWithErrorDelayed("GeneralError", 0);
                return;
            }
            final String appId = callingIntent.getStringExtra("appId");
            final String requestContext = callingIntent.getStringExtra("context");
            final String minApiVersion = callingIntent.getStringExtra("minApiVersion");
            final String bbmId = callingIntent.getStringExtra("bbmId");
            AppLogger.logDebug("SdkInterfaceActivity: VERIFY BBMID appId=" + appId);
            AppLogger.logDebug("SdkInterfaceActivity: VERIFY BBMID context=" + requestContext);
            AppLogger.logDebug("SdkInterfaceActivity: VERIFY BBMID minApiVersion=" + minApiVersion);
            AppLogger.logDebug("SdkInterfaceActivity: VERIFY BBMID bbmId=" + bbmId);

            // Delay 0 here, as in this flow's other error finishes.
            if (!checkApiVersion(minApiVersion, 0)) {
                return;
            }

            // bbmId
            try {
                // Long.parseLong throws NumberFormatException for a null or non-numeric id, so a
                // missing bbmId extra ends as a general error. Otherwise the parsed value must
                // equal regId exactly: "12" passes against a regId of 12.
                long bbmIdLong = Long.parseLong(bbmId);
                if (me.regId != bbmIdLong) {
                    AppLogger.logWarning("SdkInterfaceActivity: bbmId does not match regId currently logged in. Returning back to the app.");
                    finishWithErrorDelayed("NoMatchingBbmId", 0);
                    return;
                }
            } catch (final NumberFormatException nfe) {
                AppLogger.logError("SdkInterfaceActivity: VERIFY BBMID bbmId nfe: " + nfe.toString());
                finishWithErrorDelayed("GeneralError", 0);
                return;
            }

            final Intent resultIntent = new Intent();
            // Only the context echo is returned, and success carries no other data.
            if (requestContext != null) {
                // don't send if context is null
                resultIntent.putExtra("context", requestContext);
            }

            setResult(Activity.RESULT_OK, resultIntent);
            finish();
        } else {
            AppLogger.logError("SdkInterfaceActivity: Ignoring unexpected action " + intent.getAction());
            finishWithError("GeneralError");
        }
    }

    @Override
    public void onDestroy() {
        // Removes the listener so that engine messages stop reaching a destroyed activity.
        super.onDestroy();
        // Unregister engine message listener
        Alaska.getMainModel().service.model.removeListener(messageListener);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Keys here must match those read in onRestoreInstanceState. The grant-page flag is stored
        // under "mGrantPageShowed".
        super.onSaveInstanceState(outState);
        // Save state
        outState.putString("mPackageName", packageName);
        outState.putString("mFingerprint", fingerprint);
        outState.putString("mServiceId", serviceId);
        outState.putString("mCookie", cookie);
        outState.putString("mAppIconUrl", appIconUrl);
        outState.putString("mTermsOfServiceUrl", termsOfServiceUrl);
        outState.putBoolean("mGrantPageShowed", grantPageShown);

        // UI elements
        if (appNameView != null) {
            // The views are assigned only in the connect flow, so they may be null here.
            outState.putString("mAppDisplayNameTextViewText", appNameView.getText().toString());
        }
        if (appDeveloperView != null) {
            outState.putString("mAppDeveloperNameTextViewText", appDeveloperView.getText().toString());
        }
    }

    @Override
    public void onRestoreInstanceState(final Bundle savedInstanceState) {
        // Runs after onCreate on recreation, when onCreate skipped authorizeTask. It restores the
        // caller identity, cookie and visible page, and the listener registered in onCreate
        // handles any later response.
        super.onRestoreInstanceState(savedInstanceState);

        // Restore state
        packageName = savedInstanceState.getString("mPackageName");
        fingerprint = savedInstanceState.getString("mFingerprint");
        serviceId = savedInstanceState.getString("mServiceId");
        cookie = savedInstanceState.getString("mCookie");
        appIconUrl = savedInstanceState.getString("mAppIconUrl");
        termsOfServiceUrl = savedInstanceState.getString("mTermsOfServiceUrl");

        // Restore UI
        final String displayName = savedInstanceState.getString("mAppDisplayNameTextViewText");
        final String developName = savedInstanceState.getString("mAppDeveloperNameTextViewText");
        if (displayName != null) {
            appNameView.setText(displayName);
        }
        if (developName != null) {
            appDeveloperView.setText(developName);
        }
        if (appIconUrl != null) {
            ImageLoader.getInstance().displayImage(appIconUrl, appIconView);
        }
        // Called even when no display name was saved.
        showLoginPrompt(displayName);
        grantPageShown = savedInstanceState.getBoolean("mGrantPageShowed", false);
        if (grantPageShown) {
            showGrantPage();
        } else {
            showLoadingPage();
        }
    }

    private void finishWithError(String errorString) {
        // Uses a fixed one-second delay before finishing.
        finishWithErrorDelayed(errorString, 1000);
    }

    private void finishWithErrorDelayed(String errorString, int delayMillis) {
        // Sets RESULT_FIRST_USER with the error string and echoes the caller's context. It removes
        // the listener at once so no later message can change the result, then posts finish after
        // delayMillis. With 0, finish still waits until the current message-loop pass, such as
        // onCreate, returns.
        final Intent callingIntent = getIntent();
        final String requestContext = callingIntent.getStringExtra("context");
        AppLogger.logDebug("SdkInterfaceActivity: Received context = " + requestContext);

        // Prepare result intent
        final Intent resultIntent = new Intent();
        if (requestContext != null) {
            // don't send if context is null
            resultIntent.putExtra("context", requestContext);
        }
        resultIntent.putExtra("error", errorString);
        // setResult only records the result, and the posted finish delivers it.
        setResult(Activity.RESULT_FIRST_USER, resultIntent);

        Alaska.getMainModel().service.model.removeListener(messageListener);
        // Finish after the given delay
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, delayMillis);
    }

    /**
     * Returns the SHA-256 digest of data, or null when the algorithm is unavailable or the digest
     * is empty. The caller maps null to a general error.
     */
    private static byte[] sha256(final byte[] data) {
        MessageDigest md;
        byte[] digestBytes;
        try {
            md = MessageDigest.getInstance("SHA-256");
            md.update(data);
            digestBytes = md.digest();
            if (digestBytes == null || digestBytes.length <= 0) {
                AppLogger.logError("SdkInterfaceActivity: Unexpected null or empty digestBytes");
                return null;
            }
        } catch (NoSuchAlgorithmException nsae) {
            AppLogger.logError("SdkInterfaceActivity: No such algorithm");
            return null;
        }

        return digestBytes;
    }

    /**
     * Passed to both the permission request and the denied dialog. Cancelling finishes with the
     * RESULT_OK result set before the request.
     */
    final PermissionUtils.PermissionCallback2 finishListener = new PermissionUtils.PermissionCallback2() {
        @Override
        public void onCancel() {
            finish();
        }
    };

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Handles the contacts permission asked for after a quick allow. Every branch except the
        // denied-dialog one finishes, and the code result set earlier is what the caller receives.
        AppLogger.logInfo("SdkInterfaceActivity: onRequestPermissionsResult: requestCode=" + requestCode + " " + PermissionUtils.describe(permissions, grantResults));
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Empty arrays mean the permission request was interrupted, so the activity finishes
        // without enabling sync.
        if (permissions.length == 0 && grantResults.length == 0) {
            AppLogger.logInfo("SdkInterfaceActivity: Failed to sync BBM contacts to Contacts due to empty permissions");
            finish();
        } else {

            if (requestCode == 26) {

                // On denial the dialog takes over and finishListener finishes later, so this
                // returns without finishing.
                if (!PermissionUtils.allGranted(grantResults)) {
                    PermissionUtils.showDeniedDialog(this, Manifest.permission.WRITE_CONTACTS, R.string.rationale_write_contacts_services_denied,
                            26, finishListener);
                    return;
                }
                // A grant enables device contact sync and starts the sync manager before
                // finishing.
                ContactsUtil.setDeviceContactsSyncEnabled(SdkInterfaceActivity.this, true);
                ContactsUtil.initSyncManager();
            } else {
                AppLogger.logError("SdkInterfaceActivity: Unexpected requestCode " + requestCode);
            }
            finish();
        }
    }

    private void showGrantPage() {
        // Hides the spinner, shows the consent content and records the state for
        // onSaveInstanceState.
        progressBar.setVisibility(View.GONE);
        scrollView.setVisibility(View.VISIBLE);
        grantPageShown = true;
    }

    private void showLoadingPage() {
        // Opposite of showGrantPage. Used at first start and on restore when the grant page was
        // not showing.
        progressBar.setVisibility(View.VISIBLE);
        scrollView.setVisibility(View.GONE);
        grantPageShown = false;
    }
}

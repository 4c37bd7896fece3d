/*
 * Runs the account-management web page in a WebView and turns its outcome into a result for
 * whoever started it. onCreate gathers the request data from one of two places. When the BBM UI
 * starts the activity, the data comes from the shared IDS instance, and the activity also takes
 * the challenge semaphore. When the library starts it, the data comes from extras written by
 * startEditView. onCreate then signs a POST body and loads it, either at once or, on the BBM path,
 * through a ping task. Page navigation funnels into handleRedirect, which ends the flow through
 * finishSucceeded or failRequest. Both set finished and finish the activity; onDestroy reports a
 * failure if neither ran first.
 */
package com.garrobex.ids;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import org.json.JSONObject;

import java.util.Locale;

/**
 * Activity used to display the IDS manage account web page. The behavior of the activity can be
 * modified slightly based on certain values.
 */
public class EditActivity extends WebActivity {

    /**
     * True only when the caller extra is IDS_ACTIVITY_CALLER_BBM_UI. It selects where onCreate
     * reads its data, which layout is built, how results are reported and whether the challenge
     * semaphore is released.
     */
    private boolean fromBbmUi = false;

    /*
     * Views used when the activity is started from the BBM UI
     */
    RelativeLayout containerLayout = null;
    /**
     * Logo shown while the page loads; it gets view id 1 so the progress bar can be placed below
     * it.
     */
    ImageView logoView = null;
    /**
     * Set only on the BBM UI path and cleared on back press; pageDone, resumeAfterPing and the
     * delayed spinner check test it for null before use.
     */
    WebView webView = null;
    /**
     * Spinner that starts hidden, is shown by the delayed check in onCreate and is hidden again
     * when pageDone reveals the page.
     */
    ProgressBar progressBar = null;

    /**
     * Ping started on the BBM UI path, kept so onBackPressed can cancel it.
     */
    private PingAsync pingTask = null;

    /**
     * Flag indicates that manage identity has already been finished.
     */
    private boolean finished = false;

    // --------------------------------------------------------------------
    // Constructor

    public EditActivity() {
        super("EditActivity");
    }

    // --------------------------------------------------------------------

    public static void startEditView(Context appContext,
            RequestId requestId, Uri baseUri,
            String clientId, String appGuid, String redirectUri,
            String prevClientNonce, String prevServerEntropy,
            String reqToken, String userAgent) {

        // Builds the explicit intent whose extras the IDS_INTERNAL branch of onCreate reads back
        // under the same keys; NEW_TASK is needed because appContext may not be an activity.
        Intent intent = new Intent();
        intent.setClass(appContext, EditActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        // Only the integer id is sent, and onCreate rebuilds a RequestId from it.
        intent.putExtra("com.garrobex.ids.REQUEST_ID", requestId.getRequestId());
        intent.putExtra("com.garrobex.ids.BASE_URI", baseUri);
        intent.putExtra("com.garrobex.ids.CLIENT_ID", clientId);
        intent.putExtra("com.garrobex.ids.APP_GUID", appGuid);
        intent.putExtra("com.garrobex.ids.REDIRECT_URI", redirectUri);
        intent.putExtra("com.garrobex.ids.PREV_CLIENT_NONCE", prevClientNonce);
        intent.putExtra("com.garrobex.ids.PREV_SERVER_ENTROPY", prevServerEntropy);
        intent.putExtra("com.garrobex.ids.NEXT_REQTOKEN", reqToken);

        intent.putExtra("com.garrobex.ids.USER_AGENT", userAgent);
        // This marker sends onCreate into the internal branch; without it, or the BBM marker, the
        // activity finishes at once.
        intent.putExtra("IDS_ACTIVITY_INTENT_CALLER", "IDS_INTERNAL");

        appContext.startActivity(intent);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Ln.t("EditActivity", "Received message from the Broad Cast");
        String pin = intent.getExtras().get("pin").toString();
        Ln.t("EditActivity", "Received PIN");

        // The PIN is quoted as a JavaScript string literal
        String javaScript = "javascript:( function () { if( document.getElementById('formId:vercode') != null){ document.getElementById('formId:vercode').value="
                + JSONObject.quote(pin) + ";document.getElementById('formId:verifyCodecommandLink').click();}} ) ()";
        // The script fills the verification field and clicks the verify link only if that form is
        // on the current page; webView is assigned only on the BBM UI path.
        webView.loadUrl(javaScript);
    }

    // --------------------------------------------------------------------
    // Activity lifecycle
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /*
         * The caller extra tells whether the BBM UI started this activity
         * directly or the library started it internally.
         */
        String calledByValue;

        Intent intent = getIntent();
        calledByValue = intent.getStringExtra("IDS_ACTIVITY_INTENT_CALLER");
        // A missing or different caller value leaves fromBbmUi false.
        if (calledByValue != null && calledByValue.equals("IDS_ACTIVITY_CALLER_BBM_UI")) {
            fromBbmUi = true;
        }

        // Based on the above detection initialize the element fields which
        // will be posted to the POST call.
        String newUpgradeState = null, nextReqToken = null, clientId = null, appGuid = null, prevClientNonce = null, prevServerEntropy = null, redirectUri = null;
        Uri baseUri = null;
        String userAgent = null;

        // BBM UI path: the data comes from the shared IDS instance rather than the intent, so a
        // fresh RequestId is created here.
        if (fromBbmUi) {
            requestId = new RequestId();

            String upgrade = getIntent().getStringExtra("upgrade");

            /*
             * First we set the result to failed and overwrite it later for
             * the success case.
             */
            Intent resultIntent = new Intent();
            int resultCode = IdsResult.IDS_DEFAULT_ERROR;
            resultIntent.putExtra("IDS_ACTIVTY_RESULT", resultCode);
            resultIntent.putExtra("IDS_ACTIVTY_INFO", "EditActivity failed on unknown reason");
            setResult(-2, resultIntent);

            /*
             * Try to acquire the challenge semaphore, to avoid issuing a
             * manage request parallel to a pending challenge request. If
             * acquiring the semaphore fails, we do not continue with the
             * request at all.
             */
            if (!IDS.challengeSemaphore.tryAcquire()) {
                Ln.w("EditActivity request_id=%s onCreate With next Intent : Cannot continue Challenge/Manage is already pending",
                        requestId);

                // Passes false because this activity did not obtain a permit and must not release
                // the one held by the pending request.
                failRequest(IdsResult.IDS_CHALLENGE_IN_PROGRESS, "A login/edit activity is already pending.", false);
                return;

            }

            // A non-zero code means failure; from here on the permit is held, so later failures
            // pass true to release it.
            int errorCode = acquireWorkerThread();
            if (0 != errorCode) {
                failRequest(errorCode, "Error while acquiring manage acc queue lock", true);
                return;
            }
            Ln.t("EditActivity - onCreate request_id=%s - Acquired challenge semaphore", requestId);

            if (IDS.getInstance() == null) {
                Ln.t("EditActivity - request_id=%s onCreate IDS Library is not initialized with context.", requestId);
                // Since finished is still false, onDestroy then reports IDS_DEFAULT_ERROR through
                // failRequest, which releases the permit.
                finish();
                return;
            }
            // The refresh and every read happen under the instance lock, so the token, nonce and
            // entropy form one consistent set.
            synchronized (IDS.getInstance()) {
                IDS.getInstance().refresh();

                /*
                 * Get the data needed for making the HTTP POST request.
                 */
                nextReqToken = IDS.getInstance().getRequestToken();
                if (nextReqToken == null) {
                    Ln.w("EditActivity request_id=%s onCreate With next Intent : No existing Request Token", requestId);
                    // failRequest also records NOT_AUTHENTICATED in UserAuthState for this code.
                    failRequest(IdsResult.IDS_USER_IS_NOT_AUTHENTICATED,
                            "Request token not found, cannot proceed with manage account intent", true);
                    return;
                }
                clientId = IDS.getInstance().clientId;
                appGuid = IDS.getInstance().getAppGuid();
                prevClientNonce = IDS.getInstance().getClientNonce();
                prevServerEntropy = IDS.getInstance().getServerEntropy();
            }
            redirectUri = IDS.getRedirectUri();
            baseUri = IDS.getBaseUri();
            // Only the exact value nagToAddPhone changes the request below; any other upgrade
            // value is ignored.
            newUpgradeState = upgrade;
            userAgent = IDS.getUserAgent();
            Ln.t("EditActivity request_id=%s onCreate With next Intent", requestId);

        } else if (calledByValue != null && calledByValue.equals("IDS_INTERNAL")) {

            // Values written by startEditView; a missing request id becomes -1.
            requestId = new RequestId(intent.getIntExtra("com.garrobex.ids.REQUEST_ID", -1));
            baseUri = (Uri) intent.getParcelableExtra("com.garrobex.ids.BASE_URI");
            clientId = intent.getStringExtra("com.garrobex.ids.CLIENT_ID");
            appGuid = intent.getStringExtra("com.garrobex.ids.APP_GUID");
            nextReqToken = intent.getStringExtra("com.garrobex.ids.NEXT_REQTOKEN");
            redirectUri = intent.getStringExtra("com.garrobex.ids.REDIRECT_URI");

            prevClientNonce = intent.getStringExtra("com.garrobex.ids.PREV_CLIENT_NONCE");
            prevServerEntropy = intent.getStringExtra("com.garrobex.ids.PREV_SERVER_ENTROPY");
            userAgent = intent.getStringExtra("com.garrobex.ids.USER_AGENT");
            Ln.t("EditActivity request_id=%s onCreate", requestId);

        } else {
            Ln.e("EditActivity - ERROR - next intent not present and this activity is not ivoked internally - ignore silently");
            finish();
            return;
        }

        /*
         * Store it in the static variable. This is used when the native state
         * changes.
         */
        WebActivity.activeRequest = requestId;

        // One WebView serves both paths: internal callers see it directly, and the BBM UI path
        // wraps it in a layout.
        WebView browser = new WebView(this);
        // Cookies from earlier requests are cleared before loading, and every URL the client sees
        // is passed to the tracker.
        cookieTracker = new WebActivity.CookieTracker();
        cookieTracker.setAcceptCookies();
        cookieTracker.clearCookies(requestId);
        browser.getSettings().setJavaScriptEnabled(true);
        // Exposes JSInterface to page scripts as window.HTMLOUT, which the scripts injected in
        // onPageFinished call.
        browser.addJavascriptInterface(new JSInterface(), "HTMLOUT");
        // URLs starting with this prefix end the flow.
        final String redirectPrefix = redirectUri;
        browser.setWebViewClient(new WebViewClient() {
            // WebView calls this off the UI thread for each resource, so the redirect check is
            // posted to the UI thread. A redirect seen both here and in shouldOverrideUrlLoading
            // is reported once, because handleRedirect returns early once finished is set.
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, final String newUrl) {

                Ln.d("Intercept? " + newUrl);

                cookieTracker.trackUrl(newUrl);

                // Returning null lets the WebView load the resource itself. The redirect is
                // handled on the UI thread, so that a redirect URL ends the request.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handleRedirect(redirectPrefix, newUrl);
                    }
                });
                return null;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                Ln.d("Override? " + url);

                cookieTracker.trackUrl(url);

                Uri uri = null;

                uri = Uri.parse(url);
                // The host is null for opaque URLs such as javascript: ones, which skip the
                // external-browser rule.
                String urlHost = uri.getHost();

                /*
                 * Pages of the vendor's own sites are opened in the external
                 * browser.
                 */
                if ((urlHost != null) && (urlHost.matches("^www\\.(chat|company)\\.example$"))) {
                    Ln.t("Override [edit flow] - Opening the URL in external browser");

                    try {
                        // The return of true below keeps the WebView from loading these pages even
                        // when no activity can handle the intent.
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    }
                    catch (ActivityNotFoundException e) {
                        Ln.w(e, "Override [Edit flow] - Exception during opening external browser - ActivityNotFoundException");
                    }

                    return true;
                }

                // Redirect URLs are consumed so the WebView never loads the redirect target; any
                // other URL loads normally.
                if (handleRedirect(redirectPrefix, url)) {
                    return true;
                }
                return false;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                    String failingUrl) {
                // The WebView's description becomes the failure message, so a load error ends the
                // whole flow.
                Ln.w("onReceivedError errorCode=%d description=%s failingUrl=%s",
                        errorCode, description, failingUrl);

                int errCode = IdsResult.IDS_ERROR_WHILE_CONTACTING_SERVICE;
                String statusDesc = description;

                failRequest(errCode, statusDesc, true);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any SSL error ends the flow with IDS_ERROR_WHILE_CONTACTING_SERVICE, and the
                // primary error code goes into the message.
                Ln.e(
                        "EditActivity onReceivedSslError Request id = %d, SSL error code = %d",
                        requestId.getRequestId(), error.getPrimaryError());
                failRequest(IdsResult.IDS_ERROR_WHILE_CONTACTING_SERVICE,
                        "EditActivity SSL Error code = " + error.getPrimaryError(), true);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // After each page load two scripts run. The first calls pageDone only if an
                // element with id content exists; the second sends the full markup to
                // pageDoneErrorCheck.
                String JSfunctionPageDone = "javascript:( function () { if( document.getElementById('content') != null) window.HTMLOUT.pageDone();} ) ()";
                browser.loadUrl(JSfunctionPageDone);

                String getMarkup = "javascript:( function () { var markup = document.documentElement.innerHTML; window.HTMLOUT.pageDoneErrorCheck(markup);} ) ()";
                browser.loadUrl(getMarkup);
            }
        });

        // appendPath adds manageAccount as the last path segment of the base URI.
        String postUrl = baseUri.buildUpon().appendPath("manageAccount").build().toString();
        // Starts the colon-joined text clientId:appGuid:prevClientNonce, which both the signed
        // text and the client secret share.
        StringBuilder basicAuth = new StringBuilder(clientId);
        basicAuth.append(':');
        basicAuth.append(appGuid);
        basicAuth.append(':');
        basicAuth.append(prevClientNonce);
        boolean upgrade = false;
        // The signed text carries the upgrade marker, the client secret prefix does not
        String signedPrefix = basicAuth.toString();
        String upgradeState = newUpgradeState;
        // Only the exact value nagToAddPhone sets upgrade; null, blank or any other value leaves
        // both strings unchanged.
        if (upgradeState != null && !upgradeState.trim().isEmpty() && upgradeState.equals("nagToAddPhone")) {
            signedPrefix = signedPrefix + ":nagToAddPhone";
            upgrade = true;
        }
        // client_secret is added only after signing, so the signature covers the body without it;
        // adding it earlier would change the signed text.
        PostBody postBody = new PostBody().add("grant_type", "id_token").add("id_token",
                nextReqToken).add("redirect_uri", redirectUri).add("state", "manageAccount");
        // Create the signature for the client_secret, based on the
        // request body
        String signature = null;
        try {
            // Generate the signing key from the server entropy and the
            // client nonce
            byte[] encryptKey = CryptoUtils.createKey(prevServerEntropy, prevClientNonce);
            // Example: clientId c, appGuid g, nonce n and the upgrade marker give the signed text
            // c:g:n:nagToAddPhone:<body>.
            signature = CryptoUtils.sign(signedPrefix + ":" + postBody.getString(), encryptKey);
        } catch (CryptoException e) {
            Ln.e("EditActivity request_id=%s Crypto exception while creating signature for ManageIdentity post operation", requestId);
            failRequest(IdsResult.IDS_DEFAULT_ERROR, "Crypto exception while creating signature for ManageIdentity", true);
            return;
        }
        // Continuing the example, the secret becomes c:g:n:<signature>, followed by :<encoded
        // upgrade state> when upgrade is set.
        basicAuth.append(':');
        basicAuth.append(signature);
        String clientSecret = basicAuth.toString();
        if (upgrade) {
            // getBytes uses the platform default charset.
            byte[] encodedBytes = upgradeState.getBytes();
            String encodedUpgrade = StringUtils.encode(encodedBytes);
            clientSecret = clientSecret + ":" + encodedUpgrade;
        }
        postBody.add("client_secret", clientSecret);

        Ln.d("postUrl %s", postUrl);
        // Set before any load, so the POST and every later page carry the same agent string.
        browser.getSettings().setUserAgentString(userAgent);

        // Internal callers see the page at once; on the BBM UI path it stays hidden behind a logo
        // and spinner until pageDone fires.
        if (!fromBbmUi) {
            // Show the EditActivity
            setContentView(browser);
            browser.postUrl(postUrl, StringUtils.toBytes(postBody.getString()));

        } else {

            webView = browser;

            RelativeLayout.LayoutParams layoutParams;

            containerLayout = new RelativeLayout(this);
            containerLayout.setId(99);
            ViewGroup.LayoutParams layoutParamsRoot = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            containerLayout.setLayoutParams(layoutParamsRoot);

            // Zero means no colour was passed, so the default background is kept; a colour value
            // of 0 therefore cannot be requested.
            int bbmBgColor = getIntent().getIntExtra("IDS_ACTIVITY_BBM_BG", 0);
            if (bbmBgColor != 0) {
                webView.setBackgroundColor(bbmBgColor);
            }

            int bbmLogoDrawableId = getIntent().getIntExtra("IDS_ACTIVITY_BBM_IMG", 0);
            /*
             * The logo view is the anchor for the progress bar; it is only
             * added to the layout when a logo drawable was passed.
             */
            logoView = new ImageView(this);
            // Id 1 is the anchor for the progress bar's BELOW rule.
            logoView.setId(1);

            // The logo view is added only when a drawable id was passed, and the same test later
            // decides whether the spinner is placed below it.
            if (bbmLogoDrawableId != 0) {
                Drawable logo = getResources().getDrawable(bbmLogoDrawableId);
                logoView.setImageDrawable(logo);
                layoutParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                containerLayout.addView(logoView, layoutParams);
            }

            layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

            /*
             * Hide the web view until it has finished loading.
             */
            webView.setVisibility(View.GONE);
            // Fills the container and stays GONE until pageDone makes it visible.
            containerLayout.addView(webView, layoutParams);

            progressBar = new ProgressBar(this);
            progressBar.setVisibility(View.GONE);

            /*
             * If spinner drawable is set then set that spinner to the Progress
             * bar else use the default one provided by the platform.
             */
            int bbmSpinner = getIntent().getIntExtra("IDS_ACTIVITY_BBM_SPINNER", 0);

            if (bbmSpinner != 0) {
                Resources res = getResources();
                Drawable drawable = res.getDrawable(bbmSpinner);
                progressBar.setIndeterminateDrawable(drawable);
            }

            // With a logo the spinner sits centred under it; otherwise it is centred in the
            // container.
            if (bbmLogoDrawableId != 0) {
                layoutParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                layoutParams.addRule(RelativeLayout.BELOW, 1);

                /*
                 * Set top margin to 10dp to avoid progress bar overlapping the
                 * logo item.
                 */
                int topPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.0f,
                        getResources().getDisplayMetrics());
                // applyDimension converts 10 dp to pixels for the screen density, e.g. 30 px at
                // density 3.0.
                layoutParams.topMargin = topPixels;
                containerLayout.addView(progressBar, layoutParams);
            } else {
                layoutParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                containerLayout.addView(progressBar, layoutParams);
            }

            setContentView(containerLayout);

            /*
             * Start the ping task with the post URL and the post body.
             */
            pingTask = new PingAsync();
            // Takes the post URL and body as its two arguments; unlike the internal path, the page
            // is not posted directly here.
            pingTask.execute(new String[] {
                    postUrl,
                    postBody.getString()
            });

            /*
             * Show the progress bar after 3 seconds to give feeling that the
             * UI is not hanged.
             */

            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {

                    // pinging is the inherited flag that onBackPressed also clears. The spinner
                    // appears after 3 s if the ping is still running or the page is still hidden.
                    if (pinging || (webView != null && webView.getVisibility() == View.GONE)) {
                        if (progressBar != null) {
                            progressBar.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }, 3000L);

        }
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        // isFinishing tells a real end apart from a restart such as a configuration change.
        if (this.isFinishing()) {

            Ln.t("EditActivity request_id=%s onDestroy - Final", requestId);

            if (!finished) {

                /*
                 * If onDestroy() is called without a prior success or failure,
                 * finished is still false, which indicates that an error
                 * occurred somehow somewhere. Notify the caller of the failure.
                 */

                failRequest(IdsResult.IDS_DEFAULT_ERROR,
                        "EditActivity failed EditActivity failed - unknown reason", true);
            }
        } else {

            /*
             * The activity is destroyed for a restart, e.g. a configuration
             * change.
             */
            Ln.t("EditActivity request_id=%s onDestroy - Might be a restart", requestId);

            /*
             * Release challenge semaphore, only if this is the BBM UI.
             */
            if (fromBbmUi) {
                Ln.t("EditActivity request_id=%s onDestroy - Releasing challenge semaphore during restart", requestId);
                // The recreated activity runs onCreate again and must acquire a permit anew, so
                // this one is returned.
                IDS.challengeSemaphore.release();
            }

        }
    }

    @Override
    public void onBackPressed() {
        // Back counts as a user cancel, not a failure.
        Ln.t("EditActivity request_id=%s onBackPressed -- Exiting webview and calling it as success", requestId);
        // Clearing webView stops pageDone and resumeAfterPing from touching the page after exit.
        webView = null;
        if (pinging) {
            if (pingTask != null) {
                pingTask.cancel(true);
            }

            pingTask = null;
            pinging = false;
        }
        // -2 makes finishSucceeded give a BBM caller RESULT_CANCELED with
        // IDS_USER_CANCELLED_AUTHORIZATION; internal callers get the plain success callback.
        finishSucceeded(-2);
    }

    /**
     * resultCode -2 marks a user cancel and any other value a normal success; the difference only
     * matters to BBM callers.
     */
    private void finishSucceeded(int resultCode) {
        Ln.t("EditActivity succeeded request_id=%s", requestId);

        if (fromBbmUi) {
            Ln.t("EditActivity - succeed request_id=%s - Releasing challenge semaphore", requestId);

            // Runs before the permit is released, in the same order as failRequest.
            completeChallenge();

            IDS.challengeSemaphore.release();

            if (resultCode == -2) {
                Intent resultIntent = new Intent();
                resultIntent.putExtra("IDS_ACTIVTY_RESULT", IdsResult.IDS_USER_CANCELLED_AUTHORIZATION);
                resultIntent.putExtra("IDS_ACTIVTY_INFO", "User pressed back.");
                setResult(RESULT_CANCELED, resultIntent);
            } else {
                // Plain result code 2 with no extras replaces the failure result set in onCreate.
                setResult(2);
            }
        } else {
            // Internal callers get result 1 whatever resultCode was.
            ManageIdentityListener.manageIdentitySucceeded(this, requestId, 1);
        }

        // Setting finished stops handleRedirect and onDestroy from reporting the outcome a second
        // time.
        finished = true;
        finish();
    }

    @Override
    protected final void failRequest(int errorCode, String errorMessage,
            boolean releaseChallenge) {
        // releaseChallenge says whether this activity holds a permit to return; it only matters to
        // BBM callers.
        Ln.t("EditActivity failed request_id=%s result=%d info=%s", requestId, errorCode, errorMessage);
        if (fromBbmUi) {
            Ln.t("EditActivity with Intent failed request_id=%s result=%d info=%s", requestId, errorCode, errorMessage);

            if (releaseChallenge) {
                // release the semaphore.
                Ln.t("EditActivity - fail request_id=%s - Releasing challenge semaphore", requestId);
                completeChallenge();

                IDS.challengeSemaphore.release();
            }

            Intent resultIntent = new Intent();
            resultIntent.putExtra("IDS_ACTIVTY_RESULT", errorCode);
            resultIntent.putExtra("IDS_ACTIVTY_INFO", errorMessage);
            // errStr is the text before the first colon. handleRedirect builds messages like
            // 70025: text, so server code 70025 gives errStr 70025 and result code 2 instead of
            // -2, still with the error extras attached.
            String errStr = "";
            if ((errorMessage != null) && (errorMessage.contains(":")))
                errStr = errorMessage.substring(0, errorMessage.indexOf(":"));
            if (errStr.equals("70025")) {
                Ln.t("EditActivity - account is successfully deleted.");
                setResult(2, resultIntent);
            } else setResult(-2, resultIntent);
            // Special processing for error codes indicating user auth state change
            if (errorCode == IdsResult.IDS_USER_IS_NOT_AUTHENTICATED
                    || errorCode == IdsResult.IDS_USER_COULD_NOT_BE_AUTHENTICATED) {
                UserAuthState.setState(UserAuthState.AuthState.NOT_AUTHENTICATED);
            }
            if (errorCode == IdsResult.IDS_USER_NO_LONGER_VALID) {
                // In handleRedirect's mapping, server codes 70025 and 70039 lead here.
                UserAuthState.setState(UserAuthState.AuthState.NO_LONGER_VALID);
            }

        } else {
            // Internal callers are told through the listener; no activity result is set on this
            // path.
            ManageIdentityListener.manageIdentityFailed(this, requestId,
                    errorCode, errorMessage);
        }
        finished = true;
        finish();
    }

    /**
     * Handles the redirect that ends the manage account flow.
     */
    private boolean handleRedirect(String redirectUri, String url) {
        // The prefix test ignores case, using Locale.US so lowering does not depend on the device
        // locale; a URL that does not match returns false and is left to the WebView.
        if (!url.toLowerCase(Locale.US).startsWith(redirectUri.toLowerCase(Locale.US))) {
            return false;
        }
        // A redirect can arrive through both WebViewClient callbacks; once finished, it is
        // consumed without a second report.
        if (finished) {
            return true;
        }

        Ln.t("EditActivity request_id=%s done", requestId);
        Ln.d("EditActivity request_id=%s done: %s", requestId, url);

        Uri uri = Uri.parse(url);

        // Only manageAccount, the state value sent in the POST body, counts as success; any other
        // state value is a failure.
        String stateParam = uri.getQueryParameter("state");
        if (stateParam != null) {
            if (stateParam.equals("manageAccount")) {
                Ln.t("EditActivity request_id=%s STATE INFO MATCHED - calling success", requestId);
                finishSucceeded(0);
            } else {
                Ln.e("EditActivity request_id=%s NO STATE INFO found: %s", requestId, url);
                failRequest(IdsResult.IDS_DEFAULT_ERROR,
                        "State parameter does not match the original manage account request", true);
            }
            return true;
        }
        // Without a state parameter, the outcome comes from the numeric error parameter.
        String error = uri.getQueryParameter("error");

        String errorDescription = uri.getQueryParameter("error_description");

        int err;
        try
        {
            // A missing error parameter also lands in the catch, since parseInt(null) throws
            // NumberFormatException; the message then reads Result error 'null'.
            err = Integer.parseInt(error);
        } catch (NumberFormatException e)
        {
            failRequest(IdsResult.IDS_ERROR_WHILE_CONTACTING_SERVICE,
                    "Result error '" + error + "' is not a valid integer", true);
            return true;
        }

        // Example: error=70020 with no description gives 70020: no error description, and
        // failRequest later reads the code back from the text before the colon.
        String errdesc = err + ": "
                + (errorDescription != null ? errorDescription : "no error description");

        // Map the server error to the error reported to the caller
        switch (err)
        {
            case 70012:
            case 70030:
            case 70038:
                Ln.w("EditActivity request_id=%s Request Failed with server error : %d",
                        requestId, err);
                failRequest(IdsResult.IDS_USER_IS_NOT_AUTHENTICATED,
                        errdesc, true);
                return true;

            case 70020:
                Ln.w("EditActivity request_id=%s Request Failed with server error : %d",
                        requestId, err);
                failRequest(IdsResult.IDS_BBID_SERVER_SESSION_TIMEOUT,
                        errdesc, true);
                return true;

            case 70025:
            case 70039:
                Ln.w("EditActivity request_id=%s Request Failed with server error : %d",
                        requestId, err);
                failRequest(IdsResult.IDS_USER_NO_LONGER_VALID,
                        errdesc, true);
                return true;

            case 70028:
                Ln.w("EditActivity request_id=%s Request Failed with server error : %d",
                        requestId, err);
                failRequest(IdsResult.IDS_MAX_SMS_VERIFICATION,
                        errdesc, true);
                return true;

            case 70050:
                Ln.w("EditActivity request_id=%s Request Failed with server error : %d",
                        requestId, err);
                failRequest(IdsResult.IDS_DEFAULT_ERROR,
                        errdesc, true);
                return true;

            // Reported like a back press, through the cancel path of finishSucceeded.
            case 70051:
                Ln.t("EditActivity request_id=%s MANAGEACCOUNT_CANCELLED - calling success",
                        requestId);
                finishSucceeded(-2);
                return true;

            // Logged as an error but finished as a normal success.
            case 70052:
                Ln.w("EditActivity request_id=%s Request Failed with server error : %d",
                        requestId, err);
                Ln.w("EditActivity request_id=%s Nag/Prompt to add phone is turned off", requestId);
                finishSucceeded(0);
                return true;

            case 70053:
                Ln.w("EditActivity request_id=%s Request Failed with server error : %d",
                        requestId, err);
                failRequest(IdsResult.IDS_NAG_ERR,
                        errdesc, true);
                return true;

            // Codes not listed fall back to IDS_DEFAULT_ERROR, keeping the server's text in the
            // message.
            default:
                Ln.w("EditActivity request_id=%s Request Failed with server error : %d",
                        requestId, err);
                failRequest(IdsResult.IDS_DEFAULT_ERROR, errdesc, true);
                return true;
        }
    }


    @Override
    protected final void resumeAfterPing(String url, String postData) {
        if (webView != null) {
            webView.postUrl(url, StringUtils.toBytes(postData));
        }
    }

    @Override
    public void onTrimMemory(int level) {

        super.onTrimMemory(level);

        /*
         * The system is about to kill the process.
         */
        if (level == TRIM_MEMORY_COMPLETE) {
            // TRIM_MEMORY_COMPLETE is the only level acted on.
            Ln.t(" System is running low on memory and process is about to be killed by OS.");

            /*
             * Exit this activity; onDestroy lets the client know we failed,
             * the manner in which the failure is notified depends on how the
             * activity was invoked.
             */
            finish();
        }
    }

    /**
     * This internal class identifies the finish of loading of the edit account
     * page in the web view before it is shown to the user, so that the JS/CSS
     * work is not shown. It also identifies errors reported by the page.
     */

    public class JSInterface {
        /*
         * This is For Identifying the completion of document load and display
         * the page to override issues with CSS loading and JS.
         */
        @JavascriptInterface
        public void pageDone() {

            // JavascriptInterface methods run on a WebView thread, so the view change is posted to
            // the UI thread; it runs only while the page is still hidden.
            if ((webView != null) && (webView.getVisibility() == View.GONE)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A back press may have cleared webView between the check above and this
                        // run.
                        if (webView == null) {
                            return;
                        }
                        // A 500 ms accelerating fade from transparent to opaque.
                        Animation anim = new AlphaAnimation(0.0f, 1.0f);
                        anim.setInterpolator(new AccelerateInterpolator());
                        anim.setDuration(500);
                        webView.setVisibility(View.VISIBLE);
                        webView.startAnimation(anim);

                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                        }
                    }
                });
            }
        }

        @JavascriptInterface
        public void pageDoneErrorCheck(String document) {

            // This is the generalized error checker.
            if (document.contains("error_description=")) {
                Ln.d(document);
                handleErrorResponse(document);
            }
        }
    }

}

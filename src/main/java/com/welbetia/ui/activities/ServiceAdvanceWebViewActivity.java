/*
 * Displays a service web page in the in-app browser, configured by extras that createIntent
 * builds. When tokenRequired is set, each resume requests a web token with this activity as
 * listener, and onCookieReceived stores the returned session cookie. Pages load through
 * showProgress, which first installs the intent cookie and the session cookie in CookieStore.
 * firstPageLoaded records whether that load happened and survives recreation, so onResume and
 * onCookieReceived don't load an open page twice. Navigated URLs pass through handleUrl, which
 * forwards payment matches to walletHandler.
 */
package com.welbetia.ui.activities;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Menu;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.model.DataStore;
import com.welbetia.conversation.format.WebCookieListener;
import com.welbetia.store.CookieStore;
import com.welbetia.util.UiUtils;
import com.welbetia.wallet.WalletAvailability;
import com.welbetia.wallet.WalletLifecycleCallbacks;

import java.io.File;

/**
 * This Activity shows webpages and has various hooks for Service Platform.
 */
public class ServiceAdvanceWebViewActivity extends BrowserActivity implements WebCookieListener, BrowserActivity.UrlHandler {

    /**
     * Supplies the urlPatterns map from wallet type to regex that handleUrl checks.
     */
    WalletAvailability urlPatternMatcher;

    /**
     * Receives token requests with this activity as the WebCookieListener.
     */
    DataStore webTokenManager;

    private String title;
    private String url;
    /**
     * When true, the page is loaded from onCookieReceived rather than from onResume.
     */
    private boolean waitForToken;
    private boolean showErrorDialog;
    private boolean tokenRequired;
    private String cookie;
    /**
     * Cookie pair from the intent, installed together with the session cookie before every load.
     */
    private String cookieUrl;

    /**
     * Set by showProgress, reset by loadParameters when a url arrives, and kept across recreation
     * through the saved state.
     */
    private boolean firstPageLoaded;
    private boolean serviceDeepLink;

    /**
     * Filled by onCookieReceived and null until then; these values are passed to CookieStore as
     * they are.
     */
    private String sessionCookieUrl;
    private String sessionCookie;

    /**
     * Receives payment redirect URLs from handleUrl through onActivityCreated.
     */
    public WalletLifecycleCallbacks walletHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection must happen before onResume and handleUrl use urlPatternMatcher or
        // webTokenManager.
        Alaska.getInstance().getAppComponent().injectServiceAdvanceWebViewActivity(this);

        if (getIntent() != null) {
            loadParameters(getIntent().getExtras());
            configureToolbar();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("FirstPageLoaded", firstPageLoaded);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        firstPageLoaded = savedInstanceState.getBoolean("FirstPageLoaded");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Show a dialog when there is no connection
        if (showErrorDialog) {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

            // With no active network, or one that is not connecting, the error dialog is shown and
            // the return skips the token request and page load.
            if (activeNetwork == null || !activeNetwork.isConnectedOrConnecting()) {
                AppLogger.logError("%sDetected no connection", "Advanced WebView: ");
                getOverflowAnchor();
                return;
            }
        }

        if (webView == null) {
            AppLogger.logError("%sUnexpected webView null.", "Advanced WebView: ");
        } else {
            // The page counts as open only when the WebView reports a current URL and
            // firstPageLoaded is true. For example, a restored true with no URL yet still loads
            // the page.
            boolean isMainTabOpen = false;
            if (webView.getUrl() != null) {
                isMainTabOpen = firstPageLoaded;
            }
            if (tokenRequired) {
                // Requested on every resume when required, and the reply arrives in
                // onCookieReceived.
                webTokenManager.requestWebToken(this);
            }

            // Without waitForToken the page loads here, and with it onCookieReceived does the
            // load.
            if (!waitForToken && isMainTabOpen == false) {
                showProgress();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops the token fetcher's listener reference while this activity is paused.
        Alaska.getMainModel().webTokenFetcher.listenerRef = null;
    }

    @TargetApi(VERSION_CODES.KITKAT)
    @Override
    protected final void updateTitleFromPage() {
        // The intent title and url are shown only when toolbar, WebView and title are all present
        // and the session is neither a deep link nor has back history. Every other case hands
        // titling to the base class, whose NoSuchMethodError is logged rather than thrown.
        if (toolbar == null || webView == null || webView.canGoBack() || serviceDeepLink || title == null) {
            try {
                super.updateTitleFromPage();
            } catch (NoSuchMethodError e) {
                AppLogger.logError(e, "Advanced WebView: ");
            }
        } else {
            toolbar.setTitle(title);
            if (!hideSubtitle) {
                toolbar.setSubtitle(url);
            }
        }
    }

    /**
     * Pages here load through showProgress, which calls webView.loadUrl directly.
     */
    @Override
    protected final void loadUrl(final String url) {
        // Intentionally does nothing
    }

    /**
     * The dialog names the service title and can't be dismissed by an outside touch. Its one
     * button cancels it, starts another activity with a fixed URI, and finishes this one.
     */
    private void getOverflowAnchor() {
        if (showErrorDialog) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.BBMAppTheme_dialog);
            String errorMessage = String.format(getResources().getString(R.string.service_advance_web_details_general_error_dialog_message), title);
            alertDialogBuilder.setMessage(errorMessage);
            alertDialogBuilder
                    .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("bbmi:///"), ServiceAdvanceWebViewActivity.this, OpenInBbmActivity.class));
                            finish();
                            finish();
                        }
                    });
            AlertDialog AlertDialog = alertDialogBuilder.create();
            AlertDialog.setCanceledOnTouchOutside(false);
            AlertDialog.show();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only re-reads the parameters, and onResume then loads the new page because
        // firstPageLoaded was reset.
        if (intent != null) {
            loadParameters(intent.getExtras());
        }
    }

    /**
     * Load the parameters for this Activity's operation, from the provided Bundle.
     */
    private void loadParameters(Bundle extras) {
        if (extras != null) {
            // When the WebView isn't ready, nothing is read and every field keeps its old value.
            if (webView == null) {
                AppLogger.logError("%sUnexpected web view null. Failed to open service", "Advanced WebView: ");
                return;
            }
            title = extras.getString("title");
            url = extras.getString("url");
            waitForToken = extras.getBoolean("waitForToken");
            showErrorDialog = extras.getBoolean("showErrorDialog");
            tokenRequired = extras.getBoolean("tokenRequired");
            serviceDeepLink = extras.getBoolean("serviceDeepLink");
            setHideSubtitle(extras.getBoolean("hideSubtitle"));
            restrictedLink = true;
            cookie = extras.getString("cookie");
            cookieUrl = extras.getString("cookieUrl");

            // A null url leaves the fields above updated but skips the title, cache and client
            // setup, and firstPageLoaded keeps its previous value.
            if (url == null) {
                AppLogger.logError("%sInvalid parameters: url=%s", "Advanced WebView: ", url);
                return;
            }

            // A new url has not been loaded yet.
            firstPageLoaded = false;

            // Set page specific title
            if (title != null) {
                setTitleText(title);
            } else {
                setTitleText(url);
            }

            // Enable the HTML5 AppCache API in this WebView
            try {
                boolean cacheEnabled;
                // The cache counts as enabled when the directory already exists as a directory or
                // can be created. The path is still set when UiUtils.isCacheDirCheckSkipped()
                // returns true, even if it is unavailable.
                File cacheDir = new File(getCacheDir(), "webview_cache");

                if (cacheDir.exists()) {
                    cacheEnabled = cacheDir.isDirectory();
                } else {
                    cacheEnabled = cacheDir.mkdir();
                }

                if (!UiUtils.isCacheDirCheckSkipped() && !cacheEnabled) {
                    AppLogger.logError("Advanced WebView: Could not enable HTML5 Application Cache API because WebView cache dir: '" + cacheDir.getAbsolutePath() + "' isn't available");
                } else {
                    webView.getSettings().setAppCachePath(cacheDir.getAbsolutePath());
                    webView.getSettings().setAppCacheEnabled(true);
                }
            } catch (Exception ex) {
                // Any failure here is only logged, and the client setup below still runs.
                AppLogger.logError(ex, "Advanced WebView: Failed to enable HTML5 Application Cache API");
            }

            // Route loaded URLs through our WebViewClient so this Activity can handle them
            BrowserWebViewClient webViewClient = new BrowserWebViewClient();
            // Each call builds a new client that replaces the previous one, and this activity is
            // its only added handler.
            webViewClient.urlHandlers.add(this);
            webView.setWebViewClient(webViewClient);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Keeps the base class's result while removing the copy-link and open items.
        boolean showMenu = super.onCreateOptionsMenu(menu);
        menu.removeItem(R.id.browser_overflow_copy_link);
        menu.removeItem(R.id.browser_overflow_open);
        return showMenu;
    }

    public static Intent createIntent(Context context, String url, String title, boolean tokenRequired, boolean waitForToken, boolean serviceDeepLink, boolean internalStoreLinking, String cookieUrl, String cookie) {
        // Check parameters
        Intent intent;
        // Returns null when context or url is null. showErrorDialog and hideSubtitle are always
        // true, and NEW_TASK is added so that non-activity contexts can start it.
        if (context != null && url != null) {
            intent = new Intent(context, ServiceAdvanceWebViewActivity.class);
            intent.putExtra("url", url);
            intent.putExtra("title", title);
            intent.putExtra("tokenRequired", tokenRequired);
            intent.putExtra("waitForToken", waitForToken);
            intent.putExtra("showErrorDialog", true);
            intent.putExtra("hideSubtitle", true);
            intent.putExtra("serviceDeepLink", serviceDeepLink);
            intent.putExtra("internalStoreLinking", internalStoreLinking);
            intent.putExtra("keepInternalBrowser", true);
            intent.putExtra("cookieUrl", cookieUrl);
            intent.putExtra("cookie", cookie);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            AppLogger.logDebug("Advanced WebView: " + " advanced webview intent url " + " " + url + " title " + title + " token required " + tokenRequired + " wait for token " + waitForToken + " show dialog true hide subtitle true deep link " + serviceDeepLink + " internal store link " + internalStoreLinking + " action view true cookie url " + cookieUrl);
        } else {
            AppLogger.logError("%sCannot get  due to null context or url", "Advanced WebView: ");
            return null;
        }
        return intent;
    }

    private void showProgress() {
        goBack();
        // Cookies are installed first so the request carries them, and the page is then marked
        // loaded so later resumes and cookie callbacks don't load it again.
        webView.loadUrl(url, getExtraHeaders());
        firstPageLoaded = true;
    }

    private void goBack() {
        // Both pairs are set in one call, and the session pair stays null until onCookieReceived
        // runs.
        CookieStore.setCookies(new Pair<String, String>(cookieUrl, cookie), new Pair<String, String>(sessionCookieUrl, sessionCookie));
    }

    @Override
    public final void onCookieReceived(String errorMessage, String url, String sessionCookie) {
        // An error stops processing only when showErrorDialog is true. Otherwise the session
        // cookie is stored as received.
        if (errorMessage != null && showErrorDialog) {
            // Show error dialog
            getOverflowAnchor();
            return;
        }

        sessionCookieUrl = url;
        this.sessionCookie = sessionCookie;

        boolean isMainTabOpen = false;
        if (webView.getUrl() != null) {
            isMainTabOpen = firstPageLoaded;
        }

        // An open page only gets the new cookies. An unopened page is loaded here only when
        // waitForToken is set, because otherwise onResume loads it.
        if (isMainTabOpen) {
            AppLogger.logDebug("Advanced WebView: " + " page is already open, setting cookies but not refreshing page ");
            goBack();
        } else if (waitForToken) {
            showProgress();
        }
    }

    @Override
    public final boolean handleUrl(String url) {
        // Patterns are tried in the key set's iteration order, and the first one that matches the
        // whole URL wins. A null or empty URL stays UNKNOWN.
        WalletAvailability matcher = urlPatternMatcher;
        // Pick the first wallet type whose URL pattern matches
        WalletAvailability.WalletType entryURLType = WalletAvailability.WalletType.UNKNOWN;
        if (!TextUtils.isEmpty(url)) {
            for (WalletAvailability.WalletType type : matcher.urlPatterns.keySet()) {
                if (url.matches(matcher.urlPatterns.get(type))) {
                    entryURLType = type;
                    break;
                }
            }
        }
        boolean handled = false;
        // Only PAYMENT returns true, after passing the URL with AUTH_CODE_REQUIRED false, and
        // every other type returns false.
        switch (entryURLType) {
            case PAYMENT:
                Bundle bundle = new Bundle();
                bundle.putString("REDIRECT_URL", url);
                bundle.putBoolean("AUTH_CODE_REQUIRED", false);
                walletHandler.onActivityCreated(this, bundle);
                handled = true;
                break;
            default:
                break;
        }
        return handled;
    }
}

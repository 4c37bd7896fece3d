/*
 * Hosts an in-app web browser and decides, through the static openUrl, whether a link opens here
 * or is handed to the OS as an implicit ACTION_VIEW intent. A static BackgroundTask reads the
 * "adUISettings" settings and fills two shared static values: the URL exclusion patterns and the
 * minimum API level for in-app browsing. Both openUrl and the inner BrowserWebViewClient check
 * links against those patterns. On each navigation the client sends excluded links out, resolves
 * intent: links, and turns partner-app share links into a contact-picker flow whose result comes
 * back through onActivityResult. The activity also drives a toolbar that collapses with scrolling,
 * an overflow popup menu, full-screen custom views, location permission prompts and downloads.
 */
package com.welbetia.ui.activities;

import android.Manifest;
import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.bali.ui.main.base.BaseActivity;
import com.welbetia.invite.InviteHelper;
import com.welbetia.store.CookieStore;
import com.welbetia.async.BackgroundTask;
import com.welbetia.async.TaskException;
import com.welbetia.ui.BbmWebView;
import com.welbetia.util.AdSetting;
import com.welbetia.util.PermissionUtils;
import com.welbetia.util.StringUtils;
import com.welbetia.util.TriState;
import com.welbetia.util.UiUtils;
import com.welbetia.util.UrlPatterns;

import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Implements the WebChromeListener callbacks that BbmWebView forwards (showCustomView,
 * hideCustomView, showLocationPrompt, dismissPermissionPrompt), so chrome events from the page end
 * up in this activity's views and dialogs.
 */
public class BrowserActivity extends BaseActivity implements BbmWebView.WebChromeListener {

    // Status of toolbar used to implement collapsing functionality
    private boolean toolbarExpanded = true;

    //Handle display if resources still downloading
    private boolean loading = false;

    // Views
    protected Toolbar toolbar;

    /**
     * Holds the WebView at child index 0, added in onCreate; onPageStarted scrolls it back to the
     * top for every new page.
     */
    private FrameLayout webViewContainer;
    /**
     * Empty and GONE except while showCustomView has put a full-screen view into it;
     * hideCustomView empties and hides it again.
     */
    private FrameLayout fullScreenContainer;
    protected BbmWebView webView;
    private LinearLayout browserLayout;
    private ProgressBar progressBar;
    /**
     * Non-null only while a popup exists; the popup's dismiss listener and overflowClickListener
     * reset it to null, so the next tap on the overflow button builds a fresh popup.
     */
    PopupWindow overflowMenu;

    /**
     * The "default" min-api level at which we start using our own WebView vs the OS native browser for in-app hyperlinks.
     *
     * This value is in place as long as the config map does not specify the corresponding variable.
     */
    private static int minWebViewApi = 19;

    /**
     * Fallback set of links to exclude from in-app treatment if none are set up in the config map.
     */
    private static final String DEFAULT_EXCLUSION_PATTERNS = "["+
            // No http(s) protocol specified - let the OS figure out what to do
            "\"(?!^https?://)(^(?=([a-z][a-z0-9+-.]+://)))\","+ // This will match any url with a scheme other than http:// or https://
            // Google Maps and shop links
            "\"^(https?://)?(www\\.)?(google\\.[a-z]+/maps|goo\\.gl/maps|shop\\.messenger\\.example)($|\\/.*$)\","+
            // Play Store
            "\"^(https?://)?(play\\.google\\.com)($|\\/.*$)\","+
            // Protocols handled by the OS like SMS
            "\"^(sms|mailto|tel):.*$\""+
            "]";

    /**
     * Shared by every instance and by the static openUrl; stays null until the monitor task or the
     * lazy fallback in isExcludedUrl assigns it.
     */
    private static UrlPatterns exclusionPatterns;

    /**
     * Task to update min api level and excluded URL patterns.
     */
    private static BackgroundTask uiSettingsMonitor = new BackgroundTask((byte) 0) {
        // Returns early until the "adUISettings" setting reaches TriState.YES. While it returns
        // early, minWebViewApi keeps its current value (19 at start) and exclusionPatterns may
        // still be null.
        @Override
        public void run() throws TaskException {
            AppLogger.logDebug("BrowserActivity: Run uiSettingsMonitor");
            AdSetting settingObj = Alaska.getDataModel().getSetting("adUISettings");
            if (settingObj.state != TriState.YES) {
                AppLogger.logDebug("BrowserActivity: Waiting for global parameters");
                return;
            }
            // A missing "urlExclusions" key yields "", which gives an empty pattern set and so
            // takes the fallback branch below.
            String urlExclusions = settingObj.getJson().optString("urlExclusions", "");
            AppLogger.logDebug("BrowserActivity: urlExclusions=" + urlExclusions);
            // Read the config map value specified and load it or fallback to the default.
            UrlPatterns urlBlacklist = new UrlPatterns(urlExclusions);
            // An empty result means nothing usable was parsed. The previous non-empty set is kept,
            // and the defaults are loaded only when there is no previous set.
            if (urlBlacklist.patterns.isEmpty()) {
                // Cannot parse new set. Use old set or default set if no old set.
                if (exclusionPatterns == null || exclusionPatterns.patterns.isEmpty()) {
                    exclusionPatterns = new UrlPatterns(DEFAULT_EXCLUSION_PATTERNS);
                }
            } else {
                // New set available. Use it.
                exclusionPatterns = urlBlacklist;
            }

            // Read the config map value specified and load it or fallback to the default.
            String minAPI = settingObj.getJson().optString("webViewMinOS", Integer.toString(19));
            AppLogger.logDebug("BrowserActivity: webViewMinOS=" + minAPI);
            // Examples: "21" sets the level to 21; "abc" is logged and becomes 19; "18" parses but
            // is rejected below and also becomes 19.
            int minAPILevel;
            try {
                minAPILevel = Integer.parseInt(minAPI);
            } catch (NumberFormatException e) {
                // Invalid token, Use fallback value.
                AppLogger.logError("BrowserActivity: Cannot parse webViewMinOS = " + minAPI);
                minAPILevel = 19;
            }
            // 19 is a hard floor, so any lower value resets the level to 19 and does not keep an
            // earlier, higher one.
            if (minAPILevel >= 19) {
                // Use the received value
                minWebViewApi = minAPILevel;
            } else {
                // Ignore bad value
                AppLogger.logError("BrowserActivity: Ignore value for min in-app browser api level " + minAPILevel
                        + ",  api level cannot be lower than 19");
                // Use fallback value so previous good value is not kept accidently.
                minWebViewApi = 19;
            }
            AppLogger.logDebug("BrowserActivity: Min in-app browser api level = " + minWebViewApi);
        }
    };
    static {
        // Starts the monitor once, when the class loads, so the settings can be read before any
        // instance exists; onResume and onPause then start and stop it again with the activity.
        uiSettingsMonitor.start();
    }

    /**
     * Handles a string url with an intent. Lets a service web view handle it first, then the built-in browser activity,
     * and finally tries to let the OS figure it out.
     * @param url     The link to open.
     * @param context The context to open the link in.
     */
    public static void openUrl(final String url, final Context context) {
        // Same as the three-argument form with stayInside false, so the link may open in this
        // activity.
        openUrl(url, false, context);
    }

    /**
     * Steps, in order: an empty url is logged and dropped; CookieStore gets the first chance to
     * handle it; a link on the pin host must carry a valid pin; then either an implicit
     * ACTION_VIEW intent or an explicit intent for this activity is built. Passing stayInside as
     * true sends the link down the implicit-intent path.
     */
    public static void openUrl(final String url, boolean stayInside, final Context context) {
        if (TextUtils.isEmpty(url)) {
            AppLogger.logError("BrowserActivity: ", "Failed to start OpenInBbmActivity because url is empty; context=" + context);
            return;
        }
        // Let a service web view handle the url if it wants to
        if (CookieStore.handlesUrl(url, context, Alaska.getSettings())) {
            AppLogger.logDebug("BrowserActivity: Open in app webview for a service");
            return;
        }
        Uri uri = Uri.parse(url);
        // The host test uses contains, so any host with the pin host inside it counts. The last
        // path segment must pass either isValidPin or isValidPinUrl, otherwise a toast is shown
        // and nothing opens. A valid pin link is still handed to the OS.
        boolean isPinLink = false;
        // If viewing the pin hyperlink, check if the pin is valid.
        if (uri.getHost() != null && uri.getHost().contains("pin.messenger.example")) {
            String pin = uri.getLastPathSegment();
            if (!InviteHelper.isValidPin(pin) && !InviteHelper.isValidPinUrl(pin)) {
                AppLogger.logError("BrowserActivity: Pin is invalid so can not open : " + pin);
                UiUtils.showToast(context, context.getString(R.string.invalid_link));
                return;
            }
            isPinLink = true;
        }

        final Intent intent;
        // This is a user preference that defaults to false; when true, every link goes to the OS.
        boolean opts = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("open_links_externally", false);
        // Example: on a device at API 19 with minWebViewApi raised to 21 by the monitor, this is
        // false and the link leaves the app.
        boolean canOpenInBrowserActivity =
                Build.VERSION.SDK_INT >= minWebViewApi && !opts;

        // Check if it is url to be excluded from browser, and only open in-app once setup is done
        if (!canOpenInBrowserActivity || isExcludedUrl(url) || Alaska.getInstance().isSetupBlocking() || stayInside || isPinLink) {
            // API level or excluded so let the OS try to figure it out
            AppLogger.logInfo("BrowserActivity: canOpenInBrowserActivity is false or urlString is excluded or still setting up; creating implicit intent");
            // The OS picks the handler. This branch is taken when any one of the five conditions
            // above holds, including while setup is still blocking.
            intent = new Intent(Intent.ACTION_VIEW, uri);
        }
        else {
            // If API level is high enough open in-app
            AppLogger.logDebug("BrowserActivity: Open in app webview");
            // Explicit intent; onCreate reads the url back from EXTRA_BROWSER_URL and loads it.
            intent = new Intent(context, BrowserActivity.class);
            intent.putExtra(EXTRA_BROWSER_URL, url);
        }

        // NEW_TASK is added because the context passed in need not be an Activity, and starting an
        // activity from a non-activity context needs this flag.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            // If nothing can handle the intent, the ActivityNotFoundException is only logged and
            // the user sees nothing.
            context.startActivity(intent);

        } catch(ActivityNotFoundException e) {
            AppLogger.logError(e, "Failed to start OpenInBbmActivity; context=" + context + " uri=" + uri + " component=" + (intent.getComponent() != null ? intent.getComponent().getClassName() : ""));
        }
    }

    // Values for bundle extras
    protected static final String EXTRA_BROWSER_URL = "browser_url";

    // Extras
    protected boolean hideSubtitle;
    /**
     * When true, the share action is removed from the toolbar menu, and copy link, open and the
     * collapsed-toolbar share item are hidden in the overflow popup.
     */
    boolean restrictedLink;

    /**
     * Request code for SelectContactActivity, started from the share-link branch of
     * shouldOverrideUrlLoading and matched in onActivityResult.
     */
    private static final int OPEN_SELECT_CONTACT = 103;

    /**
     * Expanding uses the full 200 ms and collapsing uses half of it, 100 ms.
     */
    static final int SLIDE_DURATION_MS = 200;

    /**
     * Order matters: the views are found first, then the toolbar and system UI listener are set
     * up, and showProgress runs before the WebView exists so that loading is already true for the
     * first page. The WebView is configured and given its client before loadUrl is called with the
     * intent's URL.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_browser);

        browserLayout = (LinearLayout) findViewById(R.id.browser_layout);
        toolbar = findViewById(R.id.browser_toolbar);
        webViewContainer = findViewById(R.id.web_view_container);
        fullScreenContainer = findViewById(R.id.fullScreenVideoContainer);

        progressBar = findViewById(R.id.progress_bar);

        // Configure toolbar
        setToolbar(toolbar, "", false, false);
        // A tap anywhere on the toolbar flips it between collapsed and expanded.
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleToolbar();
            }
        });

        // Configure action bar
        getSupportActionBar().setElevation(4f);
        configureToolbar();

        // Hide system and status bar for full screen video
        final View decorView = getWindow().getDecorView();
        // While a custom view is full screen and the system bars come back (the FULLSCREEN flag
        // cleared), hideSystemUiRunnable is posted to hide them again after 5 seconds.
        // cancelHideSystemUi removes that pending post.
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int i) {
                if (inCustomView && (i & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    // hide navigation bar for full screen
                    long SYSTEM_UI_DURATION = 5000; // 5 sec
                    decorView.postDelayed(hideSystemUiRunnable, SYSTEM_UI_DURATION);
                }
            }
        });

        // Makes the bar visible at 0 and sets loading to true, so onLoadResource starts updating
        // progress from the first resource on.
        showProgress();

        webView = new BbmWebView(this);
        webView.setIsTextEditor(false);
        BbmWebView.initSettings(webView);
        webView.setOption(200, true);
        webView.setBbmChromeClient(this);
        webView.setDownloadListener(downloadListener);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(params);
        // deltaX and deltaY come from BbmWebView's scroll listener.
        webView.setOnScrollChangeListener(new BbmWebView.ScrollChangeListener() {
            @Override
            public void onScrollChange(int deltaX, int deltaY) {

                // Traced cases: (0, anything) expands; (-1, 400) collapses only if 400 is greater
                // than the expanded toolbar height in pixels; (5, 0) fails the outer test and
                // changes nothing.
                if (deltaX <= 0 || deltaY != 0) {
                    if (deltaX == 0) {
                        expandToolbar();
                    } else if (deltaY > getResources().getDimension(R.dimen.toolbar_height_expand)) {
                        collapseToolbar();
                    }
                }
            }
        });

        // Index 0 puts the WebView first among the container's children, under any sibling views
        // declared in the layout.
        webViewContainer.addView(webView, 0);

        // Page events, navigation interception and certificate errors are handled by the inner
        // client below.
        BrowserWebViewClient webClientPolicy = new BrowserWebViewClient();
        webView.setWebViewClient(webClientPolicy);

        Intent intent = getIntent();
        // Both extras are read before the first load so that shouldOverrideUrlLoading sees them
        // when links are tapped.
        internalStoreLinking = intent.getBooleanExtra("internalStoreLinking", false);
        keepInternalBrowser = intent.getBooleanExtra("keepInternalBrowser", false);
        // A null extra is logged by loadUrl, and no page loads.
        loadUrl(intent.getStringExtra(EXTRA_BROWSER_URL));

    }

    /**
     * Builds a one-entry header map holding the app's version name. Only loadUrl sends it;
     * navigations the WebView makes on its own after shouldOverrideUrlLoading returns false do not
     * carry these headers.
     */
    protected static HashMap<String, String> getExtraHeaders() {
        String version = Alaska.getInstance().getVersionName();

        HashMap<String, String> extraHeaders = new HashMap<>();
        extraHeaders.put("BBM-Version", version);
        return extraHeaders;
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Keep full screen video mode
        if (inCustomView) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts the settings monitor that onPause stopped, so config changes are picked up
        // while the browser is visible.
        if (uiSettingsMonitor != null) uiSettingsMonitor.start();

        // Restore dialog if showing
        AlertDialog dialog = permissionDialog.get();
        // Shows again a location dialog that onPause dismissed. If the weak reference has been
        // cleared, nothing is shown.
        if (dialog != null && !dialog.isShowing()) dialog.show();

        if (webView != null) {
            webView.onResume();
            // WebView.resumeTimers is process-wide and undoes the pauseTimers call made in
            // onPause.
            webView.resumeTimers();
            ((Alaska) getApplication()).setWebViewTimers(false);
            AppLogger.logDebug("BrowserActivity: onResume: resumed webview and timers");
        }
    }

    @Override
    public void onPause() {
        // Stops the monitor while the activity is not visible; onResume starts it again.
        if (uiSettingsMonitor != null) uiSettingsMonitor.stop();
        // Cancel pending callback to hide system ui
        cancelHideSystemUi();

        // Close dialog on pause but don't clear weakref
        dismissPermissionPrompt();

        if (webView != null) {
            // pauseTimers pauses JavaScript timers for all WebViews in the process, not only this
            // one, which is why onResume must resume them.
            webView.pauseTimers();
            ((Alaska) getApplication()).setWebViewTimers(true);
            webView.onPause();
            AppLogger.logDebug("BrowserActivity: onPause: paused webview and timers");
        }

        // super.onPause is called last, after the WebView and dialogs are paused.
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (uiSettingsMonitor != null) {
            uiSettingsMonitor.stop();
        }

        if (webView != null) {
            // Teardown order: detach layout children, clear history and cache, load about:blank,
            // destroy, then null the field. Later callbacks such as the title callback and
            // overflowClickListener check for null and return.
            if (browserLayout != null) browserLayout.removeAllViews();
            webView.clearHistory();
            webView.clearCache(true);
            webView.loadUrl("about:blank");
            webView.destroy();
            webView = null;
            AppLogger.logDebug("BrowserActivity: Destroyed webview");
        }
        // The popup is dismissed so its window does not outlive the activity.
        if (null != overflowMenu) {
            overflowMenu.dismiss();
        }
        super.onDestroy();
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the WebView's back/forward state into the same bundle the activity saves.
        webView.saveState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onCreate has already called loadUrl, so the restored state replaces that
        // first load.
        webView.restoreState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_browser, menu);
        // Hide menu items when restricted or toolbar collapsed
        if (restrictedLink || !toolbarExpanded) {
            menu.removeItem(R.id.browser_share);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // After onDestroy has nulled the WebView, menu taps are consumed and ignored.
        if (webView == null) {
            AppLogger.logWarning("BrowserActivity: ", "onOptionsItemSelected: null web view");
            return true;
        }

        if (item == null) {
            AppLogger.logWarning("BrowserActivity: ", "onOptionsItemSelected: null menu item");
            return true;
        }

        switch (item.getItemId()) {
            case R.id.browser_share:
                shareLink();
                return true;
            case R.id.browser_overflow_menu_button:
                // If a popup already exists, the tap is consumed without building a second one.
                if (null == overflowMenu) {
                    LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                    View overflowVersion = layoutInflater.inflate(R.layout.browser_overflow_menu, null);
                    // The last argument makes the popup focusable, so it takes key and touch focus
                    // while shown.
                    overflowMenu = new PopupWindow(overflowVersion, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                    overflowMenu.setOutsideTouchable(true);
                    // Outside touches dismiss the popup, and a background drawable is set so that
                    // this works; transparent keeps the layout's own look.
                    overflowMenu.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                    // Restricted links lose copy and open-externally in the popup.
                    if (restrictedLink) {
                        // Hide unused menu items when restricted
                        overflowVersion.findViewById(R.id.browser_overflow_copy_link).setVisibility(View.GONE);
                        overflowVersion.findViewById(R.id.browser_overflow_open).setVisibility(View.GONE);
                    }
                    // Show share (normally hidden) if toolbar is collapsed and not restricted
                    if (!toolbarExpanded && !restrictedLink) {
                        overflowVersion.findViewById(R.id.browser_overflow_share_link).setVisibility(View.VISIBLE);
                    }
                    // Set refresh/stop icon
                    if (loading) {
                        setRefreshIcon(R.drawable.icon_close_grey);
                    } else {
                        setRefreshIcon(R.drawable.ic_refresh);
                    }

                    // Clearing the field on dismiss lets the next overflow tap build a new popup.
                    overflowMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            overflowMenu = null;
                        }
                    });

                    if (null != overflowMenu) {
                        View v = overflowMenu.getContentView();
                        v.findViewById(R.id.browser_overflow_copy_link).setOnClickListener(overflowClickListener);
                        v.findViewById(R.id.browser_overflow_back).setOnClickListener(overflowClickListener);
                        v.findViewById(R.id.browser_overflow_forward).setOnClickListener(overflowClickListener);
                        v.findViewById(R.id.browser_overflow_open).setOnClickListener(overflowClickListener);
                        v.findViewById(R.id.browser_refresh_stop).setOnClickListener(overflowClickListener);
                        v.findViewById(R.id.browser_overflow_share_link).setOnClickListener(overflowClickListener);
                    }

                    if (null != overflowMenu) {
                        ImageButton back = ((ImageButton) overflowMenu.getContentView().findViewById(R.id.browser_overflow_back));
                        ImageButton forward = ((ImageButton) overflowMenu.getContentView().findViewById(R.id.browser_overflow_forward));
                        // Back and forward are enabled or disabled once, when the popup opens, and
                        // are not updated while it is shown.
                        if (!webView.canGoBack()) {
                            back.setEnabled(false);
                        }

                        if (!webView.canGoForward()) {
                            forward.setEnabled(false);
                        }
                    }

                    overflowMenu.setAnimationStyle(android.R.style.Animation_Dialog);
                    // Gravity overrides for API 19 or less
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                        overflowMenu.showAsDropDown(getOverflowAnchor(), 0, 0);
                    } else {
                        overflowMenu.showAtLocation(getOverflowAnchor(), Gravity.TOP | Gravity.END, 0, 0);
                    }
                }

                return true;
        }

        // Item ids not handled above, such as the navigation icon, go to the base class.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Only affects the share entry while the popup is on screen; a popup built later sets it from
     * toolbarExpanded.
     */
    private void setShareVisibility(int visible) {
        if (overflowMenu != null && overflowMenu.isShowing()) {
            overflowMenu.getContentView().findViewById(R.id.browser_overflow_share_link).setVisibility(visible);
        }
    }

    /**
     * Does nothing when no popup exists; onOptionsItemSelected sets the icon when it builds one.
     */
    private void setRefreshIcon(int resource) {
        if (overflowMenu != null) {
            ImageButton refresh = ((ImageButton) overflowMenu.getContentView().findViewById(R.id.browser_refresh_stop));
            refresh.setImageResource(resource);
        }
    }

    /**
     * Uses the overflow button view as the anchor when the toolbar has children, and the toolbar
     * itself when it has none.
     */
    private View getOverflowAnchor() {
        View anchor = toolbar; // if this browser uses a trimmed toolbar
        if (toolbar.getChildCount() > 0) {
            anchor = toolbar.findViewById(R.id.browser_overflow_menu_button);
        }
        return anchor;
    }

    protected final void configureToolbar() {
        // The navigation slot shows a close icon with a matching content description.
        toolbar.setNavigationIcon(R.drawable.icon_close_grey);
        toolbar.setNavigationContentDescription(R.string.close);
    }

    @Override
    public void onActivityResult(int req, int result, Intent data){
        super.onActivityResult(req, result, data);
        AppLogger.logDebug("BrowserActivity: onActivityResult: req=" + req + " result=" + result);
        if(result == RESULT_CANCELED){
            return;
        }
        if (req == OPEN_SELECT_CONTACT && result == RESULT_OK) {
            ArrayList<String> selectedContactsUriStrings = data.getStringArrayListExtra("com.welbetia.selectedcontactsuris");
            ArrayList<String> selectedContactsPins = data.getStringArrayListExtra("com.welbetia.selectedcontactspins");
            int cuSiz = selectedContactsUriStrings == null ? 0 : selectedContactsUriStrings.size();
            // total is the number of selected URIs plus pins. Example: no URIs and 2 pins gives
            // total 2, so the message is forwarded with userPin set to the first pin.
            int total = (selectedContactsPins == null ? 0 : selectedContactsPins.size()) + cuSiz;

            Bundle bnd = data.getBundleExtra("com.welbetia.selectcontact.bundle.passthrough");
            // A missing or empty passthrough bundle, or zero selections, is only logged.
            if (bnd != null && !bnd.isEmpty() && total > 0) {
                String appMessage = bnd.getString("message");
                String userCustomMessage = bnd.getString("userCustomMessage");
                String appId = bnd.getString("appId");
                Bundle args = new Bundle();
                if (!TextUtils.isEmpty(appMessage)) {
                    args.putString("message", appMessage);
                }
                if (!TextUtils.isEmpty(userCustomMessage)) {
                    args.putString("userCustomMessage", userCustomMessage);
                }
                if (!TextUtils.isEmpty(appId)) {
                    args.putString("appId", appId);
                }
                // Only the first selected contact is passed on
                if (selectedContactsUriStrings != null && !selectedContactsUriStrings.isEmpty()) {
                    // A selected URI is preferred over a pin when both lists have entries.
                    args.putString("userUri", selectedContactsUriStrings.get(0));
                } else if (selectedContactsPins != null && !selectedContactsPins.isEmpty()) {
                    args.putString("userPin", selectedContactsPins.get(0));
                }
                MainActivity.handleTpaMessage(this, args);
            } else {
                AppLogger.logError("BrowserActivity: Unexpected bnd = " + bnd + " tot = " + total);
            }

        } else {
            AppLogger.logError("BrowserActivity: Unexpected requestCode or resultCode");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first leaves immersive mode while a custom view shows (the custom view itself
        // stays), then walks page history, and only then falls through to super, which closes the
        // activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (inCustomView) {
                // Show system ui immediately when in customview
                showSystemUi();
                return true;
            } else if (webView != null && webView.canGoBack()) {
                // If navigation is active, go back
                goBack();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * WebChromeListener implementation
     */

    // Whether a full screen custom view (e.g. video) is showing
    boolean inCustomView;
    /**
     * Held so hideCustomView can tell the WebView the custom view is gone.
     */
    private WebChromeClient.CustomViewCallback customViewCallback;

    @Override
    public final void showCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        inCustomView = true;
        customViewCallback = callback;

        // Hide system ui for full screen
        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);

        fullScreenContainer.removeAllViews();
        fullScreenContainer.setVisibility(View.VISIBLE);
        fullScreenContainer.addView(view);
    }

    @Override
    public final void hideCustomView() {
        // Resets state before notifying the WebView, then cancels any pending re-hide so the
        // system bars that showSystemUi restores are not hidden 5 seconds later.
        inCustomView = false;
        fullScreenContainer.setVisibility(View.GONE);
        fullScreenContainer.removeAllViews();

        if (customViewCallback != null) customViewCallback.onCustomViewHidden();
        // show system ui
        cancelHideSystemUi();
        showSystemUi();
    }


    // Remember origin until callback
    private String geolocationOrigin;
    // Dialog callback for location permission
    private GeolocationPermissions.Callback geolocationCallback;

    // Request location for webview
    @Override
    public final void showLocationPrompt(String origin, GeolocationPermissions.Callback callback){
        // Origin and callback are kept in fields because showLocationDialog may run later from
        // onRequestPermissionsResult. A new prompt before the first resolves overwrites both
        // fields. Request code 21 is matched in onRequestPermissionsResult.
        geolocationOrigin = origin;
        geolocationCallback = callback;

        // 21 is the request code for the location permission
        if (PermissionUtils.checkOrRequestPermission(this, Manifest.permission.ACCESS_FINE_LOCATION,
                21, R.string.rationale_access_location)) {
            // Permission already granted
            showLocationDialog(PackageManager.PERMISSION_GRANTED);
        } else {
            // In process of prompting for location permissions
            AppLogger.logDebug("BBMWebView: Location permission not previously granted: Display location permission prompt");
        }
    }

    // Weak reference to prompt dialog so the activity does not keep it alive
    private WeakReference<AlertDialog> permissionDialog = new WeakReference<>(null);

    // Close permission prompt dialog if active
    @Override
    public final void dismissPermissionPrompt() {
        // Dismisses the dialog but keeps the weak reference, so onResume can show the same dialog
        // again.
        AlertDialog dialog = permissionDialog.get();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            AppLogger.logDebug("BBMWebView: Dialog prompt hidden on request");
        }
    }

    /**
     * Hides the system ui for full screen video.
     */
    final Runnable hideSystemUiRunnable = new Runnable() {
        // Applies the same immersive flags as showCustomView, but on the decor view; it is posted
        // with a delay by the system UI listener set up in onCreate.
        @Override
        public void run() {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        }
    };

    // Set flag to hide subtitle
    public final void setHideSubtitle(boolean value) {
        // Read by updateTitleFromPage, which then skips setting the URL as subtitle.
        hideSubtitle = value;
    }

    /**
     * Switches on toolbarExpanded, which both expand and collapse set before their animation
     * finishes.
     */
    public final void toggleToolbar() {
        if (toolbarExpanded) {
            collapseToolbar();
        } else {
            expandToolbar();
        }
    }

    /**
     * The URL is shown as the title until updateTitleFromPage replaces it with the page's
     * document.title.
     */
    protected void loadUrl(String url){
        if (webView == null) {
            AppLogger.logError("%sWebView should not be null. Failed to load page with url%s", "BrowserActivity: ", url);
            return;
        }
        if (url == null) {
            AppLogger.logError("%sThe url should not be null. Failed to load page with", "BrowserActivity: ");
            return;
        }
        toolbar.setTitle(url);
        // Sends the version header map from getExtraHeaders with this request.
        webView.loadUrl(url, getExtraHeaders());
    }

    // Get title
    protected void updateTitleFromPage(){
        // evaluateJavascript returns a JSON-encoded string. Example: a title of My Page arrives as
        // "My Page" with quotes, and the quotes are stripped. An empty title arrives as a pair of
        // quotes (length 2) and is ignored.
        if (webView != null) {
            webView.evaluateJavascript("document.title",
                    new ValueCallback<String>() {

                        @Override
                        public void onReceiveValue(String s) {
                            // The result is delivered asynchronously, so the activity may already
                            // be destroyed when it comes back.
                            if (webView == null) {
                                return;
                            } else if (TextUtils.isEmpty(s) || s.length() <= 2) {
                                // no title or only an empty quoted string
                                return;
                            }
                            if (s.startsWith("\"") && s.endsWith("\"")) {
                                s = s.subSequence(1, s.length() - 1).toString();
                            }
                            // The title is only set when it differs from the current one, and the
                            // subtitle is refreshed at the same time with the WebView's current
                            // URL.
                            if (toolbar == null || !s.equals(toolbar.getTitle())) {
                                toolbar.setTitle(s);
                                if (!hideSubtitle) {
                                    toolbar.setSubtitle(webView.getUrl());
                                }
                            }
                        }
                    });
        }

    }

    /**
     * Resets the bar to 0 at full opacity. The loading flag set here gates onLoadResource and
     * picks the stop or refresh icon in the overflow menu.
     */
    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setAlpha(1.0f);
        progressBar.setProgress(0);
        loading = true;
    }

    /**
     * Checks whether the urlString is excluded and should be opened by OS
     * @param theUrl the url to check
     * @return true if excluded and we should let the OS try to figure it out, false if the URL should be loaded in a WebView.
     */
    private static boolean isExcludedUrl(final String theUrl) {

        // Before the monitor has run, the default patterns are loaded here and kept in the shared
        // field.
        if (exclusionPatterns == null) {
            // Fallback if monitor has not completed.
            exclusionPatterns = new UrlPatterns(DEFAULT_EXCLUSION_PATTERNS);
        }

        // Check if the URL is excluded in any of the exclude patterns.
        for(Pattern p : exclusionPatterns.patterns) {
            if (p.matcher(theUrl).find()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Handler that gets the chance to take over a requested url before the default handling.
     */
    public interface UrlHandler {
        /**
         * Returns true if the url was handled.
         * @param url The requested url.
         */
        boolean handleUrl(String url);
    }

    /**
     * Inner class, so it reads and writes the activity's loading, progressBar, overflowMenu,
     * toolbar and link-handling flags directly.
     */
    protected final class BrowserWebViewClient extends WebViewClient {

        /**
         * Main-looper handler used for the delayed progress hide and the delayed finish.
         */
        private Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favico) {
            // Each new page starts with the toolbar expanded and the container scrolled to the
            // top.
            expandToolbar();
            webViewContainer.scrollTo(0,0);
            super.onPageStarted(view, url, favico);
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            updateTitleFromPage();
            // The bar is set to 100 at once and hidden 200 ms later, so the full bar is visible
            // briefly before it goes away.
            progressBar.setProgress(100);
            loading = false;
            if (null != overflowMenu && overflowMenu.isShowing()) {
                setRefreshIcon(R.drawable.ic_refresh);
            }
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                }
            }, 200);
        }

        /**
         * Handlers are asked in list order before any built-in rule, and the first one to return
         * true claims the URL.
         */
        List<UrlHandler> urlHandlers = new ArrayList<UrlHandler>();

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, final String url) {
            super.shouldOverrideUrlLoading(view, url);
            if (TextUtils.isEmpty(url)) {
                AppLogger.logDebug("BrowserActivity: Url is empty");
                return true;
            }

            AppLogger.logDebug("BrowserActivity: Requested URL is:" + url);

            // A link tapped after a page has finished restarts the progress bar.
            if (!loading) {
                // Show loading when main url re-call
                showProgress();
            }

            for(UrlHandler h : urlHandlers){
                if(h.handleUrl(url)){
                    return true;
                }
            }
            // Check if it is url to let the OS try to figure it out.
            if (!isExcludedUrl(url)) {
                return false;
            }

            AppLogger.logDebug("BrowserActivity: Link is on excluded list, so let OS open it " + url);

            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            if(scheme.equalsIgnoreCase("intent")) {
                try {
                    Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    if (intent != null) {
                        // Links from web pages may only reach activities that accept browsable intents
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);
                        PackageManager pm = getApplicationContext().getPackageManager();
                        // MATCH_DEFAULT_ONLY only counts activities that also accept
                        // CATEGORY_DEFAULT, which is the same set startActivity would use for an
                        // implicit intent.
                        boolean resolves = pm.resolveActivity(intent,PackageManager.MATCH_DEFAULT_ONLY) != null;
                        if (resolves) {
                            startActivity(intent);
                            return true;
                        }
                        // When no app resolves, the browser_fallback_url extra is tried. An
                        // excluded fallback goes to the OS as a new task; any other fallback loads
                        // in this WebView.
                        if (intent.getExtras() != null && intent.hasExtra("browser_fallback_url")) {
                            String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                            if (!TextUtils.isEmpty(fallbackUrl)) {
                                // fallback to the fallback URL
                                AppLogger.logDebug("BrowserActivity: using fallback url=" + fallbackUrl);
                                // Open in external browser again...
                                if (isExcludedUrl(fallbackUrl)) {
                                    Uri guri = Uri.parse(fallbackUrl);
                                    Intent gintent = new Intent(Intent.ACTION_VIEW, guri);
                                    gintent.putExtra("internalStoreLinking", internalStoreLinking);
                                    gintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(gintent);
                                } else {
                                    view.loadUrl(fallbackUrl);
                                }
                                return true;
                            }
                        }
                        // As the last resort, an http or https data URI in the intent loads in
                        // place; other schemes are not loaded.
                        Uri data = intent.getData();
                        if (data != null) {
                            String dataScheme = data.getScheme();
                            // only load known schemes
                            if(!TextUtils.isEmpty(dataScheme) && ("http".equalsIgnoreCase(dataScheme) || "https".equalsIgnoreCase(dataScheme))){
                                AppLogger.logDebug("BrowserActivity:  attempting to open url=" + data.toString());
                                view.loadUrl(data.toString());
                                return true;
                            }
                        }
                    }
                } catch(URISyntaxException e) {
                    AppLogger.logError("BrowserActivity:  URISyntaxException; url=" + url);
                }
                // An unresolved intent: link continues to the checks below and ends in the generic
                // ACTION_VIEW launch.
                AppLogger.logDebug("BrowserActivity:  unable to handle intent://");
                //continue on to default browser of app
            }
            // The host is put in front of the path segments. Example: a link with host myapp and
            // path /share gives ["myapp", "share"], so shareLink becomes true. Any other second
            // segment falls through to the OS launch.
            if("BBM".equalsIgnoreCase(scheme) || "BBMI".equalsIgnoreCase(scheme)) {
                boolean shareLink = false;
                List<String> paths = new ArrayList<String>(uri.getPathSegments());
                String host = uri.getHost();
                if(!TextUtils.isEmpty(host)) {
                    paths.add(0, host);
                }
                //  bbm://<appid>/share -- partner app request, handled here
                if(paths.size() >= 2){
                    if("share".equals(paths.get(1))){
                        shareLink = true;
                    }
                }
                if(shareLink){
                    AppLogger.logDebug("BrowserActivity: Link is a partner app share invoke. Do not let OS open it and do special treatment");
                    if (paths.size() == 0) {
                        AppLogger.logError("BrowserActivity: Unexpected blank bbm or bbmi link");
                        return true;
                    }

                    // Only the two message parameters pass through StringUtils.prepareLegacyText;
                    // appId is used as given.
                    String appId = uri.getQueryParameter("appId");
                    String rawAppMessage = uri.getQueryParameter("message");
                    String rawUserCustomMessage = uri.getQueryParameter("userCustomMessage");
                    String appMessage = StringUtils.prepareLegacyText(rawAppMessage);
                    String userCustomMessage = StringUtils.prepareLegacyText(rawUserCustomMessage);

                    // A message is required; without one the share link is logged and still
                    // consumed.
                    if (!TextUtils.isEmpty(appMessage)) {
                        // Start platform select contact flow
                        Bundle bnd = new Bundle();
                        bnd.putString("message", appMessage);
                        if (!TextUtils.isEmpty(appId)) {
                            bnd.putString("appId", appId);
                        }
                        if (!TextUtils.isEmpty(userCustomMessage)) {
                            bnd.putString("userCustomMessage", userCustomMessage);
                        }

                        Intent intent = new Intent(BrowserActivity.this, SelectContactActivity.class);
                        // Only one contact may be selected
                        intent.putExtra("com.welbetia.onlyone", true);
                        intent.putExtra("com.welbetia.selectcontact.bundle.passthrough", bnd);
                        // CLEAR_TOP with SINGLE_TOP reuses a SelectContactActivity already on top
                        // of the back stack instead of stacking another.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        // The result comes back to onActivityResult under OPEN_SELECT_CONTACT.
                        BrowserActivity.this.startActivityForResult(intent, OPEN_SELECT_CONTACT);
                    } else {
                        AppLogger.logError("BrowserActivity: Unexpected empty appMessage");
                    }
                    return true;
                }
            }

            //otherwise open it in the default browser.
            Intent launchIntent = new Intent(Intent.ACTION_VIEW, uri);
            // NEW_TASK starts the external handler in its own task, and internalStoreLinking is
            // passed along with the URL.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            launchIntent.putExtra("internalStoreLinking", internalStoreLinking);
            startActivity(launchIntent);
            // Go back to in-app WebView instead of finishing if requested.
            if (keepInternalBrowser) {
                // With keepInternalBrowser set, this activity stays open after handing the link to
                // another app.
                return true;
            }
            // Otherwise the activity finishes 3000 ms after the external launch.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 3000);
            return true;
        }

        /**
         * For progress bar and title updates while loading.
         */
        @Override
        public final void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
            if (loading) {
                if (webView != null) progressBar.setProgress(webView.getProgress());
                updateTitleFromPage();
            }
        }

        /*
        * Shows the certificate error to the user and cancels the load when they go back.
        */
        @Override
        public final void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            String message;

            switch (error.getPrimaryError()) {
                case SslError.SSL_NOTYETVALID:
                    message = getResources().getString(R.string.ssl_error_not_yet_valid);
                    AppLogger.logError("WebView Ssl Certificate Error: SSL_NOTYETVALID");
                    break;
                case SslError.SSL_EXPIRED:
                    message = getResources().getString(R.string.ssl_error_expired);
                    AppLogger.logError("WebView Ssl Certificate Error: SSL_EXPIRED");
                    break;
                case SslError.SSL_IDMISMATCH:
                    message = getResources().getString(R.string.ssl_error_id_mismatch);
                    AppLogger.logError("WebView Ssl Certificate Error: SSL_IDMISMATCH");
                    break;
                case SslError.SSL_UNTRUSTED:
                    message = getResources().getString(R.string.ssl_error_untrusted);
                    AppLogger.logError("WebView Ssl Certificate Error: SSL_UNTRUSTED");
                    break;
                case SslError.SSL_DATE_INVALID:
                    message = getResources().getString(R.string.ssl_error_date_invalid);
                    AppLogger.logError("WebView Ssl Certificate Error: SSL_DATE_INVALID");
                    break;
                case SslError.SSL_INVALID:
                    message = getResources().getString(R.string.ssl_error_invalid);
                    AppLogger.logError("WebView Ssl Certificate Error: SSL_INVALID");
                    break;
                default:
                    message = getResources().getString(R.string.ssl_error_invalid);
                    AppLogger.logError("WebView Ssl Certificate Error: Other");
                    break;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(BrowserActivity.this);
            builder.setTitle(getResources().getString(R.string.ssl_error_title));
            builder.setMessage(message);
            builder.setPositiveButton(getResources().getString(R.string.go_back), new
                    DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // cancel() stops the load, and then the whole browser activity closes.
                            handler.cancel();
                            finish();
                        }
                    });

            final AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    // Share the current url
    private void shareLink() {
        // Sends the WebView's current URL as plain text through a system chooser.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, webView.getUrl());
        startActivity(Intent.createChooser(shareIntent, getString(R.string.menu_share)));
    }
    
    /**
     * True when the WebView has no URL yet, or an empty one.
     */
    private boolean isUrlEmpty() {
        return TextUtils.isEmpty(webView.getUrl());
    }
    
    /**
     * Stops the current load first so its progress is not mixed with the history step, then
     * restarts the bar and goes back.
     */
    private void goBack(){
        webView.stopLoading();
        showProgress();
        webView.goBack();
    }

    private void showSystemUi() {
        // 0 clears every system UI flag, so the status and navigation bars come back.
        getWindow().getDecorView().setSystemUiVisibility(0);
    }

    private void cancelHideSystemUi() {
        // Removes only a pending hideSystemUiRunnable post from the decor view.
        getWindow().getDecorView().removeCallbacks(hideSystemUiRunnable);
    }

    /**
     * Read from the launch intent and forwarded on each ACTION_VIEW intent the client starts.
     */
    private boolean internalStoreLinking;

    /**
     * Keep this activity open after handing a link over to another app.
     */
    private boolean keepInternalBrowser;

    /**
     * Empty arrays mean the request was interrupted, so nothing is done. Only request code 21 is
     * handled here; other codes just reach super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (permissions.length == 0 && grantResults.length == 0) {
            AppLogger.logWarning("empty permissions and/or grantResults");
            return;
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 21: // location permission request
                AppLogger.logDebug("BrowserActivity: Callback from BbmWebView location permission request");
                // A single permission was requested, so grantResults[0] holds its GRANTED or
                // DENIED result.
                showLocationDialog(grantResults[0]);
        }
    }

    /**
     * Show value prop for location permission: If no geolocationOrigin is saved into preferences then show the dialog
     * and save a reference.
     * @param permissionResult PackageManager.PERMISSION_GRANTED or PackageManager.PERMISSION_DENIED
     */
    private void showLocationDialog(int permissionResult) {
        // A private preference file keyed by origin; an entry exists only for origins the user has
        // allowed through the dialog.
        final SharedPreferences geocache = getSharedPreferences("website_location_cache", MODE_PRIVATE);
        // Three cases: a dialog already showing blocks a second one; an origin not in the cache
        // gets a prompt whose content depends on permissionResult; a cached origin is granted at
        // once without a dialog.
        AlertDialog dialog = permissionDialog.get();

        // Avoid simultaneous dialogs
        if (dialog != null && dialog.isShowing()) {
            AppLogger.logDebug("BrowserActivity.displayWebsitePermissionDialog: webview geolocation dialog already showing");
        }
        // Show prompt when the origin has not been allowed before
        else if (!geocache.contains(geolocationOrigin)) {
            // Show prompt
            dialog = new AlertDialog.Builder(this, R.style.BBMAppTheme_dialog).create();
            // The dialog can't be cancelled by back or outside touches, so it is closed only
            // through its buttons.
            dialog.setCancelable(false);
            if (permissionResult == PackageManager.PERMISSION_GRANTED) {
                dialog.setMessage(getString(R.string.webview_location_message, geolocationOrigin));
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.services_login_allow),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Allow stores the origin in the cache before granting. The retain
                                // argument is false, so the WebView does not remember the grant,
                                // and this cache is what skips the prompt next time.
                                geocache.edit().putBoolean(geolocationOrigin, true).apply();
                                geolocationCallback.invoke(geolocationOrigin, true, false);
                                dialog.dismiss();
                                // Prompt no longer relevant
                                permissionDialog.clear();
                            }
                        });

                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.services_login_deny),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Deny is not cached, so the same origin is prompted again on its
                                // next request.
                                geolocationCallback.invoke(geolocationOrigin, false, false);
                                dialog.dismiss();
                                // Prompt no longer relevant
                                permissionDialog.clear();
                            }
                        });
            } else if (permissionResult == PackageManager.PERMISSION_DENIED) {
                dialog.setMessage(getString(R.string.location_service_dialog_info));
                // With OS permission denied, the dialog only informs the user; its button closes
                // it and clears the reference.
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.do_not_ask_now_button),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Prompt no longer relevant
                                permissionDialog.clear();
                            }
                        });
            }
            dialog.show();
            // Keep a weak reference so the dialog can be restored on resume
            permissionDialog = new WeakReference<>(dialog);
        }
        // Origin allowed before: grant without prompting
        else if (geocache.contains(geolocationOrigin)) {
            AppLogger.logDebug("BBMWebView: Cache exists for website: No prompt shown");
            // Granted from the cache, again without asking the WebView to retain the decision.
            geolocationCallback.invoke(geolocationOrigin, true, false);
        }
    }

    // Update toolbar title
    protected final void setTitleText(String title){
        // Null or empty titles become "", so the toolbar shows no title.
        if (TextUtils.isEmpty(title)) title = "";
        toolbar.setTitle(title);
    }

    /**
     * Sets the flag first, so a repeated call does nothing. If another slide is still running, no
     * new animator starts and the height is left to the running one; the share views are shown
     * either way.
     */
    final void expandToolbar(){
        if(!toolbarExpanded) {
            final View shareView = toolbar.findViewById(R.id.browser_share);
            final int expandedSize = (int) getResources().getDimension(R.dimen.toolbar_height_expand);
            toolbarExpanded = true;
            final Toolbar browserToolbar = toolbar;
            if(!toolbarAnimating) {
                // Animates the layout height from the toolbar's current height to the expanded
                // dimension, for example from 40 px up to 56 px over 200 ms.
                ValueAnimator va = ValueAnimator.ofInt(browserToolbar.getHeight(), expandedSize);
                va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int animProgress = (Integer) animation.getAnimatedValue();
                        // Each frame writes the height into the layout params and requests layout,
                        // since changing the params alone does not trigger a re-measure.
                        browserToolbar.getLayoutParams().height = animProgress;
                        browserToolbar.requestLayout();
                    }
                });
                va.addListener(toolbarAnimatorListener);
                va.setInterpolator(new DecelerateInterpolator());
                va.setDuration(SLIDE_DURATION_MS);
                va.start();
            }
            if(null != shareView){
                shareView.setVisibility(View.VISIBLE);
            }
            setShareVisibility(View.VISIBLE);
        }
        //else, nothing to do, already expanded
    }
    /**
     * Mirrors expandToolbar but targets the collapsed dimension, hides the share views, and runs
     * in 100 ms.
     */
    final void collapseToolbar(){
        if(toolbarExpanded) {
            final View shareView = toolbar.findViewById(R.id.browser_share);
            final int collapsedSize = (int) getResources().getDimension(R.dimen.toolbar_height_collapse);
            toolbarExpanded = false;
            final Toolbar browserToolbar = toolbar;
            if(!toolbarAnimating) {
                ValueAnimator va = ValueAnimator.ofInt(browserToolbar.getHeight(), collapsedSize);
                va.setInterpolator(new DecelerateInterpolator());
                va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int animProgress = (Integer) animation.getAnimatedValue();
                        browserToolbar.getLayoutParams().height = animProgress;
                        browserToolbar.requestLayout();
                    }
                });
                va.addListener(toolbarAnimatorListener);
                va.setInterpolator(new DecelerateInterpolator());
                va.setDuration(SLIDE_DURATION_MS / 2);
                va.start();
            }
            if (null != shareView) {
                shareView.setVisibility(View.GONE);
            }
            setShareVisibility(View.GONE);
        }
    }

    // Track whether the toolbar slide animation is running
    private boolean toolbarAnimating = false;
    /**
     * Shared by both animators; toolbarAnimating is true from start until end or cancel, which is
     * how expandToolbar and collapseToolbar know a slide is running.
     */
    Animator.AnimatorListener toolbarAnimatorListener = new Animator.AnimatorListener(){
        @Override
        public void onAnimationStart(Animator animation) {
            toolbarAnimating = true;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            toolbarAnimating = false;
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            toolbarAnimating = false;
        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    };

    private DownloadListener downloadListener = new DownloadListener() {
        public void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimeType, long contentLength) {
            if (TextUtils.isEmpty(url)) {
                AppLogger.logError("BrowserActivity:  onDownloadStart: url is empty");
                return;
            }
            // 14 is the request code for the storage permission
            if (!PermissionUtils.checkOrRequestPermission(BrowserActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    14, R.string.rationale_write_external_storage)) {
                // permission not yet granted
                return;
            }

            AppLogger.logDebug("BrowserActivity:  onDownloadStart; url=" + url);

            Uri uri = Uri.parse(url);
            String path = uri.getLastPathSegment();
            if (TextUtils.isEmpty(path)) {
                AppLogger.logError("BrowserActivity:  onDownloadStart: path is empty");
                return;
            }

            final DownloadManager.Request req = new DownloadManager.Request(uri);
            // The notification is shown while the download runs and stays after it completes.
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, path);

            DownloadManager dm = (DownloadManager) BrowserActivity.this.getSystemService(DOWNLOAD_SERVICE);
            if (dm == null) {
                AppLogger.logError("BrowserActivity:  onDownloadStart: downloadManager is null");
                return;
            }

            dm.enqueue(req);
        }
    };

    // User pressed any of the overflow menu buttons
    private View.OnClickListener overflowClickListener = new View.OnClickListener() {
        // Each button acts on the current WebView and then closes the popup. Refresh/stop depends
        // on loading: while loading it stops and hides the bar; otherwise it stops, resets
        // progress and reloads.
        @Override
        public void onClick(View view) {
            if (webView == null) {
                AppLogger.logWarning("BrowserActivity: ", "onOptionsItemSelected: null web view");
                return;
            }

            switch (view.getId()) {
                case R.id.browser_overflow_back:// GO_BACK:
                    goBack();
                    break;
                case R.id.browser_refresh_stop: // REFRESH / STOP LOADING:
                    if (loading) {
                        // cancel active loading
                        webView.stopLoading();
                        loading = false;
                        progressBar.setVisibility(View.GONE);
                    } else {
                        webView.stopLoading();
                        showProgress();
                        webView.reload();
                    }
                    break;
                case R.id.browser_overflow_forward:
                    // Stops the current load and restarts progress before going forward, the same
                    // pattern as goBack.
                    webView.stopLoading();
                    showProgress();
                    webView.goForward();
                    break;
                case R.id.browser_overflow_share_link:
                    shareLink();
                    break;
                case R.id.browser_overflow_copy_link:
                    if (!isUrlEmpty()) {
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        String link = webView.getUrl();
                        // The clip label is the page title and the clip text is the current URL.
                        clipboard.setPrimaryClip(ClipData.newPlainText(webView.getTitle(), link));
                        Toast.makeText(BrowserActivity.this, getString(R.string.copied_group_passphrase_toast), Toast.LENGTH_SHORT).show();
                        AppLogger.logDebug("BrowserActivity: ", "Copying: %s", link);
                    }
                    break;
                case R.id.browser_overflow_open:
                    if (!isUrlEmpty()) {
                        String urlString = webView.getUrl();
                        AppLogger.logDebug("BrowserActivity: ", "Opening: %s", urlString);
                        // Opens the current URL with a plain ACTION_VIEW intent from this
                        // activity, without going through openUrl's exclusion and pin checks.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
                        startActivity(intent);
                    }
                    break;
            }

            // Every click closes the popup and clears the field, even when the action did nothing,
            // such as copy with no URL.
            if (null != overflowMenu) {
                overflowMenu.dismiss();
                overflowMenu = null;
            }

        }
    };
}

/*
 * Shows a carrier billing payment page in a web view and turns the page's final redirect into an
 * activity result. onCreate builds the web view and requests the billing base URL plus the content
 * ID from the intent; a chrome client resizes the window whenever a page finishes loading, and a
 * view client watches redirects. A redirect to the vendor host goes to handleBangoResult, which
 * parses its query parameters into a BangoResult, shows a toast or dialog, tracks the payment and
 * sets resultReceived. The activity then finishes with code 1000, 1001 or 1002 through
 * sendBangoResult, finishWithResult or onBackPressed.
 */
package com.welbetia.ui.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.store.billing.bango.BangoResult;
import com.welbetia.store.billing.bango.BangoUrls;
import com.welbetia.tracking.payment.PaymentState;
import com.welbetia.ui.BbmWebView;
import com.welbetia.ui.dialogs.InfoDialog;
import com.welbetia.util.UiUtils;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class CarrierBillingActivity extends FragmentActivity {

    BbmWebView webView;
    BangoResult bangoResult;
    private InfoDialog dialog;
    private LinearLayout mainLayout;
    /**
     * Static flag, false until handleBangoResult runs; the progress callback reads it to choose
     * between the full-height page layout and the collapsed one.
     */
    static boolean resultReceived;
    private String contentId;
    /**
     * Static so the static setProgressVisible can reach it; while it is null, setProgressVisible
     * does nothing.
     */
    private static ProgressBar progressBar;
    /**
     * Set once the billing page navigates to its confirmation path; while it is true,
     * onBackPressed ignores the back key.
     */
    private static boolean paymentConfirmed = false;

    public static void setProgressVisible(boolean isVisible) {
        if (progressBar != null) {
            if(isVisible) {
                progressBar.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_carrier_billing);
        //make sure keyboard is hidden when we are doing a purchase
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // Cleared so a new purchase starts with the full-height page layout.
        resultReceived = false;

        progressBar = (ProgressBar) findViewById(R.id.progress_bar_payment);
        setProgressVisible(true);

        mainLayout = (LinearLayout) findViewById(R.id.cb_main_layout);
        webView = new BbmWebView(this);
        webView.setVisibility(View.GONE);
        // With false, this keeps the progress bar shown and sets the web view visible.
        setLoading(false);

        // createInstance must run before the getInstance calls here and in onPageFinished, or
        // getInstance throws IllegalStateException.
        CookieSyncManager.createInstance(this.webView.getContext());
        CookieManager.getInstance().setAcceptCookie(true);
        CookieSyncManager.getInstance().sync();

        if (mainLayout != null) {
            // Index 0 places the web view before the layout's other children.
            mainLayout.addView(webView, 0);
        }

        setFinishOnTouchOutside(false);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            contentId = extras.getString("bangoContentID");
        }

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        final Activity activity = this;
        WebChromeClient wcc;
        wcc = new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {

                // At full load the window is sized to the visible frame. For example, with a 1000
                // px frame the window becomes 950 px tall before a result; after a result the
                // window wraps its content and the web view is hidden at height 0.
                if (progress == 100) {
                    CarrierBillingActivity.setProgressVisible(false);
                    Window window = CarrierBillingActivity.this.getWindow();
                    if (window != null) {
                        Rect r = new Rect();
                        window.getDecorView().getWindowVisibleDisplayFrame(r);
                        WindowManager.LayoutParams layoutParams = CarrierBillingActivity.this.getWindow().getAttributes();
                        layoutParams.height = resultReceived ? ViewGroup.LayoutParams.WRAP_CONTENT : (int) (r.height() * 0.95f);

                        CarrierBillingActivity.this.getWindow().setAttributes(layoutParams);

                        if (CarrierBillingActivity.this.webView != null) {
                            CarrierBillingActivity.this.webView.setVisibility(resultReceived ? View.GONE : View.VISIBLE);
                            CarrierBillingActivity.this.webView.getLayoutParams().height = resultReceived ? 0 : layoutParams.height;
                        }
                    }

                }
                super.onProgressChanged(view, progress);
            }
        };
        webView.setWebChromeClient(wcc);
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                boolean result;
                try {
                    // The lowercased copy is used only for the host and path checks;
                    // handleBangoResult gets the original url because query parameter names such
                    // as ResponseCode are matched case-sensitively.
                    URL uri = new URL(url.toLowerCase());
                    AppLogger.logInfo("Redirect URL from Bango: %s", uri);
                    // Returning true keeps the web view from loading the vendor page, since the
                    // redirect only carries the result.
                    if ((uri.getHost()).equals("www.app-vendor.example")) {
                        result = true;
                        handleBangoResult(url);
                        AppLogger.logDebug("CarrierBillingActivity:show result of url:" + uri);
                        return result;
                    } else if ((uri.getHost()).equals("payment.bango.net")) {
                        // Only the exact path with its trailing slash counts as a confirmation.
                        if (uri.getPath().equals("/confirmation/")) {
                            paymentConfirmed = true;
                        }
                    }
                } catch (Exception e) {
                    // A URL that fails to parse is logged and falls through to false, so the web
                    // view loads it normally.
                    AppLogger.logError(e);
                }

                result = false;
                return result;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                CookieSyncManager.getInstance().sync();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // An empty string has no query parameters, so handleBangoResult takes its
                // unexpected-error branch and shows the single-button dialog.
                handleBangoResult("");
                UiUtils.showToast(activity, "Error: " + description, 0);
                PaymentState paymentState = Alaska.getEventTracker().getLastPaymentState();
                try {
                    // When no payment state has been recorded, the NullPointerException is logged
                    // and the error code is dropped.
                    paymentState.responseCode = errorCode;
                } catch (NullPointerException npe) {
                    AppLogger.logError(npe);
                }
            }
        });
        Map<String, String> extraHeaders = new HashMap<String, String>();
        String locale = UiUtils.localeToString(this.getResources().getConfiguration().locale);
        AppLogger.logInfo("Locale set for CB request is: " + locale);
        // The header is sent only for a non-empty locale string.
        if(locale != null && !locale.isEmpty()) {
            extraHeaders.put("Accept-Language", locale);
        }
        String url = BangoUrls.getBaseUrl().concat(contentId);
        webView.loadUrl(url, extraHeaders);
    }

    @Override
    public void onBackPressed() {
        // Back finishes with 1002 only when the payment is not confirmed and no response code has
        // arrived; otherwise the press is swallowed, since super is never called.
        if (!CarrierBillingActivity.paymentConfirmed && (bangoResult == null || bangoResult.responseCode == null)) {
            setResult(1002, new Intent());
            this.finish();
        }
    }

    private void handleBangoResult(String url) {
        Uri uri = Uri.parse(url);

        // Each parameter that is missing comes back as null and is stored that way in the
        // BangoResult.
        String responseCode = uri.getQueryParameter("ResponseCode");
        String transactionId = uri.getQueryParameter("BangoTransactionId");
        transactionId = transactionId == null ? null : transactionId;
        String userId = uri.getQueryParameter("BangoUserId");
        userId = userId == null ? null : userId;
        String subscriptionId = uri.getQueryParameter("BangoSubscriptionId");
        subscriptionId = subscriptionId == null ? null : subscriptionId;

        bangoResult = new BangoResult(responseCode, transactionId, this.contentId, userId, subscriptionId);

        // Parse out the RedirectURL from Bango. Have a default error message
        // incase the parameters cannot be found.
        if (uri.getQueryParameterNames().size() < 2 || uri.getQueryParameter("ResponseCode") == null) {
            // Fewer than two parameters counts as unexpected even when a code is present:
            // "?ResponseCode=OK" alone has one name and lands here.
            String unexpectedErrorMessage = getString(R.string.purchase_unexpected_error_message);

            dialog = InfoDialog.newInstance(false);
            dialog.setFirstInfoText(unexpectedErrorMessage);
            dialog.setNegativeTextRes(R.string.ok);
            dialog.negativeListener = new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AppLogger.logDebugWithClass("Ok Button clicked", CarrierBillingActivity.class);
                    dialog.dismiss();
                    finishWithResult();
                }
            };
            dialog.hasPositive = false;
            dialog.showDialog(this);
            // True hides both the web view and the progress bar while the dialog is up.
            setLoading(true);
            Alaska.getEventTracker().trackPaymentResult(responseCode, transactionId, false, true, subscriptionId);
        } else if (bangoResult.isSuccessful()) {

            // finish() does not return early, so the tracking call below still runs after the
            // activity is asked to close.
            UiUtils.showToast(this, getString(R.string.purchase_success_message), 1);
            finishWithResult();
            Alaska.getEventTracker().trackPaymentResult(responseCode, transactionId, true, false, null);
        } else {

            // A failure that carries a response code offers two choices: Cancel ends through
            // finishWithResult with 1002, and Continue ends through sendBangoResult with 1000;
            // both attach the result.
            dialog = InfoDialog.newInstance(true);
            dialog.setFirstInfoTextRes(R.string.purchase_failed_message);
            dialog.setNegativeTextRes(R.string.cancel);
            dialog.negativeListener = new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AppLogger.logDebugWithClass("Ok Button clicked", CarrierBillingActivity.class);
                    dialog.dismiss();
                    finishWithResult();
                }
            };
            dialog.hasPositive = true;
            dialog.setPositiveTextRes(R.string.button_continue);
            dialog.positiveListener = new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AppLogger.logDebugWithClass("Continue Button clicked", CarrierBillingActivity.class);
                    dialog.dismiss();
                    sendBangoResult();
                }
            };
            dialog.showDialog(this);
            setLoading(true);
            Alaska.getEventTracker().trackPaymentResult(responseCode, transactionId, false, false, null);
        }
        // Set after the dialog is shown, so the next full page load collapses the web view instead
        // of resizing it.
        resultReceived = true;
    }

    /**
     * Always uses 1000, whether or not the result is successful, and attaches the result whenever
     * one exists.
     */
    private void sendBangoResult() {
        Intent returnIntent = new Intent();

        if (bangoResult != null) {
            returnIntent.putExtra("bangoResult", bangoResult);
        }
        setResult(1000, returnIntent);
        this.finish();
    }

    /**
     * Chooses 1001 only for a successful result with a non-empty response code, and otherwise
     * 1002. The result is attached only when its code is non-empty, so a redirect with
     * ResponseCode= (empty) finishes with 1002 and no extra.
     */
    final void finishWithResult() {
        Intent returnIntent = new Intent();
        int code = 1002;

        if (bangoResult != null && bangoResult.responseCode != null && bangoResult.responseCode.length() > 0) {
            if (bangoResult.isSuccessful()) {
                code = 1001;
            }
            returnIntent.putExtra("bangoResult", bangoResult);
        }

        setResult(code, returnIntent);

        // Dismisses any open dialog before finishing, covering the success path, which shows no
        // dialog of its own.
        if (dialog != null) {
            dialog.dismiss();
        }
        this.finish();
    }

    /**
     * The flag is inverted for the progress bar: true hides both the progress bar and the web
     * view, and false shows both.
     */
    private void setLoading(boolean loading) {
        setProgressVisible(!loading);
        if (webView != null) {
            webView.setVisibility(loading ? View.GONE : View.VISIBLE);
        }
    }

}

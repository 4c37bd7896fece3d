/*
 * Hosts a partner web page inside a WebAppView, optionally after fetching tokens from the native
 * service. Each launch or new intent goes through handleExtras, which rebuilds the web view and
 * shows the loading container. It then either loads the initial URL directly, or registers one
 * event listener and sends token requests tagged with random cookies. The listener waits until
 * every requested token has arrived, sets the web-access cookie and loads the URL with the partner
 * token appended. The close button, the back key and the error dialog all leave through
 * returnToBbm, which opens OpenInBbmActivity and finishes this activity.
 */
package com.welbetia.ui.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.model.DataStore;
import com.welbetia.model.protocol.requests.WebAccessTokenRequest;
import com.welbetia.nativeservice.EventListener;
import com.welbetia.nativeservice.ServiceMessage;
import com.welbetia.ui.BbmWebView;
import com.welbetia.ui.WebAppView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class PartnerWebViewActivity extends Activity {
    WebAppView webView;
    LinearLayout webViewContainer;
    LinearLayout loadingContainer;
    private Button closeButton;
    /**
     * Set from the conversationUri extra each time a fresh page is prepared; returnToBbm reads it,
     * and a reload request leaves the old value in place.
     */
    private String conversationUri;
    /**
     * handleExtras removes any earlier listener before creating a new one, and the listener clears
     * this field itself once it has loaded the page or failed.
     */
    EventListener responseListener;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches a listener still waiting for tokens, so a response arriving after the activity
        // is destroyed does not try to load into its views.
        if (responseListener != null) {
            Alaska.getMainModel().service.model.removeListener(responseListener);
            responseListener = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_partner_web_view);
        webViewContainer = (LinearLayout) findViewById(R.id.partnerWebView);
        loadingContainer = (LinearLayout) findViewById(R.id.loading_container);
        closeButton = (Button) findViewById(R.id.closePartnerWebViewButton);

        // Closing leaves through returnToBbm; the finish call here repeats the one returnToBbm
        // already makes.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                returnToBbm();
                PartnerWebViewActivity.this.finish();
            }
        });

        // The web view must exist before handleExtras runs, since it either reloads it or loads
        // into it.
        createWebView();

        if (getIntent() != null) {
            handleExtras(getIntent().getExtras());
        }
    }

    /**
     * Swaps in a brand new web view that fills the container, so a fresh launch starts from a new
     * instance rather than the previous page's.
     */
    private void createWebView() {

        if ( webView != null )
        {
            webViewContainer.removeView(webView);
        }

        webView = new WebAppView(this);
        BbmWebView.initSettings(webView);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);

        webView.setLayoutParams(lp);
        webViewContainer.addView(webView);
    }

    /**
     * Hides the loading container and shows a modal error whose only button leaves through
     * returnToBbm; with outside taps disabled, the user cannot dismiss it and stay on an empty
     * page.
     */
    final void showErrorDialog() {
        loadingContainer.setVisibility(View.GONE);
        AlertDialog alert = new AlertDialog.Builder(this,
                R.style.BBMAppTheme_dialog)
                .setMessage(getString(R.string.partner_app_general_error_dialog_message))
                .setNegativeButton(R.string.partner_app_register_failed_dialog_button,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                returnToBbm();
                                PartnerWebViewActivity.this.finish();
                            }
                        }).create();
        alert.setCanceledOnTouchOutside(false);
        alert.show();
    }

    /**
     * The new intent's extras are handled here, but getIntent still returns the first intent
     * because setIntent is not called.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            handleExtras(intent.getExtras());
        }
    }

    private void handleExtras(Bundle extras) {
        if (extras != null) {
            // A non-null rwv extra with an existing web view only reloads the current page; any
            // other extras reset everything and start a new load.
            if (extras.getString("rwv") != null && webView != null) {
                webView.reload();
            } else {
                createWebView();
                conversationUri = extras.getString("conversationUri");
                if (webView != null) {
                    webView.loadUrl("about:blank");
                }
                webViewContainer.setVisibility(View.INVISIBLE);
                loadingContainer.setVisibility(View.VISIBLE);
                // cookies used to verify that the responses we are listening to are due to our own requests
                final String partnerCookie = UUID.randomUUID().toString();
                final String webAccessCookie = UUID.randomUUID().toString();

                // The partner token is wanted whenever the key is present, whatever its value,
                // while paypalToken must be true; a missing initialUrl goes straight to the error
                // dialog.
                final boolean wantPartnerToken = extras.containsKey("partnerToken");
                final boolean wantPaypalToken = extras.getBoolean("paypalToken");
                final String initialUrl = extras.getString("initialUrl");
                if (initialUrl == null) {
                    showErrorDialog();
                } else {
                    final String appId = extras.getString("appId");
                    AppLogger.logInfo("Starting the PartnerWebview, %s , %s", wantPartnerToken, wantPaypalToken);
                    final DataStore dataStore = Alaska.getMainModel();
                    // Drops the listener from an earlier launch so that its late responses cannot
                    // load an older URL into the new view.
                    if (responseListener != null) {
                        dataStore.service.model.removeListener(responseListener);
                        responseListener = null;
                    }

                    // register for the token responses
                    if (wantPartnerToken || wantPaypalToken) {
                        responseListener = new EventListener() {
                            // Each token is held here as it arrives, because the two responses
                            // come in separate events and in either order.
                            String webAccessToken = null;
                            String partnerToken = null;

                            @Override
                            public void onResync() {
                            }

                            @Override
                            public void onEvent(ServiceMessage serviceMessage) {

                                try {
                                    // look for the responses carrying our cookies
                                    if (serviceMessage.type.equals("generatePartnerTokenResponse") && partnerCookie.equals(serviceMessage.data.get("cookie"))) {
                                        partnerToken = serviceMessage.data.get("token").toString();
                                        AppLogger.logInfo("We have the partnertoken");
                                    } else if (serviceMessage.type.equals("webAccessTokenResponse") && webAccessCookie.equals(serviceMessage.data.get("cookie"))) {
                                        JSONObject response = serviceMessage.data.getJSONObject("response");
                                        webAccessToken = response.get("webToken").toString();
                                        AppLogger.logInfo("We have the paypalToken");
                                    }

                                    // proceed once every requested token has arrived
                                    if ((wantPartnerToken && partnerToken != null || !wantPartnerToken)
                                            && (wantPaypalToken && webAccessToken != null || !wantPaypalToken)) {

                                        // For example, with only the partner token wanted, the
                                        // first generatePartnerTokenResponse carrying
                                        // partnerCookie makes the first half true by its token and
                                        // the second half true through !wantPaypalToken. Unrelated
                                        // events leave both tokens unchanged and fail the check
                                        // again.
                                        AppLogger.logInfo("got what we need, loading web view");
                                        // add our id token on the initial url
                                        String finalUrl = Uri.parse(initialUrl)
                                                .buildUpon()
                                                .appendQueryParameter("token", partnerToken)
                                                .toString();

                                        Alaska.getMainModel().service.model.removeListener(this);
                                        responseListener = null;
                                        AppLogger.logInfo("PartnerWebViewActivity - finish initialUrl: %s", initialUrl);
                                        // Session cookies are cleared before the token cookie is
                                        // set, so the page gets only this launch's t cookie. The
                                        // same value also goes out as a Cookie header on the first
                                        // request; without a web-access token, both are set empty.
                                        CookieManager cookieManager = CookieManager.getInstance();
                                        cookieManager.removeSessionCookie();
                                        cookieManager.setAcceptCookie(true);
                                        Map<String, String> headers = new HashMap<>();
                                        if ( webAccessToken != null) {
                                            cookieManager.setCookie(finalUrl, "t="
                                                    + webAccessToken);
                                            headers.put("Cookie", "t="
                                                    + webAccessToken);
                                        }
                                        else
                                        {
                                            cookieManager.setCookie(finalUrl, "");
                                            headers.put("Cookie", "");
                                        }
                                        // Before Lollipop, CookieSyncManager must sync cookies to
                                        // storage; from Lollipop on, flush does this.
                                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                            CookieSyncManager.createInstance(PartnerWebViewActivity.this)
                                                    .startSync();
                                        } else {
                                            cookieManager.flush();
                                        }

                                        // The page becomes visible only now, replacing the loading
                                        // container.
                                        webView.loadUrl(finalUrl, headers);

                                        webViewContainer
                                                .setVisibility(View.VISIBLE);
                                        loadingContainer.setVisibility(View.GONE);
                                    }
                                } catch (JSONException | NullPointerException e) {
                                    // A matching response that lacks token, response or webToken
                                    // ends here: the listener is removed and the error dialog
                                    // replaces an endless loading screen.
                                    AppLogger.logError(e);
                                    dataStore.service.model.removeListener(this);
                                    responseListener = null;
                                    showErrorDialog();
                                }
                            }
                        };
                        // Registered before the requests are sent so that a quick response cannot
                        // be missed.
                        Alaska.getMainNativeModel().addListener(responseListener);
                        // request the partner token
                        if (wantPartnerToken) {
                            // Each request carries its own cookie, which the listener compares
                            // with the cookie field of each response.
                            dataStore.send(DataStore.AppRequestFactory.partnerTokenRequest(appId)
                                    .cookie(partnerCookie));
                        }
                        // request the web access token
                        if (wantPaypalToken) {
                            dataStore.send(new WebAccessTokenRequest()
                                    .cookie(webAccessCookie));
                        }
                    } else {
                        // No tokens are wanted, so the page loads at once without touching
                        // cookies.
                        webView.loadUrl(initialUrl);
                        webViewContainer.setVisibility(View.VISIBLE);
                        loadingContainer.setVisibility(View.GONE);
                    }
                }
            }
        }

    }


    @Override
    public void onBackPressed() {
        // Back also leaves through returnToBbm; super.onBackPressed then finishes an activity that
        // returnToBbm has already finished.
        returnToBbm();
        super.onBackPressed();
    }

    private void returnToBbm() {

        Intent intent;

        if (getIntent() != null) {
            if (conversationUri != null) {
                // Build the open chat URI.
                Uri.Builder uriBuilder = Uri.parse("bbmi:///api/openConversation").buildUpon();
                uriBuilder.appendQueryParameter("conversationUri", conversationUri);
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriBuilder.toString()), this, OpenInBbmActivity.class);
            } else {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("bbmi:///"), this, OpenInBbmActivity.class);
            }
        } else {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("bbmi:///"), this, OpenInBbmActivity.class);
        }
        startActivity(intent);
        this.finish();
    }

}

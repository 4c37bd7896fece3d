/*
 * Web view whose client intercepts bbmi links. A goExternal link opens its uri query parameter in
 * another app, a sendMessage link opens OpenInBbmActivity, and any other URL is left for the
 * WebView to load.
 */
package com.welbetia.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zennonix.app.UiLogger;
import com.welbetia.ui.activities.OpenInBbmActivity;

/**
 * Web view that loads web apps and handles their bbmi links.
 */
public final class WebAppView extends BbmWebView {

    public WebAppView(Context context) {
        super(context);
        setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                if ("str".equals("production")) {
                    handler.proceed();
                } else {
                    handler.cancel();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true tells the WebView not to load the URL itself; only URLs that
                // match neither bbmi path reach handled = false and load normally.
                boolean handled = true;
                Uri myUri = Uri.parse(url);

                UiLogger.logDebug("WebAppView: Requested URL is: %s", url);

                String scheme = myUri.getScheme();
                String path = myUri.getPath();
                // getQueryParameter is called only on hierarchical URIs, since Uri throws
                // UnsupportedOperationException for opaque ones.
                String goExternalUri = myUri.isHierarchical() ? myUri.getQueryParameter("uri") : null;

                if ("bbmi".equals(scheme) && "/api/goExternal".equals(path)) {
                    if (goExternalUri == null) {
                        // A goExternal link with no uri parameter is consumed and does nothing.
                        return true;
                    }
                    try {
                        UiLogger.logDebug("WebAppView: Got a goExternal link: %s, letting the OS handle it", goExternalUri);
                        Uri externalLink = Uri.parse(goExternalUri);
                        Intent externalIntent = new Intent(Intent.ACTION_VIEW, externalLink);
                        // The link goes out as an implicit, browsable VIEW intent with no
                        // component or selector, so the system picks the handling app; if no app
                        // can handle it, the exception is logged and the link still counts as
                        // handled.
                        externalIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                        externalIntent.setComponent(null);
                        externalIntent.setSelector(null);
                        view.getContext().startActivity(externalIntent);
                    } catch (ActivityNotFoundException e) {
                        UiLogger.logInfo(e);
                    }
                } else if ("bbmi".equals(scheme) && "/api/sendMessage".equals(path)) {
                    UiLogger.logDebug("WebAppView: Got a sendMessage internal link: %s, letting the OS handle it", goExternalUri);
                
                    // An explicit intent carries the whole bbmi URI as its data to
                    // OpenInBbmActivity.
                    Intent i = new Intent(Intent.ACTION_VIEW, myUri, view.getContext(), OpenInBbmActivity.class);
                    view.getContext().startActivity(i);
                
                } else {
                    handled = false;
                }

                return handled;
            }
        });
    }
}

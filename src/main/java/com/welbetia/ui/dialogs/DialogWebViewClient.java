package com.welbetia.ui.dialogs;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The web client of a dialog that shows a page while web views are deferred: the web view stays
 * hidden until its page has loaded, then shows and the dialog's layout is asked again; links open
 * outside the dialog.
 */
public final class DialogWebViewClient extends WebViewClient {
    private final Context context;
    private final WebView webView;
    private final View dialogView;

    public DialogWebViewClient(Context context, WebView webView, View dialogView) {
        this.context = context;
        this.webView = webView;
        this.dialogView = dialogView;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        webView.setVisibility(View.VISIBLE);
        dialogView.requestLayout();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url == null || url.startsWith("data:") || url.startsWith("about:")) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (android.content.ActivityNotFoundException e) {
            return false;
        }
        return true;
    }
}

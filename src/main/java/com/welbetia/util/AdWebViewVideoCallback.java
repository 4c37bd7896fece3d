package com.welbetia.util;

import android.webkit.ValueCallback;

/**
 * Receives the answer of a video ad's error script: "true" marks the ad's video as failed, so it
 * is never asked to play again.
 */
public final class AdWebViewVideoCallback implements ValueCallback<String> {
    private final AdWebView webView;

    public AdWebViewVideoCallback(AdWebView webView) {
        this.webView = webView;
    }

    @Override
    public void onReceiveValue(String value) {
        if ("true".equals(value)) {
            webView.hasVideoError = true;
            webView.resumeRequested = false;
        }
    }
}

package com.welbetia.util;

import android.webkit.ValueCallback;

/**
 * Receives the answer of a video ad's ready script: once the video is ready, a play its row asked
 * for starts (unless the video failed).
 */
public final class AdWebViewReadyCallback implements ValueCallback<String> {
    private final AdWebView webView;

    public AdWebViewReadyCallback(AdWebView webView) {
        this.webView = webView;
    }

    @Override
    public void onReceiveValue(String value) {
        if ("true".equals(value) && webView.resumeRequested && !webView.hasVideoError) {
            webView.resumeVideoAd();
        }
    }
}

package com.welbetia.ui;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The app's web view. Once schemes have been allowed, links with any other scheme are not
 * followed. It reports vertical scrolling to a {@link ScrollChangeListener}.
 */
public class BbmWebView extends WebView {

    /** Told of each scroll: the vertical position and how far it moved since the last call. */
    public interface ScrollChangeListener {
        void onScrollChange(int scrollY, int deltaY);
    }

    private final Set<String> allowedSchemes = new HashSet<>();
    private boolean textEditor = true;
    private ScrollChangeListener scrollChangeListener;

    public BbmWebView(Context context) {
        super(context);
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return !isAllowed(url);
            }
        });
    }

    /** Settings every web view of the app uses: scripts and DOM storage on, pages fit the width. */
    public static void initSettings(WebView webView) {
        final WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
    }

    public void addAllowedScheme(String scheme) {
        allowedSchemes.add(scheme.toLowerCase(Locale.US));
    }

    /** With no scheme allowed yet every link is followed. */
    boolean isAllowed(String url) {
        if (allowedSchemes.isEmpty()) {
            return true;
        }
        final String scheme = url == null ? null : Uri.parse(url).getScheme();
        return scheme != null && allowedSchemes.contains(scheme.toLowerCase(Locale.US));
    }

    /** False keeps the soft keyboard from treating the page as a text editor. */
    public void setIsTextEditor(boolean isTextEditor) {
        textEditor = isTextEditor;
    }

    @Override
    public boolean onCheckIsTextEditor() {
        return textEditor && super.onCheckIsTextEditor();
    }

    public void setOnScrollChangeListener(ScrollChangeListener listener) {
        scrollChangeListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollChangeListener != null) {
            scrollChangeListener.onScrollChange(t, t - oldt);
        }
    }

    /**
     * What the page asks of the screen that shows it: a full screen view (a video), and the
     * prompt for the page's use of the location.
     */
    public interface WebChromeListener {
        void showCustomView(View view, WebChromeClient.CustomViewCallback callback);
        void hideCustomView();
        void showLocationPrompt(String origin, GeolocationPermissions.Callback callback);
        void dismissPermissionPrompt();
    }

    public BbmWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return !isAllowed(url);
            }
        });
    }

    /**
     * Sends the page's full screen and location requests to the listener.
     */
    public void setBbmChromeClient(final WebChromeListener listener) {
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                listener.showCustomView(view, callback);
            }

            @Override
            public void onHideCustomView() {
                listener.hideCustomView();
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                listener.showLocationPrompt(origin, callback);
            }

            @Override
            public void onGeolocationPermissionsHidePrompt() {
                listener.dismissPermissionPrompt();
            }
        });
    }

    /** The user agent the device's web views send. */
    public static String getUserAgent(Context context) {
        return android.webkit.WebSettings.getDefaultUserAgent(context);
    }

    /**
     * Sets one of the view's options by its code: 100 focusable, 110 clickable (the two that make
     * it interactive), 140 scripts enabled, 160 DOM storage enabled, 200 pinch zoom (without the
     * zoom buttons), 210 the vertical scroll bar. Other codes are ignored.
     */
    public void setOption(int option, boolean enabled) {
        switch (option) {
            case 100:
                setFocusable(enabled);
                break;
            case 110:
                setClickable(enabled);
                break;
            case 140:
                getSettings().setJavaScriptEnabled(enabled);
                break;
            case 160:
                getSettings().setDomStorageEnabled(enabled);
                break;
            case 200:
                getSettings().setBuiltInZoomControls(enabled);
                getSettings().setDisplayZoomControls(false);
                break;
            case 210:
                setVerticalScrollBarEnabled(enabled);
                break;
            default:
                break;
        }
    }
}

/*
 * Shows the page at the intent's "url" extra in a BbmWebView that fills the screen and is
 * configured before loading.
 */
package com.welbetia.ui.activities;

import android.os.Bundle;

import com.welbetia.bali.ui.main.base.BaliWatchedActivity;
import com.welbetia.ui.BbmWebView;

/**
 * Simple activity to open a URL in a WebView
 */
public class AppWebViewActivity extends BaliWatchedActivity {

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Option 140 is set and five schemes are registered with addAllowedScheme before the view
        // becomes the content.
        BbmWebView wb = new BbmWebView(this);
        wb.setOption(140, true);
        wb.addAllowedScheme("bbm");
        wb.addAllowedScheme("bbmi");
        wb.addAllowedScheme("pin");
        wb.addAllowedScheme("http");
        wb.addAllowedScheme("https");
        setContentView(wb);
        wb.loadUrl(getIntent().getStringExtra("url"));
    }
}

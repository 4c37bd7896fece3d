package com.welbetia.ads;

import android.content.Context;
import android.view.View;

import com.welbetia.ui.BbmWebView;

/**
 * Represents a WebView that is hidden and only used for javascript execution
 */
public final class HiddenWebView {

	BbmWebView webView;

	/**
	 * Initializes a new instance.
	 * @param interactive Value applied to the optional WebView options.
	 */
	public HiddenWebView(Context context, boolean interactive) {
		// Only two options follow the interactive flag; the others are fixed.
		webView = new BbmWebView(context);
		webView.setIsTextEditor(false);
		webView.setOption(140, true);
		webView.setOption(160, true);
		webView.setOption(100, interactive);
		webView.setOption(110, interactive);
		// Kept GONE so the page never shows; it only runs the ad's script.
		webView.setVisibility(View.GONE);
	}
}

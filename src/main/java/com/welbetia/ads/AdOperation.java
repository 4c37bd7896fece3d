/*
 * Runs one ad tracking action by loading the ad's configured JavaScript into a hidden WebView and
 * reporting the result to an OperationCallback. run() picks the script for the action, fills in
 * position placeholders through buildJs, loads it, then arms a 60-second timeout on the scheduler.
 * Whichever comes first, page finished or the timeout, clears executing, cancels the timeout,
 * destroys the WebView and reports success or failure, so the later one is ignored.
 * AdOperationScheduler creates these and uses the callback to free a running slot.
 */
package com.welbetia.ads;

import static com.welbetia.ads.AdsModel.browsedEvent;
import static com.welbetia.ads.AdsModel.renderedEvent;
import static com.welbetia.ads.AdsModel.viewedEvent;

import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.welbetia.ads.AdRequestBuilder.TrackingEvents.TrackAd;
import com.welbetia.ads.AdRequestBuilder.TrackingEvents.TrackAd.AdAction;
import com.welbetia.network.ConfigEntries;
import com.welbetia.util.MainThreadScheduler;
import com.welbetia.util.StringUtils;

import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Represents an action to be carried out on the javascript engine
 */
public class AdOperation implements Runnable {

	final static String LOG_PREFIX = AdOperation.class.getName() + ": ";
	
	private HiddenWebView webView;
	
	ImpressionState impression;
	AdAction action;
	TrackAd.AdContext placement;
	/**
	 * True only from the page load until the first completion or failure; the WebView callbacks
	 * and the timeout check it, so a late event does nothing.
	 */
	boolean executing = false;
	private Context context;
	private Runnable timeoutTask;
	private long timeoutMillis;
	OperationCallback callback;
	MainThreadScheduler scheduler;
	private boolean interactive = false;
	
	// Substituted for "position" placeholders in the ad's JS template.
	private int position;

	public AdOperation(ImpressionState impression, AdAction action,
			TrackAd.AdContext placement,
			OperationCallback callback,
			MainThreadScheduler scheduler,
			Context context, int position) {
		this.impression = impression;
		this.action = action;
		this.placement = placement;
		this.timeoutMillis = 60 * 1000;
		this.callback = callback;
		this.scheduler = scheduler;
		this.context = context;
		this.interactive = false;
		this.position = position;
	}

	@Override
	public void run() {
		AppLogger.logInfo(LOG_PREFIX + "Operation started for " + impression);

		final String js;

		// Only these three events have scripts; any other action fails before a WebView exists,
		// and onFailure is the only callback.
		if (action == renderedEvent) {
			js = buildJs(impression.ad, renderedEvent);
		} else if (action == viewedEvent) {
			js = buildJs(impression.ad, viewedEvent);
		} else if (action == browsedEvent) {
			js = buildJs(impression.ad, browsedEvent);
		} else {
			AppLogger.logError(LOG_PREFIX + "Invalid action=" + action
					+ " for " + this, new Object[0]);
			fail();
			return;
		}

		AppLogger.logInfo(LOG_PREFIX + "Executing js for " + this);

		// Building the WebView can throw; this is tracked as an event when a tracker exists and
		// reported through fail().
		try {
			webView = new HiddenWebView(context, interactive);
		} catch (Exception e) {
			AppLogger.logError(
							LOG_PREFIX
									+ "Got exception when initializing JsAdWebView: "
									+ e.getMessage(), new Object[0]);

			if (Alaska.getEventTracker() != null) {
				Alaska.getEventTracker().trackEvent(
						ConfigEntries.Defaults.BBMCH13683.toString());
			}

			fail();
			return;

		}

		executing = true;

		webView.webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(final WebView view, String url) {
				// The work is posted to the same scheduler that runs the timeout task, and both
				// check and clear executing there.
				scheduler.post(new Runnable() {

					@Override
					public void run() {
						if (!executing) {
							AppLogger.logInfo(LOG_PREFIX
									+ "Ignoring page finished callback for "
									+ impression + " since request not in progress");
							return;
						}
						
						AppLogger.logInfo(LOG_PREFIX
								+ "Page finished callback for "
								+ impression);
						executing = false;
						cancelTimeout();
						releaseWebView();
						if (callback != null) {
							callback.onSuccess(AdOperation.this);
						}
					}
				});
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				AppLogger.logInfo(LOG_PREFIX
						+ "Page started callback for "
						+ impression);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (!executing) {
					AppLogger.logInfo(LOG_PREFIX
							+ "Ignoring url for " + impression
							+ " since no request in progress");
					// Returning true blocks loading once the operation has ended; while executing,
					// false lets the WebView load the url.
					return true;
				}
				
				AppLogger.logInfo(LOG_PREFIX
						+ "Should override url callback for "
						+ impression);
				
				return false;
			}

			@Override
			public void onLoadResource(WebView view, String url) {
				AppLogger.logInfo(LOG_PREFIX
						+ "Load resource callback for "
						+ impression);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// Load errors are only logged; the operation still ends through page finished or
				// the timeout.
				AppLogger.logInfo(LOG_PREFIX + "Received error="
						+ errorCode + " " + "desc=" + description
						+ " for " + impression);
			}
		});

		// Browsed is also recorded with AdConfigs before the script loads, whatever its outcome.
		if (action == AdAction.Browsed) {
			AdConfigs.recordAdAction(action, placement, impression.ad.adId);
		}

		webView.webView.loadData(js, "text/html", "UTF-8");

		AppLogger.logInfo(LOG_PREFIX + "Finished loading data for " + this);

		// If neither page finished nor fail() has cleared executing within timeoutMillis, this
		// fails the operation.
		timeoutTask = new Runnable() {

			@Override
			public void run() {
				if (executing) {
					AppLogger.logInfo(LOG_PREFIX + "Time-out task fired, so terminating " + this);
					fail();
				}
			}
		};

		scheduler.postDelayed(timeoutTask, timeoutMillis);
	}

	/**
	 * Replace the placeholders in the ad's JS template with position data.
	 * @param ad ad object containing the template
	 * @return Js template that contains position data
	 */
	private String buildJs(SponsoredAd ad, AdAction actionType) {
		String js = AdConfigs.getJs(ad, actionType);
		JSONArray jsonArrayReplacements = AdConfigs.getReplacements(ad, actionType);

		// Each entry holds a type t and keyword k; only type position is applied, replacing every
		// literal k (Pattern.quote keeps regex characters in k literal) with the position, e.g. k
		// "{pos}" and position 4 turn "idx={pos}" into "idx=4". Bad entries are logged and
		// skipped; with no replacements or an empty script it is returned unchanged.
		if (jsonArrayReplacements != null && StringUtils.isEmpty(js) == false) {
			AppLogger.logDebug(LOG_PREFIX + "Original js = " + js);
		
			for(int i = 0; i < jsonArrayReplacements.length(); ++i) {
				try {
					JSONObject jsonObjReplacement = jsonArrayReplacements.getJSONObject(i);
					String t = jsonObjReplacement.getString("t");
					String k = jsonObjReplacement.getString("k");
					
					if (t.equals("position")) {
						AppLogger.logDebug(LOG_PREFIX + "Replacing " + k + " with " + position);
						js = js.replaceAll(Pattern.quote(k), Integer.toString(position));
					} else {
						AppLogger.logWarning(LOG_PREFIX + "Unexpected type=" + t + " in replacements. keyword=" + k);
					}
				} catch (Exception e) {
					AppLogger.logError(LOG_PREFIX + "JSON parsing error in replacements " + jsonArrayReplacements.toString(), new Object[0]);
				}
			}
			
			AppLogger.logDebug(LOG_PREFIX + "Replaced js = " + js);
		}

		return js;
	}

	final void cancelTimeout() {
		if (timeoutTask != null) {
			scheduler.cancel(timeoutTask);
			timeoutTask = null;
		}
	}

	/**
	 * Clears executing first so a queued page-finished task or the timeout does nothing
	 * afterwards.
	 */
	private void fail() {
		executing = false;
		cancelTimeout();
		releaseWebView();
		if (callback != null) {
			callback.onFailure(this);
		}
	}

	private void releaseWebView() {
		if (webView != null) {
			webView.webView.destroy();
			webView = null;
		}
	}

	@Override
	public String toString() {
		return LOG_PREFIX + "adId=" + impression.ad.adId + " operationType=" + action + " executing=" + executing;
	}

	public interface OperationCallback {
		void onSuccess(AdOperation op);

		void onFailure(AdOperation op);
	}
}

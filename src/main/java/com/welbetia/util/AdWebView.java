package com.welbetia.util;

import android.content.Context;
import android.os.Build;

import com.welbetia.ads.SponsoredAd;
import com.welbetia.async.BackgroundTask;
import com.welbetia.ui.BbmWebView;

/**
 * A web view of the feed's pool that shows an HTML ad. It is in use while a row shows it and
 * keeps its ad when released, so a row that shows the same ad again finds it loaded. A video ad's
 * scripts (from its payload: "videoReadyScript", "videoErrorScript", "videoPlayScript",
 * "videoPauseScript") tell whether its video is ready or failed and play or pause it.
 */
public class AdWebView extends BbmWebView {

    /** The ad loaded, "" while none. */
    public String adId = "";
    public boolean inUse;
    /** The feed position of the row that shows the ad. */
    public int position;
    /** Set when the row asked the video to play; the ready callback then plays it. */
    public boolean resumeRequested;
    public boolean hasVideoError;
    public String videoErrorScript = "false";
    public String videoReadyScript = "false";
    String videoPlayScript = "";
    String videoPauseScript = "";
    /** Follows whether the row is on screen (video ads only). */
    public BackgroundTask visibilityTracker;

    public AdWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setMediaPlaybackRequiresUserGesture(false);
    }

    /** Loads the ad's HTML (its content's "html") and its video scripts. */
    final void load(SponsoredAd ad, String html) {
        adId = ad.adId;
        hasVideoError = false;
        resumeRequested = false;
        videoErrorScript = ad.payload.optString("videoErrorScript", "false");
        videoReadyScript = ad.payload.optString("videoReadyScript", "false");
        videoPlayScript = ad.payload.optString("videoPlayScript", "");
        videoPauseScript = ad.payload.optString("videoPauseScript", "");
        loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }

    /** Replaces the on/off screen tracker of the ad's video and starts it; null just stops the old one. */
    public void setVideoAdOnOffScreenMonitorAndActivate(BackgroundTask tracker) {
        if (visibilityTracker != null) {
            visibilityTracker.stop();
        }
        visibilityTracker = tracker;
        if (tracker != null) {
            tracker.start();
        }
    }

    public void pauseVideoAd() {
        runScript(videoPauseScript);
    }

    public void resumeVideoAd() {
        resumeRequested = false;
        runScript(videoPlayScript);
    }

    private void runScript(String script) {
        if (script == null || script.isEmpty()) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            evaluateJavascript(script, null);
        } else {
            loadUrl("javascript:" + script);
        }
    }

    /** No row shows the ad any more: the view goes back to the pool, its ad kept. */
    public void release() {
        inUse = false;
        resumeRequested = false;
        setVideoAdOnOffScreenMonitorAndActivate(null);
        if (getParent() instanceof android.view.ViewGroup) {
            ((android.view.ViewGroup) getParent()).removeView(this);
        }
    }

    /** The view is done with: its tracker stops and the web view is destroyed. */
    public void cleanUp() {
        release();
        adId = "";
        destroy();
    }
}

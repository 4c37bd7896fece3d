// Stand-in for the InMobi SDK's com.inmobi.ads.InMobiBanner (not on Maven Central): a banner view whose
// load() answers "no fill" unless a test supplied an ad (InMobiFills).
package com.inmobi.ads;

import android.content.Context;
import android.widget.FrameLayout;

import java.util.Map;

/**
 * load() takes the next ad queued in InMobiFills, reporting success or no fill on the main thread;
 * the InMobi SDK requests ads from its servers instead.
 */
public class InMobiBanner extends FrameLayout {

    public interface BannerAdListener {
        void onAdLoadSucceeded(InMobiBanner inMobiBanner);
        void onAdLoadFailed(InMobiBanner inMobiBanner, InMobiAdRequestStatus inMobiAdRequestStatus);
        void onAdDisplayed(InMobiBanner inMobiBanner);
        void onAdDismissed(InMobiBanner inMobiBanner);
        void onAdInteraction(InMobiBanner inMobiBanner, Map<Object, Object> adInteractionParams);
        void onUserLeftApplication(InMobiBanner inMobiBanner);
        void onAdRewardActionCompleted(InMobiBanner inMobiBanner, Map<Object, Object> rewardParams);
    }

    private final long placementId;
    private BannerAdListener listener;

    public InMobiBanner(Context context, long placementId) {
        super(context);
        this.placementId = placementId;
    }

    public void setListener(BannerAdListener listener) {
        this.listener = listener;
    }

    public void load() {
        final String content = InMobiFills.next();
        InMobiFills.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (content != null) {
                    listener.onAdLoadSucceeded(InMobiBanner.this);
                } else {
                    listener.onAdLoadFailed(InMobiBanner.this, InMobiFills.noFill());
                }
            }
        });
    }
}

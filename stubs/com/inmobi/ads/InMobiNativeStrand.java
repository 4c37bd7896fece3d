// Stand-in for the InMobi SDK's com.inmobi.ads.InMobiNativeStrand (not on Maven Central): a strand ad
// whose load() answers "no fill" unless a test supplied an ad (InMobiFills).
package com.inmobi.ads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class InMobiNativeStrand {

    public interface NativeStrandAdListener {
        void onAdLoadSucceeded(InMobiNativeStrand inMobiNativeStrand);
        void onAdLoadFailed(InMobiNativeStrand inMobiNativeStrand, InMobiAdRequestStatus inMobiAdRequestStatus);
        void onAdImpressed(InMobiNativeStrand inMobiNativeStrand);
        void onAdClicked(InMobiNativeStrand inMobiNativeStrand);
    }

    private final long placementId;
    private NativeStrandAdListener listener;

    public InMobiNativeStrand(Context context, long placementId, NativeStrandAdListener listener) {
        this.placementId = placementId;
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
                    listener.onAdLoadSucceeded(InMobiNativeStrand.this);
                } else {
                    listener.onAdLoadFailed(InMobiNativeStrand.this, InMobiFills.noFill());
                }
            }
        });
    }

    public void destroy() {
        listener = null;
    }

    private boolean resumed;

    /** The strand shows again (its screen came back). */
    public void resume() {
        resumed = true;
    }

    /**
     * The view the strand shows in, made in parent the first time (convertView reused after).
     */
    public View getStrandView(View convertView, ViewGroup parent) {
        if (convertView != null) {
            return convertView;
        }
        FrameLayout view = new FrameLayout(parent.getContext());
        if (listener != null) {
            listener.onAdImpressed(this);
        }
        return view;
    }
}

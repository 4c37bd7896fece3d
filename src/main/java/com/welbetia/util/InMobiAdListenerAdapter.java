/*
 * Supplies empty bodies for every banner, native and strand listener callback of the InMobi SDK,
 * so one class can serve as any of the three listener types. A subclass overrides only the
 * callbacks it reacts to. The banner, native and strand wrappers subclass it anonymously and
 * override just the load success and failure callbacks.
 */
package com.welbetia.util;

import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiBanner;
import com.inmobi.ads.InMobiNative;
import com.inmobi.ads.InMobiNativeStrand;

import java.util.Map;

/**
 * Adapter with blank listener methods so subclasses only need to override the ones they need.
 */
public class InMobiAdListenerAdapter implements InMobiBanner.BannerAdListener, InMobiNative.NativeAdListener, InMobiNativeStrand.NativeStrandAdListener {

    /**
     * {@link InMobiBanner.BannerAdListener} listener interfaces
    */
    @Override
    public void onAdLoadSucceeded(InMobiBanner inMobiBanner) {
    }

    /**
     * Does nothing; a subclass that needs to learn of a failed banner load must override this.
     */
    @Override
    public void onAdLoadFailed(InMobiBanner inMobiBanner, InMobiAdRequestStatus inMobiAdRequestStatus) {
    }

    @Override
    public void onAdDisplayed(InMobiBanner inMobiBanner) {
    }

    @Override
    public void onAdDismissed(InMobiBanner inMobiBanner) {
    }

    @Override
    public void onAdInteraction(InMobiBanner inMobiBanner, Map<Object, Object> adInteractionParams) {
    }

    @Override
    public void onUserLeftApplication(InMobiBanner inMobiBanner) {
    }

    @Override
    public void onAdRewardActionCompleted(InMobiBanner inMobiBanner, Map<Object, Object> rewardParams) {
    }

    /**
     * {@link InMobiNativeStrand.NativeStrandAdListener} listener interfaces
     */
    @Override
    public void onAdLoadSucceeded(InMobiNativeStrand inMobiNativeStrand) {

    }

    /**
     * Shares its name with the banner and native failure callbacks; the parameter type selects the
     * overload, so overriding one leaves the other two empty.
     */
    @Override
    public void onAdLoadFailed(InMobiNativeStrand inMobiNativeStrand, InMobiAdRequestStatus inMobiAdRequestStatus) {

    }

    @Override
    public void onAdImpressed(InMobiNativeStrand inMobiNativeStrand) {

    }

    @Override
    public void onAdClicked(InMobiNativeStrand inMobiNativeStrand) {

    }

    /**
     * {@link InMobiNative.NativeAdListener} listener interfaces
     */
    @Override
    public void onAdLoadSucceeded(InMobiNative inMobiNative) {

    }

    @Override
    public void onAdLoadFailed(InMobiNative inMobiNative, InMobiAdRequestStatus inMobiAdRequestStatus) {

    }

    @Override
    public void onAdDismissed(InMobiNative inMobiNative) {

    }

    @Override
    public void onAdDisplayed(InMobiNative inMobiNative) {

    }

    /**
     * Empty like every method here, so leaving the app from a native ad goes unreported unless a
     * subclass overrides it.
     */
    @Override
    public void onUserLeftApplication(InMobiNative inMobiNative) {

    }

}

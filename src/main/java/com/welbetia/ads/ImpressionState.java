/*
 * Per-ad record the scheduler keeps of which tracking actions have ended, successfully or not, so
 * repeat requests are dropped as duplicates.
 */
package com.welbetia.ads;

public class ImpressionState {
	
	private static final String tag = ImpressionState.class.getName() + ": ";

	boolean renderCounted = false;
	boolean viewCounted = false;
	boolean browseCounted = false;
	SponsoredAd ad;

	public ImpressionState(SponsoredAd ad) {
		this.ad = ad;
	}

	@Override
	public String toString() {
		return tag + "adId=" + ad.adId + " mIsRenderCountingFinished="
				+ renderCounted + " mIsViewCountingFinished=" + viewCounted
				+ " mIsBrowseCountingFinished=" + browseCounted;
	}
}

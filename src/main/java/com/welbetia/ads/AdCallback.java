package com.welbetia.ads;

import com.welbetia.util.AdLoadResult;

/**
 * Callback for the result and the progress of loading an ad.
 */
public interface AdCallback {

	/**
	 * Called with the result of loading the ad.
	 *
	 * @param loadResult The status of loading the ad.
	 */
	void onResult(AdLoadResult loadResult);

	/**
	 * Called with the progress of loading the ad.
	 *
	 * @param percentComplete The progress of the ad loading.
	 */
	void onProgress(int percentComplete);

}

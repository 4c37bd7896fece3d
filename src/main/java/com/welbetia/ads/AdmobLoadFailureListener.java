/*
 * Receives AdMob load failures, logs a readable reason for the known request error codes and hands
 * the code to the loader's failure handling.
 */
package com.welbetia.ads;

import com.zennonix.app.AppLogger;
import com.welbetia.util.StringUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;

final class AdmobLoadFailureListener extends AdListener {
    final ClientAdLoader loader;

    AdmobLoadFailureListener(final ClientAdLoader loader) {
        this.loader = loader;
    }

    @Override
    public void onAdFailedToLoad(final int errCode) {
        String errorMessage = null;
        // Codes other than these four leave the message null, and it is logged through nullSafe.
        switch (errCode) {
            case AdRequest.ERROR_CODE_INVALID_REQUEST:
                errorMessage = "Invalid request";
                break;
            case AdRequest.ERROR_CODE_NETWORK_ERROR:
                errorMessage = "Network Error";
                break;
            case AdRequest.ERROR_CODE_NO_FILL:
                errorMessage = "No Fill";
                break;
            case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                errorMessage = "Internal error";
                break;
        }

        AppLogger
                .logError(
                        "%sFailed to load AdMob NativeAd, reason: %s; errorCode: %d",
                        loader.logTag, StringUtils.nullSafe(errorMessage),
                        errCode);
        // handleFailure passes a null impression id, so handleLoadError skips its pending check
        // and always reports. It starts a back-off when remainingImages is 0.
        loader.handleFailure(errCode, null);
    }
}

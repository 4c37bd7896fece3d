/*
 * doOnSubscribe consumer that logs when the upload-completed request is subscribed. Because
 * andThen subscribes only after the file put finishes, this log line marks that point.
 */
package com.welbetia.assetssharing;

import com.zennonix.app.AppLogger;

final class UploadSucceededHandler<T> implements io.reactivex.functions.Consumer {
    public static final UploadSucceededHandler INSTANCE;

    @Override
    public final void accept(Object obj) {
        kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull((io.reactivex.disposables.Disposable) obj, "it");
        AppLogger.logDebug("AssetSharingService Upload asset succeeded, retrieve download url");
    }

    UploadSucceededHandler() {
    }

    static {
        INSTANCE = new UploadSucceededHandler();
    }
}

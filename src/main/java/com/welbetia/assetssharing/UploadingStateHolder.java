/*
 * Holds the shared uploading flag. setUploading writes an ObservableValue. The static initializer
 * wraps UploadingStateSupplier, which reads that value, into the Observable from
 * TrackedObservables.createTracked. That Observable replays the latest reading to new subscribers,
 * shares one upstream while any remain, and delivers on the Android main thread.
 */
package com.welbetia.assetssharing;

import kotlin.jvm.internal.Intrinsics;

import com.welbetia.reactive.TrackedObservables;
import com.welbetia.util.ObservableValue;

public final class UploadingStateHolder {
    public static final UploadingStateHolder INSTANCE = new UploadingStateHolder();
    private static io.reactivex.Observable<Boolean> sharedUploading;
    /**
     * Static initializers run in textual order, so this is set before the static block builds the
     * stream whose supplier reads it.
     */
    private static final ObservableValue<Boolean> uploadingState = new ObservableValue<>(false);
    private static io.reactivex.Observable<Boolean> uploadingObservable;

    private UploadingStateHolder() {
    }

    static {
        // replay(1).refCount() disconnects when the last subscriber leaves and reconnects on the
        // next subscription. observeOn sits after the sharing, so every subscriber receives values
        // on the main thread.
        io.reactivex.Observable publish = TrackedObservables.createTracked(UploadingStateSupplier.INSTANCE).replay(1).refCount().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
        sharedUploading = publish;
        Intrinsics.checkExpressionValueIsNotNull(publish, "sharedIsUploading");
        uploadingObservable = publish;
    }

    public static ObservableValue<Boolean> getUploadingState() {
        return uploadingState;
    }

    public static void setUploading(boolean uploading) {
        uploadingState.set(uploading);
    }

    public static io.reactivex.Observable<Boolean> getUploadingObservable() {
        return uploadingObservable;
    }
}

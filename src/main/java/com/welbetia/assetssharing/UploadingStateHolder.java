package com.welbetia.assetssharing;

import c.c.b.i;

import com.welbetia.reactive.TrackedObservables;
import com.welbetia.util.ObservableValue;

public final class UploadingStateHolder {
    public static final UploadingStateHolder INSTANCE = new UploadingStateHolder();
    private static b.b.p<Boolean> sharedUploading;
    private static final ObservableValue<Boolean> uploadingState = new ObservableValue<>(Boolean.valueOf(false));
    private static b.b.p<Boolean> uploadingObservable;

    private UploadingStateHolder() {
    }

    static {
        // With replay(1), late subscribers get the latest uploading flag at once. The chain is
        // built a single time, when the class loads.
        b.b.p publish = TrackedObservables.createTracked((c.c.a.a_2) UploadingStateSupplier.INSTANCE).replay(1).a().observeOn(b.b.a.b.a_2.a());
        sharedUploading = publish;
        i.a(publish, "sharedIsUploading");
        uploadingObservable = publish;
    }

    public static ObservableValue<Boolean> getUploadingState() {
        return uploadingState;
    }

    /**
     * The new value goes into uploadingState, which UploadingStateSupplier reads for the shared
     * observable.
     */
    public static void setUploading(boolean uploading) {
        uploadingState.set(Boolean.valueOf(uploading));
    }

    public static b.b.p<Boolean> getUploadingObservable() {
        return uploadingObservable;
    }
}

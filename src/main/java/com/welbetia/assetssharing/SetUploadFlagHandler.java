/*
 * doOnSubscribe consumer that sets the shared uploading flag to true when a stream is subscribed.
 * ResetUploadFlagAction is its counterpart and sets the flag back.
 */
package com.welbetia.assetssharing;

final class SetUploadFlagHandler<T> implements io.reactivex.functions.Consumer {
    public static final SetUploadFlagHandler INSTANCE;
    
    @Override
    public final void accept(Object obj) {
    kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull((io.reactivex.disposables.Disposable) obj, "it");
        UploadingStateHolder.setUploading(true);
    }
    
    SetUploadFlagHandler() {
        
    }
    
    static {
        INSTANCE = new SetUploadFlagHandler();
    }
}

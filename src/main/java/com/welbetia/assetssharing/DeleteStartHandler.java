/*
 * doOnSubscribe consumer of the avatar delete that sets the shared uploading flag when the delete
 * is subscribed. DeleteCompleteAction clears the flag at the end.
 */
package com.welbetia.assetssharing;

final class DeleteStartHandler<T> implements io.reactivex.functions.Consumer {
    public static final DeleteStartHandler INSTANCE;
    
    @Override
    public final void accept(Object obj) {
        kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull((io.reactivex.disposables.Disposable) obj, "it");
        UploadingStateHolder.setUploading(true);
    }
    
    DeleteStartHandler() {
        
    }
    
    static {
        INSTANCE = new DeleteStartHandler();
    }
}

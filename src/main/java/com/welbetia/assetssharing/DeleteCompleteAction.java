/*
 * Clears the shared uploading flag. It is used in doFinally of the avatar delete, so it runs on
 * completion, error or disposal.
 */
package com.welbetia.assetssharing;

final class DeleteCompleteAction implements io.reactivex.functions.Action {
    public static final DeleteCompleteAction INSTANCE;
    
    @Override
    public final void run() {
        UploadingStateHolder.setUploading(false);
    }
    
    DeleteCompleteAction() {
        
    }
    
    static {
        INSTANCE = new DeleteCompleteAction();
    }
}

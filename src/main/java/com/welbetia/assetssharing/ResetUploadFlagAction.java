/*
 * Action that sets the shared uploading flag back to false, the same effect as
 * DeleteCompleteAction, for use as a final step.
 */
package com.welbetia.assetssharing;

final class ResetUploadFlagAction implements io.reactivex.functions.Action {
    public static final ResetUploadFlagAction INSTANCE;
    
    @Override
    public final void run() {
        UploadingStateHolder.setUploading(false);
    }
    
    ResetUploadFlagAction() {
        
    }
    
    
    static {
        INSTANCE = new ResetUploadFlagAction();
    }
}

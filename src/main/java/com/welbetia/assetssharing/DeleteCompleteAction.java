package com.welbetia.assetssharing;

/**
 * Clears the shared uploading flag that DeleteStartHandler raised.
 */
final class DeleteCompleteAction implements b.b.d.a_2 {
    public static final DeleteCompleteAction INSTANCE;
    
    @Override
    public final void a() {
        UploadingStateHolder.setUploading(false);
    }
    
    DeleteCompleteAction() {
        
    }
    
    static {
        INSTANCE = new DeleteCompleteAction();
    }
}

package com.welbetia.assetssharing;

/**
 * Clears the shared uploading flag that SetUploadFlagHandler raised.
 */
final class ResetUploadFlagAction implements b.b.d.a_2 {
    public static final ResetUploadFlagAction INSTANCE;
    
    @Override
    public final void a() {
        UploadingStateHolder.setUploading(false);
    }
    
    ResetUploadFlagAction() {
        
    }
    
    
    static {
        INSTANCE = new ResetUploadFlagAction();
    }
}

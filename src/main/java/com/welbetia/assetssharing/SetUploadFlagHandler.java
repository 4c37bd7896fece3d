package com.welbetia.assetssharing;

/**
 * Raises the shared uploading flag. ResetUploadFlagAction is its counterpart.
 */
final class SetUploadFlagHandler<T> implements b.b.d.f_2 {
    public static final SetUploadFlagHandler INSTANCE;
    
    @Override
    public final void a(Object obj) {
    c.c.b.i.b((b.b.b.b_2) obj, "it");
        UploadingStateHolder.setUploading(true);
    }
    
    SetUploadFlagHandler() {
        
    }
    
    static {
        INSTANCE = new SetUploadFlagHandler();
    }
}

package com.welbetia.assetssharing;

/**
 * Raises the shared uploading flag when the delete flow starts. DeleteCompleteAction lowers it
 * again.
 */
final class DeleteStartHandler<T> implements b.b.d.f_2 {
    public static final DeleteStartHandler INSTANCE;
    
    @Override
    public final void a(Object obj) {
        c.c.b.i.b((b.b.b.b_2) obj, "it");
        UploadingStateHolder.setUploading(true);
    }
    
    DeleteStartHandler() {
        
    }
    
    static {
        INSTANCE = new DeleteStartHandler();
    }
}

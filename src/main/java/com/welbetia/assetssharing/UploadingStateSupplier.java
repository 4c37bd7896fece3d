package com.welbetia.assetssharing;

/**
 * Reads the current uploading flag from UploadingStateHolder on every call.
 */
final class UploadingStateSupplier extends c.c.b.j implements c.c.a.a_2 {
    public static final UploadingStateSupplier INSTANCE = new UploadingStateSupplier();

    UploadingStateSupplier() {
        super(0);
    }

    @Override
    public final Object a() {
        return (Boolean) UploadingStateHolder.getUploadingState().get();
    }
}

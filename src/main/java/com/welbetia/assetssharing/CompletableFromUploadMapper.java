package com.welbetia.assetssharing;

import com.welbetia.assetssharing.model.UploadSuccess;

final class CompletableFromUploadMapper<T, R> implements b.b.d.g_2 {
    public static final CompletableFromUploadMapper INSTANCE;

    @Override
    public final R a(Object obj) {
        UploadSuccess it = (UploadSuccess) obj;
        c.c.b.i.b(it, "it");
        // The UploadSuccess content is dropped, and only the fact that an upload finished reaches
        // the caller.
        return (R) b.b.b_2.a();
    }

    CompletableFromUploadMapper() {
    }

    static {
        INSTANCE = new CompletableFromUploadMapper();
    }
}

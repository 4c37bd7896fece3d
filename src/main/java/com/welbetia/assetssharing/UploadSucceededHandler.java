package com.welbetia.assetssharing;

import com.zennonix.app.AppLogger;

final class UploadSucceededHandler<T> implements b.b.d.f_2 {
    public static final UploadSucceededHandler INSTANCE;

    @Override
    public final void a(Object obj) {
        c.c.b.i.b((b.b.b.b_2) obj, "it");
        // Only logs, and leaves the upload-completed call it is attached to unchanged.
        AppLogger.logDebug("AssetSharingService Upload asset succeeded, retrieve download url");
    }

    UploadSucceededHandler() {
    }

    static {
        INSTANCE = new UploadSucceededHandler();
    }
}

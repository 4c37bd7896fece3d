package com.welbetia.assetssharing;

import c.c.b.i;

import com.welbetia.model.SharedPhoto;
import com.welbetia.util.TriState;

import java.io.File;

public final class SharedPhotoCheckKt {
    /**
     * True only for an existing, pending SharedPhoto sent by myUri whose file is still on disk.
     * The disk check runs last.
     */
    public static final boolean isPendingSharedPhoto(SharedPhoto sharedPhoto, String myUri) {
        i.b(sharedPhoto, "$receiver");
        i.b(myUri, "myUri");
        return i.a(sharedPhoto.exists, TriState.YES) && i.a((Object) sharedPhoto.senderUri, (Object) myUri) && i.a(sharedPhoto.type, SharedPhoto.Type.SharedPhoto) && i.a(sharedPhoto.status, SharedPhoto.Status.Pending) && new File(sharedPhoto.path).exists();
    }
}

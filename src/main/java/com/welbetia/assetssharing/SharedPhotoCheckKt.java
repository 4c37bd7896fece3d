/*
 * Tests whether a SharedPhoto record is a pending shared photo for the given contact URI whose
 * file still exists on disk.
 */
package com.welbetia.assetssharing;

import kotlin.jvm.internal.Intrinsics;

import com.welbetia.model.SharedPhoto;
import com.welbetia.util.TriState;

import java.io.File;

public final class SharedPhotoCheckKt {
    public static final boolean isPendingSharedPhoto(SharedPhoto sharedPhoto, String myUri) {
        Intrinsics.checkParameterIsNotNull(sharedPhoto, "$receiver");
        Intrinsics.checkParameterIsNotNull(myUri, "myUri");
        // The four field checks short-circuit, so the file system is touched only when all of them
        // pass. A null path at that point would make the File constructor throw.
        return Intrinsics.areEqual(sharedPhoto.exists, TriState.YES) && Intrinsics.areEqual(sharedPhoto.contactUri, myUri) && Intrinsics.areEqual(sharedPhoto.type, SharedPhoto.MessageType.SharedPhoto) && Intrinsics.areEqual(sharedPhoto.status, SharedPhoto.Status.Pending) && new File(sharedPhoto.path).exists();
    }
}

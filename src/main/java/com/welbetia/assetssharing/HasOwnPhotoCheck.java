/*
 * Returns true when at least one entry in the data store's current recent updates is a pending
 * shared photo for the local URI, and false for an empty list. The loop stops on the element after
 * the first match. A match on the last element is returned after the loop ends.
 */
package com.welbetia.assetssharing;

import com.welbetia.model.SharedPhoto;

import java.util.Iterator;

final class HasOwnPhotoCheck extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
    final AssetSharingService2 service;

    @Override
    public final Object invoke() {
        Iterator iterator = ((Iterable) this.service.bbmds.recentUpdateList().get()).iterator();
        boolean found = false;

        while(true) {
            while(iterator.hasNext()) {
                SharedPhoto it = (SharedPhoto)iterator.next();
                if (found) {
                    return found;
                }

                String myUri = this.service.bbmds.localUri();
                kotlin.jvm.internal.Intrinsics.checkExpressionValueIsNotNull(myUri, "bbmds.myUri");
                if (!SharedPhotoCheckKt.isPendingSharedPhoto(it, myUri)) {
                    found = false;
                } else {
                    found = true;
                }

            }

            return found;
        }
    }

    HasOwnPhotoCheck(AssetSharingService2 service) {
        super(0);
        this.service = service;
    }
}

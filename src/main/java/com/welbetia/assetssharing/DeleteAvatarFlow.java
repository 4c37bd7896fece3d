package com.welbetia.assetssharing;

import b.b.x;

/**
 * Deletes the avatar registered under the incoming regId. The start, complete and result handlers
 * keep the shared uploading flag and analytics in step with the delete.
 */
final class DeleteAvatarFlow<T, R> implements b.b.d.g_2 {
    final AssetSharingService2 service;
    final x idsToken;

    @Override
    public final R a(Object it) {
        Long regId = (Long) it;
    	c.c.b.i.b(regId, "it");
        
        AvatarService busClient = service.busClient;
        // ResponseUnwrapper turns any non-2xx reply into an HttpException before either branch
        // below reads it.
        x response = busClient.deleteAvatar2(this.idsToken, regId.longValue())
                .a((b.b.d.g_2) ResponseUnwrapper.INSTANCE)
                .b();
        b.b.b_2 notifyDeleted = response.a(b.b.a.b.a_2.a())
                .b((b.b.d.g_2) new DeleteSuccessMapper(this));
        b.b.b_2 deleteOnServer = response.a((b.b.d.p) ResponseSuccessPredicate.INSTANCE)
                .a((b.b.d.g_2) DeleteTokenMapper.INSTANCE);
        b.b.d.p predicate = b.b.e.b.a_2.c();
        b.b.e.b.b_2.a(predicate, "predicate is null");
        b.b.b_2 deleteIgnoringErrors = b.b.h.a_2.a(new b.b.e.e.a.k(deleteOnServer, predicate));

        return (R) 
        b.b.b_2.a((b.b.f_2) notifyDeleted, (b.b.f_2) deleteIgnoringErrors)
                .b((b.b.d.f_2) new DeleteResultHandler(this)).b((b.b.d.a_2) DeleteCompleteAction.INSTANCE)
                .c((b.b.d.f_2) DeleteStartHandler.INSTANCE);
    }
    
    DeleteAvatarFlow(AssetSharingService2 service, x idsToken) {
        this.service = service;
        this.idsToken = idsToken;
    }
}

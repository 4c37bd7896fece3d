package com.welbetia.assetssharing;

import retrofit2.Response;

final class DeleteSuccessMapper<T, R> implements b.b.d.g_2 {
    final DeleteAvatarFlow flow;

    @Override
    public final R a(Object it) {
    	c.c.b.i.b((Response) it, "it");
    	// The response content is not read, and any response maps to sending AvatarDeleted.
    	return (R) b.b.b_2.a((b.b.d.a_2) new DeleteSuccessEventAction(this));
    }
    
    DeleteSuccessMapper(DeleteAvatarFlow flow) {
        this.flow = flow;
    }
}

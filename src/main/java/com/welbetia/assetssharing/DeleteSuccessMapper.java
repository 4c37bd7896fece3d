/*
 * For a successful delete response, returns a Completable that runs DeleteSuccessEventAction when
 * subscribed, posting AvatarDeleted. The response itself is only null-checked.
 */
package com.welbetia.assetssharing;

import retrofit2.Response;

final class DeleteSuccessMapper<T, R> implements io.reactivex.functions.Function {
    final DeleteAvatarFlow flow;

    @Override
    public final R apply(Object it) {
    	kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull((Response) it, "it");
    	return (R) io.reactivex.Completable.fromAction(new DeleteSuccessEventAction(this));
    }
    
    DeleteSuccessMapper(DeleteAvatarFlow flow) {
        this.flow = flow;
    }
}

/*
 * On subscription, starts an IDS challenge request and resolves the Single with the integer
 * result, or fails it with an IdsFailure that carries the result code and info. Both callbacks
 * compare their request id with the RequestId passed into the call, so only responses to this
 * request reach the emitter.
 */
package com.welbetia.assetssharing;

import io.reactivex.SingleOnSubscribe;
import io.reactivex.SingleEmitter;

import kotlin.jvm.internal.Intrinsics;

import com.welbetia.assetssharing.model.IdsFailure;
import com.garrobex.ids.IChallengeCallback;
import com.garrobex.ids.IDS;
import com.garrobex.ids.IFailureCallback;
import com.garrobex.ids.RequestId;

final class ChallengeEmitter implements SingleOnSubscribe<Integer> {

    final int challengeType;

    @Override
    public final void subscribe(SingleEmitter<Integer> emitter) {
        Intrinsics.checkParameterIsNotNull(emitter, "emitter");

        // Passed as the last argument of the call; a callback carrying a different id is ignored,
        // and the Single stays pending until its own request answers.
        RequestId id = new RequestId();
        IDS.ids_challenge(null, challengeType, new IChallengeCallback() {
            @Override
            public final void call(int requestId, int result) {
                if (id.getRequestId() == requestId) {
                    emitter.onSuccess(result);
                }
            }
        }, new IFailureCallback() {
            @Override
            public final void call(int requestId, int idsResult, String info) {
                if (id.getRequestId() == requestId) {
                    emitter.onError(new IdsFailure(idsResult, info));
                }
            }
        }, id);
        return;
    }

    ChallengeEmitter() {
        // The challenge type is fixed at 0 for every instance.
        challengeType = 0;
    }
}

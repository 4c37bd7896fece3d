/*
 * Builds token Singles that first try the IDS token cache and otherwise fall back to an
 * asynchronous IDS token request. fetchToken does no work until the Single is subscribed, and each
 * subscription makes its own RequestId and cache lookup. A success on either path becomes an
 * IdsToken marked ready, carrying the token and a secret taken from the response params by
 * findTokenSecret. A failure on the async path becomes an IdsFailure error.
 */
package com.welbetia.assetssharing;

import io.reactivex.SingleOnSubscribe;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;

import kotlin.jvm.internal.Intrinsics;

import com.welbetia.assetssharing.model.IdsFailure;
import com.welbetia.assetssharing.model.IdsToken;
import com.garrobex.ids.IDS;
import com.garrobex.ids.IFailureCallback;
import com.garrobex.ids.IGetTokenCallback;
import com.garrobex.ids.RequestId;
import com.garrobex.ids.TokenParam;
import com.garrobex.ids.TokenResponseData;

public final class IdsTokenProvider {
    public static final Single<IdsToken> fetchToken(String type, String appliesTo) {
        Intrinsics.checkParameterIsNotNull(type, "type");
        Intrinsics.checkParameterIsNotNull(appliesTo, "appliesTo");
        // Single.create defers the lookup to subscription time, so each new subscription repeats
        // the cache check and may send a new request.
        Single<IdsToken> single = Single.create(new SingleOnSubscribe<IdsToken>() {
            @Override
            public final void subscribe(SingleEmitter<IdsToken> emitter) {
                Intrinsics.checkParameterIsNotNull(emitter, "emmiter");

                // The same RequestId goes to both IDS calls, and the async callbacks match on its
                // id.
                RequestId id = new RequestId();

                TokenResponseData data = new TokenResponseData();
                // A cached token is emitted right away; otherwise the token is requested asynchronously.
                if (IDS.ids_get_token_from_cache(null, type, appliesTo, data, id) == 0) {

                    String token = data.token;

                    TokenParam[] params = data.params;

                    // If the cache leaves params null, this throws inside subscribe, and RxJava
                    // turns that into an error on the Single instead of a value.
                    Intrinsics.checkExpressionValueIsNotNull(params, "data.params");

                    String secret = IdsTokenProvider.findTokenSecret(params);

                    emitter.onSuccess(new IdsToken(true, token, secret));
                } else {
                    IDS.ids_get_token(null, type, appliesTo, new IGetTokenCallback() {
                        @Override
                        public final void call(int requestId, String token, TokenParam[] params) {

                            // Responses for other request ids are dropped, so this Single only
                            // completes on its own answer.
                            if (id.getRequestId() == requestId) {
                                Intrinsics.checkExpressionValueIsNotNull(params, "params");

                                String secret = IdsTokenProvider.findTokenSecret(params);

                                emitter.onSuccess(new IdsToken(true, token, secret));
                            }
                        }
                    }, new IFailureCallback() {
                        @Override
                        public final void call(int requestId, int resultCode, String info) {

                            // The failure callback applies the same id filter, so a failure from
                            // another request cannot end this Single.
                            if (id.getRequestId() == requestId) {
                                emitter.onError(new IdsFailure(resultCode, info));
                            }
                        }
                    }, id);
                }
            }
        });
        Intrinsics.checkExpressionValueIsNotNull(single, "Single.create { emmiter …        }, reqId)\n    }\n}");
        return single;
    }

    // Returns the value of the TOKEN_SECRET param, or an empty string if there is none.
    public static final String findTokenSecret(TokenParam[] params) {
        TokenParam next;
        String value;
        Intrinsics.checkParameterIsNotNull(params, "params");
        Object[] items = params;
        int length = items.length;
        int index = 0;
        // Linear scan that stops at the first param named TOKEN_SECRET; any later params with the
        // same name are ignored.
        while (true) {
            if (index >= length) {
                next = null;
                break;
            }
            next = (TokenParam) items[index];
            // areEqual tolerates null, so a param with a null name simply doesn't match.
            if (Intrinsics.areEqual(next.name, "TOKEN_SECRET")) {
                break;
            }
            index++;
        }
        TokenParam tokenParam = next;
        // A matching param whose value is null is handled like a missing one; for example, a
        // TOKEN_SECRET param with a null value yields the empty string.
        if (tokenParam == null || (value = tokenParam.value) == null) {
            return "";
        }
        return value;
    }
}

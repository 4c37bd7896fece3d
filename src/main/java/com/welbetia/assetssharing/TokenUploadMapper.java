/*
 * Maps each upload token to the full upload flow for one photo. apply builds an authorized client
 * from the token and requests a direct upload URL with retries. It then switch-maps that URL to
 * UploadFlowMapper's put-then-complete sequence and routes errors through UnauthorizedFallback.
 * The feed id, path and checksum fields are read by UploadFlowMapper through its back-reference.
 */
package com.welbetia.assetssharing;

import io.reactivex.internal.operators.flowable.FlowableScalarXMap;
import io.reactivex.internal.operators.flowable.FlowableSwitchMap;
import io.reactivex.Flowable;
import io.reactivex.Single;

import kotlin.jvm.internal.Intrinsics;

import com.welbetia.assetssharing.model.BusToken;
import com.welbetia.assetssharing.model2.DirectUploadUrlResponse;

final class TokenUploadMapper<T, R> implements io.reactivex.functions.Function {
    final byte[] $crc32c;
    final String $feedId;
    final String $photoPath;

    TokenUploadMapper(String feedId, String photoPath, byte[] crc32c) {
        this.$feedId = feedId;
        this.$photoPath = photoPath;
        this.$crc32c = crc32c;
    }

    // Requests an upload url (with retries), concat-maps it to the upload flow and
    // resumes errors through UnauthorizedFallback.
    @Override
    public final Object apply(Object o) {
        BusToken busToken = (BusToken) o;
        Intrinsics.checkParameterIsNotNull(busToken, "token");
        String token = busToken.token;
        Intrinsics.checkExpressionValueIsNotNull(token, "token.token");
        // A new client is built for each token, so the bearer header always matches the token just
        // emitted.
        AssetUploadClient createApi = AssetUploadHelperKt.createApi(token);
        String uploadLocationUrl = busToken.uploadLocationUrl;
        Intrinsics.checkExpressionValueIsNotNull(uploadLocationUrl, "token.uploadLocationUrl");
        Single<DirectUploadUrlResponse> requestUploadUrl = createApi.requestUploadUrl(uploadLocationUrl);
        kotlin.jvm.functions.Function2 predicate = UploadRetryPredicate.INSTANCE;
        // The URL request is retried while shouldRetry allows, then turned into a Flowable so it
        // can be mapped into a multi-event flow.
        Flowable retried = requestUploadUrl.retry((io.reactivex.functions.BiPredicate) (predicate == null ? null : new BiPredicateWrapper(predicate))).toFlowable();
        // UploadFlowMapper keeps this mapper to read feedId, photoPath and crc32c, along with the
        // client and token it needs for the completion call.
        io.reactivex.functions.Function mapper = new UploadFlowMapper<>(this, createApi, busToken);
        int bufferSize = Flowable.bufferSize();
        io.reactivex.internal.functions.ObjectHelper.requireNonNull(mapper, "mapper is null");
        io.reactivex.internal.functions.ObjectHelper.verifyPositive(bufferSize, "bufferSize");
        Flowable mapped;
        // Scalar sources skip the operator: a constant value is mapped directly, and a null scalar
        // yields an empty flow.
        if (retried instanceof io.reactivex.internal.fuseable.ScalarCallable) {
            Object value = ((io.reactivex.internal.fuseable.ScalarCallable) retried).call();
            mapped = value == null ? Flowable.empty() : FlowableScalarXMap.scalarXMap(value, mapper);
        } else {
            // Otherwise a switch map subscribes to the inner flow for each URL emitted. A newer
            // URL would cancel the previous inner flow, though the Single emits at most one.
            mapped = io.reactivex.plugins.RxJavaPlugins.onAssembly(new FlowableSwitchMap(retried, mapper, bufferSize, false));
        }
        io.reactivex.functions.Function fallback = UnauthorizedFallback.INSTANCE;
        io.reactivex.internal.functions.ObjectHelper.requireNonNull(fallback, "resumeFunction is null");
        // Error resumption wraps the whole mapped flow, so failures from the URL request, the PUT
        // and the completion step all reach UnauthorizedFallback.
        return io.reactivex.plugins.RxJavaPlugins.onAssembly(new io.reactivex.internal.operators.flowable.FlowableOnErrorNext(mapped, fallback, false));
    }
}

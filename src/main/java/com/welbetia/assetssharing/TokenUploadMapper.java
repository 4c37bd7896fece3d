package com.welbetia.assetssharing;

import b.b.e.e.b.v;
import b.b.e.e.b.y;
import b.b.h_2;
import b.b.x;

import c.c.b.i;

import com.welbetia.assetssharing.model.BusToken;
import com.welbetia.assetssharing.model2.DirectUploadUrlResponse;

/**
 * Holds one upload's feed id, file path and checksum. Applied to a token, it runs the full upload
 * for that token.
 */
final class TokenUploadMapper<T, R> implements b.b.d.g_2 {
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
    public final Object a(Object o) {
        BusToken busToken = (BusToken) o;
        i.b(busToken, "token");
        String token = busToken.token;
        i.a(token, "token.token");
        // A fresh client is built per token, so the Authorization header always uses this token's
        // value.
        AssetUploadClient createApi = AssetUploadHelperKt.createApi(token);
        String uploadLocationUrl = busToken.uploadLocationUrl;
        i.a(uploadLocationUrl, "token.uploadLocationUrl");
        x<DirectUploadUrlResponse> requestUploadUrl = createApi.requestUploadUrl(uploadLocationUrl);
        c.c.a.c_2 predicate = (c.c.a.c_2) UploadRetryPredicate.INSTANCE;
        // Retries follow shouldRetry: up to five times on I/O errors or 5xx responses, never on
        // 4xx.
        h_2 retried = requestUploadUrl.a((b.b.d.d_2) (predicate == null ? null : new BiPredicateWrapper(predicate))).c();
        b.b.d.g_2 mapper = (b.b.d.g_2) new UploadFlowMapper<>(this, createApi, busToken);
        int bufferSize = h_2.a();
        b.b.e.b.b_2.a(mapper, "mapper is null");
        b.b.e.b.b_2.a(bufferSize, "bufferSize");
        h_2 mapped;
        if (retried instanceof b.b.e.c.g_2) {
            Object value = ((b.b.e.c.g_2) retried).call();
            mapped = value == null ? h_2.b() : v.a(value, mapper);
        } else {
            mapped = b.b.h.a_2.a(new y(retried, mapper, bufferSize));
        }
        // The fallback covers the whole chain, so a 401 or 403 from the url request, the PUT or
        // the completion call all become IdsTokenExpired.
        b.b.d.g_2 fallback = (b.b.d.g_2) UnauthorizedFallback.INSTANCE;
        b.b.e.b.b_2.a(fallback, "resumeFunction is null");
        return b.b.h.a_2.a(new b.b.e.e.b.t(mapped, fallback));
    }
}

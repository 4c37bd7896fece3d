/*
 * OkHttp interceptor that rebuilds each outgoing request with the X-BBID-Token header set to the
 * token's value, replacing any earlier value of that header, then sends it on.
 */
package com.welbetia.assetssharing;

import com.welbetia.assetssharing.model.IdsToken;

import okhttp3.Response;
import okhttp3.Interceptor;

import java.io.IOException;

final class AuthTokenInterceptor implements Interceptor {
    final IdsToken idsToken;

    @Override
    public final Response intercept(Interceptor.Chain chain) throws IOException {
        return chain.proceed(chain.request().newBuilder().header("X-BBID-Token", idsToken.token).build());

    }

    AuthTokenInterceptor(IdsToken idsToken) {
        this.idsToken = idsToken;
    }
}

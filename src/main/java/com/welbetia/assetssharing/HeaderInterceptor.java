/*
 * Public OkHttp interceptor that behaves like AuthTokenInterceptor. Each request is rebuilt with
 * X-BBID-Token set to the token value, replacing any existing value, before it proceeds.
 */
package com.welbetia.assetssharing;

import com.welbetia.assetssharing.model.IdsToken;

import okhttp3.Response;
import okhttp3.Interceptor;

import java.io.IOException;

public final class HeaderInterceptor implements Interceptor {
    final IdsToken idsToken;

    @Override
    public final Response intercept(Interceptor.Chain chain) throws IOException {
        return chain.proceed(chain.request().newBuilder().header("X-BBID-Token", this.idsToken.token).build());

    }

    public HeaderInterceptor(IdsToken idsToken) {
        this.idsToken = idsToken;
    }
}

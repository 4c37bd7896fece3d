/*
 * OkHttp interceptor that rebuilds each outgoing request with an Authorization header of Bearer
 * plus the stored token, replacing any header of that name already set.
 */
package com.welbetia.assetssharing;

import okhttp3.Response;
import okhttp3.Interceptor;

import java.io.IOException;

final class AuthInterceptor implements Interceptor {
    final String token;

    @Override
    public final Response intercept(Interceptor.Chain chain) throws IOException {
        return chain.proceed(chain.request().newBuilder().header("Authorization", "Bearer " + this.token).build());

    }

    AuthInterceptor(String token) {
        this.token = token;
    }
}

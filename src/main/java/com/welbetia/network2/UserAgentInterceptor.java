/*
 * Sets one fixed User-Agent value on every request through the chain, replacing any value already
 * there; HttpClientFactory attaches the shared INSTANCE to each builder it creates.
 */
package com.welbetia.network2;

import okhttp3.Response;
import okhttp3.Interceptor;

import java.io.IOException;

/**
 * OkHttp interceptor for adding our User-Agent header to all outgoing HTTP requests.
 */
final class UserAgentInterceptor implements Interceptor {

    public static final UserAgentInterceptor INSTANCE = new UserAgentInterceptor();

    @Override
    public final Response intercept(final Interceptor.Chain chain) throws IOException {
        return chain.proceed(
            chain.request().newBuilder()
                .header(
                    "User-Agent",
                    "okhttp/3.8.0/BBM-Android (com.zennonix)/3.3.7.97 (3085)/prod"
                )
                .build()
        );
    }
}

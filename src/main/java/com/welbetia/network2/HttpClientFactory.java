package com.welbetia.network2;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

/**
 * Factory for the HTTP client for our app.
 */
public final class HttpClientFactory {

    /**
     * Create an {@link OkHttpClient.Builder OkHttp3 HTTP client builder} that has
     * the User-Agent {@linkplain Interceptor interceptor} attached.
     */
    public static final OkHttpClient.Builder newClientBuilder() {
        // A new builder is made on every call, so settings one caller adds never reach another;
        // only the interceptor instance is shared by all builders.
        return new OkHttpClient.Builder()
            .addInterceptor(UserAgentInterceptor.INSTANCE);
    }

    /**
     * Build the HTTP client from the given {@link OkHttpClient.Builder builder}.
     * No logging interceptor is attached for the level below.
     */
    public static OkHttpClient buildClient(OkHttpClient.Builder builder) {
        return builder.build();
    }
}

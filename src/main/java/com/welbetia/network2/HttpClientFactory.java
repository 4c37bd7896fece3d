package com.welbetia.network2;

import e.u;
import e.x;

/**
 * Factory for the HTTP client for our app.
 */
public final class HttpClientFactory {

    /**
     * Create an {@link x.a_2 OkHttp3 HTTP client builder} that has
     * the User-Agent {@linkplain u interceptor} attached.
     */
    public static final x.a_2 newClientBuilder() {
        // A new builder is made on every call, so settings one caller adds never reach another;
        // only the interceptor instance is shared by all builders.
        return new x.a_2()
            .a(UserAgentInterceptor.INSTANCE);
    }

    /**
     * Build the HTTP client from the given {@link x.a_2 builder}.
     * No logging interceptor is attached for the level below.
     */
    public static x buildClient(x.a_2 builder) {
        final e.b.a_2.a_3 level = e.b.a_2.a_3.BODY;
        return builder.a();
    }
}

package com.welbetia.network2;

import e.ac;
import e.u;

import java.io.IOException;

/**
 * OkHttp interceptor for adding our User-Agent header to all outgoing HTTP requests.
 */
final class UserAgentInterceptor implements u {

    /**
     * This class has no fields and its header value is fixed, so one shared instance serves every
     * client the factory builds.
     */
    public static final UserAgentInterceptor INSTANCE = new UserAgentInterceptor();

    @Override
    public final ac a(final u.a_2 chain) throws IOException {
        return chain.a(
            chain.a().a()
                .a(
                    "User-Agent",
                    "okhttp/3.8.0/BBM-Android (com.zennonix)/3.3.7.97 (3085)/prod"
                )
                .a()
        );
    }
}

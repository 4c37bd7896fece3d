package com.welbetia.assetssharing;

import e.ac;
import e.u;

import java.io.IOException;

/**
 * Rebuilds each outgoing request with "Authorization: Bearer <token>" and passes it on.
 */
final class AuthInterceptor implements u {
    final String token;

    @Override
    public final ac a(u.a_2 chain) throws IOException {
        return chain.a(chain.a().a().b("Authorization", "Bearer " + this.token).a());
    }

    AuthInterceptor(String token) {
        this.token = token;
    }
}

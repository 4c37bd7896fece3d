package com.welbetia.assetssharing;

import com.welbetia.assetssharing.model.IdsToken;

import e.ac;
import e.u;

import java.io.IOException;

/**
 * Puts idsToken.token under the X-BBID-Token header of each request before passing it on.
 */
final class AuthTokenInterceptor implements u {
    final IdsToken idsToken;

    @Override
    public final ac a(u.a_2 chain) throws IOException {
        return chain.a(chain.a().a().b("X-BBID-Token", idsToken.token).a());
    }

    AuthTokenInterceptor(IdsToken idsToken) {
        this.idsToken = idsToken;
    }
}

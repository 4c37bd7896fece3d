package com.welbetia.assetssharing;

import com.welbetia.assetssharing.model.IdsToken;

import e.ac;
import e.u;

import java.io.IOException;

/**
 * Public twin of AuthTokenInterceptor: sets the X-BBID-Token header from the token given at
 * construction.
 */
public final class HeaderInterceptor implements u {
    final IdsToken idsToken;

    @Override
    public final ac a(u.a_2 chain) throws IOException {
        return chain.a(chain.a().a().b("X-BBID-Token", this.idsToken.token).a());
    }

    public HeaderInterceptor(IdsToken idsToken) {
        this.idsToken = idsToken;
    }
}

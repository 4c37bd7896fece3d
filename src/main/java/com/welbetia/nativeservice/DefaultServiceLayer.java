package com.welbetia.nativeservice;

/**
 * The service layer in place before one is chosen: it runs nothing, offers no channel, and its
 * account is not authorized.
 */
public final class DefaultServiceLayer implements AccountState {

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    @Override
    public AccountStatus getAuthorizationState() {
        return AccountStatus.NOT_AUTHORIZED;
    }
}

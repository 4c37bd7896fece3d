package com.welbetia.nativeservice;

/**
 * The service layer in place before one is chosen: it runs nothing, offers no channel, and its
 * account is not authorized.
 */
public final class DefaultServiceLayer implements AccountState {
    /** No identity: an empty one, without credentials. */
    private final com.welbetia.util.ObservableValue<IdentityState> identity =
            new com.welbetia.util.ObservableValue<IdentityState>(new IdentityState());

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

    @Override
    public com.welbetia.async.Result<IdentityState> getAuthStateProvider() {
        return identity;
    }
}

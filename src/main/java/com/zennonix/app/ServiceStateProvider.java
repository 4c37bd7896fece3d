package com.zennonix.app;

import com.welbetia.async.TaskException;
import com.welbetia.nativeservice.AccountState;

/**
 * The state of the link to the service as setup reads it: whether the account is allowed on the
 * service, and whether the service failed.
 */
public interface ServiceStateProvider {
    AccountState.AccountStatus getAccountStatus();

    boolean isServiceUnavailable() throws TaskException;
}

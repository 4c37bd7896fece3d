package com.welbetia.nativeservice;

/**
 * A request to the service that could not be built or sent.
 */
public class ApiException extends RuntimeException {
    public ApiException(Throwable cause) {
        super(cause);
    }
}

package com.jalsafen.plentycore.exception;

/**
 * The server answered 503: the service is unavailable for now. Unchecked, so it ends the upload task that made the call.
 */
public class ServiceUnavailableException extends RuntimeException {
}

package com.jalsafen.plentycore.exception;

/**
 * The request could not be made or its answer could not be read. Unchecked, so it ends the upload task that made the call.
 */
public class NetworkException extends RuntimeException {
}

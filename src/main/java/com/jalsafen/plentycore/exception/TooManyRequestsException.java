package com.jalsafen.plentycore.exception;

/**
 * The server answered 429: too many requests, try again later. Unchecked, so it ends the upload task that made the call.
 */
public class TooManyRequestsException extends RuntimeException {
}

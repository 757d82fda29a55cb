package com.obrovan.ajt.helpers;

/**
 * A response whose status is not Ok; the response itself travels with it.
 */
public class ResponseException extends Exception {

    public final StatusResponse<?> statusResponse;

    public ResponseException(StatusResponse<?> statusResponse) {
        super(statusResponse.errorMessage);
        this.statusResponse = statusResponse;
    }
}

package com.dratatix.stream.rapid.agent.exception;

import java.io.IOException;

/**
 * The server answered with an HTTP error status.
 */
public class HttpResponseException extends IOException {
    public final int statusCode;

    public HttpResponseException(int statusCode, String message) {
        super("HTTP " + statusCode + " " + message);
        this.statusCode = statusCode;
    }
}
